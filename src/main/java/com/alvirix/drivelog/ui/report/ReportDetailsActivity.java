/*
 * Shows one stored report, found by the "id" extra in the vehicle's ReportDatabase, with its date,
 * time, priority, message, photos and a map at its coordinates. Photos come from the report's
 * photo list or, if that is empty, are built from its picture strings. A missing location is
 * geocoded once and written back to the database, so later visits show the stored text.
 */
package com.alvirix.drivelog.ui.report;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alvirix.drivelog.R;
import com.alvirix.drivelog.adapter.ListPhotoAdapter;
import com.alvirix.drivelog.model.Photo;
import com.alvirix.drivelog.model.Report;
import com.alvirix.drivelog.ui.presenter.DataPresenter;
import com.alvirix.drivelog.utils.ReportDatabase;
import com.alvirix.drivelog.utils.location.Address;
import com.alvirix.drivelog.utils.location.AddressGeocoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Report Details Activity. This activity is responsible for showing report details.
 */

public class ReportDetailsActivity extends DataPresenter {

    private Report report;
    private ReportDatabase reportDatabase;

    private TextView tvDate, tvTime, tvPriority, tvMessage, tvLocation;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_details);
        initToolbar(getString(R.string.title_report_details));
        navigationToolbar();
        String id = getIntent().getStringExtra("id");
        reportDatabase = new ReportDatabase(this, restoreVehicleId());
        // The rest of onCreate reads fields of this report directly, so the id must match a stored
        // report.
        report = reportDatabase.getReportById(id);
        // initUI must come before setData, which writes into the text views it looks up.
        initUI();
        setData();
        initGoogleMap();
        // The map is centred on the report's coordinates at zoom level 15.
        setMapView(report.getLatitude(), report.getLongitude(), false, true, 15);
    }

    private void initUI() {
        tvDate = findViewById(R.id.text_view_date);
        tvTime = findViewById(R.id.text_view_time);
        tvPriority = findViewById(R.id.text_view_priority);
        tvMessage = findViewById(R.id.text_view_message);
        tvLocation = findViewById(R.id.text_view_location);
        recyclerView = findViewById(R.id.recyclerView);
        setRecyclerView();
    }

    private void setRecyclerView() {
        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // set recycler view with photo / picture if object photos has photo
        if (report.getPhotos() != null && report.getPhotos().size() != 0) {
            ListPhotoAdapter photoAdapter = new ListPhotoAdapter(report.getPhotos(), this);
            recyclerView.setAdapter(photoAdapter);
        } else {
            // set recycler view with photo / picture if object photos doesn't has any photo
            // and picture has photo
            if (report.getPictures() != null && report.getPictures().length != 0
                    && report.getPicturesItem(0).length() != 0) {
                List<Photo> photos = new ArrayList<>();
                for (int i = 0; i < report.getPictures().length; i++) {
                    photos.add(new Photo(null, report.getPicturesItem(i)));
                }
                // Stored on the in-memory report so the adapter reads the built list; it is not
                // written to the database here.
                report.setPhotos(photos);
                ListPhotoAdapter photoAdapter = new ListPhotoAdapter(report.getPhotos(), this);
                recyclerView.setAdapter(photoAdapter);
            } else {
                // set recycler view visibility to gone if
                // object photo and report doesn't has any photo / picture
                recyclerView.setVisibility(View.GONE);
            }
        }
    }

    private void setData() {
        tvDate.setText(report.getDate());
        tvTime.setText(report.getTime());
        tvPriority.setText(report.getPriorityString());
        tvMessage.setText(report.getMessage());
        // A stored location is shown at once; otherwise the text is filled in when geocoding
        // succeeds and is saved through updateReport.
        if (report.getLocation() != null) {
            tvLocation.setText(report.getLocation());
        } else {
            Address.AddressCallback addressCallback = new Address.AddressCallback() {
                @Override
                public void onSuccess(String address) {
                    report.setLocation(address);
                    tvLocation.setText(report.getLocation());
                    reportDatabase.updateReport(report);
                }
            };
            AddressGeocoder addressGeocoder = new AddressGeocoder();
            addressGeocoder.get(addressCallback, report.getLatitude(), report.getLongitude(), this);
        }
    }

}
