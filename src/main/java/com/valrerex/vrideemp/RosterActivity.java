/*
 * Shows the signed-in driver's rosters in a swipe-to-refresh list under a navigation drawer whose
 * header is filled from the "username" preferences. getRosterList posts the user id and token to a
 * site-specific URL and rebuilds myDataset, the same list instance the RosterAdapter holds, then
 * notifies the adapter. If the server reports failure with auth false, the session is cleared and
 * the task restarts at MainActivity. Drawer items switch screens, share the store link, or log
 * out.
 */
package com.valrerex.vrideemp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrerex.vrideemp.Adapters.RosterAdapter;
import com.valrerex.vrideemp.Services.VolleyCallback;
import com.valrerex.vrideemp.Services.WebService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drawer screen listing the signed-in driver's rosters (routes). A row opens RosterDetailsActivity
 * with the roster's JSON.
 */
public class RosterActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private RecyclerView recyclerView;
    private RecyclerView.Adapter mAdapter;
    private ArrayList<HashMap<String, String>> myDataset;
    SharedPreferences mSharedPreference;
    SwipeRefreshLayout mySwipeRefreshLayout;
    private static final String SHARED_PREF_NAME = "username";
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roster);
        // This one preferences file holds the session: token, user and site ids, the profile
        // fields shown in the header, and more.
        mSharedPreference = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The list is created before the adapter and handed to it. Every later change clears or
        // fills this same instance and then calls notifyDataSetChanged, so it must never be
        // reassigned.
        myDataset = new ArrayList<>();
        progressBar = findViewById(R.id.indeterminateBar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        ((TextView) headerView.findViewById(R.id.username)).setText(mSharedPreference.getString("username", ""));
        ((TextView) headerView.findViewById(R.id.userPhone)).setText(mSharedPreference.getString("phone", ""));
        ((TextView) headerView.findViewById(R.id.fullName)).setText(mSharedPreference.getString("firstname", "") + " " + mSharedPreference.getString("lastname", ""));
        // The image loads only when the stored path is non-blank and not the literal text
        // "undefined"; otherwise the header keeps the layout's own image.
        if (!mSharedPreference.getString("userImage", "").trim().isEmpty() && !mSharedPreference.getString("userImage", "").trim().equalsIgnoreCase("undefined")) {
            ImageView navUserImg = (ImageView) headerView.findViewById(R.id.userImage);
            // The stored value is a path appended to the admin host.
            String userImage = "https://admin.fleet.example" + mSharedPreference.getString("userImage", "").trim();
            // Resizing to 200x200 with a centre crop, then rounding with radius 100 and no margin,
            // turns the whole square into a circle.
            Picasso.get().load(userImage).resize(200, 200).centerCrop().transform(new CircleTransform(100, 0)).into(navUserImg);
        }
        navigationView.setNavigationItemSelectedListener(this);
        mAdapter = new RosterAdapter(myDataset);
        recyclerView = findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        // The first fetch starts before the refresh listener exists, and the list stays empty
        // until its callback runs.
        getRosterList();
        mySwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The old rows vanish at once. The swipe spinner is stopped immediately
                        // because progressBar shows the loading state that getRosterList starts.
                        myDataset.clear();
                        mAdapter.notifyDataSetChanged();
                        mySwipeRefreshLayout.setRefreshing(false);
                        getRosterList();
                    }
                }
        );
    }

    /**
     * Fetches the driver's rosters into myDataset, one row each with title, type, the number of
     * employees as count, and the roster JSON as data. A rejected token signs the user out.
     */
    private void getRosterList() {
        progressBar.setVisibility(View.VISIBLE);
        // The site id forms part of the URL path, the user id is posted as a form field, and the
        // token travels in the appAuth header.
        String siteId = mSharedPreference.getString("siteId", "");
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", mSharedPreference.getString("userId", ""));
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("appAuth", mSharedPreference.getString("token", ""));
        WebService service = new WebService();
        String url = "https://api.fleet.example/site/" + siteId + "/transportAPI/getRosterList";
        service.WebServiceCall(this, url, params, headers, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                System.out.println("resp" + result);
                try {
                    JSONObject resObj = new JSONObject(result);
                    if (resObj.getBoolean("success")) {
                        JSONArray rostersArray = resObj.getJSONArray("rosters");
                        // Clearing inside the callback means a later reply replaces the rows
                        // rather than appending to them.
                        myDataset.clear();
                        for (int i = 0; i < rostersArray.length(); i++) {
                            JSONObject roster = rostersArray.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("title", roster.get("title").toString());
                            map.put("type", roster.get("type").toString());
                            // count is the length of the employees array, so three employees give
                            // "3". A roster without that array throws, which ends the loop, and
                            // rows added before it stay.
                            map.put("count", String.valueOf(roster.getJSONArray("employees").length()));
                            // The full roster JSON is kept as text so that a row can hand it on to
                            // the details screen.
                            map.put("data", roster.toString());
                            myDataset.add(map);
                        }
                    } else if (!resObj.getBoolean("auth")) {
                        // commit() writes synchronously, so the token is already gone when
                        // MainActivity checks it in onCreate. Otherwise that screen would send the
                        // user straight back here.
                        getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).edit().clear().commit();
                        Intent intent = new Intent(RosterActivity.this, MainActivity.class);
                        // These flags clear this screen and every other screen from the task, so
                        // Back cannot return to a signed-out list.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Both run after the try/catch, so the list refresh and the hidden progress bar
                // happen on success, on sign-out and on a parse error alike.
                mAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Turns off the transition animation when this screen is left, including for the finish()
        // calls in the drawer handler.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.upcoming_trips) {
            startActivity(new Intent(RosterActivity.this, UpcomingTrips.class));
            finish();
        } else if (id == R.id.trips_history) {
            startActivity(new Intent(RosterActivity.this, TripsHistoryActivity.class));
            finish();
        } else if (id == R.id.routes) {
            // Choosing Routes here starts a fresh RosterActivity and finishes this one, which
            // reloads the list.
            startActivity(new Intent(RosterActivity.this, RosterActivity.class));
            finish();
        } else if (id == R.id.nav_share) {
            try {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                String shareBody = getString(R.string.share_message) +
                        "https://play.google.com/store/apps/details?id=com.valrerex.vrideemp" + "\n\n";
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                // Any exception from building or launching the share chooser is swallowed.
                startActivity(Intent.createChooser(sharingIntent, "Choose one"));
            } catch (Exception e) {
            }
        } else if (id == R.id.nav_logout) {
            // As in sign-out, commit() clears the session before MainActivity reads the token.
            // Here only this screen is finished, with no task-clearing flags.
            getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).edit().clear().commit();
            startActivity(new Intent(RosterActivity.this, MainActivity.class));
            finish();
        }
        // The drawer is closed after every item, including Share, which leaves this screen open.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
