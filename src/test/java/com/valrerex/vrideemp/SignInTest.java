/*
 * Covers sign-in from mobile number to OTP screen to trips, and the refusals for an empty or
 * unregistered number and a wrong OTP. It also covers skipping sign-in when a token is already
 * stored, and the contact form. askOtp submits a number and returns the VerifyActivity it starts.
 * submit fills and sends the contact form. The first test counts Volley threads before and after
 * signing in so it can wait for them to end.
 */
package com.valrerex.vrideemp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import backend.BackendServer;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class SignInTest extends AppCase {

    @Test
    public void registeredNumberSignsInWithTheOtp() {
        // Counted before any request so the last line can wait for the count to fall back to this
        // baseline.
        long volleyThreads = volleyThreads();
        MainActivity main = open(MainActivity.class, new Intent());
        VerifyActivity verify = askOtp(main, EMPLOYEE);
        // The OTP field is already filled with six digits, so login is pressed without typing
        // anything.
        assertTrue(field(verify, R.id.input_otp).getText().toString().matches("\\d{6}"));
        verify.findViewById(R.id.btn_login).performClick();
        // The trips screen starts only after the server answers, so the test waits for a started
        // activity before taking it.
        waitFor("the trips screen", () -> shadowOf(verify).peekNextStartedActivity() != null);
        UpcomingTrips trips = next(verify, UpcomingTrips.class);
        // The expected text matches the app's message exactly, spelling included.
        waitForSnackbar(trips, "Logged in succesfully");
        assertEquals("OTP : 4821", text(row(trips, R.id.my_recycler_view, 0), R.id.otp));
        SharedPreferences s = session();
        assertFalse(s.getString("token", "").isEmpty());
        // The session values are joined in a fixed order; String.join writes "null" for any
        // missing key, so a missing value fails visibly here.
        assertEquals("site1 emp1 employee asha.rao Asha Rao 18.5580",
                String.join(" ", s.getString("siteId", null), s.getString("userId", null), s.getString("userType", null),
                        s.getString("username", null), s.getString("firstname", null), s.getString("lastname", null), s.getString("lat", null)));
        // Waits until no more Volley threads remain than before sign-in.
        waitFor("each answered call's Volley threads to end", () -> volleyThreads() <= volleyThreads);
    }

    /** Volley's cache and network dispatcher threads alive now. */
    private static long volleyThreads() {
        // Counts live threads whose class lies in the com.android.volley package.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().startsWith("com.android.volley.")).count();
    }

    /**
     * An empty number and an unregistered number each show their own snackbar and start nothing. A
     * five-digit OTP is refused and no token is stored.
     */
    @Test
    public void emptyOrUnknownNumberAndWrongOtpAreRefused() {
        MainActivity main = open(MainActivity.class, new Intent());
        field(main, R.id.input_mobile).setText("");
        main.findViewById(R.id.btn_get_otp).performClick();
        waitForSnackbar(main, "Please enter a valid mobile number");
        field(main, R.id.input_mobile).setText("9876500099");
        main.findViewById(R.id.btn_get_otp).performClick();
        waitForSnackbar(main, "This mobile number is not registered");
        assertNull(shadowOf(main).getNextStartedActivity());

        VerifyActivity verify = askOtp(main, DRIVER);
        // "12345" has five digits, unlike the six-digit OTP the screen fills in.
        field(verify, R.id.input_otp).setText("12345");
        verify.findViewById(R.id.btn_login).performClick();
        waitForSnackbar(verify, "Invalid OTP. Please try again.");
        assertNull(shadowOf(verify).getNextStartedActivity());
        assertFalse(session().contains("token"));
    }

    @Test
    public void signedInUserGoesStraightToTrips() throws Exception {
        JSONObject signedIn = BackendServer.signIn(DRIVER);
        // commit() writes the session at once, so MainActivity finds the token and driver ids when
        // it is created.
        session().edit().putString("token", signedIn.getString("token")).putString("userId", "drv1")
                .putString("userType", "driver").putString("siteId", "site1").commit();
        MainActivity main = open(MainActivity.class, new Intent());
        // MainActivity finishes immediately and forwards to UpcomingTrips, whose first row is the
        // driver's morning trip.
        assertTrue(main.isFinishing());
        UpcomingTrips trips = next(main, UpcomingTrips.class);
        assertEquals("Morning Pickup - Hinjewadi", text(row(trips, R.id.my_recycler_view, 0), R.id.title));
    }

    @Test
    public void contactUsMailsValidDetailsOnly() {
        MainActivity main = open(MainActivity.class, new Intent());
        main.findViewById(R.id.btn_contact).performClick();
        ContactActivity contact = next(main, ContactActivity.class);
        // "asha.rao@" has no domain, so this submission must be refused and send no mail.
        submit(contact, "Asha Rao", "asha.rao@", "9876500002");
        waitForSnackbar(contact, "Please provide valid details");
        submit(contact, "Asha Rao", "asha.rao@customer.example", "9876500002");
        waitForSnackbar(contact, "Thank you for providing the details. We will get back to you shortly.");
        List<Map<String, String>> mails = BackendServer.mails();
        // Only the valid second submission produced a mail.
        assertEquals(1, mails.size());
        assertTrue(mails.get(0).get("content").contains("Name - Asha Rao<br/>Email - asha.rao@customer.example <br/>Phone - 9876500002"));
        assertEquals("sales@customer.example", mails.get(0).get("toemail"));
        // Concatenating the three fields gives "" only when every field was cleared after the
        // successful send.
        assertEquals("", field(contact, R.id.name).getText().toString() + field(contact, R.id.email).getText() + field(contact, R.id.phone).getText());
    }

    private static VerifyActivity askOtp(MainActivity main, String phone) {
        field(main, R.id.input_mobile).setText(phone);
        main.findViewById(R.id.btn_get_otp).performClick();
        waitFor("the OTP screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return next(main, VerifyActivity.class);
    }

    private static void submit(ContactActivity contact, String name, String email, String phone) {
        field(contact, R.id.name).setText(name);
        field(contact, R.id.email).setText(email);
        field(contact, R.id.phone).setText(phone);
        contact.findViewById(R.id.btn_submit).performClick();
    }

    /**
     * findViewById's generic return is cast to EditText by assignment; a view of another type
     * throws ClassCastException.
     */
    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
