/*
 * Drives trip1 on TripDetails as the driver after signing in through the real screens. Each test
 * checks both what the screen shows and the employee or trip status the backend records. Helpers
 * compose the common steps: openTrip1 waits until the trip data and its first employee row are
 * shown, start swipes the trip to Started, and pick and noShow act on one employee row.
 * assertEnabled checks that exactly the given rows of the three offer Start and No Show. Steps
 * that trigger requests are followed by waitFor, because replies arrive on the main looper.
 */
package com.valrerex.vrideemp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DriverTripTest extends AppCase {

    /**
     * Each call opens a new TripDetails from the first upcoming row. Waiting for the data panel
     * and employee row 0 lets callers read rows without further waiting.
     */
    static TripDetails openTrip1(UpcomingTrips trips) {
        row(trips, R.id.my_recycler_view, 0).performClick();
        TripDetails trip = next(trips, TripDetails.class);
        waitFor("the trip", () -> shown(trip, R.id.data));
        row(trip, R.id.employee_view, 0);
        return trip;
    }

    static View emp(TripDetails trip, int i) {
        // Goes through row(), which scrolls the list so the holder exists even for rows that start
        // off-screen.
        return row(trip, R.id.employee_view, i);
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static boolean shown(TripDetails trip, int id) {
        return shown(trip.getWindow().getDecorView(), id);
    }

    static String serverStatus(int i) throws Exception {
        // Reads the backend's status for employee i of trip1, indexed in the same order as the
        // rows on screen.
        return BackendServer.trip("trip1").getJSONArray("employees").getJSONObject(i).getString("status");
    }

    static void start(TripDetails trip) {
        // The trip starts through a full-width touch gesture on the start view, not a click.
        swipe(trip.findViewById(R.id.starttrip));
        waitFor("Started", () -> "Started".equals(text(trip, R.id.trip_status)));
    }

    /**
     * Does not wait: callers wait for the OTP panel to close, the next row, or a Snackbar,
     * depending on the case.
     */
    static void pick(TripDetails trip, int i, String otp) {
        emp(trip, i).findViewById(R.id.start).performClick();
        ((EditText) trip.findViewById(R.id.otpfield)).setText(otp);
        trip.findViewById(R.id.confirmbtn).performClick();
    }

    static void noShow(TripDetails trip, int i) throws Exception {
        emp(trip, i).findViewById(R.id.noshow).performClick();
        waitFor("No Show " + i, () -> shown(emp(trip, i), R.id.noshowtext));
    }

    static void assertEnabled(TripDetails trip, int... rows) {
        // Only the three rows of trip1 are checked. For example, rows {1} means row 1 must show
        // Start and No Show while rows 0 and 2 must hide both; no rows means none may show them.
        for (int i = 0; i < 3; i++) {
            boolean on = false;
            for (int r : rows) {
                on |= r == i;
            }
            assertEquals("Start of row " + i, on, shown(emp(trip, i), R.id.start));
            assertEquals("No Show of row " + i, on, shown(emp(trip, i), R.id.noshow));
        }
    }

    @Test
    public void tripShowsItsDetailsAndEmployees() {
        TripDetails trip = openTrip1(signIn(DRIVER));
        View screen = trip.getWindow().getDecorView();
        assertEquals("Fri, 18 Dec 2026", text(screen, R.id.trip_date));
        assertEquals("Pickup", text(screen, R.id.trip_type));
        assertEquals("Pending", text(screen, R.id.trip_status));
        assertEquals("Morning Pickup - Hinjewadi", text(screen, R.id.trip_title));
        String[][] rows = {{"Asha Rao", "09:00 am", "B-4, Green Park, Aundh"},
                {"Vikram Shah", "09:15 am", "7, Lane 3, Kothrud"}, {"Neha Joshi", "09:30 am", "C-21, Palm Residency, Wakad"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(rows[i][0], text(emp(trip, i), R.id.name));
            assertEquals(rows[i][1], text(emp(trip, i), R.id.time));
            assertEquals(rows[i][2], text(emp(trip, i), R.id.addr));
        }
        // A pending trip has no enabled employee until it is started.
        assertEnabled(trip);
    }

    @Test
    public void swipeStartsTheTripAndEnablesTheFirstEmployee() throws Exception {
        TripDetails trip = openTrip1(signIn(DRIVER));
        start(trip);
        assertEquals("Started", BackendServer.trip("trip1").getString("status"));
        // Starting hides the start swipe, and only the first employee becomes actionable.
        assertFalse(shown(trip, R.id.starttrip));
        waitFor("row 0 enabled", () -> shown(emp(trip, 0), R.id.start));
        assertEnabled(trip, 0);
    }

    @Test
    public void rightOtpPicksTheEmployeeAndWrongOneIsRefused() throws Exception {
        TripDetails trip = openTrip1(signIn(DRIVER));
        start(trip);
        emp(trip, 0).findViewById(R.id.start).performClick();
        // Tapping Start swaps the trip data panel for the OTP panel.
        assertTrue(shown(trip, R.id.otpscreen));
        assertFalse(shown(trip, R.id.data));
        assertEquals("4821", text(trip, R.id.otpfield));
        // A wrong OTP is refused with a Snackbar, and the backend keeps the employee as Waiting.
        pick(trip, 0, "4822");
        waitForSnackbar(trip, "Please enter valid OTP");
        assertEquals("Waiting", serverStatus(0));
        pick(trip, 0, "4821");
        waitFor("the OTP panel to close", () -> shown(trip, R.id.data) && !shown(trip, R.id.otpscreen));
        assertEquals("Started", serverStatus(0));
        waitFor("row 1 enabled", () -> shown(emp(trip, 1), R.id.start));
        assertEnabled(trip, 1);
        // The complete swipe stays hidden while employees remain to be handled.
        assertFalse(shown(trip, R.id.completetrip));
    }

    @Test
    public void noShowLabelsTheEmployeeAndEnablesTheNext() throws Exception {
        TripDetails trip = openTrip1(signIn(DRIVER));
        start(trip);
        noShow(trip, 0);
        waitForSnackbar(trip, "This employee is marked as No Show");
        assertEquals("No Show", serverStatus(0));
        assertEnabled(trip, 1);
    }

    @Test
    public void employeesWhoCancelledAreSkippedAndABoundAgainRowLosesTheLabel() throws Exception {
        // Both cancellations happen before the driver signs in, so the driver's first load of
        // trip1 already shows them.
        cancelledBy(EMPLOYEE);
        cancelledBy("9876500004");
        TripDetails trip = openTrip1(signIn(DRIVER));
        // The cancelled first employee carries the No Show label before the trip starts, and
        // starting skips to row 1.
        assertTrue(shown(emp(trip, 0), R.id.noshowtext));
        start(trip);
        waitFor("row 1 enabled", () -> shown(emp(trip, 1), R.id.start));
        assertEnabled(trip, 1);
        pick(trip, 1, "7305");
        // Picking row 1 alone reveals the complete button, since the other cancelled employee
        // needs no action.
        waitFor("the complete button", () -> shown(trip, R.id.completetrip));
        assertEnabled(trip);

        RecyclerView list = trip.findViewById(R.id.employee_view);
        // A fresh holder bound to row 0 and then to row 1 checks that binding also clears the
        // label, not only sets it, when recycled views are reused.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, 0);
        assertTrue(shown(holder.itemView, R.id.noshowtext));
        list.getAdapter().bindViewHolder(holder, 1);
        assertFalse(shown(holder.itemView, R.id.noshowtext));
    }

    /** The employee cancels her first trip, trip1, on her own screen, and logs out. */
    static void cancelledBy(String phone) {
        // Uses her first upcoming trip; cancelling asks for confirmation in an AlertDialog, and
        // its positive button confirms.
        UpcomingTrips trips = signIn(phone);
        EmpoyeeTripDetails own = EmployeeTripTest.live(trips, 0);
        own.findViewById(R.id.canceltrip).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForSnackbar(own, "This employee is marked as No Show");
        own.onBackPressed();
        // Logging out clears the session so that the next signIn starts from the phone entry.
        select(trips, R.id.nav_logout);
    }

    @Test
    public void callAsksTheServerForACallBack() throws Exception {
        TripDetails trip = openTrip1(signIn(DRIVER));
        emp(trip, 1).findViewById(R.id.call).performClick();
        waitForSnackbar(trip, "Call Request sent. You will receive a call back soon.");
        // The Snackbar can appear before the backend records the request, so the check waits for
        // the request itself.
        waitFor("the call request", () -> !BackendServer.callRequests().isEmpty());
        JSONObject call = BackendServer.callRequests().get(0);
        assertEquals("9876500003", call.getString("customer_number"));
        assertEquals("0b6f2c1e-7a4d-4e2b-9c3a-5d8e1f2a3b01", call.getString("support_user_id"));
        assertEquals("site1", call.getString("siteid"));
    }

    @Test
    public void completeShowsOnlyAfterTheLastEmployeeAndCompletesTheTrip() throws Exception {
        TripDetails trip = openTrip1(signIn(DRIVER));
        start(trip);
        // Row 0 is marked No Show, row 1 is picked, and only after row 2 is picked does the
        // complete button appear.
        noShow(trip, 0);
        assertEnabled(trip, 1);
        pick(trip, 1, "7305");
        waitFor("row 2 enabled", () -> shown(emp(trip, 2), R.id.start));
        assertEnabled(trip, 2);
        assertFalse(shown(trip, R.id.completetrip));
        pick(trip, 2, "1964");
        waitFor("the complete button", () -> shown(trip, R.id.completetrip));
        assertEnabled(trip);
        // Completing is also a swipe; it updates both the screen and the backend and then hides
        // the button.
        swipe(trip.findViewById(R.id.completetrip));
        waitFor("Completed", () -> "Completed".equals(text(trip, R.id.trip_status)));
        assertEquals("Completed", BackendServer.trip("trip1").getString("status"));
        assertFalse(shown(trip, R.id.completetrip));
    }

    @Test
    public void reopenedTripResumesAtTheFirstWaitingEmployee() throws Exception {
        UpcomingTrips trips = signIn(DRIVER);
        TripDetails trip = openTrip1(trips);
        start(trip);
        pick(trip, 0, "4821");
        waitFor("the pick", () -> shown(trip, R.id.data));
        // A second screen is opened on the same trip. It must rebuild its progress from the
        // server: Started status, no start swipe, and the next waiting employee enabled.
        TripDetails again = openTrip1(trips);
        assertEquals("Started", text(again, R.id.trip_status));
        assertFalse(shown(again, R.id.starttrip));
        assertEnabled(again, 1);
        noShow(again, 1);
        noShow(again, 2);
        // Marking the last two No Show also counts as reaching the end, and a third opening keeps
        // the complete button with no row enabled.
        assertTrue(shown(again, R.id.completetrip));
        TripDetails last = openTrip1(trips);
        assertTrue(shown(emp(last, 2), R.id.noshowtext));
        assertEnabled(last);
        assertTrue("complete after a last No Show, reopened", shown(last, R.id.completetrip));
    }

    @Test
    public void rejectedTokenSignsOut() {
        UpcomingTrips trips = signIn(DRIVER);
        row(trips, R.id.my_recycler_view, 0).performClick();
        // The reset comes after the tap but before next() creates the trip screen, so that
        // screen's first request goes to a freshly reset backend. The test expects that request to
        // send the app back to the start screen and remove the token.
        BackendServer.reset();
        TripDetails trip = next(trips, TripDetails.class);
        waitFor("the start screen", () -> {
            // Peeking leaves the intent queued so the assertion below can take it.
            Intent next = shadowOf(trip).peekNextStartedActivity();
            return next != null && next.getComponent() != null;
        });
        assertEquals(MainActivity.class.getName(), shadowOf(trip).getNextStartedActivity().getComponent().getClassName());
        assertFalse(trip.getSharedPreferences("username", 0).contains("token"));
    }
}
