/*
 * Shows the signed-in user's completed trips in a scrolling list on a screen with a navigation
 * drawer. onCreate fills the drawer header from the user profile saved in shared preferences and
 * picks a driver or employee row adapter from the saved user type. It then posts a trips request;
 * the callback turns each returned trip into a string map in myDataset and tells the adapter to
 * redraw. Swipe-to-refresh clears the list and repeats the same request and parsing, so any change
 * to the parameters or map keys must be made in both places. A failed reply that marks the session
 * unauthorised wipes the preferences and returns to MainActivity.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrerex.vrideemp.Adapters.EmployeeTripAdapter;
import com.valrerex.vrideemp.Adapters.TripAdapter;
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
 * Implements the drawer's item listener itself, so onNavigationItemSelected below handles every
 * drawer tap on this screen.
 */
public class TripsHistoryActivity extends AppCompatActivity
        implements  NavigationView.OnNavigationItemSelectedListener {
    private RecyclerView recyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Rows shown by the adapter. Each map holds the string keys dateString, type, status, title,
     * count, data and tripId. The list object is handed to the adapter once and then cleared and
     * refilled in place, never replaced.
     */
    private ArrayList<HashMap<String, String>> myDataset;
    SwipeRefreshLayout mySwipeRefreshLayout;
    /**
     * Name of the single preferences file that holds every profile field read here; it is wiped on
     * logout and on an unauthorised reply.
     */
    private static final String SHARED_PREF_NAME = "username";
    /**
     * Made visible when a request starts and hidden at the end of each onSuccess callback.
     */
    ProgressBar progressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trips_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Declared final so the refresh listener created below can read the preferences again on
        // each swipe.
        final SharedPreferences mSharedPreference = getSharedPreferences(SHARED_PREF_NAME,MODE_PRIVATE);
        myDataset = new ArrayList<>();
        progressBar = findViewById(R.id.indeterminateBar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        TextView navUsername = headerView.findViewById(R.id.username);
        TextView userPhone = headerView.findViewById(R.id.userPhone);
        TextView fullName = headerView.findViewById(R.id.fullName);
        navUsername.setText(mSharedPreference.getString("username",""));
        userPhone.setText(mSharedPreference.getString("phone",""));
        // First and last names are joined with one space, so "Ann" and "Lee" give "Ann Lee".
        fullName.setText(mSharedPreference.getString("firstname",""  )+" "+mSharedPreference.getString("lastname",""));
        // The avatar is loaded only when the stored image path is neither blank nor the literal
        // text "undefined"; otherwise the header image view is left as the layout defines it.
        if(!mSharedPreference.getString("userImage","").trim().isEmpty() && ! mSharedPreference.getString("userImage","").trim().equalsIgnoreCase("undefined")){
            ImageView navUserImg = (ImageView)headerView. findViewById(R.id.userImage);
            String userImage = "https://transport-admin.example" + mSharedPreference.getString("userImage","").trim();
            Picasso.get().load(userImage).resize(200, 200).centerCrop().transform(new CircleTransform(100, 0)).into(navUserImg);
        }
        // The match is case-insensitive, so "Driver" also selects TripAdapter. Any other value,
        // including an empty one, selects EmployeeTripAdapter and hides the routes drawer item.
        if(mSharedPreference.getString("userType","").equalsIgnoreCase("driver")){
            mAdapter = new TripAdapter(myDataset);
        }else{
            navigationView.getMenu().findItem(R.id.routes).setVisible(false);
            mAdapter = new EmployeeTripAdapter(getApplicationContext(),myDataset);
        }
        navigationView.setNavigationItemSelectedListener(this);
        recyclerView = findViewById(R.id.my_recycler_view);
        // Lets the RecyclerView skip re-measuring itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
        progressBar.setVisibility(View.VISIBLE);
        final String siteId = mSharedPreference.getString("siteId","");
        final String token = mSharedPreference.getString("token","");
        final String userId = mSharedPreference.getString("userId","");
        final String userType = mSharedPreference.getString("userType","");
        // Request body: the user id, a fixed status of Completed, and the saved user type.
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId",userId);
        params.put("status","Completed");
        params.put("type",userType);
        // The saved session token is sent in the appAuth header.
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("appAuth",token);
        WebService mWebService = new WebService();
        String url = "https://transport.example"+"/site/"+siteId+"/transportAPI/getTripsList";
        System.out.println("url "+url);
        mWebService.WebServiceCall(this, url, params, headerParams, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                System.out.println("resp"+result);
                JSONObject jsonRootObject = null;
                try {
                    jsonRootObject = new JSONObject(result);
                    // getBoolean throws JSONException when the key is missing or not a boolean, so
                    // a reply without "success" falls straight to the catch.
                    boolean success = jsonRootObject.getBoolean("success");
                    if(success) {
                        JSONArray tripsArray = jsonRootObject.getJSONArray("trips");
                        // Cleared before filling so the reply replaces the rows rather than adding
                        // to them.
                        myDataset.clear();
                        System.out.println("tripsArray" + tripsArray.length());
                        for(int i=0;i<tripsArray.length();i++){
                            HashMap<String, String> map = new HashMap<>();
                            map.put("dateString",tripsArray.getJSONObject(i).get("dateString").toString());
                            map.put("type",tripsArray.getJSONObject(i).get("type").toString());
                            map.put("status",tripsArray.getJSONObject(i).get("status").toString());
                            map.put("title",tripsArray.getJSONObject(i).getJSONObject("roster").get("title").toString());
                            // Stores only the number of employees, so a trip with three entries in
                            // "employees" gets count "3".
                            map.put("count",String.valueOf(tripsArray.getJSONObject(i).getJSONArray("employees").length()));
                            // Keeps the whole trip object as JSON text alongside the picked
                            // fields.
                            map.put("data",tripsArray.getJSONObject(i).toString());
                            map.put("tripId",tripsArray.getJSONObject(i).get("_id").toString());
                            System.out.println("lngth "+tripsArray.getJSONObject(i).getJSONArray("employees").length());
                            myDataset.add(map);
                        }
                        // Called once after the loop, so the list redraws a single time for the
                        // whole batch.
                        mAdapter.notifyDataSetChanged();
                    }else{
                        // Consulted only when success is false. If auth is true nothing else
                        // happens except hiding the progress bar; if the key is missing,
                        // getBoolean throws and the catch runs.
                        boolean auth = jsonRootObject.getBoolean("auth");
                        if(!auth){
                            // commit writes the cleared preferences synchronously, before
                            // MainActivity starts.
                            getSharedPreferences(SHARED_PREF_NAME,MODE_PRIVATE).edit().clear().commit();
                            Intent intent = new Intent(TripsHistoryActivity.this, MainActivity.class);
                            // NEW_TASK with CLEAR_TASK removes this screen and any others in the
                            // task, so Back cannot return to the signed-out screens.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the catch so the bar is hidden both after a normal parse and after
                // a JSONException.
                progressBar.setVisibility(View.GONE);
            }
        });
        mySwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Empties the list on screen at once, before the new reply arrives.
                        myDataset.clear();
                        mAdapter.notifyDataSetChanged();
                        // Stops the swipe spinner immediately; the progress bar shown next
                        // indicates the pending request instead.
                        mySwipeRefreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.VISIBLE);
                        // Preferences are read again on every swipe, so a token or site saved
                        // since onCreate is used.
                        final String siteId = mSharedPreference.getString("siteId","");
                        final String token = mSharedPreference.getString("token","");
                        final String userId = mSharedPreference.getString("userId","");
                        final String userType = mSharedPreference.getString("userType","");
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("userId",userId);
                        params.put("status","Completed");
                        params.put("type",userType);
                        Map<String, String> headerParams = new HashMap<String, String>();
                        headerParams.put("appAuth",token);
                        WebService mWebService = new WebService();
                        String url = "https://transport.example"+"/site/"+siteId+"/transportAPI/getTripsList";
                        System.out.println("url "+url);
                        mWebService.WebServiceCall(TripsHistoryActivity.this, url, params, headerParams, new VolleyCallback() {
                            @Override
                            public void onSuccess(String result) {
                                System.out.println("resp"+result);
                                JSONObject jsonRootObject = null;
                                try {
                                    jsonRootObject = new JSONObject(result);
                                    boolean success = jsonRootObject.getBoolean("success");
                                    if(success) {
                                        JSONArray tripsArray = jsonRootObject.getJSONArray("trips");
                                        // Same parsing as in onCreate; the key names must stay
                                        // identical for the adapters to read the rows.
                                        myDataset.clear();
                                        System.out.println("tripsArray" + tripsArray.length());
                                        for(int i=0;i<tripsArray.length();i++){
                                            HashMap<String, String> map = new HashMap<>();
                                            map.put("dateString",tripsArray.getJSONObject(i).get("dateString").toString());
                                            map.put("type",tripsArray.getJSONObject(i).get("type").toString());
                                            map.put("status",tripsArray.getJSONObject(i).get("status").toString());
                                            map.put("title",tripsArray.getJSONObject(i).getJSONObject("roster").get("title").toString());
                                            map.put("count",String.valueOf(tripsArray.getJSONObject(i).getJSONArray("employees").length()));
                                            map.put("data",tripsArray.getJSONObject(i).toString());
                                            map.put("tripId",tripsArray.getJSONObject(i).get("_id").toString());
                                            System.out.println("lngth "+tripsArray.getJSONObject(i).getJSONArray("employees").length());
                                            myDataset.add(map);
                                        }
                                        mAdapter.notifyDataSetChanged();
                                    }else{
                                        boolean auth = jsonRootObject.getBoolean("auth");
                                        if(!auth){
                                            // Same sign-out handling as the first request: clear
                                            // the profile, then restart at MainActivity with a
                                            // cleared task.
                                            getSharedPreferences(SHARED_PREF_NAME,MODE_PRIVATE).edit().clear().commit();
                                            Intent intent = new Intent(TripsHistoryActivity.this, MainActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
        );
    }
    /**
     * Runs on every pause, so it also applies when this screen leaves for another one.
     */
    @Override
    public void onPause() {
        super.onPause();

        //below code removes default animation while switching activities.
        overridePendingTransition(0, 0);
    }
    /**
     * An open drawer consumes Back by closing; only a closed drawer lets Back leave the screen.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
    /**
     * Returning true makes the inflated menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trips_history, menu);
        return true;
    }
    /**
     * The settings item is consumed without any action; every other id goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // The camera, gallery and manage items have empty branches and only close the drawer
        // below.
        if (id == R.id.nav_camera) {
        } else if (id == R.id.nav_gallery) {

        } else if (id == R.id.routes) {
            // Screen switches call finish so this screen is not kept beneath the next one.
            startActivity(new Intent(TripsHistoryActivity.this, RosterActivity.class));
            finish();
        } else if (id == R.id.nav_manage) {

        } else if (id == R.id.nav_share) {
            // Any exception while building or starting the share chooser is caught and ignored,
            // and the drawer still closes.
            try {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareSub = getString(R.string.app_name);
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSub);
                String shareBody = getString(R.string.share_message)+
                        "https://play.google.com/store/apps/details?id=com.valrerex.vrideemp" + "\n\n";
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Choose one"));
            } catch (Exception e) {
            }

        } else if (id == R.id.upcoming_trips) {
            startActivity(new Intent(TripsHistoryActivity.this, UpcomingTrips.class));
            finish();
        }else if (id == R.id.nav_logout) {
            // Logout clears the preferences and starts MainActivity without the task-clearing
            // flags used on an unauthorised reply, relying on finish to drop this screen.
            getSharedPreferences(SHARED_PREF_NAME,MODE_PRIVATE).edit().clear().commit();
            startActivity(new Intent(TripsHistoryActivity.this,MainActivity.class));
            finish();
        }else if (id == R.id.trips_history) {
            // Restarting this same screen and finishing the current one reloads the list with a
            // fresh request.
            startActivity(new Intent(TripsHistoryActivity.this,TripsHistoryActivity.class));
            finish();
        }

        // Runs for every item, including the ones that already called finish; returning true marks
        // the item as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
