/*
 * Exercises the employee's live and past trip screens against the in-process BackendServer and
 * checks labels, map markers, the route polyline and the server-side trip state. The live tests
 * reach EmpoyeeTripDetails either through a row of the upcoming list via live() or by building it
 * directly from an intent. The history test reaches EmployeeTripHistoryDetails through the drawer.
 * assertMap checks the pick-up and drop markers and the route line. status() reads an employee
 * entry back from the server's copy of trip1, so it reflects what the app's requests changed.
 */
package com.valrerex.vrideemp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import backend.BackendServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class EmployeeTripTest extends AppCase {
    /**
     * Same coordinates RoutesTest calls OFFICE; the route polyline is expected to start here.
     */
    static final LatLng SITE = new LatLng(18.5913, 73.7389);
    /**
     * Same coordinates RoutesTest calls ASHA, and the lat/lng stored for the employee at sign-in
     * in LocationServiceTest.
     */
    static final LatLng HOME = new LatLng(18.5580, 73.8075);

    /**
     * Clicks the list row at position and returns the details screen it starts; in these tests row
     * 0 is the pickup trip and row 1 the drop.
     */
    static EmpoyeeTripDetails live(UpcomingTrips trips, int position) {
        row(trips, R.id.my_recycler_view, position).performClick();
        return next(trips, EmpoyeeTripDetails.class);
    }

    /**
     * Matches titles exactly; callers take get(0), so a missing marker fails with an index error
     * rather than an assertion message.
     */
    static List<Marker> markers(GoogleMap map, String title) {
        return map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).collect(Collectors.toList());
    }

    /**
     * The markers follow trip direction, but both callers expect the polyline as SITE then HOME
     * whichever way the trip runs. The colour resource is resolved through ContextCompat, so the
     * check compares against the resolved int.
     */
    static void assertMap(FragmentActivity screen, LatLng pickUp, LatLng drop) {
        GoogleMap map = map(screen);
        assertEquals(pickUp, markers(map, "Pick up Point").get(0).getPosition());
        assertEquals(drop, markers(map, "Drop Point").get(0).getPosition());
        assertEquals(Arrays.asList(SITE, HOME), map.getPolylines().get(0).getPoints());
        assertEquals(ContextCompat.getColor(screen, R.color.black), map.getPolylines().get(0).getColor());
    }

    /**
     * entry indexes the trip's employees array, so status(0) is the first employee on trip1.
     */
    static String status(int entry) throws Exception {
        return BackendServer.trip("trip1").getJSONArray("employees").getJSONObject(entry).getString("status");
    }

    /**
     * Opens the pickup trip, then the drop trip. It checks the driver, vehicle and OTP labels, the
     * marker pair for each direction, and that polling keeps exactly one driver marker on the map.
     */
    @Test
    public void liveTripShowsDriverOtpMapAndDriverPosition() {
        UpcomingTrips trips = signIn(EMPLOYEE);
        EmpoyeeTripDetails pickup = live(trips, 0);
        assertEquals("Ravi Patil", text(pickup, R.id.title));
        assertEquals("MH 12 AB 1234", text(pickup, R.id.employee_label));
        assertEquals("Toyota Innova", text(pickup, R.id.carname));
        assertEquals("OTP : 4821", text(pickup, R.id.otp));
        assertMap(pickup, HOME, SITE);
        GoogleMap map = map(pickup);
        // The driver marker only appears after a location poll answers, so the test waits rather
        // than asserting at once.
        waitFor("the driver", () -> markers(map, "Driver").size() == 1);
        Marker driver = markers(map, "Driver").get(0);
        assertEquals(new LatLng(18.5890, 73.7420), driver.getPosition());
        assertEquals(R.drawable.driver_marker, driver.getIcon().getResourceId());
        // Waiting until the original Marker object leaves the map shows a later poll replaced it.
        // The next assertion then proves the poll replaces the marker and does not add a second
        // one.
        waitFor("the next poll", () -> !map.getMarkers().contains(driver));
        assertEquals(1, markers(map, "Driver").size());
        pickup.onBackPressed();

        // For the drop trip the marker pair is reversed: pick-up at SITE, drop at HOME.
        EmpoyeeTripDetails drop = live(trips, 1);
        assertEquals("OTP : 2210", text(drop, R.id.otp));
        assertMap(drop, SITE, HOME);
        drop.onBackPressed();
    }

    /**
     * First shows that destroying the screen through its lifecycle alone cancels its timer. Then
     * shows that back still finishes a screen whose trip data has no driver vehicle.
     */
    @Test
    public void pollingStopsWhenTheScreenGoesWithoutBackAndBackWorksWithoutPolling() throws Exception {
        // Builds the same extras a list click would send: the trip id plus the full trip JSON
        // under "data".
        Intent intent = new Intent().putExtra("tripId", "trip1").putExtra("data", BackendServer.trip("trip1").toString());
        ActivityController<EmpoyeeTripDetails> screen = Robolectric.buildActivity(EmpoyeeTripDetails.class, intent).setup();
        // Reads the private tripTimer field by reflection; renaming that field breaks this test.
        Field timer = EmpoyeeTripDetails.class.getDeclaredField("tripTimer");
        timer.setAccessible(true);
        Timer polling = (Timer) timer.get(screen.get());
        // Runs pause, stop and destroy without calling onBackPressed, so the cancellation checked
        // next must come from the lifecycle.
        screen.pause().stop().destroy();
        assertCancelled(polling);

        JSONObject noVehicle = BackendServer.trip("trip1");
        // Strips driver.vehicle from a copy of the trip before it is handed to the screen.
        noVehicle.getJSONObject("driver").remove("vehicle");
        EmpoyeeTripDetails trip = open(EmpoyeeTripDetails.class, new Intent().putExtra("tripId", "trip1").putExtra("data", noVehicle.toString()));
        trip.onBackPressed();
        assertTrue(trip.isFinishing());
    }

    /**
     * The first tap on cancel is declined and must change nothing. The second is confirmed and
     * must mark only the first employee as No Show.
     */
    @Test
    public void cancelAsksFirstThenMarksNoShow() throws Exception {
        EmpoyeeTripDetails trip = live(signIn(EMPLOYEE), 0);
        trip.findViewById(R.id.canceltrip).performClick();
        // BUTTON_NEGATIVE declines the cancellation dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // No event marks "nothing happened", so the test waits a fixed second to let any stray
        // request land before checking the status and the missing snackbar.
        long until = System.currentTimeMillis() + 1000;
        waitFor("a moment", () -> System.currentTimeMillis() > until);
        assertEquals("Waiting", status(0));
        assertNull(snackbar(trip));
        trip.findViewById(R.id.canceltrip).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForSnackbar(trip, "This employee is marked as No Show");
        assertEquals("No Show", status(0));
        // The second employee entry must still be Waiting, so the no-show touches only the tapped
        // employee.
        assertEquals("Waiting", status(1));
        trip.onBackPressed();
    }

    @Test
    public void callAsksTheServerForACallBackFromTheDriver() throws Exception {
        EmpoyeeTripDetails trip = live(signIn(EMPLOYEE), 0);
        trip.findViewById(R.id.call).performClick();
        waitForSnackbar(trip, "Call Request sent. You will receive a call back soon.");
        // The snackbar can show before the server records the request, so the request list is
        // awaited separately.
        waitFor("the call request", () -> !BackendServer.callRequests().isEmpty());
        JSONObject call = BackendServer.callRequests().get(0);
        assertEquals(EMPLOYEE, call.getString("customer_number"));
        // The support user id is compared as a fixed literal taken from the server's data.
        assertEquals("0b6f2c1e-7a4d-4e2b-9c3a-5d8e1f2a3b01", call.getString("support_user_id"));
        assertEquals("site1", call.getString("siteid"));
        trip.onBackPressed();
    }

    /**
     * Opens the history through the drawer. Row 0 is the 16 Dec pickup and row 1 the 15 Dec drop.
     */
    @Test
    public void pastTripShowsTimesAddressesDriverAndMap() {
        UpcomingTrips trips = signIn(EMPLOYEE);
        select(trips, R.id.trips_history);
        TripsHistoryActivity history = next(trips, TripsHistoryActivity.class);
        // The start and end addresses swap between the pickup and the drop trip, like the markers.
        String home = "B-4, Green Park Aundh Pune Maharashtra India 411007";
        String site = "Tower B, Tech Park Hinjewadi Phase 1 Pune Maharashtra India 411057";

        row(history, R.id.my_recycler_view, 0).performClick();
        EmployeeTripHistoryDetails pickup = next(history, EmployeeTripHistoryDetails.class);
        // The date shows the day name, day, month and year; the times below use 12-hour clock with
        // AM/PM.
        assertEquals("Trip Date : Wed, 16 Dec 2026", text(pickup, R.id.tripDate));
        assertEquals("Pickup", text(pickup, R.id.tripType));
        assertEquals("Start Time - 09:02 AM", text(pickup, R.id.tripstartTime));
        assertEquals("End Time - 09:50 AM", text(pickup, R.id.tripendTime));
        assertEquals(home, text(pickup, R.id.tripstartAddress));
        assertEquals(site, text(pickup, R.id.tripendAddress));
        assertEquals("Ravi Patil", text(pickup, R.id.drivername));
        assertEquals("MH 12 AB 1234", text(pickup, R.id.vehicleno));
        assertEquals("Toyota Innova", text(pickup, R.id.carname));
        assertMap(pickup, HOME, SITE);

        row(history, R.id.my_recycler_view, 1).performClick();
        EmployeeTripHistoryDetails drop = next(history, EmployeeTripHistoryDetails.class);
        assertEquals("Trip Date : Tue, 15 Dec 2026", text(drop, R.id.tripDate));
        assertEquals("Start Time - 06:35 PM", text(drop, R.id.tripstartTime));
        assertEquals("End Time - 07:12 PM", text(drop, R.id.tripendTime));
        assertEquals(site, text(drop, R.id.tripstartAddress));
        assertEquals(home, text(drop, R.id.tripendAddress));
        assertMap(drop, SITE, HOME);
    }
}
