/*
 * Shows one trip and moves it through its states. onCreate fetches the trip named by the intent's
 * tripId. It fills the header text views and a list of employee rows for the adapter, then wires
 * swipe and click handlers that post status changes back to the trip service. The loaded trip is
 * kept in jsnobj, and the rows in myDataset. The map button, the start and complete swipes and the
 * otp confirm handler all read or change these after the fetch reply arrives. Every request
 * carries the site, user and token from the "username" preferences, and a reply with auth false
 * clears them and restarts at MainActivity.
 */
package com.valrerex.vrideemp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebanx.swipebtn.OnActiveListener;
import com.ebanx.swipebtn.SwipeButton;
import com.valrerex.vrideemp.Adapters.EmployeeAdapter;
import com.valrerex.vrideemp.Services.LocationService;
import com.valrerex.vrideemp.Services.VolleyCallback;
import com.valrerex.vrideemp.Services.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The navigation listener only closes the drawer. All trip behaviour is set up in onCreate and its
 * anonymous callbacks.
 */
public class TripDetails extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The adapter is built with the same list instance, the complete button and this activity, so
     * edits to myDataset appear only after notifyDataSetChanged.
     */
    public RecyclerView.Adapter mAdapter;
    /**
     * Holds one map of strings per employee row, filled by the fetch callback. The start and
     * confirm handlers later rewrite the showButton entries in place.
     */
    private ArrayList<HashMap<String, String>> myDataset;
    /**
     * Holds the first element of the fetch reply's data array and stays null until a successful
     * reply. The map handler reads it to build the route and extras.
     */
    JSONObject jsnobj;
    TextView type, status, date, title;
    RelativeLayout data;
    ProgressBar progressBar;
    /**
     * Names the preferences file used for every session read and for the clear on sign-out.
     */
    private static final String SHARED_PREF_NAME = "username";
    /**
     * Starts as the intent extra and is replaced by the server's _id once the trip loads. The
     * start and complete swipes send whichever value is current.
     */
    String tripId;
    /**
     * The map handler sets these from the loaded trip. Only the site pair is handed on as extras.
     */
    String orgLat, orgLng, destLat, destLng;
    Button openMap;
    /**
     * Holds the otp entry screen. While it is visible, Back and Up hide it and show the trip data
     * instead of leaving.
     */
    RelativeLayout otpdetails;

    /**
     * The start swipe is shown only for a Pending trip. The complete swipe stays hidden until the
     * fetch loop or the last pick reveals it.
     */
    SwipeButton startButton,completeButton;
    Button Complete;
    /**
     * Binds views, starts the trip fetch and attaches every handler in one pass. The handlers
     * depend on data that arrives later in the fetch callback. The launching intent must carry
     * extras holding a tripId.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        myDataset = new ArrayList<HashMap<String, String>>();
        progressBar = findViewById(R.id.indeterminateBar);
        completeButton = (SwipeButton)findViewById(R.id.completetrip);
        // Hidden at first so a trip cannot be completed before its rows have loaded.
        completeButton.setVisibility(View.GONE);
        data = (RelativeLayout)findViewById(R.id.data);
        otpdetails=(RelativeLayout) findViewById(R.id.otpscreen);
        startButton = (SwipeButton)findViewById(R.id.starttrip);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        recyclerView = (RecyclerView) findViewById(R.id.employee_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The trip panel stays hidden, with the progress bar shown in its place, until a fetch
        // succeeds.
        data.setVisibility(View.GONE);

        // The adapter gets this same list, so rows added later by the fetch callback reach it
        // without a new adapter.
        mAdapter = new EmployeeAdapter(myDataset,completeButton,TripDetails.this);

        recyclerView.setAdapter(mAdapter);
        date = (TextView)findViewById(R.id.trip_date);
        type = (TextView)findViewById(R.id.trip_type);
        status = (TextView)findViewById(R.id.trip_status);
        title = (TextView)findViewById(R.id.trip_title);
        openMap = (Button)findViewById(R.id.open_map);
        openMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri gmmIntentUri;
                String s = "";
                try {
                    // Every read here throws JSONException on a missing key. The exception is only
                    // printed, so the activity still opens with whatever fields were set before
                    // the failure.
                    JSONArray employees = jsnobj.getJSONArray("employees");
                    orgLat = jsnobj.getJSONObject("site").getJSONObject("addrCoordinates").getString("lat");
                    orgLng = jsnobj.getJSONObject("site").getJSONObject("addrCoordinates").getString("lng");
                    System.out.println("orgLngtst " + orgLat + " " + orgLng);
                    // Pickups end at the site; drops end at the last employee's address
                    if (jsnobj.getString("type").equalsIgnoreCase("Pickup")) {
                        destLat = jsnobj.getJSONObject("site").getJSONObject("addrCoordinates").getString("lat");
                        destLng = jsnobj.getJSONObject("site").getJSONObject("addrCoordinates").getString("lng");

                        // For pickups every employee becomes a waypoint, each prefixed by %7C, the
                        // URL-encoded pipe. With three employees the string reads
                        // "&destination=siteLat,siteLng&waypoints=%7Clat1,lng1%7Clat2,lng2%7Clat3,lng3".
                        s = "&destination=" + destLat + "," + destLng + "&waypoints=";
                        for (int i = 0; i < employees.length(); i++) {
                            s += "%7C" + employees.getJSONObject(i).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lat");
                            s += "," + employees.getJSONObject(i).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lng");
                        }
                    } else {

                        // For drops the last employee is the destination, and the loop below stops
                        // one short so that employee is not also a waypoint. With three employees
                        // the waypoints hold only the first two. An empty array gives index -1,
                        // and that throws here.
                        destLat = employees.getJSONObject(employees.length()-1).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lat");
                        destLng = employees.getJSONObject(employees.length()-1).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lng");
                        s = "&destination=" + destLat + "," + destLng + "&waypoints=";
                        for (int i = 0; i < employees.length()-1; i++) {
                            s += "%7C" + employees.getJSONObject(i).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lat");
                            s += "," + employees.getJSONObject(i).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lng");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The route origin comes from the lat and lng fields of a LocationService built
                // with this view's context.
                LocationService myLoc = new LocationService(v.getContext());
                System.out.println("sds"+myLoc.lat);
                System.out.println("sds2 "+myLoc.lng);
                gmmIntentUri = Uri.parse("https://www.google.com/maps/dir/?api=1&origin="+myLoc.lat+","+myLoc.lng+s+"&travelmode=driving&dir_action=navigate");
                // Opens TrackEmployeeActivity with the site coordinates and the whole trip JSON
                // passed as string extras.
                Intent mapIntent = new Intent(TripDetails.this, TrackEmployeeActivity.class);
                mapIntent.putExtra("orgLat", orgLat);
                mapIntent.putExtra("orgLng", orgLng);
                mapIntent.putExtra("data",jsnobj.toString());
                startActivity(mapIntent);
            }
        });

        // Missing session keys fall back to empty strings, which then go into URLs, bodies and
        // headers as they are.
        SharedPreferences mSharedPreference1 = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        final String siteId = mSharedPreference1.getString("siteId", "");
        final String userId = mSharedPreference1.getString("userId", "");
        final String token = mSharedPreference1.getString("token", "");


        // getExtras is read without a check, so the activity must be started with extras.
        final Bundle extras = getIntent().getExtras();
        tripId = extras.getString("tripId");
        // The same preferences file also supplies the last stored lat and lng that the start and
        // complete swipes send.
        final SharedPreferences mSharedPreference = this.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        progressBar.setVisibility(View.VISIBLE);
        // The body names the trip, site and user. The token travels separately in the appAuth
        // header.
        Map<String, String> params = new HashMap<String, String>();
        params.put("tripId", tripId);
        params.put("siteId", siteId);
        params.put("userId", userId);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("appAuth", token);

        WebService ws = new WebService();
        String url = "https://transport.fleet.example/site/" + siteId + "/transportAPI/getTripDetails";
        System.out.println("url "+url);
        // The reply body is handed to onSuccess as a raw string, and all parsing and screen
        // updates happen there on the reply.
        ws.WebServiceCall(this, url
                , params
                , headers
                , new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        System.out.println("resp"+result);
                        try {
                            // Expects a success flag. On success it expects a data array whose
                            // first element is this trip; otherwise it expects an auth flag.
                            JSONObject resultObj = new JSONObject(result);
                            if (resultObj.getBoolean("success")) {
                                JSONArray tripsArray = resultObj.getJSONArray("data");
                                jsnobj = tripsArray.getJSONObject(0);
                                // The raw dateString is shown first. An empty string stays empty.
                                // Other text is reformatted from month/day/year into weekday,
                                // two-digit day, short month name and year, and text that does not
                                // parse shows "Not Available".
                                String dtstr = jsnobj.getString("dateString");
                                date.setText(jsnobj.getString("dateString"));
                                try {
                                    dtstr = jsnobj.getString("dateString").isEmpty() ? "" : formatDateFromDateString("MM/dd/yyyy", "E, dd MMM yyyy", jsnobj.getString("dateString"));

                                    date.setText(dtstr);
                                } catch (ParseException e) {
                                    System.out.print(e);
                                }
                                type.setText(jsnobj.getString("type"));
                                status.setText(jsnobj.getString("status"));
                                title.setText(jsnobj.getJSONObject("roster").getString("title"));
                                // Later start and complete requests use the id the server
                                // returned.
                                tripId = jsnobj.getString("_id");

                                System.out.println("tripsArray"+tripsArray.length());
                                // Only a Pending trip shows the start swipe. Started and Completed
                                // hide the complete swipe here, and for a trip that is not
                                // Completed the employee loop below may show it again.
                                if (jsnobj.getString("status").toString().equals("Pending")) {
                                    startButton.setVisibility(View.VISIBLE);
                                } else {
                                    startButton.setVisibility(View.GONE);
                                }
                                if (jsnobj.getString("status").toString().equals("Started")) {
                                    completeButton.setVisibility(View.GONE);
                                }
                                if (jsnobj.getString("status").toString().equals("Completed")) {
                                    completeButton.setVisibility(View.GONE);
                                }

                                JSONArray employees = jsnobj.getJSONArray("employees");
                                // Only the first waiting employee gets the pick button
                                Boolean showPicked = false;
                                System.out.println(employees.length());
                                // Turns each employee into one row map. Values are stored as
                                // strings because the list holds Map<String, String>.
                                for (int i = 0; i < employees.length(); i++) {
                                    System.out.println(employees.getJSONObject(i).get("employee").toString());
                                    HashMap<String, String> item = new HashMap<String, String>();
                                    item.put("name", employees.getJSONObject(i).getJSONObject("employee").getString("firstname")
                                            + " " + employees.getJSONObject(i).getJSONObject("employee").getString("lastname"));
                                    // get followed by toString turns any JSON type into text, but
                                    // a missing key throws and aborts the whole reply handling.
                                    item.put("time", employees.getJSONObject(i).get("dropOrPickupTime").toString());

                                    item.put("type", jsnobj.getString("type"));
                                    // Session values are copied into every row, so the confirm
                                    // handler can post from a row's map alone.
                                    item.put("siteId", siteId);
                                    item.put("userId", userId);
                                    item.put("token", token);
                                    item.put("employeeId", employees.getJSONObject(i).get("_id").toString());
                                    item.put("tripId", jsnobj.getString("_id"));
                                    item.put("noshow", "false");
                                    item.put("phone", employees.getJSONObject(i).getJSONObject("employee").getString("phone"));
                                    item.put("address", employees.getJSONObject(i).getJSONObject("employee").getString("address1")
                                            + ", " + employees.getJSONObject(i).getJSONObject("employee").getString("address2"));
                                    // No Show rows are flagged with noshow true. showAbsent is
                                    // false in both branches.
                                    if (employees.getJSONObject(i).get("status").toString().equals("No Show")) {
                                        item.put("showAbsent", "false");
                                        item.put("noshow", "true");
                                    } else {
                                        item.put("showAbsent", "false");
                                    }

                                    // Trace for a Started trip with statuses Picked, Waiting,
                                    // Waiting: showButton becomes false, true, false. On a Pending
                                    // trip all three are false, because showPicked is still set at
                                    // the first Waiting row and blocks the rest.
                                    if (employees.getJSONObject(i).get("status").toString().equals("Waiting") && showPicked == false) {
                                        if (jsnobj.getString("status").toString().equals("Started")) {
                                            item.put("showButton", "true");
                                        } else {
                                            item.put("showButton", "false");
                                        }
                                        showPicked = true;
                                    } else {
                                        item.put("showButton", "false");
                                    }
                                    // opt returns null only when the key is absent, and such rows
                                    // get the fixed code below. A present value is stored as text.
                                    if (employees.getJSONObject(i).opt("tripOTP") != null) {
                                        item.put("otp", employees.getJSONObject(i).get("tripOTP").toString());
                                        System.out.println("list "+employees.getJSONObject(i).get("tripOTP").toString());
                                    } else {
                                        item.put("otp", "000000");
                                    }

                                    // Checked only on the last row. The complete swipe appears
                                    // when the trip is not Completed and the last employee's
                                    // status is anything but Waiting, for example Picked or No
                                    // Show.
                                    if(!jsnobj.getString("status").toString().equals("Completed")) {
                                        if (i == employees.length() - 1) {
                                            if (!employees.getJSONObject(i).get("status").toString().equals("Waiting")) {
                                                completeButton.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                    myDataset.add(item);
                                }
                                // One refresh after all rows are added, then the data panel
                                // replaces the spinner.
                                mAdapter.notifyDataSetChanged();
                                data.setVisibility(View.VISIBLE);
                            } else {
                                // success false with auth false counts as a rejected session.
                                // commit clears the preferences synchronously before MainActivity
                                // starts as a new task, which clears this task's back stack. Other
                                // failures leave the trip panel hidden.
                                if(!resultObj.getBoolean("auth")){
                                    SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
                                    prefs.edit().clear().commit();

                                    Intent mainIntent = new Intent(TripDetails.this, MainActivity.class);
                                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    TripDetails.this.startActivity(mainIntent);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after success, failure and caught JSON errors alike, so the spinner
                        // goes away once the reply has been handled.
                        progressBar.setVisibility(View.GONE);
                    }
                }
        );

        // Posts status Started for the current tripId along with the last stored coordinates.
        startButton.setOnActiveListener(new OnActiveListener() {
            @Override
            public void onActive() {
                String url = "https://transport.fleet.example/site/" + siteId + "/transportAPI/updateTripStatus";
                Map<String, String> params = new HashMap<String, String>();
                params.put("tripId", tripId);
                params.put("userId", userId);
                params.put("status", "Started");
                // Read at swipe time, not at onCreate, so the newest stored position is sent. Both
                // are empty strings if nothing has been stored.
                String lat = mSharedPreference.getString("lat", "");
                String lng = mSharedPreference.getString("lng", "");
                params.put("lat", lat);
                params.put("lng", lng);
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("appAuth", token);

                WebService ws = new WebService();
                ws.WebServiceCall(TripDetails.this,url, params,headers, new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject resultObj = new JSONObject(result);
                            // On success the header text, the swipe and the row flags are updated
                            // locally without a refetch.
                            if (resultObj.getBoolean("success")) {
                                status.setText("Started");
                                Snackbar.make(completeButton, "You have started the trip", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                startButton.setVisibility(View.GONE);
                                // The first employee who is not a No Show gets the pick button
                                int first = EmployeeAdapter.firstNotNoShow(myDataset, 0);
                                // A returned index at or past the list end means no row gets the
                                // button. Other rows keep their current flags.
                                if (first < myDataset.size()) {
                                    myDataset.get(first).put("showButton", "true");
                                }
                                mAdapter.notifyDataSetChanged();
                            } else if(!resultObj.getBoolean("auth")){
                                SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
                                prefs.edit().clear().commit();

                                Intent mainIntent = new Intent(TripDetails.this, MainActivity.class);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                TripDetails.this.startActivity(mainIntent);
                            }
                            else if (!resultObj.getString("message").trim().isEmpty()){
                                Snackbar.make(completeButton, "Status not started. Please try again.", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                            else {
                                Snackbar.make(completeButton, "Something went wrong. Please try again.", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        } catch (JSONException e) {
                            Snackbar.make(completeButton, "Something went wrong. Please try again.", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // Sends the same request with status Completed. This reply is checked for success and then
        // for message text, with no auth branch.
        completeButton.setOnActiveListener(new OnActiveListener() {
            @Override
            public void onActive() {
                String url = "https://transport.fleet.example/site/" + siteId + "/transportAPI/updateTripStatus";
                Map<String, String> params = new HashMap<String, String>();
                params.put("tripId", tripId);
                params.put("userId", userId);
                params.put("status", "Completed");


                Map<String, String> headers = new HashMap<String, String>();
                headers.put("appAuth", token);
                String lat = mSharedPreference.getString("lat", "");
                String lng = mSharedPreference.getString("lng", "");
                params.put("lat", lat);
                params.put("lng", lng);
                WebService ws = new WebService();
                ws.WebServiceCall(TripDetails.this,url, params,headers, new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject resultObj = new JSONObject(result);
                            if (resultObj.getBoolean("success")) {
                                status.setText("Completed");
                                Snackbar.make(completeButton, "You have completed the trip", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                // Hiding the swipe after success keeps it from being sent again
                                // from this screen.
                                completeButton.setVisibility(View.GONE);
                            } else if (!resultObj.getString("message").trim().isEmpty()){
                                Snackbar.make(completeButton, "Status not updated. Please try again.", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                            else {
                                Snackbar.make(completeButton, "Something went wrong. Please try again.", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        } catch (JSONException e) {
                            Snackbar.make(completeButton, "Something went wrong. Please try again.", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            e.printStackTrace();
                        }
                    }
                });
            }
        });



        // The otp screen's views are looked up as locals and captured by the confirm handler
        // below.
        Button confirm = (Button) findViewById(R.id.confirmbtn);
        EditText otp=(EditText)findViewById(R.id.otpfield);
        TextView textviewpos=(TextView)findViewById(R.id.tvposition);
        RelativeLayout tripdetails = (RelativeLayout)findViewById(R.id.data);
        RelativeLayout otpdetails=(RelativeLayout) findViewById(R.id.otpscreen);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tvposition must hold a decimal row index into myDataset. Other text throws
                // NumberFormatException, and an out-of-range index throws
                // IndexOutOfBoundsException.
                int pos = Integer.parseInt(textviewpos.getText().toString());
                System.out.println(!otp.getText().toString().trim().isEmpty());
                System.out.println(otp.getText().toString().equals(myDataset.get(pos).get("otp")) + " " + myDataset.get(pos).get("otp"));
                // Checked locally first. The input must be non-blank and match the row's stored
                // code exactly, compared untrimmed, so " 123456" does not match "123456". On a
                // mismatch no request is sent.
                if(!otp.getText().toString().trim().isEmpty() && otp.getText().toString().equals(myDataset.get(pos).get("otp"))) {
                    SharedPreferences mSharedPreference = v.getContext().getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
                    String lat = mSharedPreference.getString("lat", "");
                    String lng = mSharedPreference.getString("lng", "");
                    // Site, trip, employee, user and token all come from the row map. The type is
                    // sent as pickup whatever the trip type.
                    String url = "https://transport.fleet.example/site/" + myDataset.get(pos).get("siteId") + "/transportAPI/updateEmployeeTripStatus";
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("tripId", myDataset.get(pos).get("tripId"));
                    params.put("employeeId", myDataset.get(pos).get("employeeId"));
                    params.put("userId", myDataset.get(pos).get("userId"));
                    params.put("type", "pickup");
                    params.put("status", "Started");
                    params.put("lat", lat);
                    params.put("lng", lng);
                    // The server checks the code as well
                    params.put("otp", otp.getText().toString());
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("appAuth", myDataset.get(pos).get("token"));

                    WebService ws = new WebService();
                    ws.WebServiceCall(v.getContext(), url, params, headers, new VolleyCallback() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject resultObj = new JSONObject(result);
                                if (resultObj.getBoolean("success")) {
                                    Snackbar.make(otp, "You have picked this employee", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    // A successful pick returns from the otp screen to the
                                    // employee list.
                                    tripdetails.setVisibility(View.VISIBLE);
                                    otpdetails.setVisibility(View.GONE);
                                    myDataset.get(pos).put("showButton", "false");
                                    // The next employee who is not a No Show gets the button
                                    int next = EmployeeAdapter.firstNotNoShow(myDataset, pos + 1);
                                    if (next < myDataset.size()) {
                                        myDataset.get(next).put("showButton", "true");
                                    } else {
                                        completeButton.setVisibility(View.VISIBLE);
                                    }
                                    mAdapter.notifyDataSetChanged();
                                } else if (!resultObj.getString("message").trim().isEmpty()) {
                                    Snackbar.make(otp, "Status not updated. Please try again.", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                } else {
                                    Snackbar.make(otp, "Something went wrong. Please try again.", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            } catch (JSONException e) {
                                Snackbar.make(otp, "Something went wrong. Please try again.", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                e.printStackTrace();
                            }
                        }
                    });
                }else{
                    // Blank or mismatched input only shows this message and leaves the otp screen
                    // open.
                    Snackbar.make(otp, "Please enter valid OTP", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }

            }
        });


    }

    /**
     * Back is handled in priority order: an open drawer closes, then a visible otp screen returns
     * to the trip data, and only otherwise does the activity go back.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if(otpdetails.getVisibility() == View.VISIBLE){
            otpdetails.setVisibility(View.GONE);
            data.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Always returns true so the inflated menu is displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trip_details, menu);
        return true;
    }

    /**
     * Up mirrors Back for the otp screen, but otherwise finishes this activity directly. Other
     * items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                if(otpdetails.getVisibility() == View.VISIBLE) {
                    otpdetails.setVisibility(View.GONE);
                    data.setVisibility(View.VISIBLE);
                }else {
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The selected item makes no difference: the drawer closes and true marks the selection
     * handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        item.getItemId();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Parses inputDate with the input pattern and reformats it with the output pattern, both in
     * the default locale. A ParseException is caught inside, so callers receive "Not Available"
     * rather than an exception. New formatters are made on each call.
     */
    public static String formatDateFromDateString(String inputDateFormat, String outputDateFormat, String inputDate) throws ParseException {
        String mOutputDateString = "Not Available";
        SimpleDateFormat mInputDateFormat = new SimpleDateFormat(inputDateFormat, Locale.getDefault());
        SimpleDateFormat mOutputDateFormat = new SimpleDateFormat(outputDateFormat, Locale.getDefault());
        try {
            Date date1 = mInputDateFormat.parse(inputDate);
            mOutputDateString = mOutputDateFormat.format(date1);
        } catch (ParseException e) {
        }
        return mOutputDateString;
    }

}
