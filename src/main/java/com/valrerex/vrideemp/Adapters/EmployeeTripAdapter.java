/*
 * Binds trip rows, each holding "dateString", "title", "status", "type", "tripId" and a JSON
 * string "data", to cards with the driver's name, registration number, vehicle, photo, an OTP and
 * a time line. onBindViewHolder parses "data" and looks for the signed-in employee by the "userId"
 * saved in the "username" preferences. For that employee it shows the OTP while the trip is
 * Pending or Started, and for non-drop trips it replaces the date with a pickup time. Drop trips
 * take their time from trip-level fields instead. Every conversion goes through
 * formatDateFromDateString. A tap opens EmpoyeeTripDetails for Pending or Started trips and
 * EmployeeTripHistoryDetails otherwise, passing the row's "tripId" and raw "data".
 */
package com.valrerex.vrideemp.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrerex.vrideemp.CircleTransform;
import com.valrerex.vrideemp.EmployeeTripHistoryDetails;
import com.valrerex.vrideemp.EmpoyeeTripDetails;
import com.valrerex.vrideemp.R;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeTripAdapter  extends RecyclerView.Adapter<EmployeeTripAdapter.MyViewHolder>
{

    /**
     * The caller's list, kept as it is; mContext is used only to read the signed-in user's id.
     */
    private ArrayList<HashMap<String, String>> mDataset = new ArrayList<>();
    private Context mContext;
    public EmployeeTripAdapter(Context context, ArrayList<HashMap<String, String>> mDataset) {
        this.mContext = context;
        this.mDataset = mDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public EmployeeTripAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.employee_trip_list_view, parent, false);
        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(EmployeeTripAdapter.MyViewHolder holder,final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        View view = holder.view;
        final TextView date = (TextView) view.findViewById(R.id.date);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView status = (TextView) view.findViewById(R.id.status);
        final TextView carname = (TextView) view.findViewById(R.id.carname);
        TextView type = (TextView) view.findViewById(R.id.type);
        final TextView employeeid = (TextView) view.findViewById(R.id.employee_label);
        final TextView otp = (TextView) view.findViewById(R.id.otp);
        final ImageView driverProfile = (ImageView) view.findViewById(R.id.driverimage);

        // The photo view is always made visible; only its image depends on the row.
        driverProfile.setVisibility(View.VISIBLE);
        // A recycled row drops the photo and OTP of the trip it showed before.
        Picasso.get().cancelRequest(driverProfile);
        driverProfile.setImageDrawable(null);
        otp.setVisibility(View.GONE);

        // These map values are fallbacks. The title and date are overwritten below when "data"
        // parses and the matching branches run.
        date.setText(mDataset.get(position).get("dateString"));
        title.setText(mDataset.get(position).get("title"));
        status.setText(mDataset.get(position).get("status"));
        type.setText(mDataset.get(position).get("type"));


        try {
            // A missing "driver" object or driver field throws JSONException and skips the rest of
            // this block. Fields set before the throw keep their values.
            JSONObject dataobj = new JSONObject(mDataset.get(position).get("data"));

            title.setText(dataobj.getJSONObject("driver").getString("firstname") + " " + dataobj.getJSONObject("driver").getString("lastname"));
            employeeid.setText(dataobj.getJSONObject("driver").getString("regnumber"));
            carname.setText(dataobj.getJSONObject("driver").getString("vehicle"));

            if(dataobj.getJSONObject("driver").has("images")){
                if(!dataobj.getJSONObject("driver").getString("images").trim().equals("")) {
                    // The trimmed image path is appended to the admin host. The image is loaded at
                    // 200 by 200, centre-cropped and drawn through CircleTransform.
                    String driverimg = "https://transport-admin.example" + dataobj.getJSONObject("driver").getString("images").trim();
                    Picasso.get().load(driverimg).resize(200, 200).centerCrop().transform(new CircleTransform(100, 0)).into(driverProfile);
                }
            }

            JSONArray employees = dataobj.getJSONArray("employees");
            System.out.print(employees);
            for (int j = 0; j < employees.length(); j++) {
                 // Ids are compared ignoring case. When no "userId" is saved, the empty default
                 // can only match an empty "_id".
                 if (employees.getJSONObject(j).getJSONObject("employee").getString("_id").equalsIgnoreCase(mContext.getSharedPreferences("username", Context.MODE_PRIVATE).getString("userId", ""))) {
                     // Only Pending and Started trips reveal the OTP. Other statuses fall to the
                     // branch below, which shows the actual pickup time.
                     if (mDataset.get(position).get("status").equalsIgnoreCase("Pending") || mDataset.get(position).get("status").equalsIgnoreCase("Started")) {
                        otp.setText("OTP : " + employees.getJSONObject(j).getString("tripOTP"));
                        otp.setVisibility(View.VISIBLE);
                         if (!mDataset.get(position).get("type").equalsIgnoreCase("Drop")) {
                             try {
                                 String startedAt = "";
                                 // Example: a time "09:30 am" is upper-cased to "09:30 AM", so the
                                 // English-locale parser accepts the marker before it is joined to
                                 // the date.
                                 if (!employees.getJSONObject(j).getString("dropOrPickupTime").isEmpty()) {
                                     // Joins the shown date, in MM/dd/yyyy, with the upper-cased
                                     // time into one string for the "MM/dd/yyyy hh:mm a" pattern.
                                     // An empty time sets the date text to "".
                                     String tempDate = date.getText().toString();
                                     startedAt = employees.getJSONObject(j).getString("dropOrPickupTime").toUpperCase();
                                     tempDate = tempDate + " " + startedAt;
                                     startedAt = formatDateFromDateString("MM/dd/yyyy hh:mm a", "E, dd MMM, hh:mm a", tempDate);
                                 }
                                 date.setText(startedAt);
                             } catch (ParseException e) {
                                 System.out.print(e);
                             }
                         }
                     } else {

                         // Finished non-drop trips show the recorded pickup time. It is read as an
                         // ISO timestamp with milliseconds and an offset such as "Z" or "+hh:mm".
                         if (!mDataset.get(position).get("type").equalsIgnoreCase("Drop")) {

                             try {

                                 String showTime="";
                                 if (!employees.getJSONObject(j).getString("dropedOrPickedTime").isEmpty()) {
                                     showTime = employees.getJSONObject(j).getString("dropedOrPickedTime");
                                     showTime= formatDateFromDateString("yyyy-MM-dd'T'HH:mm:ss.SSSXXX","E, dd MMM, hh:mm a",showTime);
                                 }
                                 // An empty recorded time leaves the date line blank.
                                 date.setText(showTime);



                             }catch (ParseException e){
                                 System.out.print(e);
                             }
                         }
                     }
                 }
            }

                // Drop trips never enter the time branches above, so their time is set only here.
                if(mDataset.get(position).get("type").equalsIgnoreCase("Drop")) {  //Show Drop History Time

                    // A completed drop shows the trip's "tripstartTime"; an empty value clears the
                    // date line.
                    if (mDataset.get(position).get("status").equalsIgnoreCase("Completed")) {
                            String startedAt="";
                            try{
                                if(!dataobj.getString("tripstartTime").isEmpty()){
                                    startedAt=dataobj.getString("tripstartTime");
                                    startedAt= formatDateFromDateString("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "E, dd MMM, hh:mm a", startedAt);
                                }
                                date.setText(startedAt);
                            }catch(ParseException e){
                                System.out.print(e);
                            }
                    }else{

                        // Any other drop status joins "dateString" with the upper-cased
                        // "terminalReportingTime". A missing reporting time throws JSONException,
                        // which skips to the outer catch.
                        String startedAt="";
                            try{
                                if(!mDataset.get(position).get("dateString").isEmpty()){
                                    String tempDate = String.valueOf(mDataset.get(position).get("dateString") );
                                    startedAt=dataobj.getString("terminalReportingTime").toUpperCase();
                                    tempDate=tempDate+" "+startedAt;
                                    startedAt= formatDateFromDateString("MM/dd/yyyy hh:mm a", "E, dd MMM, hh:mm a", tempDate);
                                }
                            date.setText(startedAt);
                        }catch(ParseException e){
                            System.out.print(e);

                        }
                    }
                }

        } catch (JSONException e) {
            // After a parse failure the row keeps the map values and whatever was set before the
            // throw.
            e.printStackTrace();
        }


        // The route depends only on "status", case-insensitively. Both screens receive the raw
        // "data" string to parse themselves.
        holder.view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Status Started or Pending
                if (mDataset.get(position).get("status").equalsIgnoreCase("Pending")
                        || mDataset.get(position).get("status").equalsIgnoreCase("Started")) {
                    Intent intent = new Intent(v.getContext(), EmpoyeeTripDetails.class);
                    intent.putExtra("tripId", mDataset.get(position).get("tripId"));
                    intent.putExtra("data", mDataset.get(position).get("data"));
                    v.getContext().startActivity(intent);
                } else {
                    Intent intent = new Intent(v.getContext(), EmployeeTripHistoryDetails.class);
                    intent.putExtra("tripId", mDataset.get(position).get("tripId"));
                    intent.putExtra("data", mDataset.get(position).get("data"));
                    v.getContext().startActivity(intent);

                }

            }
        });

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public MyViewHolder(View v) {
            super(v);
            view=v;
        }
    }

    /**
     * Reformats a date string, read with English AM/PM markers as the server sends them, into the
     * device locale. On a parse failure it returns "Not Available" instead of throwing, so the
     * callers' ParseException handlers never run.
     */
    public static String formatDateFromDateString(String inputDateFormat,String outputDateFormat, String inputDate)
            throws ParseException {
        String defaultDate = "Not Available";
        // The input is parsed in English so "AM" and "PM" match whatever the device language is.
        // The output uses the device locale, so day and month names are localised.
        SimpleDateFormat mSDF = new SimpleDateFormat(inputDateFormat, Locale.ENGLISH);
        SimpleDateFormat mMainSDF = new SimpleDateFormat(outputDateFormat, Locale.getDefault());
        Date mDate;
        try {
            // Any parse failure leaves defaultDate as "Not Available", which becomes the shown
            // text.
            mDate = mSDF.parse(inputDate);
            defaultDate = mMainSDF.format(mDate);
        } catch (ParseException e) {}
        return defaultDate
                ;
    }
}
