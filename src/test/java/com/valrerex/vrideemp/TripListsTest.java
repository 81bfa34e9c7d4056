/*
 * Checks the trip lists and the navigation drawer: driver and employee rows, pull-to-refresh,
 * history, a rejected token, adapter rebinding, sharing and logout. complete() marks a trip
 * Completed on the server through the app's WebService. refresh() calls the SwipeRefreshLayout's
 * listener as a pull would. count() reads the adapter size and texts() joins view texts with "|".
 * Pairing complete with refresh makes the upcoming list shrink and the history grow.
 */
package com.valrerex.vrideemp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import backend.BackendServer;
import com.valrerex.vrideemp.Adapters.EmployeeTripAdapter;
import com.valrerex.vrideemp.Services.WebService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class TripListsTest extends AppCase {
    private static final int LIST = R.id.my_recycler_view;

    @Test
    public void driverSeesUpcomingTripsAndPullToRefreshReloadsThem() throws Exception {
        UpcomingTrips trips = signIn(DRIVER);
        // Title, status, employee count, date and trip type of the first row, joined by texts().
        assertEquals("Morning Pickup - Hinjewadi|Upcoming|3|Fri, 18 Dec 2026|Pickup",
                texts(row(trips, LIST, 0), R.id.title, R.id.status, R.id.count, R.id.date, R.id.type));
        // Once trip1 is completed and the list refreshed, one trip remains and Evening Drop moves
        // to row 0.
        complete(trips, "trip1");
        refresh(trips);
        waitFor("the refreshed list", () -> count(trips) == 1);
        assertEquals("Evening Drop - Hinjewadi", text(row(trips, LIST, 0), R.id.title));
    }

    @Test
    public void employeeSeesDriverVehicleOtpTimesAndHerRoundPhoto() {
        UpcomingTrips trips = signIn(EMPLOYEE);
        // Employee rows show the driver, vehicle and OTP, and a date that includes the pickup
        // time.
        assertEquals("Ravi Patil|MH 12 AB 1234|Toyota Innova|OTP : 4821|Fri, 18 Dec, 09:00 AM",
                texts(row(trips, LIST, 0), R.id.title, R.id.employee_label, R.id.carname, R.id.otp, R.id.date));
        assertEquals("OTP : 2210|Fri, 18 Dec, 12:30 PM", texts(row(trips, LIST, 1), R.id.otp, R.id.date));
        // The default locale is switched to Japanese and the adapter rebound. The date must then
        // lose its English day name but keep "09:00". The finally block restores the locale so
        // later tests still see English text.
        Locale deviceLocale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPAN);
            ((RecyclerView) trips.findViewById(LIST)).getAdapter().notifyDataSetChanged();
            waitFor("the row in Japanese", () -> !text(row(trips, LIST, 0), R.id.date).startsWith("Fri"));
            assertTrue(text(row(trips, LIST, 0), R.id.date), text(row(trips, LIST, 0), R.id.date).contains("09:00"));
        } finally {
            Locale.setDefault(deviceLocale);
        }
        View header = ((NavigationView) trips.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("asha.rao|9876500002|Asha Rao", texts(header, R.id.username, R.id.userPhone, R.id.fullName));
        ImageView photo = header.findViewById(R.id.userImage);
        // The photo loads asynchronously. The corner pixel being transparent (alpha 0) and the
        // centre opaque (255) shows the bitmap was cut to a circle.
        waitFor("the photo", () -> photo.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)));
        assertEquals(255, Color.alpha(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)));
    }

    @Test
    public void aRowBoundAgainShowsOnlyItsOwnTripsOtpAndDriverPhoto() throws Exception {
        UpcomingTrips trips = signIn(EMPLOYEE);
        // A copy of trip3 with an empty driver image, so binding it should show no photo.
        JSONObject done = BackendServer.trip("trip3");
        done.getJSONObject("driver").put("images", "");
        ArrayList<HashMap<String, String>> rows = new ArrayList<>(Arrays.asList(tripRow(BackendServer.trip("trip1")), tripRow(done)));
        EmployeeTripAdapter adapter = new EmployeeTripAdapter(trips, rows);
        // One holder is bound first to trip1 and then to trip3. This checks that a reused holder
        // keeps neither the earlier OTP visibility nor the earlier photo.
        EmployeeTripAdapter.MyViewHolder holder = adapter.createViewHolder(trips.findViewById(LIST), 0);
        ImageView photo = holder.view.findViewById(R.id.driverimage);
        adapter.bindViewHolder(holder, 0);
        // The first binding's photo must actually load before the rebind, or the null check after
        // it would prove nothing.
        waitFor("the driver's photo", () -> photo.getDrawable() != null);
        assertEquals(View.VISIBLE, holder.view.findViewById(R.id.otp).getVisibility());
        adapter.bindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.view.findViewById(R.id.otp).getVisibility());
        assertNull(photo.getDrawable());
    }

    @Test
    public void rejectedTokenEndsTheSession() {
        // A token the server rejects, plus ids, so UpcomingTrips starts but its request fails
        // authorisation.
        session().edit().putString("token", "bogus").putString("userId", "emp1").putString("siteId", "site1").commit();
        UpcomingTrips trips = next(open(MainActivity.class, new Intent()), UpcomingTrips.class);
        // The whole session must be emptied before the app returns to MainActivity.
        waitFor("the session cleared", () -> session().getAll().isEmpty());
        next(trips, MainActivity.class);
    }

    @Test
    public void historyListsCompletedTripsWithTheirTimes() throws Exception {
        UpcomingTrips trips = signIn(EMPLOYEE);
        select(trips, R.id.trips_history);
        TripsHistoryActivity history = next(trips, TripsHistoryActivity.class);
        View pickup = row(history, LIST, 0);
        // History rows show the trip's own date and time and hide the OTP.
        assertEquals("Wed, 16 Dec, 09:02 AM", text(pickup, R.id.date));
        assertEquals(View.GONE, pickup.findViewById(R.id.otp).getVisibility());
        assertEquals("Tue, 15 Dec, 06:35 PM", text(row(history, LIST, 1), R.id.date));
        // Completing trip1 adds it to the history, so the refreshed list grows from two to three
        // rows.
        complete(history, "trip1");
        refresh(history);
        waitFor("the refreshed history", () -> count(history) == 3);
    }

    @Test
    public void drawerHidesRoutesFromEmployeesSharesAndLogsOut() {
        UpcomingTrips trips = signIn(EMPLOYEE);
        // Routes is hidden for employees on both the trips and history screens, and shown for
        // drivers.
        assertFalse(item(trips, R.id.routes).isVisible());
        assertShares(trips);
        select(trips, R.id.trips_history);
        TripsHistoryActivity history = next(trips, TripsHistoryActivity.class);
        assertFalse(item(history, R.id.routes).isVisible());
        assertShares(history);
        select(history, R.id.nav_logout);
        // Logout empties every session preference, then starts MainActivity.
        assertTrue(session().getAll().isEmpty());
        next(history, MainActivity.class);
        UpcomingTrips driver = signIn(DRIVER);
        assertTrue(item(driver, R.id.routes).isVisible());
        select(driver, R.id.nav_logout);
        assertTrue(session().getAll().isEmpty());
        next(driver, MainActivity.class);
    }

    /**
     * Share opens a chooser whose inner intent's text starts with the app's share_message and
     * contains the Play Store link.
     */
    private static void assertShares(Activity screen) {
        select(screen, R.id.nav_share);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(screen.getString(R.string.share_message))
                && text.contains("https://play.google.com/store/apps/details?id=com.valrerex.vrideemp"));
    }

    /** The driver completes the trip on the server, as TripDetails would. */
    private static void complete(Activity screen, String tripId) throws Exception {
        // Sends the update with the driver's token from BackendServer and an empty callback. It
        // then waits on the server's copy of the trip instead of on the answer.
        Map<String, String> form = new HashMap<>();
        form.put("tripId", tripId);
        form.put("status", "Completed");
        new WebService().WebServiceCall(screen, "https://api.fleet.example/site/site1/transportAPI/updateTripStatus", form,
                Collections.singletonMap("appAuth", BackendServer.signIn(DRIVER).getString("token")), result -> { });
        waitFor("the trip completed", () -> BackendServer.trip(tripId).optString("status").equals("Completed"));
    }

    private static void refresh(Activity screen) throws Exception {
        // Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh directly,
        // running the screen's refresh without simulating a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.swipeContainer))).onRefresh();
    }

    /** A trip as UpcomingTrips lists it. */
    private static HashMap<String, String> tripRow(JSONObject trip) throws Exception {
        // Copies dateString, type and status, then tripId from "_id" and the whole trip JSON under
        // "data". getString throws JSONException if any of these keys is missing.
        HashMap<String, String> row = new HashMap<>();
        for (String key : new String[] {"dateString", "type", "status"}) {
            row.put(key, trip.getString(key));
        }
        row.put("tripId", trip.getString("_id"));
        row.put("data", trip.toString());
        return row;
    }

    /**
     * Reads the adapter's item count, which refreshed lists update asynchronously, so callers poll
     * it with waitFor.
     */
    private static int count(Activity screen) {
        return ((RecyclerView) screen.findViewById(LIST)).getAdapter().getItemCount();
    }

    /**
     * Joins the texts with "|" and no leading separator: texts "a", "b", "c" give "a|b|c".
     */
    private static String texts(View parent, int... ids) {
        StringBuilder joined = new StringBuilder();
        for (int id : ids) {
            joined.append(joined.length() == 0 ? "" : "|").append(text(parent, id));
        }
        return joined.toString();
    }
}
