/*
 * Shows the details of one roster trip from a JSON string passed in the "rosterData" extra. Its
 * title, type and status go into text views, and each entry of its "employees" array becomes a row
 * in a list drawn by EmployeeAdapter. The object parsed in onCreate is kept in jsnobj and read
 * again by the open-map button, which starts TrackEmployeeActivity with the site coordinates and
 * the whole roster JSON. A static helper reformats date strings from one pattern to another.
 */
package com.valrerex.vrideemp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebanx.swipebtn.SwipeButton;
import com.valrerex.vrideemp.Adapters.EmployeeAdapter;
import com.valrerex.vrideemp.Services.LocationService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RosterDetailsActivity extends AppCompatActivity {

    private static final String SHARED_PREF_NAME = "username";
    private RecyclerView recyclerView;
    public RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Rows for EmployeeAdapter, one map of string keys per employee, filled in onCreate after the
     * adapter has been created.
     */
    private ArrayList<HashMap<String, String>> myDataset;
    /**
     * Roster parsed from the extra and shared by onCreate and the open-map listener; it stays null
     * if the extra is not valid JSON.
     */
    JSONObject jsnobj;
    Button openMap;
    String destLat, destLng;
    String orgLat, orgLng;
    TextView date,type,status,title;
    SwipeButton completeButton;
    RelativeLayout data;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roster_details);
        completeButton=findViewById(R.id.completetrip);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        myDataset = new ArrayList<>();
        data= findViewById(R.id.data);
        recyclerView = (RecyclerView) findViewById(R.id.employee_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The details block stays hidden until the roster has been parsed, and a JSONException
        // leaves it hidden.
        data.setVisibility(View.GONE);
        // Besides the row list, the adapter receives the swipe button and this activity.
        mAdapter = new EmployeeAdapter(myDataset,completeButton,RosterDetailsActivity.this);

        recyclerView.setAdapter(mAdapter);
        date = findViewById(R.id.trip_date);
        type = findViewById(R.id.trip_type);
        status = findViewById(R.id.trip_status);
        title = findViewById(R.id.trip_title);

        openMap = findViewById(R.id.open_map);

        // getExtras() must be non-null and hold "rosterData", the roster as JSON text.
        String rosterData = getIntent().getExtras().getString("rosterData");
        try {
            jsnobj = new JSONObject(rosterData);
            type.setText(jsnobj.getString("type"));
            status.setText(jsnobj.getString("status"));
            title.setText(jsnobj.getString("title"));
            JSONArray jsonArray = jsnobj.getJSONArray("employees");
            Boolean allemployeescomplete= false;
            // Each employee entry needs an "employee" object with firstname, lastname, phone,
            // address1 and address2, plus "dropOrPickupTime" and "_id". A missing key throws
            // JSONException and ends the loop, leaving the earlier rows in myDataset without
            // notifying the adapter.
            for(int i=0;i<jsonArray.length();i++) {
                System.out.println(jsonArray.getJSONObject(i).get("employee").toString());
                HashMap<String, String> items = new HashMap<>();
                // The displayed name is the first name and last name joined by a single space.
                items.put("name", (jsonArray.getJSONObject(i).getJSONObject("employee").getString("firstname")) +" "+(jsonArray.getJSONObject(i).getJSONObject("employee").getString("lastname")));
                items.put("time", jsonArray.getJSONObject(i).get("dropOrPickupTime").toString());
                // The trip-level type and the trip's _id are repeated in every row.
                items.put("type", jsnobj.getString("type"));
                // employeeId is the entry's own "_id" in the employees array, not an id inside the
                // nested employee object.
                items.put("employeeId", jsonArray.getJSONObject(i).get("_id").toString());
                items.put("tripId", jsnobj.getString("_id"));
                items.put("phone", (jsonArray.getJSONObject(i).getJSONObject("employee").getString("phone")));
                // The address is address1 and address2 joined by ", ".
                items.put("address", (jsonArray.getJSONObject(i).getJSONObject("employee").getString("address1"))+", "+((jsonArray.getJSONObject(i).getJSONObject("employee").getString("address2"))));
                // Every row starts with showAbsent and showButton set to the string "false" and
                // otp set to a fixed six-digit string.
                items.put("showAbsent","false");
                items.put("showButton","false");
                items.put("otp","000000");
                myDataset.add(items);
            }
            // One change notification after the loop redraws all rows at once.
            mAdapter.notifyDataSetChanged();
            data.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        openMap = (Button) findViewById(R.id.open_map);
        openMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String waypoints = "";
                try {
                    JSONArray jsnarray = jsnobj.getJSONArray("employees");
                    // The site's addrCoordinates become orgLat/orgLng, which the tracking screen
                    // uses as the office position.
                    orgLat = jsnobj.getJSONObject("site").getJSONObject("addrCoordinates").getString("lat");
                    orgLng  = jsnobj.getJSONObject("site").getJSONObject("addrCoordinates").getString("lng");
                    System.out.println("orgLngtst "+orgLat+" "+orgLng);
                    if(jsnobj.getString("type").equalsIgnoreCase("Pickup")) {

                        destLat = jsnobj.getJSONObject("site").getJSONObject("addrCoordinates").getString("lat");
                        destLng = jsnobj.getJSONObject("site").getJSONObject("addrCoordinates").getString("lng");
                        waypoints = "&destination="+destLat + "," + destLng + "&waypoints=";
                        for (int i = 0; i < jsnarray.length(); i++) {
                            waypoints +="%7C"+jsnarray.getJSONObject(i).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lat");
                            waypoints += "," + jsnarray.getJSONObject(i).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lng");

                        }

                    }
                    else {
                        destLat = jsnarray.getJSONObject(jsnarray.length()-1).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lat");
                        destLng = jsnarray.getJSONObject(jsnarray.length()-1).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lng");
                        waypoints = "&destination="+destLat + "," + destLng + "&waypoints=";
                        for (int i = 0; i < jsnarray.length()-1; i++) {
                            waypoints +="%7C"+jsnarray.getJSONObject(i).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lat");
                            waypoints += "," + jsnarray.getJSONObject(i).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lng");

                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LocationService myLoc = new LocationService(view.getContext());
                System.out.println("sds" +myLoc.lat);
                System.out.println("sds2 " +myLoc.lng);
                Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/dir/?api=1&origin="+myLoc.lat+","+myLoc.lng+waypoints+"&travelmode=driving&dir_action=navigate");
                // The tracking screen receives the site coordinates as orgLat/orgLng and the whole
                // roster as "data", serialized again from jsnobj.
                Intent intent = new Intent( RosterDetailsActivity.this,TrackEmployeeActivity.class);
                intent.putExtra("orgLat",orgLat);
                intent.putExtra("orgLng",orgLng);
                intent.putExtra("data",jsnobj.toString());
                startActivity(intent);
            }
        });

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {

            case android.R.id.home:
                // app icon in action bar clicked; go home
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Parses inputDate with inputDateFormat and formats the result with outputDateFormat, both in
     * the device's default locale. For example, the patterns "HH:mm" and "hh:mm a" turn "14:30"
     * into "02:30 PM" under an English locale.
     */
    public static String formatDateFromDateString(String inputDateFormat, String outputDateFormat, String inputDate) throws ParseException {
        Date mParsedDate;
        // Returned unchanged when parsing fails, because the ParseException is caught below.
        String mOutputDateString = "Not Available";
        SimpleDateFormat mInputDateFormat = new SimpleDateFormat(inputDateFormat, Locale.getDefault());
        SimpleDateFormat mOutputDateFormat = new SimpleDateFormat(outputDateFormat, Locale.getDefault());
        try {
            mParsedDate = mInputDateFormat.parse(inputDate);
            mOutputDateString = mOutputDateFormat.format(mParsedDate);
        } catch (ParseException e) {}
        return mOutputDateString;
    }
}
