/*
 * Lets the user record a refuel for the current vehicle: enter litres, cost, odometer, location,
 * date, time and fuel type, attach at least one photo, and send it to the server. The inherited
 * presenter supplies location lookup, the image list, permission checks and the create call. The
 * update flag is cleared whenever the user opens a picker, so later onResume calls keep the user's
 * choice instead of overwriting the location. Permission and activity results come back through
 * Constant's request codes, and a saved record is returned to the caller as JSON.
 */
package com.alvirix.drivelog.ui.refuel;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvirix.drivelog.R;
import com.alvirix.drivelog.api.ApiUtils;
import com.alvirix.drivelog.model.FuelTypes;
import com.alvirix.drivelog.model.Refuel;
import com.alvirix.drivelog.ui.presenter.AddRecordPresenter;
import com.alvirix.drivelog.utils.Constant;
import com.alvirix.drivelog.utils.SharedPreference;
import com.alvirix.drivelog.utils.UriSerializer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class AddRefuelActivity extends AddRecordPresenter {

    private EditText etLitre;
    private EditText etCost;
    private EditText etOdometer;
    private EditText etLocation;
    private EditText etTime;
    private EditText etDate;

    private LatLng latLng;
    private Spinner spinner;
    private Button btnSave;

    private TextInputLayout tiLitre;
    private TextInputLayout tiCost;
    private TextInputLayout tiOdometer;
    private TextInputLayout tiLocation;
    private TextInputLayout tiTime;
    private TextInputLayout tiDate;

    /**
     * Starts true so the first onResume fills in the location automatically. Focusing the
     * location, time or date field sets it false, because each of those leaves the screen and
     * triggers onResume on return.
     */
    private boolean update = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_refuel);

        initToolbar(getString(R.string.title_add_refuel));
        navigationToolbar();
        initUI();
        checkStoragePermission();
    }

    private void initUI(){

        etLitre = findViewById(R.id.edit_text_litre);
        // Pre-fills the litre field from the value stored under "price_litre" by the last
        // successful save.
        String priceLitreHistory = SharedPreference.restoreString(this,"price_litre",null);
        if(priceLitreHistory != null)
            etLitre.setText(priceLitreHistory);

        etCost = findViewById(R.id.edit_text_cost);
        etOdometer = findViewById(R.id.edit_text_odometer);
        // Pre-fills the last odometer stored for the current vehicle, or leaves the field empty
        // when none is stored.
        etOdometer.setText((restoreOdometer(restoreVehicleId()) != null ? restoreOdometer(restoreVehicleId()) : ""));

        etLocation = findViewById(R.id.edit_text_location);
        // The location chooser opens when the field gains focus rather than on click, so onResume
        // clears that focus afterwards and the next tap can fire the listener again.
        etLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    update = false;
                    chooseLocation(latLng);
                }
            }
        });

        etTime = findViewById(R.id.edit_text_time);
        etTime.setText(getCurrentTime());
        etTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    update = false;
                    // Opens at the hour and minute held in myCalendar; the last argument false
                    // selects a 12-hour clock, which matches the "h:mm a" format used in
                    // timePicker.
                    TimePickerDialog timePickerDialog = new TimePickerDialog(AddRefuelActivity.this,timePicker,myCalendar.get(Calendar.HOUR_OF_DAY),myCalendar.get(Calendar.MINUTE),false);
                    timePickerDialog.show();
                }
            }
        });

        etDate = findViewById(R.id.edit_text_date);
        etDate.setText(getCurrentDate());
        etDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    update = false;
                    DatePickerDialog datePickerDialog = new DatePickerDialog(AddRefuelActivity.this,datePicker,myCalendar.get(Calendar.YEAR),myCalendar.get(Calendar.MONTH),myCalendar.get(Calendar.DATE));
                    datePickerDialog.show();
                }
            }
        });

        tiLitre = findViewById(R.id.text_input_litre);
        tiCost = findViewById(R.id.text_input_cost);
        tiOdometer = findViewById(R.id.text_input_odometer);
        tiLocation = findViewById(R.id.text_input_location);
        tiTime = findViewById(R.id.text_input_time);
        tiDate = findViewById(R.id.text_input_date);

        // Each field is paired with its wrapping layout so that an error set during validation can
        // be handled as the user types.
        setTextWatcher(etLitre,tiLitre);
        setTextWatcher(etCost,tiCost);
        setTextWatcher(etOdometer,tiOdometer);
        setTextWatcher(etLocation,tiLocation);
        setTextWatcher(etTime,tiTime);
        setTextWatcher(etDate,tiDate);

        spinner = findViewById(R.id.spinner_fuel);
        // Builds the spinner right away from the bundled fuel list and restores the last selected
        // position, then asks the server for the vehicle's fuel types.
        setFuelTypes(null);
        getFuelTypes();
        initImageItems();

        btnSave = findViewById(R.id.button_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRefuel();
            }
        });

        viewUploadPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCameraPermission();
            }
        });
    }

    /**
     * Fuel types come from the server through a callback. An empty server list falls back to the
     * bundled R.array.refuel_spinner. On failure, a stored list is used when a non-empty one is
     * passed, and the bundled array otherwise.
     */
    private void getFuelTypes(){
        ApiUtils.FuelTypesCallback fuelTypesCallback = new ApiUtils.FuelTypesCallback() {
            @Override
            public void onSuccess(FuelTypes fuelTypes) {
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(AddRefuelActivity.this,R.layout.custom_spinner,fuelTypes.getFuelTypes());
                setFuelTypes(spinnerAdapter);

                if(fuelTypes.getFuelTypes().length == 0){
                    ArrayAdapter<CharSequence> bundledAdapter = ArrayAdapter.createFromResource(AddRefuelActivity.this,R.array.refuel_spinner,R.layout.custom_spinner);
                    setFuelTypes(bundledAdapter);
                }
            }

            @Override
            public void onFailure(String[] fuelTypesStorage) {
                if(fuelTypesStorage != null && fuelTypesStorage.length != 0){
                    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(AddRefuelActivity.this,R.layout.custom_spinner,fuelTypesStorage);
                    setFuelTypes(spinnerAdapter);
                }

                else {
                    ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(AddRefuelActivity.this,R.array.refuel_spinner,R.layout.custom_spinner);
                    setFuelTypes(spinnerAdapter);
                }
            }
        };

        getFuelTypes(fuelTypesCallback);
    }

    /**
     * Installs the given adapter, or one built from R.array.refuel_spinner when it is null, with
     * the custom item layout. The position saved under "refuel_type" is then selected when it is
     * nonzero; position 0 is already the spinner's default.
     */
    private void setFuelTypes(ArrayAdapter adapter){
        ArrayAdapter spinnerAdapter = adapter != null ? adapter : ArrayAdapter.createFromResource(this,R.array.refuel_spinner,R.layout.custom_spinner);
        spinnerAdapter.setDropDownViewResource(R.layout.custom_spinner);
        spinner.setAdapter(spinnerAdapter);
        int refuelHistory = SharedPreference.restoreInt(this,"refuel_type",null);
        if(refuelHistory != 0)
            spinner.setSelection(refuelHistory);
    }

    /**
     * Checks every field before deciding, so all problems are flagged in one pass instead of
     * stopping at the first. The record is sent only when no check set error. The date and time
     * strings are joined with a space, for example "dd MMM yyyy" followed by "h:mm a", and
     * getTrackedAt converts the result.
     */
    private void addRefuel(){

        String litre = etLitre.getText().toString();
        String cost = etCost.getText().toString();
        String odometer = etOdometer.getText().toString();
        String location = etLocation.getText().toString();
        String time = etTime.getText().toString();
        String date = etDate.getText().toString();
        String dateTime = date + " " + time;

        boolean error = false;

        if(TextUtils.isEmpty(litre)){
            tiLitre.setError(getString(R.string.empty_price_litre));
            error = true;
        }

        if(TextUtils.isEmpty(cost)){
            tiCost.setError(getString(R.string.empty_cost));
            error = true;
        }

        if(TextUtils.isEmpty(odometer)){
            tiOdometer.setError(getString(R.string.empty_odometer));
            error = true;
        } else {
            // Compares against the last odometer stored for this vehicle. For example, with a
            // stored value of 12000 and an entry of 11950, the field shows "Your odometer must
            // higher than 12000KM" and nothing is sent.
            if( restoreOdometer(restoreVehicleId()) != null){
                if(Integer.parseInt(odometer) < Integer.parseInt(restoreOdometer(restoreVehicleId()))){
                    tiOdometer.setError("Your odometer must higher than " + restoreOdometer(restoreVehicleId()) + "KM");
                    error = true;
                }
            }
        }

        if(TextUtils.isEmpty(location)){
            tiLocation.setError(getString(R.string.empty_location));
            error = true;
        }

        if(TextUtils.isEmpty(date)){
            tiDate.setError(getString(R.string.empty_date));
            error = true;
        }

        if(TextUtils.isEmpty(time)){
            tiTime.setError(getString(R.string.empty_time));
            error = true;
        }

        // At least one photo is required. Its error goes to the general view, because no input
        // layout exists for photos.
        if(photos.size() == 0){
            showError(view,getString(R.string.empty_photo));
            error = true;
        }

        if(!error){

            // Saves the litre text and spinner position before sending, so the next form opens
            // with the same values.
            SharedPreference.storeString(this, litre, "price_litre",null );
            SharedPreference.storeInt(this,spinner.getSelectedItemPosition(),"refuel_type",null);

            Refuel refuel = new Refuel(Double.parseDouble(cost),spinner.getSelectedItem().toString(),odometer,latLng.latitude,latLng.longitude,getTrackedAt(dateTime),photos,litre);
            ApiUtils.CreateRefuelCallback createRefuelCallback = new ApiUtils.CreateRefuelCallback() {
                @Override
                public void onSuccess(Refuel refuelResponse) {
                    // Runs only when the server accepts the record. The response, not the local
                    // object, is returned under "refuel". It is serialised with a Uri adapter so
                    // its photo URIs become JSON, and the caller gets RESULT_OK before the
                    // activity closes.
                    Intent intent = new Intent();

                    // serialize the object with Gson, using UriSerializer for Uri fields
                    Gson gson = new GsonBuilder().registerTypeAdapter(Uri.class,new UriSerializer()).create();
                    intent.putExtra("refuel", gson.toJson(refuelResponse,Refuel.class));

                    setResult(RESULT_OK,intent);
                    finish();
                }
            };

            createRefuel(createRefuelCallback, refuel);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears focus so that returning from the location chooser does not leave the field
        // focused, and a new tap can open the chooser again.
        etLocation.clearFocus();
        // Fetches the current location only while no picker or chooser has been used and location
        // permission is held; otherwise an earlier choice would be replaced.
        if(update) {
            if (checkLocationPermission())
                 latLng = getLocation(etLocation);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // location permission
            case Constant.LOCATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLocation(etLocation);
                } else {
                    showError(view, getString(R.string.permission_denied));
                }
                break;

            // camera permission
            case Constant.CAMERA_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    chooseImage();
                } else {
                    showError(view, getString(R.string.permission_denied));
                }
                break;

            // storage permission
            case Constant.STORAGE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createAppFolder();
                } else {
                    showError(view, getString(R.string.permission_denied));
                    // Without storage permission the screen closes, because the app folder that
                    // createAppFolder would make is not created.
                    finish();
                }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hands every result to EasyImage first, so picked photos are added to the shared photo
        // list whichever request code carried them.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
               Log.d("imagePicker", "Failed to pick image: " + e.getMessage());
            }

            @Override
            public void onImagesPicked(@NonNull List<File> imageFiles, EasyImage.ImageSource source, int type) {
                addImage(imageFiles, false);
            }
        });

        // location chosen
        if (resultCode == RESULT_OK && requestCode == Constant.ADDRESS_REQUEST && data != null) {
            latLng = setLocation(data, etLocation);
        }
    }

    public TimePickerDialog.OnTimeSetListener timePicker = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
            // The Date constructor used here takes the year offset from 1900, but the raw calendar
            // year is passed. Only the hour and minute appear in the "h:mm a" output, so the date
            // part does not change the text. For example, hourOfDay 14 and minute 5 give "2:05
            // PM".
            String selectedTime = sdf.format(new Date(myCalendar.get(Calendar.YEAR),myCalendar.get(Calendar.MONTH),myCalendar.get(Calendar.DAY_OF_MONTH),hourOfDay,minute,0));
            etTime.setText(selectedTime);
            // Dropping focus lets the next tap on the field raise the focus event and open the
            // dialog again.
            etTime.clearFocus();
        }
    };

    public DatePickerDialog.OnDateSetListener datePicker = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
            // Subtracting 1900 fits the deprecated Date constructor, which counts years from 1900.
            // The month is zero-based in both DatePicker and Date, so it passes through unchanged
            // and formats as the month name, for example month 0 becomes "Jan".
            String selectedDate = dateFormat.format(new Date(year - 1900,month,dayOfMonth));
            etDate.setText(selectedDate);
            etDate.clearFocus();
        }
    };
}
