package com.alvirix.drivelog.adapter;

import android.content.Context;
import android.location.Address;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvirix.drivelog.R;
import com.alvirix.drivelog.ui.LocationActivity;

import java.util.List;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.ViewHolder> {

    private List<Address> addresses;
    public Context context;
    private LocationActivity activity;

    public AddressAdapter(List<Address> addresses, Context context, LocationActivity activity) {
        this.addresses = addresses;
        this.context = context;
        this.activity = activity;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvLocation, tvAddress;
        LinearLayout viewAddress;

        ViewHolder(View v) {
            super(v);

            tvLocation = v.findViewById(R.id.text_view_location);
            tvAddress = v.findViewById(R.id.text_view_address);
            viewAddress = v.findViewById(R.id.view_address);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_address, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final Address address = addresses.get(position);

        String location = address.getAddressLine(0);
        String addressLine;

        if (address.getAddressLine(1) != null && address.getAddressLine(2) != null){
            addressLine = address.getAddressLine(1) + ", " + address.getAddressLine(2);
        }else {
            addressLine = "";
        }

        holder.tvLocation.setText(location);
        holder.tvAddress.setText(addressLine);

        holder.viewAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The marker goes down first, with the row's own text, and only then are the
                // activity's coordinates and address fields overwritten. The search box is filled
                // from the combined address and the list is hidden last, so one tap leaves only
                // the map and the chosen text.
                activity.addMarker(address.getLatitude(),address.getLongitude(), location, addressLine,false);
                activity.hideIme();
                activity.latitude = address.getLatitude();
                activity.longitude = address.getLongitude();
                // With an empty second line the first line stands alone, for example "Jalan Ampang".
                activity.address = addressLine.isEmpty() ? location
                        : location + ", " + addressLine;
                activity.etSearch.setText(activity.address);
                activity.recyclerView.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
