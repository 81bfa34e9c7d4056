package com.valrerex.vrideemp.Adapters;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrerex.vrideemp.R;
import com.valrerex.vrideemp.RosterDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists roster entries, showing their title, type and count. Tapping a row opens its details.
 */
public class RosterAdapter extends RecyclerView.Adapter<RosterAdapter.MyViewHolder> {
    private ArrayList<HashMap<String, String>> mDataset = new ArrayList<>();


    /**
     * Keeps a reference to the caller's list, so the caller's later changes show after a notify
     * call.
     */
    public RosterAdapter(ArrayList<HashMap<String,String>> mDataset) {
        this.mDataset = mDataset;

    }

    // Create new views (invoked by the layout manager)
    @Override
    public RosterAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.roster_view, parent, false);

        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RosterAdapter.MyViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        View view = holder.view;
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView count = (TextView) view.findViewById(R.id.count);
        TextView type = (TextView) view.findViewById(R.id.type);

        title.setText(mDataset.get(position).get("title"));

        type.setText(mDataset.get(position).get("type"));
        count.setText(mDataset.get(position).get("count"));

        holder.view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(v.getContext(), RosterDetailsActivity.class);

                // Only the row's "data" string is passed on, under the "rosterData" key.
                intent.putExtra("rosterData", mDataset.get(position).get("data"));
                v.getContext().startActivity(intent);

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
            view = v;
        }
    }
}
