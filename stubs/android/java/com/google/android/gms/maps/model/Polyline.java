// Stand-in for Google Maps' Polyline (com.google.android.gms.maps.model), which is not served here:
// a line kept in the stand-in GoogleMap's list; remove() takes it off that list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<PolylineOptions> owner;
    private final PolylineOptions options;

    public Polyline(List<PolylineOptions> owner, PolylineOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public void remove() {
        owner.remove(options);
    }
}
