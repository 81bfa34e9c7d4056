/*
 * Shows a roster trip on a Google map with markers for the driver, the office site and each
 * employee still waiting, joined by a blue line in trip order. A button hands a driving route to
 * the Google Maps app. onCreate requests the map asynchronously and starts a Timer whose ticks
 * post a redraw to the main thread; onMapReady stores the map, places the driver marker and
 * replays the latest redraw. The roster JSON and the office coordinates come in as the "data",
 * "orgLat" and "orgLng" extras, and the driver position comes from shared preferences. The timer
 * is cancelled on back, on the home item and in onDestroy.
 */
package com.valrerex.vrideemp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.valrerex.vrideemp.Services.LocationService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackEmployeeActivity extends FragmentActivity implements OnMapReadyCallback {


    /**
     * Null until onMapReady runs; every tick checks it before drawing.
     */
    private GoogleMap mMap;
    Button navigate;
    private static final String SHARED_PREF_NAME = "username";
    /**
     * Navigation destination chosen by the navigate button.
     */
    String destLat, destLng;
    JSONObject jsnobj;
    /**
     * Points of the route line, in the order the line joins them.
     */
    ArrayList<LatLng> markerPoints;
    Timer timer;
    /**
     * Last employee marker added by a tick. A non-null value means a tick has drawn at least one
     * waiting employee, which makes the next pickup tick start markerPoints over.
     */
    Marker marker;
    // What the last tick drew: its markers and line, and the tick itself, which onMapReady runs
    ArrayList<Marker> drawn = new ArrayList<Marker>();
    /**
     * Line drawn by the last tick, removed by the next one.
     */
    Polyline route;
    /**
     * Written on the timer thread when a tick posts, and read by onMapReady on the main thread.
     */
    Runnable redraw;
    ImageView imageBack;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_employee);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // mMap stays null until onMapReady runs. Timer ticks before that draw nothing, and
        // onMapReady draws the last of them.
        mapFragment.getMapAsync(this);
        navigate=  findViewById(R.id.navigate);
        // Initializing
        markerPoints = new ArrayList<LatLng>();
        Bundle data = getIntent().getExtras();
        // Office coordinates as strings, parsed to doubles on every tick.
        String orgLat = data.getString("orgLat");
        String orgLng= data.getString("orgLng");
        System.out.println("orgLng "+orgLat+" "+orgLng);
        imageBack = findViewById(R.id.overflow_back);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Roster JSON text, parsed again on each tick and on each navigate click. Because this
        // text does not change while the screen is open, the statuses shown stay the same; only
        // the driver position is read fresh.
        final String rosterData = data.getString("data");
        // Timer runs on a background thread, so each tick posts to the main looper, where
        // GoogleMap must be used. The first tick runs at once and the period is 500000 ms, i.e.
        // 500 s (8 min 20 s). A tick that finds mMap null is drawn once the map is ready.
        timer=new Timer();
        timer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run(){
                // Each tick creates a new Runnable and stores it in redraw before posting it.
                new Handler(Looper.getMainLooper()).post(redraw = new Runnable(){
                    @Override
                    public void run(){
                        if(mMap!=null){
                            try {
                                System.out.println("data "+rosterData);
                                // This local jsnobj hides the field of the same name.
                                JSONObject jsnobj = new JSONObject(rosterData);
                                JSONArray jsnarray = jsnobj.getJSONArray("employees");
                                // The markers (marker among them) and line of the last tick
                                // are removed first.
                                for (Marker old : drawn) {
                                    old.remove();
                                }
                                drawn.clear();
                                if (route != null) {
                                    route.remove();
                                }
                                // marker is the most recently added employee marker. When none
                                // exists yet, markerPoints keeps the driver point added in
                                // onMapReady.
                                if(marker!=null) {
                                    markerPoints.clear();
                                    }
                                    // The driver position comes from the "lat" and "lng" strings
                                    // in the SHARED_PREF_NAME preferences. It is read on every
                                    // tick, so a changed stored position moves the start of the
                                    // line.
                                    double driverLat = Double.parseDouble(getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).getString("lat", ""));
                                    double driverLng = Double.parseDouble(getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).getString("lng", ""));
                                    LatLng origin = new LatLng(driverLat, driverLng);
                                    markerPoints.add(origin);
                                    float color;
                                    // For a pickup the line runs from the driver through each
                                    // waiting employee in array order and ends at the office. Any
                                    // other type runs from the driver to the office and then
                                    // through each waiting employee.
                                    if(jsnobj.getString("type").equalsIgnoreCase("Pickup")) {

                                        for (int i = 0; i < jsnarray.length(); i++) {
                                            Double lat = Double.parseDouble(jsnarray.getJSONObject(i).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lat"));
                                            Double lng = Double.parseDouble(jsnarray.getJSONObject(i).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lng"));

                                            System.out.println("lat" + lat);
                                            // Marker hue follows the array index: 0 orange, 1
                                            // blue, 2 azure, 3 cyan, 4 green, 5 rose, 6 magenta, 7
                                            // violet, and index 8 and above red. Skipped employees
                                            // still use up their index, so a color stays tied to a
                                            // position in the roster.
                                            color = i==0 ? BitmapDescriptorFactory.HUE_ORANGE : i==1 ? BitmapDescriptorFactory.HUE_BLUE : i==2 ? BitmapDescriptorFactory.HUE_AZURE : i==3 ? BitmapDescriptorFactory.HUE_CYAN : i==4 ? BitmapDescriptorFactory.HUE_GREEN : i==5 ? BitmapDescriptorFactory.HUE_ROSE : i==6 ? BitmapDescriptorFactory.HUE_MAGENTA : i==7 ? BitmapDescriptorFactory.HUE_VIOLET : BitmapDescriptorFactory.HUE_RED;
                                            // An employee counts as waiting with no "status" key
                                            // or with a status of exactly "Waiting"
                                            // (case-sensitive). Anyone else gets neither a line
                                            // point nor a marker.
                                            if(!jsnarray.getJSONObject(i).has("status") || jsnarray.getJSONObject(i).getString("status").equals("Waiting")) {
                                                markerPoints.add(new LatLng(lat, lng));
                                                // marker is reassigned for each waiting employee, so
                                                // it ends as the last one drawn.
                                                drawn.add(marker = mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).anchor(0.5f, 0.5f).title((jsnarray.getJSONObject(i).getJSONObject("employee").getString("firstname"))+" "+(jsnarray.getJSONObject(i).getJSONObject("employee").getString("lastname"))).icon(BitmapDescriptorFactory.defaultMarker(color))));
                                            }
                                        }
                                        Double lat = Double.parseDouble(orgLat);
                                        Double lng = Double.parseDouble(orgLng);
                                        // The office is the last point, where the pickup line
                                        // ends.
                                        markerPoints.add(new LatLng(lat, lng));
                                        drawn.add(mMap.addMarker(new MarkerOptions().position(new LatLng(lat,lng)).anchor(0.5f, 0.5f).title("office").icon(BitmapDescriptorFactory.fromResource(R.drawable.office))));

                                    }
                                    else {
                                        // The drop branch always empties markerPoints, discarding
                                        // the origin just added and adding it again. The driver
                                        // point from onMapReady therefore never carries into this
                                        // branch.
                                        markerPoints.clear();
                                        driverLat = Double.parseDouble(getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).getString("lat", ""));
                                        driverLng = Double.parseDouble(getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).getString("lng", ""));
                                        origin = new LatLng(driverLat, driverLng);
                                        markerPoints.add(origin);

                                        // add office address as the first waypoint
                                        Double lat = Double.parseDouble(orgLat);
                                        Double lng = Double.parseDouble(orgLng);
                                        markerPoints.add(new LatLng(lat, lng));
                                        drawn.add(mMap.addMarker(new MarkerOptions().position(new LatLng(lat,lng)).anchor(0.5f, 0.5f).title("office").icon(BitmapDescriptorFactory.fromResource(R.drawable.office))));

                                        // Every employee is considered, the last one (where
                                        // navigation ends) too.
                                        for (int i = 0; i < jsnarray.length(); i++) {
                                            color = i==0 ? BitmapDescriptorFactory.HUE_ORANGE : i==1 ? BitmapDescriptorFactory.HUE_BLUE : i==2 ? BitmapDescriptorFactory.HUE_AZURE : i==3 ? BitmapDescriptorFactory.HUE_CYAN : i==4 ? BitmapDescriptorFactory.HUE_GREEN : i==5 ? BitmapDescriptorFactory.HUE_ROSE : i==6 ? BitmapDescriptorFactory.HUE_MAGENTA : i==7 ? BitmapDescriptorFactory.HUE_VIOLET : BitmapDescriptorFactory.HUE_RED;
                                            Double lat1 = Double.parseDouble(jsnarray.getJSONObject(i).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lat"));
                                            Double lng1 = Double.parseDouble(jsnarray.getJSONObject(i).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lng"));
                                            if(!jsnarray.getJSONObject(i).has("status") || jsnarray.getJSONObject(i).getString("status").equals("Waiting")) {
                                                markerPoints.add(new LatLng(lat1, lng1));
                                                drawn.add(marker = mMap.addMarker(new MarkerOptions().position(new LatLng(lat1, lng1)).anchor(0.5f, 0.5f).title((jsnarray.getJSONObject(i).getJSONObject("employee").getString("firstname")) + " " + (jsnarray.getJSONObject(i).getJSONObject("employee").getString("lastname"))).icon(BitmapDescriptorFactory.defaultMarker(color))));
                                            }
                                        }
                                    }
                                // The line is 10 px wide and blue, with a very high zIndex so it
                                // draws above other shapes, and its segments follow great circles.
                                PolylineOptions lineOptions = new PolylineOptions();
                                lineOptions.addAll(markerPoints);
                                lineOptions.width(10)
                                        .color(Color.BLUE)
                                        .visible(true)
                                        .zIndex(1e9f)
                                        .geodesic(true);
                                // Kept so the next tick can remove it.
                                route = mMap.addPolyline(lineOptions);
                            } catch (JSONException e) {
                                    e.printStackTrace();
                             }

                        }
                    }
                });
            }
        }, 0, 500000);
        navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built as "&destination=lat,lng&waypoints=", followed by "%7C" (the
                // percent-encoded "|") and "lat,lng" for each waiting stop.
                String waypoints = "";
                try {
                    JSONObject jsnobj = new JSONObject(rosterData);

                    JSONArray jsnarray = jsnobj.getJSONArray("employees");

                    // A pickup ends at the site and visits every waiting employee. Otherwise the
                    // route ends at the last employee, whatever that employee's status, and the
                    // other waiting employees become waypoints. For example, a drop with three
                    // employees where the second is not waiting gives the third employee as
                    // destination and only the first as a waypoint.
                    if(jsnobj.getString("type").equalsIgnoreCase("Pickup")) {

                        destLat = jsnobj.getJSONObject("site").getJSONObject("addrCoordinates").getString("lat");
                        destLng = jsnobj.getJSONObject("site").getJSONObject("addrCoordinates").getString("lng");
                        waypoints = "&destination=" + destLat + "," + destLng + "&waypoints=";
                        for (int i = 0; i < jsnarray.length(); i++) {

                            // As on the map, an employee without "status" counts as waiting.
                            if(!jsnarray.getJSONObject(i).has("status") || jsnarray.getJSONObject(i).getString("status").equals("Waiting")) {
                                waypoints += "%7C" + jsnarray.getJSONObject(i).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lat");
                                waypoints += "," + jsnarray.getJSONObject(i).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lng");
                            }

                        }

                    }
                    else {
                        destLat = jsnarray.getJSONObject(jsnarray.length() - 1).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lat");
                        destLng = jsnarray.getJSONObject(jsnarray.length() - 1).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lng");
                        waypoints = "&destination=" + destLat + "," + destLng + "&waypoints=";
                        for (int i = 0; i < jsnarray.length() - 1; i++) {
                            if(!jsnarray.getJSONObject(i).has("status") || jsnarray.getJSONObject(i).getString("status").equals("Waiting")) {
                                waypoints += "%7C" + jsnarray.getJSONObject(i).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lat");
                                waypoints += "," + jsnarray.getJSONObject(i).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lng");
                            }

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LocationService myLoc = new LocationService(view.getContext());
                // The origin is the stored driver position, not a live location fix.
                double driverLat = Double.parseDouble(getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).getString("lat", ""));
                double driverLng = Double.parseDouble(getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).getString("lng", ""));
                System.out.println("https://www.google.com/maps/dir/?api=1&origin="+driverLat+","+driverLng+waypoints+"&travelmode=driving&dir_action=navigate");
                // Uses the Maps URL directions form: api=1, origin, the destination and waypoints
                // above, driving mode, and dir_action=navigate to start turn-by-turn navigation.
                Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/dir/?api=1&origin="+driverLat+","+driverLng+waypoints+"&travelmode=driving&dir_action=navigate");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW,gmmIntentUri);
                // Limits the intent to the Google Maps app. If that activity cannot be resolved,
                // the click does nothing.
                mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                }

            }
        });
    }



    @Override
    public void onBackPressed() {
        // Back first closes an open start-side drawer. Only when the drawer is closed is the timer
        // stopped and the screen left.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            timer.cancel();
            super.onBackPressed();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timer.cancel has no further effect when called again, so cancelling here after back or
        // home changes nothing.
        timer.cancel();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item stops the timer before finishing, and other items get the default
        // handling.
        switch(item.getItemId()) {

            case android.R.id.home:
                // app icon in action bar clicked; go home
                timer.cancel();
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onMapReady(GoogleMap googleMap){
        mMap = googleMap;
        // On API 23 and above, the my-location layer is turned on only if fine location has been
        // granted at runtime; below that level, permissions are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                mMap.setMyLocationEnabled(true);
            }
        }
        else
        {
            mMap.setMyLocationEnabled(true);
        }
        // This is the same stored driver position that the ticks read.
        double driverLat = Double.parseDouble(getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).getString("lat", ""));
        double driverLng = Double.parseDouble(getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).getString("lng", ""));
        LatLng driver = new LatLng(driverLat, driverLng);
        // A pickup tick keeps this driver point in markerPoints while no employee marker exists
        // yet.
        markerPoints.add(driver);
        // The driver marker is not added to drawn, so ticks never remove it, and it stays where it
        // was placed here.
        MarkerOptions options = new MarkerOptions().position(driver).title("Driver").icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_marker));
        mMap.addMarker(options);
        mMap.moveCamera(CameraUpdateFactory.newLatLng(driver));
        // The camera centers on the driver, then animates to zoom level 12.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(12));
        if (redraw != null) {
            redraw.run();
        }
    }

}
