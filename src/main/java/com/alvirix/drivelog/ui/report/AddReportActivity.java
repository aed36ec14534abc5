/*
 * Collects a report's message, priority, location and photos, then validates them and sends the
 * report through createReport. The server's Report is returned to the caller as JSON under the
 * "report" extra with RESULT_OK. The location is filled from the device on resume and can be
 * replaced by a picked place when the location field gains focus; the update flag keeps the device
 * position from overwriting that choice. Photos arrive through EasyImage results into the
 * inherited photos list. Permission results lead to a location lookup, image choice or app folder
 * creation.
 */
package com.alvirix.drivelog.ui.report;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvirix.drivelog.R;
import com.alvirix.drivelog.api.ApiUtils;
import com.alvirix.drivelog.model.Report;
import com.alvirix.drivelog.ui.presenter.AddRecordPresenter;
import com.alvirix.drivelog.utils.Constant;
import com.alvirix.drivelog.utils.UriSerializer;

import java.io.File;
import java.util.List;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Add Report Activity. This activity is responsible for adding report record.
 */

public class AddReportActivity extends AddRecordPresenter {

    private Spinner spinner;
    private TextInputLayout tiMessage, tiLocation;
    private EditText etMessage, etLocation;
    private Button btnSave;
    /**
     * Coordinates sent with the report, set either by getLocation in onResume or by setLocation
     * after a place is picked.
     */
    private LatLng latLng;
    /**
     * Starts true so the first onResume fills the location from the device; it is cleared once the
     * chooser opens and never set back, so later resumes keep the chosen place.
     */
    private boolean update = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_report);
        initToolbar(getString(R.string.title_add_report));
        navigationToolbar();
        initUI();
        // A denied result for STORAGE_REQUEST in onRequestPermissionsResult closes this activity.
        checkStoragePermission();
    }

    private void initUI() {
        etMessage = findViewById(R.id.edit_text_message);
        etLocation = findViewById(R.id.edit_text_location);
        etLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Cleared before the chooser opens, so the onResume that follows the return
                    // does not replace the picked place with the device position.
                    update = false;
                    chooseLocation(latLng);
                }
            }
        });
        tiMessage = findViewById(R.id.text_input_message);
        tiLocation = findViewById(R.id.text_input_location);
        setTextWatcher(etMessage, tiMessage);
        setTextWatcher(etLocation, tiLocation);
        spinner = findViewById(R.id.spinner_priority);
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.report_spinner, R.layout.custom_spinner);
        spinnerAdapter.setDropDownViewResource(R.layout.custom_spinner);
        spinner.setAdapter(spinnerAdapter);
        initImageItems();
        btnSave = findViewById(R.id.button_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addReport();
            }
        });
        // upload photo onclick listener
        viewUploadPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A granted result for CAMERA_REQUEST leads to chooseImage.
                checkCameraPermission();
            }
        });
    }

    /**
     * Add report button listener. Check whether all mandatory fields has been filled,
     * then call API for create report, pass it back to parent activity in an intent
     */
    private void addReport() {
        String message = etMessage.getText().toString();
        String location = etLocation.getText().toString();
        // All three checks run before anything is sent, so every missing field is flagged at once
        // rather than only the first.
        boolean error = false;
        if (TextUtils.isEmpty(message)) {
            tiMessage.setError(getString(R.string.empty_message));
            error = true;
        }
        if (TextUtils.isEmpty(location)) {
            tiLocation.setError(getString(R.string.empty_location_report));
            error = true;
        }
        if (photos.size() == 0 || photos.get(0).getUri() == null) { // only the add tile left
            showError(view, getString(R.string.empty_photo));
            error = true;
        }
        if (!error) {
            // Priority comes from the spinner position mapped through priority(); for example, the
            // first entry sends 100.
            Report report = new Report(message, priority(spinner.getSelectedItemPosition()),
                    latLng.latitude, latLng.longitude, photos);
            ApiUtils.CreateReportCallback createReportCallback = new ApiUtils.CreateReportCallback() {
                @Override
                public void onSuccess(Report reportResponse) {
                    Intent intent = new Intent();
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Uri.class, new UriSerializer()).create();
                    // Serialized with a Uri serializer so the Uri fields in the response can be
                    // carried inside a string extra.
                    intent.putExtra("report", gson.toJson(reportResponse, Report.class));
                    setResult(RESULT_OK, intent);
                    // The activity finishes only inside onSuccess.
                    finish();
                }
            };
            createReport(createReportCallback, report);
        }
    }

    /**
     * Maps spinner position 0 to 100 and position 1 to 10; any other position, including -1 when
     * nothing is selected, yields 0.
     */
    private int priority(int position) {
        int i = 0;
        switch (position) {
            case 0:
                i = 100;
                break;
            case 1:
                i = 10;
                break;
        }
        return i;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing focus means the next tap on the field gains focus again and reopens the
        // chooser.
        etLocation.clearFocus();
        // The device location is read only while update is still true and location permission is
        // held.
        if (update && checkLocationPermission()) {
            latLng = getLocation(etLocation);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constant.LOCATION_REQUEST:
                // On grant, the device location is looked up again into the location
                // field.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLocation(etLocation);
                } else {
                    showError(view, getString(R.string.permission_denied));
                }
                break;
            case Constant.CAMERA_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    chooseImage();
                } else {
                    showError(view, getString(R.string.permission_denied));
                }
                break;
            case Constant.STORAGE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant the app folder is created, and a denial shows the error and
                    // closes the activity.
                    createAppFolder();
                } else {
                    showError(view, getString(R.string.permission_denied));
                    finish();
                }
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // if user pick image / take photo, add image to photos list
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                Log.d("imagePicker", "Failed to pick image: " + e.getMessage());
            }

            @Override
            public void onImagesPicked(@NonNull List<File> imageFiles, EasyImage.ImageSource source, int type) {
                addImage(imageFiles, true);
            }
        });
        // if user choose location from place picker
        if (resultCode == RESULT_OK && requestCode == Constant.ADDRESS_REQUEST) {
            if (data != null) {
                // ADDRESS_REQUEST carries the picked place; setLocation fills the field and returns
                // the coordinates kept for sending.
                latLng = setLocation(data, etLocation);
            }
        }
    }

}
