// Stand-in for the swipe button library's OnActiveListener (com.ebanx.swipebtn), which no registry
// serves: called when the stand-in SwipeButton is swiped across.
package com.ebanx.swipebtn;

public interface OnActiveListener {
    void onActive();
}
