package com.alvirix.drivelog.ui.presenter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;
import com.alvirix.drivelog.R;
import com.alvirix.drivelog.adapter.PhotoAdapter;
import com.alvirix.drivelog.api.ApiClient;
import com.alvirix.drivelog.api.ApiInterface;
import com.alvirix.drivelog.api.ApiUtils;
import com.alvirix.drivelog.model.FuelTypes;
import com.alvirix.drivelog.model.Photo;
import com.alvirix.drivelog.model.Refuel;
import com.alvirix.drivelog.model.Report;
import com.alvirix.drivelog.ui.LocationActivity;
import com.alvirix.drivelog.utils.Constant;
import com.alvirix.drivelog.utils.SharedPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * AddRecordActivity presenter for presenting the data to the views
 * (AddRecordActivity).
 */
public class AddRecordPresenter extends DataPresenter {

  public Calendar myCalendar = Calendar.getInstance();

  // UI binding
  public RelativeLayout view;
  public LinearLayout viewUploadPhoto;
  public RecyclerView recyclerView;

  public List<Photo> photos;
  public PhotoAdapter photoAdapter;

  /**
   * Sets views for upload photo.
   */
  public void initImageItems() {
    view = findViewById(R.id.view);
    viewUploadPhoto = findViewById(R.id.view_upload_photo);

    recyclerView = findViewById(R.id.recyclerView);
    recyclerView.setVisibility(View.GONE);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this,
        LinearLayoutManager.HORIZONTAL, false);
    recyclerView.setLayoutManager(layoutManager);
    photos = new ArrayList<>();
  }

  /**
   * Adds photos into photo album.
   *
   * @param pictureFile the picture file
   * @param button whether to add the placeholder item for adding more photos
   */
  public void addImage(List<File> pictureFile, boolean button) {
    // Only the first file in the list is used; an empty list throws here before any view changes.
    File imageFile = pictureFile.get(0);
    Uri imageUri = Uri.fromFile(imageFile);

    // Files over 1,000,000 bytes (about 1 MB) are passed through compressImage at level 50 and the
    // Uri it returns replaces the original.
    if (imageFile.length() > 1000000) {
      // compress() = 50
      imageUri = compressImage(50, imageUri);
    }

    viewUploadPhoto.setVisibility(View.GONE);
    recyclerView.setVisibility(View.VISIBLE);

    // The placeholder item with a null Uri is added once, when the album is still empty, so it
    // stays at the end of the list.
    if (button && photos.size() == 0) {
      photos.add(new Photo(null, null));
    }

    // New photos go in at index 0, which keeps the placeholder last. For example, after two adds
    // with the button on, the list is [photo2, photo1, placeholder].
    photos.add(0, new Photo(imageUri, null));

    // A new adapter is built on every add, so the whole list is rebound rather than one item being
    // inserted.
    photoAdapter = new PhotoAdapter(photos, this, this);
    recyclerView.setAdapter(photoAdapter);
  }

  /**
   * Launches location view.
   *
   * @param latLng the lat lng
   */
  public void chooseLocation(LatLng latLng) {
    Intent intent = new Intent(this, LocationActivity.class);
    // A latitude of exactly 0 counts as "no location", so no coordinates are passed and the map
    // opens without a preset point.
    if (latLng != null && latLng.latitude != 0) {
      intent.putExtra("latitude", latLng.latitude);
      intent.putExtra("longitude", latLng.longitude);
    }
    // ADDRESS_REQUEST is what the caller must match in onActivityResult to route the result to
    // setLocation.
    startActivityForResult(intent, Constant.ADDRESS_REQUEST);
  }

  /**
   * Gets the place data from the LocationActivity and set it to the view
   * (EditText).
   *
   * @param data the data
   * @param etLocation the et location
   * @return the lat lng
   */
  public LatLng setLocation(Intent data, EditText etLocation) {
    // Missing extras fall back to 0, giving LatLng(0, 0) rather than null.
    double latitude = data.getDoubleExtra("latitude", 0);
    double longitude = data.getDoubleExtra("longitude", 0);
    String address = data.getStringExtra("address");

    LatLng latLng = new LatLng(latitude, longitude);

    // This throws if the result carries no "address" extra. An empty address leaves the field's
    // existing text as it is.
    if (!address.isEmpty()) {
      etLocation.setText(address);
    }

    return latLng;
  }

  /**
   * Creates refuel data.
   *
   * @param createRefuelCallback the create refuel callback
   * @param refuel the refuel
   */
  public void createRefuel(ApiUtils.CreateRefuelCallback createRefuelCallback, Refuel refuel) {
    String vehicle_id = restoreVehicleId();
    // Nothing is sent without a stored vehicle id, because the id is part of the request.
    if (vehicle_id == null) {
      showError(view, getString(R.string.error_vehicle_id));
    } else {

      // Prepare progressDialog
      final ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage("Submitting refuel record...");
      progress.show();

      HashMap<String, RequestBody> refuelMap = new HashMap<>();
      // The cost is sent with two decimals and a decimal point whatever the device's locale. For
      // example, 45.5 becomes "45.50".
      refuelMap.put("total_cost",
          createRequestBody(String.format(Locale.US, "%.2f", refuel.getCost())));
      refuelMap.put("odometer", createRequestBody(refuel.getOdometer()));
      refuelMap.put("fuel_type", createRequestBody(refuel.getFuel()));
      refuelMap.put("latitude",
          createRequestBody(String.valueOf(refuel.getLatitude())));
      refuelMap.put("longitude",
          createRequestBody(String.valueOf(refuel.getLongitude())));
      refuelMap.put("tracked_at", createRequestBody(refuel.getTrackedAt()));
      refuelMap.put("price_litre", createRequestBody(refuel.getPricePerLitre()));

      // Data send to the webservice
      ApiInterface apiService = ApiClient.getClient(this).create(ApiInterface.class);
      // Only the first photo is sent as the receipt, at compression level 50. A refuel with no
      // photos throws here.
      Call<Refuel> call = apiService.createRefuel(getUserToken(), vehicle_id,
          refuelMap, createFilePart(50, "receipt", refuel.getPhotos().get(0).getUri()));
      call.enqueue(new Callback<Refuel>() {
        @Override
        public void onResponse(Call<Refuel> call, Response<Refuel> response) {
          if (response.isSuccessful()) {
            Refuel refuelResponse = response.body();
            createRefuelCallback.onSuccess(refuelResponse);
          } else {
            ApiUtils.onResponseFailed(AddRecordPresenter.this, response);
          }
          // The dialog is dismissed after either branch. In onFailure it is dismissed too, so it
          // never stays on screen.
          progress.dismiss();
        }

        @Override
        public void onFailure(Call<Refuel> call, Throwable t) {
          ApiUtils.onFailure(AddRecordPresenter.this, t, "Create Refuel API");
          progress.dismiss();
        }
      });
    }
  }

  /**
   * Creates report data.
   *
   * @param createReportCallback the create report callback
   * @param report the report
   */
  public void createReport(ApiUtils.CreateReportCallback createReportCallback, Report report) {
    String vehicle_id = restoreVehicleId();
    if (vehicle_id == null) {
      showError(view, getString(R.string.error_vehicle_id));
    } else {
      // Prepared ProgressDialog
      final ProgressDialog progress = new ProgressDialog(AddRecordPresenter.this);
      progress.setMessage("Submitting report...");
      progress.show();

      HashMap<String, RequestBody> reportMap = new HashMap<>();
      reportMap.put("message", createRequestBody(report.getMessage()));
      reportMap.put("priority", createRequestBody(String.valueOf(report.getPriority())));
      reportMap.put("latitude", createRequestBody(String.valueOf(report.getLatitude())));
      reportMap.put("longitude", createRequestBody(String.valueOf(report.getLongitude())));

      // Check the last position of List<Photo>.size() to avoid null
      // pointer exception.
      List<Photo> photoList = report.getPhotos();
      // The trailing null-Uri placeholder is dropped before upload. A single item is kept;
      // addReport never sends the placeholder alone.
      if (photoList.size() > 1
          && photoList.get(photoList.size() - 1).getUri() == null) {
        // This changes the report's own list in place, not a copy of it.
        photoList.remove(photoList.size() - 1);
      }

      MultipartBody.Part[] photos = new MultipartBody.Part[photoList.size()];
      for (int i = 0; i < photoList.size(); i++) {
        // With several photos each is compressed harder (15) than a lone photo (50).
        if (photoList.size() > 1) {
          photos[i] = createFilePart(15, "pictures[]", photoList.get(i).getUri());
        } else {
          photos[i] = createFilePart(50, "pictures[]", photoList.get(i).getUri());
        }
      }

      ApiInterface apiService = ApiClient.getClient(this).create(ApiInterface.class);
      Call<Report> call = apiService.createReport(getUserToken(), vehicle_id,
          reportMap, photos);
      call.enqueue(new Callback<Report>() {
        @Override
        public void onResponse(Call<Report> call, Response<Report> response) {
          if (response.isSuccessful()) {
            Report reportResponse = response.body();
            createReportCallback.onSuccess(reportResponse);
          } else {
            ApiUtils.onResponseFailed(AddRecordPresenter.this, response);
          }
          progress.dismiss();
        }

        @Override
        public void onFailure(Call<Report> call, Throwable t) {
          ApiUtils.onFailure(AddRecordPresenter.this, t, "Create Report API");
          progress.dismiss();
        }
      });
    }
  }

  /**
   * Every text field is sent as a multipart/form-data part, which matches the map of RequestBody
   * values.
   */
  private RequestBody createRequestBody(String request) {
    return RequestBody.create(MediaType.parse("multipart/form-data"), request);
  }

  private MultipartBody.Part createFilePart(int quality, String key, Uri uri) {
    // The Uri is read as a plain file path, so it must be a file Uri.
    File file = new File(uri.getPath());

    if (file.length() > 1000000) {
      // The part is built from the compressed file.
      file = new File(compressImage(quality, uri).getPath());
    }

    // Create RequestBody instance from file
    RequestBody requestFile =
        RequestBody.create(MediaType.parse("multipart/form-data"), file);

    // MultipartBody.Part is used to send also the actual file name
    return MultipartBody.Part.createFormData(key, file.getName(),
        requestFile);
  }

  /**
   * Gets fuel types.
   *
   * @param fuelTypesCallback the fuel types callback
   */
  public void getFuelTypes(ApiUtils.FuelTypesCallback fuelTypesCallback) {

    String vehicle_id = restoreVehicleId();
    if (vehicle_id == null) {
      showError(view, getString(R.string.error_vehicle_id));
    } else {
      ApiInterface apiService = ApiClient.getClient(this).create(ApiInterface.class);
      Call<FuelTypes> call = apiService.getFuelTypes(getUserToken(), vehicle_id);
      call.enqueue(new Callback<FuelTypes>() {
        @Override
        public void onResponse(Call<FuelTypes> call, Response<FuelTypes> response) {
          if (response.isSuccessful()) {
            fuelTypesCallback.onSuccess(response.body());
            // A successful list is cached under "fuel_types" for use when a later request fails.
            SharedPreference.storeStringArray(AddRecordPresenter.this, response.body().getFuelTypes(),
                "fuel_types", null);
          } else {
            ApiUtils.onResponseFailed(AddRecordPresenter.this, response);
            // On an error status or a network failure, the last cached list is passed to
            // onFailure. It may be null if nothing was ever cached.
            fuelTypesCallback.onFailure(SharedPreference.restoreStringArray(AddRecordPresenter.this,
                "fuel_types", null));
          }
        }

        @Override
        public void onFailure(Call<FuelTypes> call, Throwable t) {
          ApiUtils.onFailure(AddRecordPresenter.this, t, "Refuel List API");
          fuelTypesCallback.onFailure(SharedPreference.restoreStringArray(AddRecordPresenter.this,
              "fuel_types", null));
        }
      });
    }
  }
}
