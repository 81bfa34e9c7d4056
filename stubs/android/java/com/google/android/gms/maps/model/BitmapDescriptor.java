// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model), which is not served
// here: keeps the marker hue or drawable resource id it was made from, so a test can read it back.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;
    private final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }

    // Read-back for tests: the hue (NaN if made from a resource) and the resource id (0 if made from a hue).
    public float getHue() {
        return hue;
    }

    public int getResourceId() {
        return resourceId;
    }
}
