/*
 * Shows one employee's trip: the trip JSON passed in the launching intent fills the driver,
 * vehicle and OTP views, and once the Google map is ready it is drawn as site and employee markers
 * joined by a line. A Timer started in onCreate posts a request for the driver's location to the
 * main thread on each tick and redraws a single driver marker, but only after onMapReady has set
 * mMap. The cancel button asks for confirmation and reports the trip as No Show, and the call
 * button asks a server to connect the employee's stored phone with the driver. User id, token,
 * site id and phone are read from the "username" shared preferences each time they are needed. The
 * timer is cancelled in onDestroy and when the activity is left with back.
 */
package com.valrerex.vrideemp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.valrerex.vrideemp.Services.VolleyCallback;
import com.valrerex.vrideemp.Services.WebService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmpoyeeTripDetails extends FragmentActivity implements OnMapReadyCallback {
    private GoogleMap mMap;
    /**
     * Raw trip JSON string from the intent; onCreate and onMapReady each parse their own copy of
     * it.
     */
    private String data;
    /**
     * Stays null when parsing in onCreate fails before the timer is created, which is why both
     * onDestroy and onBackPressed check for null.
     */
    private Timer tripTimer;
    JSONObject jsonData;
    Button canceltrip;
    AlertDialog.Builder builder;
    /**
     * First set from the "tripId" extra, then replaced by the trip's "_id" once parsing reaches
     * that point; the cancel request and each poll read whichever value is current when they run.
     */
    String tripId;
    String drivername;
    String driverphone;
    String driverimage;
    String vehicleno;
    String vehiclename;
    ImageView imageBack;
    /**
     * The single driver marker, replaced on every successful poll so that only one driver position
     * is shown.
     */
    Marker marker;
    SharedPreferences mSharedPreference;
    private static final String SHARED_PREF_NAME = "username";
    String otp;

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empoyee_trip_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Expects the launching intent to carry a "data" extra holding the trip JSON and a
        // "tripId" extra.
        Bundle passedData=getIntent().getExtras();
        mSharedPreference = getSharedPreferences(SHARED_PREF_NAME,MODE_PRIVATE);

        data=passedData.getString("data");
        tripId=passedData.getString("tripId");

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map callback arrives later and reads data, so data must already be assigned here.
        mapFragment.getMapAsync(this);

        // One builder is reused for every tap; each tap sets the message and buttons again before
        // create().
        builder = new AlertDialog.Builder(this);
        canceltrip=(Button) findViewById(R.id.canceltrip);
        canceltrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.setMessage("Do you want to Cancel this Trip ?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Credentials are read when the user confirms, so the current
                                // stored values are used; a missing key becomes an empty string.
                                SharedPreferences sp = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
                                String userId = sp.getString("userId", "");
                                String token = sp.getString("token", "");
                                String siteId = sp.getString("siteId", "");
                                String url ="https://transport.fleetapp.example/site/"+siteId+"/transportAPI/updateEmployeeTripStatus";


                                // The employee's own id is sent as both employeeId and userId; lat
                                // and lng are sent empty.
                                Map<String, String> requestParams = new HashMap<String, String>();
                                requestParams.put("tripId", tripId);
                                requestParams.put("employeeId", userId);
                                requestParams.put("userId", userId);
                                requestParams.put("status", "No Show");
                                requestParams.put("type", "noshow");
                                requestParams.put("lat", "");
                                requestParams.put("lng", "");

                                Map<String, String> headerParams = new HashMap<String, String>();
                                headerParams.put("appAuth", token);



                                WebService ws = new WebService();
                                // Only a success callback is supplied; its result string is parsed
                                // as JSON below.
                                ws.WebServiceCall(EmpoyeeTripDetails.this,url, requestParams, headerParams , new VolleyCallback() {
                                    @Override
                                    public void onSuccess(String result) {
                                        JSONObject tripData = null;
                                        try {
                                            tripData = new JSONObject(result);
                                            // Outcomes: success true gives the No Show
                                            // confirmation; success false with a non-blank message
                                            // gives "Status not updated"; success false with a
                                            // blank message, or a missing key or unparsable body
                                            // reaching the catch, gives the generic error.
                                            if (tripData.getBoolean("success") == true) {

                                                Snackbar.make(EmpoyeeTripDetails.this.canceltrip, "This employee is marked as No Show", Snackbar.LENGTH_LONG)
                                                        .setAction("Action", null).show();

                                            }  else {
                                                if (!tripData.getString("message").trim().isEmpty()) {
                                                    Snackbar.make(EmpoyeeTripDetails.this.canceltrip, "Status not updated. Please try again.", Snackbar.LENGTH_LONG)
                                                            .setAction("Action", null).show();
                                                } else {
                                                    Snackbar.make(EmpoyeeTripDetails.this.canceltrip, "Something went wrong. Please try again.", Snackbar.LENGTH_LONG)
                                                            .setAction("Action", null).show();
                                                }
                                            }

                                        } catch (JSONException e) {
                                            Snackbar.make(EmpoyeeTripDetails.this.canceltrip, "Something went wrong. Please try again.", Snackbar.LENGTH_LONG)
                                                    .setAction("Action", null).show();
                                            e.printStackTrace();
                                        }

                                    }
                                });




                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closes the dialog without sending any request.
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setTitle("Cancel Trip!");
                alert.show();

            }
        });

        imageBack = (ImageView) findViewById(R.id.overflow_back);
        imageBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final TextView title=(TextView) findViewById(R.id.title);
        final TextView info=(TextView) findViewById(R.id.status);
        final TextView carname=(TextView) findViewById(R.id.carname);

        final TextView type=(TextView) findViewById(R.id.type);

        final TextView employee_label=(TextView) findViewById(R.id.employee_label);

        final TextView otpView=(TextView) findViewById(R.id.otp);

        final ImageView driverimage=(ImageView) findViewById(R.id.driverimage);

        Button call=(Button) findViewById(R.id.call);

        // Any JSONException in this block abandons the rest of it, so the call listener, the OTP
        // and the polling timer are not set up and tripTimer stays null.
        try {
            jsonData=new JSONObject(data);
            tripId=jsonData.getString("_id");
            // The "driver" object must have firstname, lastname, regnumber and vehicle; the
            // registration number is shown in the employee_label view.
            drivername=jsonData.getJSONObject("driver").getString("firstname") +" "+jsonData.getJSONObject("driver").getString("lastname") ;
            title.setText(drivername);
            vehicleno=jsonData.getJSONObject("driver").getString("regnumber");
            employee_label.setText(vehicleno);
            vehiclename=jsonData.getJSONObject("driver").getString("vehicle");
            carname.setText(vehiclename);
            // The photo is loaded only when "images" exists and is not blank; the trimmed path is
            // appended to the admin host.
            if(jsonData.getJSONObject("driver").has("images")  && !jsonData.getJSONObject("driver").getString("images").trim().isEmpty())
            {

                String driverimageurl="https://transport-admin.fleetapp.example"+jsonData.getJSONObject("driver").getString("images").trim();
                // Picasso loads asynchronously, resizing and centre-cropping to 200 by 200 pixels
                // before CircleTransform is applied.
                Picasso.get().load(driverimageurl).resize(200, 200).centerCrop().transform(new CircleTransform(100,0)).into(driverimage);

            }

            // The call button gets a listener only when the driver has a non-blank uuid; otherwise
            // this code leaves it without one.
            if(jsonData.getJSONObject("driver").has("uuid") &&  !jsonData.getJSONObject("driver").getString("uuid").trim().isEmpty())
            {
                final String driveruuid=jsonData.getJSONObject("driver").getString("uuid");
                call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Request a call-back connecting the employee with the driver
                        SharedPreferences sp = v.getContext().getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
                        String phone = sp.getString("phone", "");
                        String siteId=sp.getString("siteId", "");
                        // The phone and driver uuid go both in the query string and in the JSON
                        // body built below; siteid is sent only in the body.
                        String url="https://fleetapp.example/api_v1/clickOcall.php?customer_number="+phone+"&support_user_id="+driveruuid+"&customer_cc=91";

                        // The confirmation is shown before the request is queued; a failed request
                        // replaces it with an error.
                        Snackbar.make(v, "Call Request sent. You will receive a call back soon.", Snackbar.LENGTH_LONG)
                                .setAction("Action",null).show();
                        JSONObject jsonobjects = new JSONObject();
                        try {

                            jsonobjects.put("customer_number",phone.toString());
                            jsonobjects.put("support_user_id",driveruuid.toString());
                            jsonobjects.put("customer_cc","91");
                            jsonobjects.put("siteid",siteId);
                            System.out.println(url);
                            // A new Volley queue is created on every tap and stopped once answered.
                            final RequestQueue queue = Volley.newRequestQueue(v.getContext());

                            // POST with the JSON body; a successful response is only printed.
                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonobjects,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            // Stopping the per-tap queue after the answer stops
                                            // its dispatcher threads.
                                            queue.stop();
                                            System.out.println(response);

                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    queue.stop();
                                    System.out.println(error);
                                    Snackbar.make(v, "Something went wrong. Please try again.", Snackbar.LENGTH_LONG)
                                            .setAction("Action",null).show();
                                }
                            });

                            // Caching is turned off so that every tap sends a new request.
                            jsonObjectRequest.setShouldCache(false);

                            queue.add(jsonObjectRequest);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }




                    }
                });
            }

            // Finds the current user in the trip's employees by a case-insensitive id match; if
            // several match, the last one's OTP is shown, and if none match the OTP view keeps its
            // layout text.
            JSONArray employees = jsonData.getJSONArray("employees");
            System.out.print(employees);
            for(int i = 0; i< employees.length(); i++){

                if(employees.getJSONObject(i).getJSONObject("employee").getString("_id").equalsIgnoreCase(getSharedPreferences(SHARED_PREF_NAME,MODE_PRIVATE).getString("userId", ""))){
                    otp=employees.getJSONObject(i).getString("tripOTP");
                    otpView.setText("OTP : "+otp);

                }
            }

            // Poll the driver's location every 10 seconds
            tripTimer = new Timer();
            // A delay of 0 makes the first poll run at once; Timer runs on a background thread, so
            // each tick posts its work to the main looper, where views and the map may be touched.
            tripTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Preferences are read again on every tick, so changed credentials are
                            // picked up on the next poll.
                            SharedPreferences sp=getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
                            String siteId=sp.getString("siteId", "");
                            String userId=sp.getString("userId", "");
                            String token=sp.getString("token", "");


                            // siteId is sent in the body as well as in the URL path.
                            Map<String,String> param=new HashMap<String,String>();
                            param.put("siteId", siteId);
                            param.put("employeeId", userId);
                            param.put("tripId", tripId);

                            Map<String, String> headerParams = new HashMap<String, String>();
                            headerParams.put("appAuth", token);
                            WebService service=new WebService();

                            String getUrl="https://transport.fleetapp.example/site/"+siteId+"/transportAPI/getLocationwithStatus";
                            System.out.println("url "+getUrl);
                            service.WebServiceCall(EmpoyeeTripDetails.this,getUrl, param, headerParams, new VolleyCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    System.out.println("resp"+result);
                                    JSONObject strtJson;
                                    try {
                                        strtJson = new JSONObject(result);
                                        // When success is false the tick ends without changing the
                                        // map or showing anything.
                                        if(strtJson.getBoolean("success")){
                                            JSONObject info=strtJson.getJSONObject("data");

                                            // Before onMapReady has run, mMap is null and the
                                            // location from that tick is dropped.
                                            if (mMap != null) {
                                                try {
                                                    double lat= Double.parseDouble(info.getJSONObject("driverLocation").getString("lat"));
                                                    double lng=Double.parseDouble(info.getJSONObject("driverLocation").getString("lng") );

                                                    Boolean isWaiting =false;
                                                    // A missing employeeStatus throws before the marker
                                                    // is moved, so that tick keeps the previous marker.
                                                    if(info.getString("employeeStatus").toString().equals("Waiting")){
                                                        isWaiting=true;
                                                    }
                                                    System.out.println(lat +" "+lng);
                                                    LatLng locationHere = new LatLng(lat, lng);

                                                    // The old marker is removed first; without this each
                                                    // poll would leave another driver marker behind.
                                                    if(marker!=null){
                                                        marker.remove();
                                                    }
                                                    // Anchor 0.5, 0.5 centres the icon on the driver's
                                                    // position instead of its bottom edge.
                                                    marker = mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng))
                                                            .anchor(0.5f, 0.5f).title("Driver"));
                                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.driver_marker));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }


                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });

                        }
                    });
                }
            }, 0, 10000);


        } catch (JSONException e) {
            e.printStackTrace();
        }



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks; null means parsing failed and no timer was ever started.
        if (tripTimer != null) {
            tripTimer.cancel();
        }

    }
    @SuppressWarnings("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // From API 23 on, the my-location layer is enabled only if fine location was granted at
        // runtime; on older versions it is enabled without a check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(ContextCompat.checkSelfPermission(EmpoyeeTripDetails.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                mMap.setMyLocationEnabled(true);
            }
        }else{
            mMap.setMyLocationEnabled(true);
        }


        try {
            // Parsed again here because the callback can run independently of the parsing in
            // onCreate.
            JSONObject jsondata=new JSONObject(data);

            // Fallback position used when no employee in the trip matches the current user id.
            Double mylat = 18.222;
            Double mylng = 73.584;
            // Site coordinates are stored as strings under site.addrCoordinates and parsed to
            // doubles.
            Double sitelat = Double.parseDouble(jsondata.getJSONObject("site").getJSONObject("addrCoordinates").getString("lat"));

            Double sitelng = Double.parseDouble(jsondata.getJSONObject("site").getJSONObject("addrCoordinates").getString("lng"));


            JSONArray employees = jsondata.getJSONArray("employees");
            System.out.print(employees);
            for(int i = 0; i< employees.length(); i++) {

                // Same case-insensitive id match as in onCreate; the last matching employee's
                // address wins.
                if (employees.getJSONObject(i).getJSONObject("employee").getString("_id").equalsIgnoreCase(getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).getString("userId", ""))) {
                    mylat = Double.parseDouble(employees.getJSONObject(i).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lat"));
                    mylng = Double.parseDouble(employees.getJSONObject(i).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lng"));
                }
            }

            LatLng myLatLng;
            // add the site and employee markers to the map
            if(jsondata.getString("type").equalsIgnoreCase("Drop")){
                LatLng myLocation = new LatLng(mylat, mylng);
                mMap.addMarker(
                        new MarkerOptions().position(myLocation).title("Drop Point")
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.destination_marker)));



                LatLng siteLatLng = new LatLng(sitelat, sitelng);
                mMap.addMarker(
                        new MarkerOptions().position(siteLatLng).title("Pick up Point")
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.my_location)));
                myLatLng=siteLatLng;

            }
            else
            {
                LatLng sitelocation = new LatLng(sitelat, sitelng);

                mMap.addMarker(
                        new MarkerOptions().position(sitelocation).title("Drop Point")
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.destination_marker)));

                LatLng myLocation = new LatLng(mylat, mylng);
                mMap.addMarker(
                        new MarkerOptions().position(myLocation).title("Pick up Point")
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.my_location)));
                myLatLng=myLocation;

            }



            // A straight geodesic line between site and employee, 12 pixels wide; it does not
            // follow roads.
            PolylineOptions polylineOptions = new PolylineOptions();
            ArrayList<LatLng> walkRoute = new ArrayList<LatLng>();
            walkRoute.add(new LatLng(sitelat, sitelng));
            walkRoute.add(new LatLng(mylat, mylng));
            polylineOptions.addAll(walkRoute);
            polylineOptions.width(12);

            polylineOptions.color(ContextCompat.getColor(this, R.color.black));
            polylineOptions.geodesic(true);

            mMap.addPolyline(polylineOptions);


            // Reached only when parsing succeeded; on a JSONException, markers already added stay,
            // the camera is not moved and the exception is ignored.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(myLatLng));
        } catch (JSONException e) {
        }

        // Runs whatever the parsing result, zooming to level 12 around the current camera target.
        mMap.animateCamera( CameraUpdateFactory.zoomTo( 12.0f ) );


    }



    @Override
    public void onBackPressed() {
        // Expects the layout to contain a DrawerLayout with id drawer_layout.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // With the drawer open, back only closes it and the activity stays.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Stops the location polling before leaving, if it was started. This only runs when
            // the drawer is not open.
            if (tripTimer != null) {
                tripTimer.cancel();
            }
            super.onBackPressed();
        }
    }

    /**
     * Item handling is left entirely to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
