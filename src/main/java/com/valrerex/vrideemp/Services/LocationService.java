/*
 * Keeps the "username" preferences entries "lat" and "lng", and the public fields of the same
 * name, holding the latest device position as strings. The constructor loads the stored values
 * first. With the fine location permission it then registers for updates from each enabled GPS or
 * network provider and applies the best last-known fix at once. Each later fix passes through
 * setLocation, which updates the fields and the preferences together.
 */
package com.valrerex.vrideemp.Services;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

/**
 * Keeps the device position in the "username" preferences as the strings "lat" and "lng". Without
 * the fine location permission, or without a known location, the stored values stay as they are
 * and lat/lng hold them.
 */
public class LocationService {
    private static final String SHARED_PREF_NAME = "username";
    public String lat;
    public String lng;
    private SharedPreferences mSharedPreference;

    @SuppressWarnings("MissingPermission")
    public LocationService(Context context) {
        mSharedPreference = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Both fields start from the stored strings, or "" when nothing has been stored, so
        // callers still get the last saved position if no fix ever arrives.
        lat = mSharedPreference.getString("lat", "");
        lng = mSharedPreference.getString("lng", "");
        // Without permission nothing is registered and the fields keep the stored values.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                setLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        Location lastKnown = null;
        // GPS is checked before network, so a GPS last-known fix wins whenever it exists and the
        // network fix is used only when GPS has none. Updates are requested from every enabled
        // provider.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                if (lastKnown == null) {
                    lastKnown = locationManager.getLastKnownLocation(provider);
                }
                // Each provider delivers at most one update every 10000 ms and only after 10 m of
                // movement.
                locationManager.requestLocationUpdates(provider, 10000, 10, listener);
            }
        }
        // With no enabled provider, or no last-known fix on any of them, the stored values stay as
        // they are.
        if (lastKnown != null) {
            setLocation(lastKnown);
        }
    }

    private void setLocation(Location location) {
        lat = String.valueOf(location.getLatitude());
        lng = String.valueOf(location.getLongitude());
        // The fields change first, so readers of lat and lng see the new values at once, while
        // apply() writes the preferences in the background.
        mSharedPreference.edit().putString("lat", lat).putString("lng", lng).apply();
    }
}
