/*
 * Runs the post-login requests in a fixed chain: getProfile fetches the profile with the stored
 * token and continues to getVehicleList whether the profile call succeeds, fails with a status, or
 * fails outright. getVehicleList stores the device list, picks the first device as the current
 * vehicle when none is stored yet, and then opens MainActivity or, for statuses other than 404,
 * LoginActivity. Both take an optional progress dialog, null on the splash path, which only
 * getVehicleList dismisses.
 */
package com.alvirix.drivelog.ui.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.alvirix.drivelog.R;
import com.alvirix.drivelog.api.ApiClient;
import com.alvirix.drivelog.api.ApiInterface;
import com.alvirix.drivelog.api.ApiUtils;
import com.alvirix.drivelog.model.Device;
import com.alvirix.drivelog.model.Profile;
import com.alvirix.drivelog.model.VehiclesResponse;
import com.alvirix.drivelog.ui.MainActivity;
import com.alvirix.drivelog.ui.presenter.DataPresenter;
import com.alvirix.drivelog.utils.SharedPreference;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LoginPresenter extends DataPresenter {

    /**
     * The token read by getUserToken must already be stored; tryLogin and the splash screen's
     * login both arrange that before calling.
     */
    public void getProfile(final ProgressDialog progressDialog) {
        ApiInterface apiService = ApiClient.getClient(this).create(ApiInterface.class);

        final Call<Profile> call = apiService.getProfile(getUserToken());

        call.enqueue(new retrofit2.Callback<Profile>() {
            @Override
            public void onResponse(Call<Profile> call, Response<Profile> response) {
                if (response.isSuccessful()) {

                    // save profile in shared prefs
                    Profile profile = response.body();
                    // A failed profile response leaves any previously stored profile in place.
                    SharedPreference.storeObject(LoginPresenter.this, profile, "profile", null);

                } else {
                    ApiUtils.onResponseFailed(LoginPresenter.this, response);
                }

                // The vehicles are asked for only now, so the profile is stored before
                // MainActivity opens.
                getVehicleList(progressDialog);
            }

            @Override
            public void onFailure(Call<Profile> call, Throwable t) {
                ApiUtils.onFailure(LoginPresenter.this, t, "Profile API");
                getVehicleList(progressDialog);
            }
        });
    }

    public void getVehicleList(final ProgressDialog progressDialog) {

        ApiInterface apiService = ApiClient.getClient(this).create(ApiInterface.class);

        final Call<VehiclesResponse> call = apiService.getVehicles(getUserToken());

        call.enqueue(new retrofit2.Callback<VehiclesResponse>() {
            @Override
            public void onResponse(Call<VehiclesResponse> call, Response<VehiclesResponse> response) {

                if (response.isSuccessful()) {

                    List<Device> devices = response.body().getDevices();

                    // An existing vehicle choice is kept; only when none is stored and at least
                    // one device came back is the first device's id saved, and an empty list saves
                    // none.
                    if (restoreVehicleId() == null) {
                        if (devices.size() > 0) {
                            SharedPreference.storeString(LoginPresenter.this, devices.get(0).getId(), "vehicle_id", null);
                        }
                    }

                    // The device list is stored even when it is empty, before MainActivity opens.
                    SharedPreference.storeList(LoginPresenter.this, devices, "vehicles_list", null);

                    Intent intent = new Intent(LoginPresenter.this, MainActivity.class);
                    startActivity(intent);
                    // finish removes the calling screen, so going back from MainActivity does not
                    // return to login or the splash.
                    finish();

                } else {

                    // A 404 is treated as an expired vehicle: the toast says so when the body
                    // parses, shows the HTTP message otherwise, and MainActivity still opens.
                    if (response.code() == 404) {
                        try {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            String error = jObjError.getString("message");
                            Log.d("Get vehicles", error);

                            Toast.makeText(LoginPresenter.this, R.string.error_vehicle_expired, Toast.LENGTH_SHORT).show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(LoginPresenter.this, response.message(), Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(LoginPresenter.this, response.message(), Toast.LENGTH_SHORT).show();
                        }

                        Intent intent = new Intent(LoginPresenter.this, MainActivity.class);
                        startActivity(intent);
                        finish();

                    } else {
                        // Any other status reports the error and opens LoginActivity without
                        // finishing the current screen.
                        ApiUtils.onResponseFailed(LoginPresenter.this, response);

                        Intent intent = new Intent(LoginPresenter.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }

                // Reached after every response branch, so the dialog closes whatever the status,
                // and the null check covers the splash path.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<VehiclesResponse> call, Throwable t) {
                ApiUtils.onFailure(LoginPresenter.this, t, "Vehicle List API");

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // A transport failure still opens MainActivity, with whatever device list and
                // vehicle id were stored before.
                Intent intent = new Intent(LoginPresenter.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
