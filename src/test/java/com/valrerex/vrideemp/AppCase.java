package com.valrerex.vrideemp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app's screens in Robolectric against the stand-in backend (stubs/backend), which holds
 * a driver (DRIVER), employees (EMPLOYEE is Asha Rao) and trips trip1 to trip4.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    static final String DRIVER = "9876500001";
    static final String EMPLOYEE = "9876500002";

    @Before
    public void startBackend() {
        BackendServer.start();
        BackendServer.reset();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Runs the main looper, where Volley answers, until the condition holds; fails after 15 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the next screen the app started (permission requests aside), checking it is the expected one. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        return open(screen, started(from, screen));
    }

    /** The intent of the next screen the app started (permission requests aside), checked to be for this screen. */
    static Intent started(Activity from, Class<? extends Activity> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Fails unless the timer was cancelled: a cancelled Timer takes no more tasks. */
    static void assertCancelled(Timer timer) {
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    /** Signs in from the start screen as a user does and returns the trips screen it opens. */
    static UpcomingTrips signIn(String phone) {
        MainActivity main = open(MainActivity.class, new Intent());
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens an earlier sign-in started
        }
        ((EditText) main.findViewById(R.id.input_mobile)).setText(phone);
        main.findViewById(R.id.btn_get_otp).performClick();
        waitFor("the OTP screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        VerifyActivity verify = next(main, VerifyActivity.class);
        verify.findViewById(R.id.btn_login).performClick();
        waitFor("the trips screen", () -> shadowOf(verify).peekNextStartedActivity() != null);
        return next(verify, UpcomingTrips.class);
    }

    /** The session the app keeps in the "username" preferences. */
    static SharedPreferences session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("username", 0);
    }

    /** Chooses the drawer item, as the NavigationView hands a tap on it to the screen. */
    static void select(Activity screen, int id) {
        ((NavigationView.OnNavigationItemSelectedListener) screen).onNavigationItemSelected(item(screen, id));
    }

    static MenuItem item(Activity screen, int id) {
        return ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    /** The text of the Snackbar the activity shows now, or null. */
    static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static void waitForSnackbar(Activity activity, String message) {
        waitFor("\"" + message + "\"", () -> message.equals(snackbar(activity)));
    }

    /** The row at the position, scrolled into view once the list holds at least that many rows. */
    static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        waitFor("row " + position, () -> {
            if (list.getAdapter().getItemCount() > position) {
                list.scrollToPosition(position);
            }
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The screen's map, once the screen has drawn its line on it. */
    static GoogleMap map(FragmentActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor("the map's line", () -> map[0] != null && !map[0].getPolylines().isEmpty());
        return map[0];
    }

    /** A touch that moves from one edge of the view to the other. */
    static void swipe(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, view.getWidth() / 2f, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, view.getWidth() - 1, 5, 0));
    }
}
