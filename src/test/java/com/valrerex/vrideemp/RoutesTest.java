/*
 * Drives the driver's route screens: the roster list, a roster's details, and the
 * TrackEmployeeActivity map. It also covers the map opened from a trip where one employee is
 * already picked up. titles() lists marker titles and navigate() presses the navigate button and
 * returns the Maps intent's URI. Assertions compare marker order, polyline points and the
 * destination/waypoints query parameters with fixed expectations.
 */
package com.valrerex.vrideemp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RoutesTest extends AppCase {
    /**
     * OFFICE and ASHA equal EmployeeTripTest's SITE and HOME; DRIVER_AT is the driver's position
     * used as the route start.
     */
    static final LatLng DRIVER_AT = new LatLng(18.5590, 73.7868), OFFICE = new LatLng(18.5913, 73.7389),
            ASHA = new LatLng(18.5580, 73.8075), VIKRAM = new LatLng(18.5074, 73.8077), NEHA = new LatLng(18.5987, 73.7688);

    /**
     * Assertions compare this list with a fixed order, so they depend on getMarkers returning
     * markers in the order the screen added them.
     */
    static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    static Uri navigate(TrackEmployeeActivity track) {
        // Registers a Maps activity in the shadow package manager so an intent aimed at that
        // package has an activity to resolve to.
        shadowOf(track.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
        track.findViewById(R.id.navigate).performClick();
        Intent intent = shadowOf(track).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.google.android.apps.maps", intent.getComponent().getPackageName());
        return intent.getData();
    }

    /**
     * The drop roster lists Neha, Asha, Vikram. Its map draws driver, office, then the employees
     * in that order. Navigation ends at the last employee.
     */
    @Test
    public void driverOpensRoutesThenARosterAndItsMap() {
        UpcomingTrips trips = signIn(DRIVER);
        select(trips, R.id.routes);
        RosterActivity routes = next(trips, RosterActivity.class);
        View pickup = row(routes, R.id.my_recycler_view, 0), drop = row(routes, R.id.my_recycler_view, 1);
        assertEquals(asList("Morning Pickup - Hinjewadi", "Pickup", "3"),
                asList(text(pickup, R.id.title), text(pickup, R.id.type), text(pickup, R.id.count)));
        assertEquals(asList("Evening Drop - Hinjewadi", "Drop", "3"),
                asList(text(drop, R.id.title), text(drop, R.id.type), text(drop, R.id.count)));
        drop.performClick();
        RosterDetailsActivity roster = next(routes, RosterDetailsActivity.class);
        assertEquals("Evening Drop - Hinjewadi", text(roster, R.id.trip_title));
        String[] names = {"Neha Joshi", "Asha Rao", "Vikram Shah"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], text(row(roster, R.id.employee_view, i), R.id.name));
        }
        roster.findViewById(R.id.open_map).performClick();
        // Built through a controller from the intent the roster started, so the test can destroy
        // it and check its timer was cancelled.
        ActivityController<TrackEmployeeActivity> screen =
                Robolectric.buildActivity(TrackEmployeeActivity.class, started(roster, TrackEmployeeActivity.class)).setup();
        TrackEmployeeActivity track = screen.get();
        GoogleMap map = map(track);
        assertEquals(asList("Driver", "office", "Neha Joshi", "Asha Rao", "Vikram Shah"), titles(map));
        // Driver first, office second, then employees in roster order: a drop route leaves the
        // office before dropping anyone.
        assertEquals(asList(DRIVER_AT, OFFICE, NEHA, ASHA, VIKRAM), map.getPolylines().get(0).getPoints());
        Uri uri = navigate(track);
        // The last employee (Vikram) is the destination. The other two become waypoints, each
        // prefixed with "|", in roster order: Neha then Asha.
        assertEquals("18.5074,73.8077", uri.getQueryParameter("destination"));
        assertEquals("|18.5987,73.7688|18.5580,73.8075", uri.getQueryParameter("waypoints"));
        screen.pause().stop().destroy();
        assertCancelled(track.timer);
    }

    /**
     * After Asha (OTP 4821) is picked, the trip map shows only the employees still waiting. The
     * route then ends at the office, as a pickup trip does.
     */
    @Test
    public void tripMapShowsOnlyWaitingEmployeesAndNavigatesThroughThem() {
        UpcomingTrips trips = signIn(DRIVER);
        // Uses DriverTripTest's helpers to open trip1, start it and pick employee 0 with her OTP.
        TripDetails trip = DriverTripTest.openTrip1(trips);
        DriverTripTest.start(trip);
        DriverTripTest.pick(trip, 0, "4821");
        waitFor("Asha picked", () -> DriverTripTest.shown(trip, R.id.data));
        // Reopens trip1 so its details load after the pick.
        TripDetails again = DriverTripTest.openTrip1(trips);
        again.findViewById(R.id.open_map).performClick();
        TrackEmployeeActivity track = next(again, TrackEmployeeActivity.class);
        GoogleMap map = map(track);
        // Asha's marker is gone; office comes last because the pickup route ends there.
        assertEquals(asList("Driver", "Vikram Shah", "Neha Joshi", "office"), titles(map));
        // LinkedHashSet drops repeated points but keeps first-seen order, so only the distinct
        // sequence of stops is checked.
        assertEquals(asList(DRIVER_AT, VIKRAM, NEHA, OFFICE),
                new ArrayList<>(new LinkedHashSet<>(map.getPolylines().get(0).getPoints())));
        Uri uri = navigate(track);
        // The origin string's exact format is not asserted; parsing it to a LatLng compares it by
        // value with DRIVER_AT.
        String[] origin = uri.getQueryParameter("origin").split(",");
        assertEquals(DRIVER_AT, new LatLng(Double.parseDouble(origin[0]), Double.parseDouble(origin[1])));
        // The office is the destination, with Vikram then Neha as waypoints in that order.
        assertEquals("18.5913,73.7389", uri.getQueryParameter("destination"));
        assertEquals("|18.5074,73.8077|18.5987,73.7688", uri.getQueryParameter("waypoints"));
        track.onBackPressed();
    }
}
