/*
 * Picks a vehicle from a searchable list and sends the choice back to the activity that opened it.
 * Rows show each Device's plate number and description. A tap saves the id through
 * SharedPreference, puts the id, plate and description in a RESULT_OK intent and finishes the host
 * activity, so the context given must be that Activity. searchFilter rebuilds the shown list from
 * the snapshot taken in the constructor and redraws it.
 */
package com.alvirix.drivelog.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvirix.drivelog.R;
import com.alvirix.drivelog.model.Device;
import com.alvirix.drivelog.utils.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class SelectVehicleAdapter extends RecyclerView.Adapter<SelectVehicleAdapter.ViewHolder> {

    public List<Device> vehicles;
    public List<Device> vehiclesCopy;
    public Context context;

    public SelectVehicleAdapter(List<Device> vehicles, Context context) {
        this.vehicles = vehicles;
        this.context = context;
        // The full list is snapshotted here, before any filtering; searchFilter reads from it.
        vehiclesCopy = new ArrayList<>(vehicles);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tvPlate, tvDescription;

        public ViewHolder(View v) {
            super(v);

            tvPlate = v.findViewById(R.id.text_view_plate);
            tvDescription = v.findViewById(R.id.text_view_description);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_select_vehicle, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final Device vehicle = vehicles.get(position);

        holder.tvPlate.setText(vehicle.getVehicleNumber());
        holder.tvDescription.setText(vehicle.getDescription());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The vehicle id and the key "vehicle_id" go to SharedPreference.storeString
                // before the activity closes. The same id is also put in the result extras, where
                // the caller can read it under the same key.
                SharedPreference.storeString(context,vehicle.getId(), "vehicle_id", null);

                Intent returnIntent = new Intent();
                returnIntent.putExtra("vehicle_id",vehicle.getId());
                returnIntent.putExtra("vehicle_plate", vehicle.getVehicleNumber());
                returnIntent.putExtra("vehicle_description",vehicle.getDescription());
                ((Activity) context).setResult(Activity.RESULT_OK,returnIntent);
                ((Activity) context).finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        return vehicles.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void searchFilter(String searchText){
        // vehicles is the same list object the constructor received, so clearing and refilling it
        // here also changes the caller's list. The snapshot in vehiclesCopy stays whole.
        vehicles.clear();

        if (searchText.isEmpty()) {
            if (vehiclesCopy != null){
                vehicles.addAll(vehiclesCopy);
            }
        } else if (vehiclesCopy != null) {
            // Matching is case-insensitive and finds the text anywhere in the plate. For example,
            // "ab" matches "WAB 1234" because "wab 1234" contains "ab". A vehicle with a null
            // plate never matches a non-empty search, but an empty search still restores it.
            searchText = searchText.toLowerCase();

            for(Device vehicle: vehiclesCopy) {
                if (vehicle.getVehicleNumber() != null){
                    if (vehicle.getVehicleNumber().toLowerCase().contains(searchText)) {
                        vehicles.add(vehicle);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }
}
