/*
 * Shows a list of trips in a RecyclerView, each trip a map of string fields. Each row is inflated
 * from one layout, and binding fills its date, title, status, type and count views from the map at
 * that position, reformatting the date. Tapping a row opens the trip details screen with that
 * trip's id.
 */
package com.valrerex.vrideemp.Adapters;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrerex.vrideemp.R;
import com.valrerex.vrideemp.TripDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class TripAdapter extends RecyclerView.Adapter<TripAdapter.MyViewHolder> {
    /**
     * The constructor replaces this with the caller's list itself, so the rows and the item count
     * follow that list.
     */
    private ArrayList<HashMap<String,String>> mDataset = new ArrayList<HashMap<String, String>>();
    /**
     * Keeps the row's root view so each bind can look up the child text views inside it.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public MyViewHolder(View v) {
            super(v);
            view = v;
        }
    }

    public TripAdapter(ArrayList<HashMap<String,String>> myDataset) {
        mDataset = myDataset;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                           int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_text_view, parent, false);


        MyViewHolder vh = new MyViewHolder(view);
        return vh;
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final View mView = holder.view;
        TextView date = (TextView) mView.findViewById(R.id.date);
        TextView tripName = (TextView) mView.findViewById(R.id.title);
        TextView status = (TextView) mView.findViewById(R.id.status);
        TextView count = (TextView) mView.findViewById(R.id.count);
        TextView type = (TextView) mView.findViewById(R.id.type);

        try {
            // An empty dateString leaves the date blank. Otherwise the value is read as
            // month/day/year and shown as weekday, day, month abbreviation and year, turning the
            // "MM/dd/yyyy" form into the "E, dd MMM yyyy" form.
            date.setText(!mDataset.get(position).get("dateString").isEmpty() ? formatDateFromDateString("MM/dd/yyyy","E, dd MMM yyyy", mDataset.get(position).get("dateString").toUpperCase()) : "");
        } catch (ParseException e) {
            date.setText(mDataset.get(position).get("dateString"));
        }

        tripName.setText(mDataset.get(position).get("title"));
        // Pending trips are shown as upcoming
        if( mDataset.get(position).get("status").equalsIgnoreCase("Pending")){
            status.setText("Upcoming");
        }else {
            status.setText(mDataset.get(position).get("status"));
        }
        type.setText(mDataset.get(position).get("type"));
        count.setText(mDataset.get(position).get("count"));
        // The listener captures the position passed to this bind, so the tripId it sends is read
        // from the map at that index when the row is tapped.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openTrip = new Intent(v.getContext(), TripDetails.class);
                openTrip.putExtra("tripId",mDataset.get(position).get("tripId"));
                v.getContext().startActivity(openTrip);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }


    /**
     * Parses inputDate with the input pattern and reformats it with the output pattern, both in
     * the device's default locale. If parsing fails, the exception is caught here and "Not
     * Available" is returned rather than the input.
     */
    public static String formatDateFromDateString(String inputDateFormat, String outputDateFormat, String inputDate) throws ParseException {
        Date mParsedDate;
        String mOutputDateString="Not Available";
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
