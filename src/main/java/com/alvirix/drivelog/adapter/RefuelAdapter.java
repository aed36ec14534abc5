/*
 * Turns each Refuel into a list_refuel row of plain text and gives the row a tap handler. The
 * handler starts RefuelDetailsActivity through the held context, passing the refuel's id under the
 * "id" extra. The list and the context are kept as given, so the rows follow whatever list the
 * caller holds.
 */
package com.alvirix.drivelog.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvirix.drivelog.R;
import com.alvirix.drivelog.model.Refuel;
import com.alvirix.drivelog.ui.refuel.RefuelDetailsActivity;

import java.util.List;

/**
 * Lists refuels with their date, time, cost and location; tapping a row opens its details by id.
 */
public class RefuelAdapter extends RecyclerView.Adapter<RefuelAdapter.ViewHolder> {

    /**
     * Public and not copied: rows are bound from this same list, in its order.
     */
    public List<Refuel> refuels;
    public Context context;

    public RefuelAdapter(List<Refuel> refuels, Context context) {
        this.refuels = refuels;
        this.context = context;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvDate, tvTime, tvCost, tvLocation;

        public ViewHolder(View v) {
            super(v);

            tvDate = v.findViewById(R.id.text_view_date);
            tvTime = v.findViewById(R.id.text_view_time);
            tvCost = v.findViewById(R.id.text_view_cost);
            tvLocation = v.findViewById(R.id.text_view_location);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_refuel, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final Refuel refuel = refuels.get(position);

        holder.tvDate.setText(refuel.getDate());
        holder.tvTime.setText(refuel.getTime());
        // Two decimals in the default locale, so a cost of 50 reads "RM 50.00", or "RM 50,00"
        // where the locale uses a decimal comma.
        holder.tvCost.setText("RM " + String.format("%.2f", refuel.getCost()));
        holder.tvLocation.setText(refuel.getLocation());

        // Each bind sets a new listener that replaces the old one, so a recycled row opens the
        // refuel it shows now, captured through the final local.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RefuelDetailsActivity.class);
                intent.putExtra("id", refuel.getId());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return refuels.size();
    }
}
