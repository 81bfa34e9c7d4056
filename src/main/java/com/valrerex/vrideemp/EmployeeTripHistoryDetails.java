/*
 * Shows one past trip in detail from a JSON string passed in the intent extra "data". onCreate
 * parses it, fills the date, type, driver and vehicle labels, loads the driver photo, then finds
 * the employee entry whose _id matches the userId kept in shared preferences and uses it for the
 * times and addresses. The trip type sets the direction: for a pickup the employee's own pick time
 * and home address form the start and the site the end, and for any other type the roles swap.
 * onMapReady parses the same string again from the data field to place the site and employee
 * markers joined by a line. formatDateFromDateString does every date and time conversion for both
 * paths.
 */
package com.valrerex.vrideemp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeTripHistoryDetails  extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback {
    /**
     * The String fields hold values pulled out of the trip JSON; data keeps the raw JSON so that
     * onMapReady, which runs after onCreate, can parse it a second time.
     */
    String data,tripDateString,tripTypeString, startTimeString, endTimeString,drivernameString,vehiclenoString,vehiclenameString,pickupaddressString,dropaddressString;
    TextView tripDate,startTime,endTime,tripType,drivername,vehicleno,vehiclename,pickupaddress,dropaddress,driverimg;
    /**
     * Name of the shared preferences file that holds the signed-in user's id under the key userId,
     * used to find that user's entry in the employees array.
     */
    private static final String SHARED_PREF_NAME = "username";
    ImageView driverimage;
    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_trip_history_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tripDate = (TextView) findViewById(R.id.tripDate);
        startTime = (TextView) findViewById(R.id.tripstartTime);
        endTime = (TextView) findViewById(R.id.tripendTime);
        tripType = (TextView) findViewById(R.id.tripType);
        drivername = (TextView) findViewById(R.id.drivername);
        vehicleno = (TextView) findViewById(R.id.vehicleno);
        vehiclename = (TextView) findViewById(R.id.carname);
        pickupaddress = (TextView) findViewById(R.id.tripstartAddress);
        dropaddress = (TextView) findViewById(R.id.tripendAddress);
        driverimage =(ImageView) findViewById(R.id.driverimage);

        Bundle bundle = getIntent().getExtras();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // getMapAsync calls onMapReady later on the main thread, after onCreate has returned, so
        // data, assigned just below, is already set when the map callback reads it.
        mapFragment.getMapAsync(this);

        data = bundle.getString("data");
        try {
            JSONObject dataObject = new JSONObject(data);
            tripDateString=dataObject.getString("dateString");
            tripTypeString=dataObject.getString("type");
            drivernameString=dataObject.getJSONObject("driver").getString("firstname")+" "+ dataObject.getJSONObject("driver").getString("lastname");
            vehiclenoString=dataObject.getJSONObject("driver").getString("regnumber");
            vehiclenameString=dataObject.getJSONObject("driver").getString("vehicle");

            // The raw date is shown first; formatDateFromDateString catches parse errors itself
            // and returns "Not Available", so a malformed date replaces this label with "Trip Date
            // : Not Available" instead of reaching the catch below.
            tripDate.setText("Trip Date - "+tripDateString);

            try {
                // The MM/dd/yyyy input is rewritten as short weekday, two-digit day, short month
                // name and four-digit year, using the device's default locale.
                tripDateString=EmployeeTripHistoryDetails.formatDateFromDateString("MM/dd/yyyy","E, dd MMM yyyy",tripDateString);
                tripDate.setText("Trip Date : "+tripDateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            tripType.setText(tripTypeString);
            drivername.setText(drivernameString);
            vehicleno.setText(vehiclenoString);
            vehiclename.setText(vehiclenameString);

            // The photo is loaded only when the driver object has an images key with a non-blank
            // value; that value is trimmed and appended directly to a fixed host to form the image
            // URL.
            if (dataObject.getJSONObject("driver").has("images") && !dataObject.getJSONObject("driver").getString("images").trim().isEmpty()){
                String image_path = "https://transport-admin.company.example"+dataObject.getJSONObject("driver").getString("images").trim();

                // The image is scaled to 200 by 200 pixels and centre-cropped before
                // CircleTransform is applied and it is placed in driverimage.
                Picasso.get().load(image_path).resize(200, 200).centerCrop().transform(new CircleTransform(100, 0)).into(driverimage);
            }

            JSONArray employeeArray = dataObject.getJSONArray("employees");
            System.out.print(employeeArray);
            for(int i = 0; i < employeeArray.length(); i++){
                // Only the entry for the signed-in user fills the time and address labels; the id
                // comparison ignores case, and if no entry matches, those labels keep whatever
                // text the layout gave them.
                if (employeeArray.getJSONObject(i).getJSONObject("employee").getString("_id").equalsIgnoreCase(getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).getString("userId", ""))){
                    String startTimeText;
                    // endTimeText starts as null because its catch blocks do not assign it, while
                    // startTimeText is assigned in every branch; a null value would show as the
                    // text "null" in the label.
                    String endTimeText = null;
                    // Case-sensitive comparison with "Pickup"; any other type value takes the else
                    // branch, in which the site is the starting point.
                    if (tripTypeString.equals("Pickup")){

                        startTimeString=employeeArray.getJSONObject(i).getString("dropedOrPickedTime");
                        try {
                            // The input pattern reads ISO-8601 timestamps with milliseconds and an
                            // offset, where XXX also accepts a trailing Z. The output is 12-hour
                            // time with an AM/PM marker in the device's time zone, so on a device
                            // set to UTC a timestamp ending T14:05:00.000Z shows as 02:05 PM.
                            startTimeText=EmployeeTripHistoryDetails.formatDateFromDateString("yyyy-MM-dd'T'HH:mm:ss.SSSXXX","hh:mm a",startTimeString);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            startTimeText = null;
                        }

                        endTimeString=dataObject.getString("tripendTime");
                        try {
                            endTimeText=EmployeeTripHistoryDetails.formatDateFromDateString("yyyy-MM-dd'T'HH:mm:ss.SSSXXX","hh:mm a",endTimeString);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // A pickup trip ends at the site, so the site address becomes the drop
                        // address and the employee's home becomes the pickup address. The parts
                        // are joined with single spaces, so an empty address2 leaves a double
                        // space.
                        dropaddressString=dataObject.getJSONObject("site").getString("address1")+" "+ dataObject.getJSONObject("site").getString("address2")+" "+ dataObject.getJSONObject("site").getString("city")+" "+ dataObject.getJSONObject("site").getString("state")+" "+ dataObject.getJSONObject("site").getString("country")+" "+ dataObject.getJSONObject("site").getString("zip");
                        pickupaddressString=employeeArray.getJSONObject(i).getJSONObject("employee").getString("address1")+" "+ employeeArray.getJSONObject(i).getJSONObject("employee").getString("address2")+" "+ employeeArray.getJSONObject(i).getJSONObject("employee").getString("city")+" "+ employeeArray.getJSONObject(i).getJSONObject("employee").getString("state")+" "+ employeeArray.getJSONObject(i).getJSONObject("employee").getString("country")+" "+ employeeArray.getJSONObject(i).getJSONObject("employee").getString("zip");
                    }
                    else {

                        // For a non-pickup trip the start is the trip-wide start time and the end
                        // is this employee's own drop time, the reverse of the pickup branch.
                        startTimeString=dataObject.getString("tripstartTime");
                        try {
                            startTimeText=EmployeeTripHistoryDetails.formatDateFromDateString("yyyy-MM-dd'T'HH:mm:ss.SSSXXX","hh:mm a",startTimeString);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            startTimeText = null;
                        }
                        endTimeString=employeeArray.getJSONObject(i).getString("dropedOrPickedTime");
                        try {
                            endTimeText=EmployeeTripHistoryDetails.formatDateFromDateString("yyyy-MM-dd'T'HH:mm:ss.SSSXXX","hh:mm a",endTimeString);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // The trip starts at the site and ends at the employee's home address,
                        // joined part by part in the same order as the pickup branch.
                        pickupaddressString=dataObject.getJSONObject("site").getString("address1")+" "+ dataObject.getJSONObject("site").getString("address2")+" "+ dataObject.getJSONObject("site").getString("city")+" "+ dataObject.getJSONObject("site").getString("state")+" "+ dataObject.getJSONObject("site").getString("country")+" "+ dataObject.getJSONObject("site").getString("zip");

                        dropaddressString=employeeArray.getJSONObject(i).getJSONObject("employee").getString("address1")+" "+ employeeArray.getJSONObject(i).getJSONObject("employee").getString("address2")+" "+ employeeArray.getJSONObject(i).getJSONObject("employee").getString("city")+" "+ employeeArray.getJSONObject(i).getJSONObject("employee").getString("state")+" "+ employeeArray.getJSONObject(i).getJSONObject("employee").getString("country")+" "+ employeeArray.getJSONObject(i).getJSONObject("employee").getString("zip");
                    }
                    // Both labels are set only inside the matching entry, once the branch has
                    // chosen which source gives the start and which gives the end.
                    startTime.setText("Start Time - "+startTimeText);
                    endTime.setText("End Time - "+endTimeText);

                    pickupaddress.setText(pickupaddressString);
                    dropaddress.setText(dropaddressString);
                }
            }
        } catch (JSONException e) {
            // A missing key or a wrong type anywhere in the object stops all parsing that follows,
            // so labels already set keep their new text and the rest keep their layout text.
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        // If the layout has an open drawer, back closes it and the screen stays open; otherwise
        // the default back handling runs.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Marks the site and the current employee's address on the map, joins them with a line
     * and centres the camera on the pick up point.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Below Android M, location permission is granted at install time, so the my-location
        // layer is turned on directly; from M on, it is turned on only if fine location has
        // already been granted at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                mMap.setMyLocationEnabled(true);
            }
        }
        else {
            mMap.setMyLocationEnabled(true);
        }

        try {
            JSONObject dataObject = new JSONObject(data);
            // teamLat and teamLng start with fixed values that are replaced by the signed-in
            // employee's coordinates when a matching entry exists, while pickUpLat and pickUpLng
            // always come from the site. All coordinates are stored as strings in the JSON and
            // parsed into doubles here.
            Double  teamLat=18.222,teamLng=73.584,pickUpLat=Double.parseDouble(dataObject.getJSONObject("site").getJSONObject("addrCoordinates").getString("lat")),pickUpLng=Double.parseDouble(dataObject.getJSONObject("site").getJSONObject("addrCoordinates").getString("lng"));
            LatLng drop, pickUp;
            JSONArray employeeArray = dataObject.getJSONArray("employees");
            System.out.print(employeeArray);
            for(int i = 0; i < employeeArray.length(); i++){
                // This uses the same case-insensitive id match as onCreate; if more than one entry
                // matches, the last match sets the coordinates.
                if (employeeArray.getJSONObject(i).getJSONObject("employee").getString("_id").equalsIgnoreCase(getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).getString("userId", ""))){
                    teamLat=Double.parseDouble(employeeArray.getJSONObject(i).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lat"));
                    teamLng=Double.parseDouble(employeeArray.getJSONObject(i).getJSONObject("employee").getJSONObject("addrCoordinates").getString("lng"));

                }
            }
            // For a Drop trip the employee's point gets the drop title and icon and the site gets
            // the pick-up ones; any other type swaps them, matching the address roles chosen in
            // onCreate.
            if(dataObject.getString("type").equalsIgnoreCase("Drop")) {
                drop = new LatLng(teamLat, teamLng);
                mMap.addMarker(new MarkerOptions().position(drop).title("Drop Point").icon(BitmapDescriptorFactory.fromResource(R.drawable.destination_marker)));
                pickUp = new LatLng(pickUpLat, pickUpLng);
                mMap.addMarker(new MarkerOptions().position(pickUp).title("Pick up Point").icon(BitmapDescriptorFactory.fromResource(R.drawable.my_location)));
            }
            else {
                drop = new LatLng(pickUpLat, pickUpLng);
                mMap.addMarker(new MarkerOptions().position(drop).title("Drop Point").icon(BitmapDescriptorFactory.fromResource(R.drawable.destination_marker)));
                pickUp = new LatLng(teamLat, teamLng);
                mMap.addMarker(new MarkerOptions().position(pickUp).title("Pick up Point").icon(BitmapDescriptorFactory.fromResource(R.drawable.my_location)));
            }

            //Define list to get all latlng for the route
            PolylineOptions lineOptions = new PolylineOptions();

            // The line holds only two points, the site and the employee, so the map draws one
            // geodesic segment between them rather than a road route.
            List<LatLng> points = new ArrayList<>();

            points.add(new LatLng(pickUpLat , pickUpLng));
            points.add(new LatLng(teamLat,teamLng ));

            // Adding all the points in the route to LineOptions
            lineOptions.addAll(points);
            lineOptions.width(12);
            lineOptions.color(ContextCompat.getColor(this, R.color.black));
            lineOptions.geodesic(true);
            mMap.addPolyline(lineOptions);
            // The camera centres on whichever point is labelled as the pick-up. It sits inside the
            // try, so after a JSON error the camera is not moved, but the zoom below still runs.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(pickUp));
        } catch (JSONException e) {
        }
        // zoomTo changes only the zoom level and keeps the current centre, so the pick-up point
        // set by moveCamera stays in the middle.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(12));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            // The toolbar's up arrow arrives as android.R.id.home and closes the screen; all other
            // items go to the default handling.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The item id is read but not used: any drawer item only closes the drawer and reports the
        // selection as handled.
        int id = item.getItemId();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Parses inputDate with one pattern and formats the result with another, both in the default
     * locale and time zone. Parse failures are caught inside and give "Not Available", so no
     * ParseException reaches callers from the parse.
     */
    public static String formatDateFromDateString(String inputDateFormat, String outputDateFormat, String inputDate)
            throws ParseException {
        Date mParsedDate;
        // This is the value returned when parsing fails; the output pattern replaces it on
        // success.
        String mOutputDateString = "Not Available";
        SimpleDateFormat mInputDateFormat = new SimpleDateFormat(inputDateFormat, Locale.getDefault());
        SimpleDateFormat mOutputDateFormat = new SimpleDateFormat(outputDateFormat, Locale.getDefault());
        try {
            mParsedDate = mInputDateFormat.parse(inputDate);
            mOutputDateString = mOutputDateFormat.format(mParsedDate);
        } catch (ParseException e) {

        }
        return mOutputDateString;
    }

}
