/*
 * Shows the signed-in user's pending trips as a list. On creation it reads the session values from
 * the "username" preferences file and fills the drawer header with them. It picks a driver or an
 * employee adapter by userType, then posts userId, status Pending and type to the site's
 * getTripsList endpoint, with the token in an appAuth header. Each trip in the JSON reply becomes
 * a string map in myDataset, the list both adapters are built over, and notifyDataSetChanged then
 * redraws the screen. Swipe-to-refresh repeats the same request, and a reply with auth false wipes
 * the session and returns to MainActivity.
 */
package com.valrerex.vrideemp;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import com.valrerex.vrideemp.Services.LocationService;
import com.valrerex.vrideemp.Services.VolleyCallback;
import com.valrerex.vrideemp.Services.WebService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpcomingTrips extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private RecyclerView recyclerView;
    /**
     * Either a TripAdapter or an EmployeeTripAdapter, chosen in onCreate from userType; both are
     * constructed with myDataset.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * One map per trip with the keys dateString, type, status, title, count, tripId and data. The
     * list is created once and afterwards only cleared and refilled, never reassigned, so the
     * instance handed to the adapter stays the one being updated.
     */
    private ArrayList<HashMap<String, String>> myDataset ;
    SharedPreferences mSharedPreference;
    /**
     * Preferences file that VerifyActivity fills after a successful OTP check and that both logout
     * paths clear.
     */
    private static final String SHARED_PREF_NAME = "username";
    ProgressBar progressBar;
    SwipeRefreshLayout mySwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upcoming_trips);
        mSharedPreference = getSharedPreferences(SHARED_PREF_NAME , MODE_PRIVATE );
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must exist before the adapter is constructed below, since both adapters receive this
        // list.
        myDataset = new ArrayList<HashMap<String, String>>();
        progressBar=(ProgressBar)findViewById(R.id.indeterminateBar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Makes the toolbar's drawer icon match whether the drawer is currently open or closed.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        View headerview=navigationView.getHeaderView(0);
        ((TextView)headerview.findViewById(R.id.username)).setText(mSharedPreference.getString("username",""));
        ((TextView)headerview.findViewById(R.id.userPhone)).setText(mSharedPreference.getString("phone",""));
        ((TextView)headerview.findViewById(R.id.fullName)).setText(mSharedPreference.getString("firstname","")+" "+mSharedPreference.getString("lastname",""));

        // The picture loads only when the stored path is non-blank and is not the literal text
        // undefined, ignoring case. The trimmed path is appended directly to the admin host, so a
        // stored /img/a.png yields the host followed by /img/a.png.
        if(!mSharedPreference.getString("userImage","").trim().isEmpty() && !mSharedPreference.getString("userImage","").trim().equalsIgnoreCase("undefined")){
            String imageUrl="https://admin.fleet.example"+mSharedPreference.getString("userImage","").trim();
            ImageView userImage=(ImageView)headerview.findViewById(R.id.userImage);
            // The image is scaled to 200 by 200, cropped to fill, and passed through
            // CircleTransform with arguments 100 and 0 before it is set on the header view.
            Picasso.get()
                    .load(imageUrl)
                    .resize(200,200)
                    .centerCrop()
                    .transform(new CircleTransform(100, 0))
                    .into(userImage);
        }

        // The comparison ignores case. Any other userType, including an empty one, gets the
        // employee adapter and has the routes drawer item hidden.
        if(mSharedPreference.getString("userType","").equalsIgnoreCase("driver")){
            mAdapter = new TripAdapter(myDataset);
        }else{
            navigationView.getMenu().findItem(R.id.routes).setVisible(false);
            mAdapter = new EmployeeTripAdapter(getApplicationContext (),myDataset);
        }

        navigationView.setNavigationItemSelectedListener(this);

        // Each call asks the system only when that permission is not yet granted. Both use request
        // code 1, which onRequestPermissionsResult receives.
        askForPermission(Manifest.permission.ACCESS_FINE_LOCATION, 1);
        askForPermission(Manifest.permission.CALL_PHONE, 1);
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        // VerifyActivity sets source to verify after a successful login; an absent or different
        // value shows no snackbar.
        String source=getIntent().getStringExtra("source");
        if(source!=null && source.equalsIgnoreCase("verify")){
            Snackbar.make(recyclerView, "Logged in succesfully", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);

        // The service is built with the application context, and this activity keeps no reference
        // to it.
        new LocationService(getApplicationContext());

        // Hidden again at the end of onSuccess, whether parsing finished or threw a JSONException.
        progressBar.setVisibility(View.VISIBLE);
        // Missing preferences fall back to empty strings, so with no siteId stored the URL gets an
        // empty site segment.
        String siteId=mSharedPreference.getString("siteId","");
        String token=mSharedPreference.getString("token","");
        String userId=mSharedPreference.getString("userId","");
        String userType=mSharedPreference.getString("userType","");
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId",userId);
        params.put("status","Pending");
        params.put("type",userType);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("appAuth", token);
        WebService service=new WebService();
        String serviceUrl="https://api.fleet.example/site/"+siteId+"/transportAPI/getTripsList";
        // Same parameters and header as the refresh listener sends; the reply text is parsed in
        // onSuccess.
        service.WebServiceCall(UpcomingTrips.this, serviceUrl, params, headers, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                System.out.println("resp" + result);
                try {
                    JSONObject resObj = new JSONObject(result);
                    // getBoolean throws when success is missing or not a boolean, which goes to
                    // the catch and leaves the list untouched. A trip lacking dateString, type,
                    // status, roster.title, employees or _id throws partway through the loop,
                    // after the clear, so the partial list is not announced to the adapter.
                    if (resObj.getBoolean("success")) {
                        JSONArray tripsArray = resObj.getJSONArray("trips");
                        // Clearing right before the refill keeps repeated loads from appending the
                        // same trips twice.
                        myDataset.clear();
                        System.out.println("tripsArray" + tripsArray.length());
                        for (int i = 0; i < tripsArray.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("dateString", tripsArray.getJSONObject(i).get("dateString").toString());
                            map.put("type", tripsArray.getJSONObject(i).get("type").toString());
                            map.put("status", tripsArray.getJSONObject(i).get("status").toString());
                            map.put("title", tripsArray.getJSONObject(i).getJSONObject("roster").get("title").toString());
                            // count is the size of the trip's employees array, e.g. three
                            // employees gives "3".
                            map.put("count", String.valueOf(tripsArray.getJSONObject(i).getJSONArray("employees").length()));
                            map.put("tripId", tripsArray.getJSONObject(i).get("_id").toString());
                            // The whole trip object is kept as JSON text alongside the fields
                            // pulled out above.
                            map.put("data",tripsArray.getJSONObject(i).toString());
                            System.out.println("lngth " + tripsArray.getJSONObject(i).getJSONArray("employees").length());
                            myDataset.add(map);
                        }
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // When success is false, only auth false acts. auth true just ends with
                        // the progress bar hidden, and a missing auth key throws into the catch.
                        if (!resObj.getBoolean("auth")) {
                            // commit writes synchronously, so the cleared session is stored before
                            // MainActivity starts.
                            getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).edit().clear().commit();
                            Intent intent = new Intent(UpcomingTrips.this, MainActivity.class);
                            // CLEAR_TASK together with NEW_TASK drops this activity and the rest
                            // of its task, so Back cannot return to the trip list.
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

        //SwipeRefreshLayout
        mySwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeContainer);

        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The old trips vanish at once while the request runs. The swipe spinner
                        // is stopped immediately and the progress bar shows the loading state
                        // instead.
                        myDataset.clear();
                        mAdapter.notifyDataSetChanged();
                        mySwipeRefreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.VISIBLE);
                        // Values are read again on each swipe, so they reflect the preferences as
                        // they are at refresh time.
                        String siteId=mSharedPreference.getString("siteId","");
                        String token=mSharedPreference.getString("token","");
                        String userId=mSharedPreference.getString("userId","");
                        String userType=mSharedPreference.getString("userType","");
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("userId",userId);
                        params.put("status","Pending");
                        params.put("type",userType);
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("appAuth", token);
                        WebService service=new WebService();
                        String serviceUrl="https://api.fleet.example/site/"+siteId+"/transportAPI/getTripsList";
                        service.WebServiceCall(UpcomingTrips.this, serviceUrl, params, headers, new VolleyCallback() {
                            @Override
                            public void onSuccess(String result) {
                                System.out.println("resp" + result);
                                try {
                                    JSONObject resObj = new JSONObject(result);
                                    // Handled exactly like the first load: success refills the
                                    // list and auth false ends the session.
                                    if (resObj.getBoolean("success")) {
                                        JSONArray tripsArray = resObj.getJSONArray("trips");
                                        myDataset.clear();
                                        System.out.println("tripsArray" + tripsArray.length());
                                        for (int i = 0; i < tripsArray.length(); i++) {
                                            HashMap<String, String> map = new HashMap<>();
                                            map.put("dateString", tripsArray.getJSONObject(i).get("dateString").toString());
                                            map.put("type", tripsArray.getJSONObject(i).get("type").toString());
                                            map.put("status", tripsArray.getJSONObject(i).get("status").toString());
                                            map.put("title", tripsArray.getJSONObject(i).getJSONObject("roster").get("title").toString());
                                            map.put("count", String.valueOf(tripsArray.getJSONObject(i).getJSONArray("employees").length()));
                                            map.put("tripId", tripsArray.getJSONObject(i).get("_id").toString());
                                            map.put("data",tripsArray.getJSONObject(i).toString());
                                            System.out.println("lngth " + tripsArray.getJSONObject(i).getJSONArray("employees").length());
                                            myDataset.add(map);
                                        }
                                        mAdapter.notifyDataSetChanged();
                                    } else {
                                        if (!resObj.getBoolean("auth")) {
                                            getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).edit().clear().commit();
                                            Intent intent = new Intent(UpcomingTrips.this, MainActivity.class);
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

    @Override
    public void onPause() {
        super.onPause();
        // Passing zero for both animation resources turns off the transition animation when
        // leaving this screen.
        overridePendingTransition(0, 0);
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does the activity take the
        // default Back action.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.upcoming_trips, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Camera, gallery, manage and send do nothing except close the drawer further down.
        if (id == R.id.nav_camera) {

        } else if (id == R.id.nav_gallery) {

        } else if (id == R.id.nav_manage) {

        } else if (id == R.id.nav_share) {
            // Shares plain text with the app name as subject, and the share_message string
            // followed by the store link and two newlines as body. Any exception from starting the
            // chooser is caught and ignored.
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                String sAux = this.getString(R.string.share_message);
                sAux = sAux + "https://play.google.com/store/apps/details?id=com.valrerex.vrideemp" + "\n\n";
                sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
                startActivity(Intent.createChooser(sendIntent, "Choose one"));
            } catch(Exception e) {
            }
        } else if (id == R.id.nav_send) {

        }
        else if (id == R.id.routes) {
            // Each navigation target is started and this activity is finished, so screens replace
            // one another instead of stacking. Choosing upcoming_trips restarts this screen, which
            // reloads the list.
            Intent routes = new Intent(this,RosterActivity.class);
            startActivity(routes);
            finish();
        }
        else if (id == R.id.upcoming_trips) {
            Intent upcoming_trips = new Intent(this,UpcomingTrips.class);
            startActivity(upcoming_trips);
            finish();
        }
        else if (id == R.id.nav_logout) {
            // Clears every stored session value before opening MainActivity. Unlike the
            // auth-failure path it sets no task flags; finish removes only this activity.
            getSharedPreferences(SHARED_PREF_NAME , MODE_PRIVATE ).edit().clear().commit();
            Intent logout = new Intent(this,MainActivity.class);
            startActivity(logout);
            finish();
        }
        else if(id==R.id.trips_history){
            Intent tripsHistory = new Intent(this,TripsHistoryActivity.class);
            startActivity(tripsHistory);
            finish();
        }
        // Runs after every branch, so the drawer closes even for items with no action. Returning
        // true marks the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void askForPermission(String permission, Integer requestCode) {
        // Nothing happens if the permission is already granted. Otherwise the same request is made
        // whether or not the system suggests showing a rationale.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                //This is called if user has denied the permission before
                //In this case I am just asking the permission again
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 1 is matched, and neither a grant nor a denial triggers any further
        // step.
        switch (requestCode) {
            case 1: {
                // Nothing to do once the permission is granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
        }
    }



}
