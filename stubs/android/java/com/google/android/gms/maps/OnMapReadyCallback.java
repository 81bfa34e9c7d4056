// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps), which is not served here:
// a plain interface with the one method the app implements.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
