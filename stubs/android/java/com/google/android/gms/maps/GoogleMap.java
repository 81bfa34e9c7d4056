// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps). The real one is a renderer running
// on Google Play services, not available here; this one draws nothing and keeps the markers, polylines
// and camera it is given, so the app's code runs and a test can read back what a screen drew.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private LatLng cameraTarget;
    private float cameraZoom = Float.NaN;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        polylines.add(options);
        return new Polyline(polylines, options);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    // Read-back for tests: the markers still on the map, in the order they were added.
    public List<Marker> getMarkers() {
        return markers;
    }

    // Read-back for tests: the polylines still on the map, in the order they were added.
    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    // Read-back for tests: the last camera target (null if never moved) and zoom (NaN if never set).
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }
}
