// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps), which is not served here:
// a camera change holding a target or a zoom level, applied by the stand-in GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
