/*
 * Binds employee rows, each a map of string fields, to cards showing name, time and address plus
 * Start, No Show, Absent and Call buttons, whose visibility comes from the row's "showButton",
 * "showAbsent" and "noshow" values. Start swaps the hosting Activity's trip panel for its OTP
 * panel and fills that panel from the row. No Show and Absent post a trip status update through
 * WebService. On success they clear the row's flags and pass "showButton" to the next row not
 * marked No Show (found by firstNotNoShow), or reveal the completion SwipeButton, then rebind
 * every row. Call posts a call-back request with its own Volley queue.
 */
package com.valrerex.vrideemp.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ebanx.swipebtn.SwipeButton;
import com.valrerex.vrideemp.R;
import com.valrerex.vrideemp.Services.VolleyCallback;
import com.valrerex.vrideemp.Services.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeAdapter extends RecyclerView.Adapter<EmployeeAdapter.MyViewHolder> {
    /**
     * Each row must hold "type", "showButton" and "showAbsent", because onBindViewHolder calls
     * equals on them without a null check. The empty list here is replaced by the constructor
     * argument.
     */
    private ArrayList<HashMap<String, String>> mDataset=new ArrayList<>();
    public Context mcontext;
    /**
     * Shown only when a status update leaves no later row that is not marked No Show.
     */
    public SwipeButton completed;
    public int pos;
    /**
     * Name of the shared preferences file that supplies "lat", "lng", "uuid" and "siteId".
     */
    private static final String SHARED_PREF_NAME = "username";

    /**
     * The caller's list is stored as it is, so the put calls in the click callbacks change the
     * caller's rows too. mcontext must be an Activity, because onBindViewHolder casts it to reach
     * the OTP panel.
     */
    public EmployeeAdapter(ArrayList<HashMap<String,String>> mDataset,SwipeButton completed,Context mcontext) {
        this.mDataset = mDataset;
        this.completed=completed;
        this.mcontext=mcontext;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public EmployeeAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.employee_view, parent, false);

        // Each bind looks its child views up again from the root view the holder keeps, so no view
        // references are cached here.
        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(EmployeeAdapter.MyViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        View view = holder.view;
        final TextView name = (TextView) view.findViewById(R.id.name);
        TextView time = (TextView) view.findViewById(R.id.time);
        TextView addr = (TextView) view.findViewById(R.id.addr);
        final TextView noshowtext = (TextView) view.findViewById(R.id.noshowtext);
        name.setText(mDataset.get(position).get("name"));
        time.setText(mDataset.get(position).get("time"));
        addr.setText(mDataset.get(position).get("address"));
        final Button start = (Button) view.findViewById(R.id.start);
        final Button noshow = (Button) view.findViewById(R.id.noshow);
        final Button absent = (Button) view.findViewById(R.id.absent);
        final Button call = (Button) view.findViewById(R.id.call);

        // Any "type" other than exactly "Drop" gets the "Start" label.
        if (mDataset.get(position).get("type").equals("Drop")) {
            start.setText("Drop");
        }else {
            start.setText("Start");
        }
        // "showButton" set to "true" marks the single row the driver may act on now. The callbacks
        // below move this flag forward one row at a time.
        if (mDataset.get(position).get("showButton").equals("true")) {
            start.setVisibility(view.VISIBLE);
            noshow.setVisibility(view.VISIBLE);
        } else {
            start.setVisibility(view.GONE);
            noshow.setVisibility(view.GONE);
        }
        // When "showAbsent" is "true", Absent takes the place of No Show and follows "showButton".
        // Otherwise Absent is hidden, and No Show follows "showButton".
        if (mDataset.get(position).get("showAbsent").equals("true")) {
            noshow.setVisibility(view.GONE);
            if (mDataset.get(position).get("showButton").equals("true")) {
                absent.setVisibility(view.VISIBLE);
            } else {
                absent.setVisibility(view.GONE);
            }

        } else {
            // No Show is not hidden here when "showButton" is false, because the block above
            // already hid it.
            if (mDataset.get(position).get("showButton").equals("true")) {
                noshow.setVisibility(view.VISIBLE);
            }

            absent.setVisibility(view.GONE);

        }
        // The "noshow" key exists only after a successful No Show update, so it is checked for
        // before it is read. A recycled row loses the label of the row it showed before.
        noshowtext.setVisibility(view.GONE);
        if (mDataset.get(position).containsKey("noshow")) {
            if (mDataset.get(position).get("noshow").equals("true")) {

                noshowtext.setVisibility(view.VISIBLE);

            }
        }
        // These panels belong to the hosting Activity, not to the row, so every row's Start button
        // drives the same OTP screen.
        final RelativeLayout tripdetails = (RelativeLayout) ((Activity) mcontext).findViewById(R.id.data);
        final RelativeLayout otpdetails = (RelativeLayout) ((Activity) mcontext).findViewById(R.id.otpscreen);
        final EditText otp = (EditText) otpdetails.findViewById(R.id.otpfield);
        final TextView positiontv=(TextView)otpdetails.findViewById(R.id.tvposition);

        // Start hides the trip list, shows the OTP panel pre-filled with this row's "otp" value,
        // and writes the row index into that panel's position text view.
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tripdetails.setVisibility(View.GONE);
                otpdetails.setVisibility(View.VISIBLE);
                String otps = mDataset.get(position).get("otp").toString();
                otp.setText(otps);
                positiontv.setText(String.valueOf(position));

            }
        });
        noshow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String lat,lng;
                // A value that was never saved comes back as an empty string, and the request is
                // then sent with empty coordinates.
                SharedPreferences sharedPreferences = view.getContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                lat=sharedPreferences.getString("lat", "");
                lng=sharedPreferences.getString("lng", "");

                // The row's "siteId" picks the site path of the status endpoint.
                String url = "https://transport.example/site/" + mDataset.get(position).get("siteId") + "/transportAPI/updateEmployeeTripStatus";
                Map<String, String> postParam = new HashMap<>();
                postParam.put("tripId", mDataset.get(position).get("tripId"));
                postParam.put("employeeId", mDataset.get(position).get("employeeId"));
                postParam.put("userId", mDataset.get(position).get("userId"));
                postParam.put("status", "No Show");
                postParam.put("type", "noshow");
                postParam.put("lat",lat);
                postParam.put("lng",lng);

                Map<String, String> headers = new HashMap<>();
                // Each row carries its own "token", which is sent in the "appAuth" header.
                headers.put("appAuth", mDataset.get(position).get("token"));


                WebService ws = new WebService();
                ws.WebServiceCall(view.getContext(), url, postParam, headers, new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject obj = new JSONObject(result);
                            // getBoolean throws JSONException when "success" is missing or not a
                            // boolean, which lands in the catch below.
                            if (obj.getBoolean("success") == true) {

                                Snackbar.make(name, "This employee is marked as No Show", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                noshow.setVisibility(View.GONE);
                                start.setVisibility(View.GONE);
                                (mDataset.get(position)).put("showButton", "false");
                                (mDataset.get(position)).put("showAbsent", "false");
                                (mDataset.get(position)).put("noshow", "true");
                                // Enable the next employee who is not a No Show, or show the completion
                                // button after the last one
                                int next = firstNotNoShow(mDataset, position + 1);
                                // Example: with rows 0 to 3 and row 2 already marked No Show,
                                // acting on row 1 calls firstNotNoShow from 2. It skips row 2 and
                                // returns 3, so row 3 gets the buttons. Acting on row 3 returns 4,
                                // which equals the size, so the completion button is shown
                                // instead.
                                if (next < mDataset.size()) {
                                    (mDataset.get(next)).put("showButton", "true");
                                } else {
                                    completed.setVisibility(View.VISIBLE);
                                }
                                // The whole list is rebound so the changed flags take effect on
                                // both this row and the next, including this row's No Show label.
                                notifyDataSetChanged();
                            } else {
                                // Both branches ask the user to retry and neither shows the
                                // server's text. A missing "message" makes getString throw, which
                                // also ends in the generic error.
                                if (!obj.getString("message").trim().isEmpty()) {
                                    Snackbar.make(name, "Status not updated. Please try again.", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                } else {
                                    Snackbar.make(name, "Something went wrong. Please try again.", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }

                            }
                        } catch (JSONException e) {
                            Snackbar.make(name, "Something went wrong. Please try again.", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // Same endpoint as No Show, but with status "Absent" and type "pickup". On success
        // "showButton" and "showAbsent" are cleared, but the row does not get the "No Show" label.
        absent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String lat,lng;
                SharedPreferences sharedPreferences = view.getContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                lat=sharedPreferences.getString("lat", "");
                lng=sharedPreferences.getString("lng", "");


                String url = "https://transport.example/site/" + mDataset.get(position).get("siteId") + "/transportAPI/updateEmployeeTripStatus";
                Map<String, String> postParam = new HashMap<>();
                postParam.put("tripId", mDataset.get(position).get("tripId"));
                postParam.put("employeeId", mDataset.get(position).get("employeeId"));
                postParam.put("userId", mDataset.get(position).get("userId"));
                // The Absent update sends type "pickup", where No Show sends "noshow".
                postParam.put("type", "pickup");
                postParam.put("status", "Absent");
                postParam.put("lat",lat);
                postParam.put("lng",lng);

                Map<String, String> headers = new HashMap<>();
                headers.put("appAuth", mDataset.get(position).get("token"));


                WebService ws = new WebService();
                ws.WebServiceCall(view.getContext(), url, postParam, headers, new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject obj = new JSONObject(result);
                            if (obj.getBoolean("success") == true) {

                                Snackbar.make(name, "Employee is marked as Absent", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                noshow.setVisibility(View.GONE);
                                start.setVisibility(View.GONE);
                                (mDataset.get(position)).put("showButton", "false");
                                (mDataset.get(position)).put("showAbsent", "false");
                                // This row gets no "noshow" key, so a later firstNotNoShow search
                                // does not skip it.
                                int next = firstNotNoShow(mDataset, position + 1);
                                if (next < mDataset.size()) {
                                    (mDataset.get(next)).put("showButton", "true");
                                } else {
                                    completed.setVisibility(View.VISIBLE);
                                }
                                notifyDataSetChanged();
                            } else {
                                if (!obj.getString("message").trim().isEmpty()) {
                                    Snackbar.make(name, "Status not updated. Please try again.", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                } else {
                                    Snackbar.make(name, "Something went wrong. Please try again.", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }

                            }
                        } catch (JSONException e) {
                            Snackbar.make(name, "Something went wrong. Please try again.", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // Call asks a call-back service to ring the row's phone number for the support user stored
        // under "uuid".
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String uuid;
                String siteid;
                String url="";
                SharedPreferences sharedPreferences = view.getContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                uuid=sharedPreferences.getString("uuid", "");
                // "siteId" comes from preferences, not from the row, and is sent only in the JSON
                // body.
                siteid=sharedPreferences.getString("siteId", "");

                String mobile=mDataset.get(position).get("phone");
                // Number, user id and country code go both into the query string and into the JSON
                // body built below.
                url="https://api.example/api_v1/clickOcall.php?customer_number="+mobile+"&support_user_id="+uuid+"&customer_cc=91";
                System.out.println("url"+url);
                // This message appears before the request is sent; a failed request replaces it
                // with an error.
                Snackbar.make(view, "Call Request sent. You will receive a call back soon.", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

                JSONObject datas=new JSONObject();
                try {
                    datas.put("customer_number",mobile);
                    datas.put("support_user_id",uuid);
                    datas.put("customer_cc","91");
                    datas.put("siteid",siteid);

                    // A new request queue is created on each tap and stopped once answered.
                    final RequestQueue queue = Volley.newRequestQueue(view.getContext());

                    // A POST request with the JSON body; a successful response is only printed.
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, datas,
                            new Response.Listener<JSONObject>(){
                                @Override
                                public void onResponse(JSONObject response) {
                                    // The queue is stopped from both listeners, because it is used
                                    // for this single request.
                                    queue.stop();
                                    System.out.println(response);


                                }
                            }, new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            queue.stop();
                            System.out.println(error);
                            Snackbar.make(view, "Something went wrong. Please try again.", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }

                    });
                    // Caching is turned off so every tap reaches the server.
                    jsonObjectRequest.setShouldCache(false);

                    queue.add(jsonObjectRequest);
                } catch (JSONException e) {
                    // If building the body throws, no request is queued, but the success message
                    // has already been shown.
                    e.printStackTrace();
                }

            }
        });



    }

    /**
     * The index of the first row from "from" on that is not marked No Show, or the number of rows
     * when there is none.
     */
    public static int firstNotNoShow(ArrayList<HashMap<String, String>> rows, int from) {
        int i = from;
        // A row with no "noshow" key gives null, which does not equal "true", so the loop stops
        // there. If from is at or past the size, from is returned unchanged.
        while (i < rows.size() && "true".equals(rows.get(i).get("noshow"))) {
            i++;
        }
        return i;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Keeps only the row's root view; onBindViewHolder finds the children itself.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public MyViewHolder(View v) {
            super(v);
            view=v;
        }
    }
}
