/*
 * Shows one stored refuel record for the current vehicle. The record is found by the "id" extra in
 * the vehicle's local RefuelDatabase. Its fields fill the text views, its photos or receipt fill a
 * horizontal image strip, and its coordinates place the map. The views must be bound before
 * setData and setRecyclerView read the record, and the record must be loaded before any of them
 * run.
 */
package com.alvirix.drivelog.ui.refuel;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alvirix.drivelog.R;
import com.alvirix.drivelog.adapter.ListPhotoAdapter;
import com.alvirix.drivelog.model.Photo;
import com.alvirix.drivelog.model.Refuel;
import com.alvirix.drivelog.ui.presenter.DataPresenter;
import com.alvirix.drivelog.utils.RefuelDatabase;

import java.util.ArrayList;
import java.util.List;

public class RefuelDetailsActivity extends DataPresenter {

    private Refuel refuel;

    private TextView tvDate;
    private TextView tvTime;
    private TextView tvCost;
    private TextView tvLitre;
    private TextView tvOdometer;
    private TextView tvFuel;
    private TextView tvLocation;
    private TextView tvReceipt;

    private RecyclerView recyclerView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refuel_details);
        initToolbar(getString(R.string.title_refuel_details));
        navigationToolbar();

        String id = getIntent().getStringExtra("id");
        RefuelDatabase refuelDatabase = new RefuelDatabase(this,restoreVehicleId());
        // Later steps read this record without checking it, so the id passed in must exist in this
        // vehicle's database.
        this.refuel = refuelDatabase.getRefuelById(id);

        initUI();
        setData();
        initGoogleMap();
        setMapView(refuel.getLatitude(),refuel.getLongitude(),false,true,15);
    }

    private void initUI(){
        tvDate = findViewById(R.id.text_view_date);
        tvTime = findViewById(R.id.text_view_time);
        tvCost = findViewById(R.id.text_view_cost);
        tvLitre = findViewById(R.id.text_view_litre);
        tvOdometer = findViewById(R.id.text_view_odometer);
        tvFuel = findViewById(R.id.text_view_fuel);
        tvLocation = findViewById(R.id.text_view_location);
        tvReceipt = findViewById(R.id.text_view_receipt);
        recyclerView = findViewById(R.id.recyclerView);

        setRecyclerView();
    }

    private void setRecyclerView(){

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Photos take priority. A record that has no photos but does have a receipt gets a
        // one-item list built from the receipt, so the same adapter can show it. With neither, the
        // receipt label and the list are hidden.
        if(refuel.getPhotos() != null && refuel.getPhotos().size() != 0){
            ListPhotoAdapter photoAdapter = new ListPhotoAdapter(refuel.getPhotos(),this);
            recyclerView.setAdapter(photoAdapter);
        }

        else if(refuel.getReceipt() != null){
            List<Photo> photos = new ArrayList<>();
            photos.add(new Photo(null,refuel.getReceipt()));
            // The wrapped receipt is stored back on the record, so later reads of getPhotos see
            // the same one-item list.
            refuel.setPhotos(photos);

            ListPhotoAdapter photoAdapter = new ListPhotoAdapter(refuel.getPhotos(),this);
            recyclerView.setAdapter(photoAdapter);
        }

        else {
            tvReceipt.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void setData(){
        tvDate.setText(refuel.getDate());
        tvTime.setText(refuel.getTime());
        // Shows the cost with two decimals after "RM ", for example 45.5 becomes "RM 45.50".
        // Litres and odometer get "L" and "KM" appended without a space.
        tvCost.setText("RM "+String.format("%.2f",refuel.getCost()));
        tvLitre.setText(refuel.getLitre() + "L");
        tvOdometer.setText(refuel.getOdometer() + "KM");
        tvFuel.setText(refuel.getFuel());
        tvLocation.setText(refuel.getLocation());
    }
}
