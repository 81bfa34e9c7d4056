// Stand-in for the swipe button library's SwipeButton (com.ebanx.swipebtn), which no registry serves:
// a small working TextView with centred text that calls its OnActiveListener when a touch moves across
// at least two thirds of its width. A mere tap does nothing.
package com.ebanx.swipebtn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

public class SwipeButton extends TextView {
    private OnActiveListener onActiveListener;
    private float downX;

    public SwipeButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setOnActiveListener(OnActiveListener onActiveListener) {
        this.onActiveListener = onActiveListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                float travel = Math.abs(event.getX() - downX);
                if (onActiveListener != null && travel > 0 && travel >= getWidth() * 2f / 3f) {
                    onActiveListener.onActive();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
