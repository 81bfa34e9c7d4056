/*
 * Checks that the device location reaches the session preferences only after fine-location
 * permission is granted, and that starting a trip reports the device position to the server.
 * moveTo feeds a GPS fix through Robolectric's shadow LocationManager, and assertStored reads the
 * "lat" and "lng" strings from the session. Without permission the stored values stay the
 * employee's home coordinates written at sign-in.
 */
package com.valrerex.vrideemp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import backend.BackendServer;
import com.valrerex.vrideemp.Services.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LocationServiceTest extends AppCase {
    /**
     * JUnit builds a new instance for each test method, so these fields are set up fresh per test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = session();

    /**
     * The tests pass increasing fix times (1000, then 60000), so each new fix is later than the
     * one before.
     */
    void moveTo(double lat, double lng, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    void assertStored(String lat, String lng) {
        assertEquals(lat, prefs.getString("lat", ""));
        assertEquals(lng, prefs.getString("lng", ""));
    }

    @Test
    public void upcomingTripsStoresTheDeviceLocationOnlyWhenPermitted() {
        // The fix exists before sign-in, but permission is not yet granted, so the next assertion
        // still sees the sign-in coordinates 18.5580/73.8075.
        moveTo(18.6123, 73.7456, 1000);
        UpcomingTrips trips = signIn(EMPLOYEE);
        assertStored("18.5580", "73.8075");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Reselecting upcoming trips starts a new UpcomingTrips, which now has permission and
        // stores the last fix.
        select(trips, R.id.upcoming_trips);
        next(trips, UpcomingTrips.class);
        assertStored("18.6123", "73.7456");
        moveTo(18.6201, 73.7302, 60000);
        // A later fix reaches the preferences asynchronously, hence the wait on "lat".
        waitFor("the new location", () -> prefs.getString("lat", "").equals("18.6201"));
        assertStored("18.6201", "73.7302");
    }

    @Test
    public void startingATripSendsTheDevicePosition() throws Exception {
        // Here permission is granted before the fix and the sign-in, unlike the first test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        moveTo(18.6123, 73.7456, 1000);
        UpcomingTrips trips = signIn(DRIVER);
        row(trips, R.id.my_recycler_view, 0).performClick();
        TripDetails trip = next(trips, TripDetails.class);
        row(trip, R.id.employee_view, 0);
        swipe(trip.findViewById(R.id.starttrip));
        // Polls the server's copy of trip1 until the swipe's start request has set its status.
        waitFor("the start", () -> "Started".equals(BackendServer.trip("trip1").optString("status")));
        Map<String, String> form = new HashMap<>();
        form.put("siteId", "site1");
        form.put("employeeId", "emp1");
        form.put("tripId", "trip1");
        Map<String, String> auth = new HashMap<>();
        auth.put("appAuth", prefs.getString("token", ""));
        // A one-element array lets the callback lambda store the answer, since it can only capture
        // effectively final locals.
        String[] answer = new String[1];
        // Queries the server directly through the app's WebService with the session token, as the
        // employee's live screen would.
        new WebService().WebServiceCall(app, "https://transport.example/site/site1/transportAPI/getLocationwithStatus", form, auth, r -> answer[0] = r);
        waitFor("the driver's position", () -> answer[0] != null);
        // The driver's lat and lng come back as strings and must equal the fix simulated before
        // the trip started.
        JSONObject driver = new JSONObject(answer[0]).getJSONObject("data").getJSONObject("driverLocation");
        assertEquals("18.6123", driver.getString("lat"));
        assertEquals("73.7456", driver.getString("lng"));
    }
}
