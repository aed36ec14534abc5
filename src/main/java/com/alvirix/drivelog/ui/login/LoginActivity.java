/*
 * Signs a user in: tryLogin checks that both fields are filled, posts the credentials, and on
 * success stores the returned token and hands the open progress dialog to getProfile from
 * LoginPresenter, which leads on to getVehicleList and the next screen. A 401 shows a
 * wrong-password toast, and other failures go to ApiUtils helpers. A mode button cycles the stored
 * "app_mode" value between a dev host and a non-dev host on every third tap. setMode writes the
 * non-dev host as the default when nothing is stored yet.
 */
package com.alvirix.drivelog.ui.login;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alvirix.drivelog.R;
import com.alvirix.drivelog.api.ApiClient;
import com.alvirix.drivelog.api.ApiInterface;
import com.alvirix.drivelog.api.ApiUtils;
import com.alvirix.drivelog.model.LoginRequest;
import com.alvirix.drivelog.model.LoginResponse;
import com.alvirix.drivelog.utils.SharedPreference;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LoginActivity extends LoginPresenter {

    private EditText etUsername, etPassword;
    private Button btnMode, btnSignIn;

    // the mode button switches the API host on every third tap
    private int modeTaps = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        initUI();
        // setMode runs after initUI because it writes to btnMode.
        setMode();

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryLogin();
            }
        });

        btnMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMode();
            }
        });
    }

    private void initUI() {
        etUsername = findViewById(R.id.edit_text_username);
        etPassword = findViewById(R.id.edit_text_password);
        btnSignIn = findViewById(R.id.button_sign_in);
        btnMode = findViewById(R.id.btn_mode);
    }

    public void tryLogin() {
        hideIme();

        String username = etUsername.getText().toString();
        String password = etPassword.getText().toString();

        boolean error = false;

        // Both fields are checked independently, so an empty username and an empty password each
        // get their own error in one tap, and no request is sent while either is empty.
        if (TextUtils.isEmpty(username)) {
            etUsername.setError(getString(R.string.error_login_username_empty));
            error = true;
        }

        if (TextUtils.isEmpty(password)) {
            etPassword.setError(getString(R.string.error_login_password_empty));
            error = true;
        }

        if (!error) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage("Logging in");
            progress.show();

            ApiInterface apiService = ApiClient.getClient(this).create(ApiInterface.class);

            final Call<LoginResponse> call = apiService.login(new LoginRequest(username, password));

            call.enqueue(new retrofit2.Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    if (response.isSuccessful()) {
                        // The token must be stored before getProfile and the getVehicleList it
                        // calls, because both read it through getUserToken.
                        String token = response.body().getToken();

                        Log.d("Login response", "token received");

                        SharedPreference.storeString(LoginActivity.this, token, "user_token", null);

                        // The dialog stays open here; getProfile hands it on to getVehicleList,
                        // which dismisses it once the vehicle request finishes.
                        getProfile(progress);

                    } else if (response.code() == 401) {
                        // For a 401 the toast appears and the dialog closes first; the error body
                        // is then read for its "error" field only to log it, and an unreadable
                        // body or missing field is printed and ignored.
                        Toast.makeText(LoginActivity.this, R.string.error_wrong_password, Toast.LENGTH_SHORT).show();

                        progress.dismiss();

                        try {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            Log.d("Login error", jObjError.getString("error"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } else {

                        // Any other HTTP status closes the dialog and leaves the message to
                        // ApiUtils.onResponseFailed.
                        progress.dismiss();

                        ApiUtils.onResponseFailed(LoginActivity.this, response);
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable throwable) {
                    // Transport or parsing failures are reported through ApiUtils.onFailure with a
                    // label naming this call.
                    ApiUtils.onFailure(LoginActivity.this, throwable, "Login API");

                    progress.dismiss();
                }
            });


        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    private void setMode() {

        // The stored host decides the label: the dev host shows "Dev Mode", and any other value
        // shows only spaces.
        String mode = SharedPreference.restoreString(this, "app_mode", "app_mode");

        if (mode != null) {
            if (mode.equals("https://dev.api.fleet.example/")) {
                btnMode.setText("Dev Mode");
            } else {
                btnMode.setText("   ");
            }
        } else {
            // With nothing stored yet, the non-dev host becomes the default, so later reads of
            // "app_mode" are not null.
            SharedPreference.storeString(this, "https://api.fleet.example/", "app_mode", "app_mode");
            btnMode.setText("   ");
        }

    }

    private void changeMode() {

        // Trace: modeTaps 1 becomes 2 on the first tap and 3 on the second, and the third tap
        // passes this check and toggles.
        if (modeTaps != 3) {
            modeTaps++;
            return;
        }

        String mode = SharedPreference.restoreString(this, "app_mode", "app_mode");

        // If no mode is stored, nothing toggles but the counter still resets to 1.
        if (mode != null) {
            if (mode.equals("https://dev.api.fleet.example/")) {
                btnMode.setText("   ");

                SharedPreference.storeString(this, "https://api.fleet.example/", "app_mode", "app_mode");

                ApiClient.getClient(this).create(ApiInterface.class);

            } else {
                btnMode.setText("Dev Mode");

                SharedPreference.storeString(this, "https://dev.api.fleet.example/", "app_mode", "app_mode");

                ApiClient.getClient(this).create(ApiInterface.class);
            }
        }

        modeTaps = 1;
    }

}
