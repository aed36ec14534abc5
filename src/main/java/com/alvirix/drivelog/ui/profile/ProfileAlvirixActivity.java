/*
 * An about screen with contact details, a map and a feedback button. onCreate sets up the toolbar,
 * binds views and click handlers, then loads the map fragment and places one fixed marker. The
 * feedback button first checks WRITE_EXTERNAL_STORAGE. If it is missing, the permission is
 * requested with code 1, and onRequestPermissionsResult continues to setFeedback on grant or shows
 * a snackbar on denial. Taps on the email and phone fields hand off to other apps through
 * ACTION_SEND and ACTION_DIAL intents.
 */
package com.alvirix.drivelog.ui.profile;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alvirix.drivelog.R;
import com.alvirix.drivelog.model.Profile;
import com.alvirix.drivelog.ui.presenter.DataPresenter;
import com.alvirix.drivelog.utils.Constant;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ProfileAlvirixActivity extends DataPresenter {
    private Button btnFeedback;
    private TextView tvContactEmail, tvOfficeTel, tvVersion;
    /**
     * Root layout, used as the anchor for the permission-denied snackbar.
     */
    private RelativeLayout view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_alvirix);

        initToolbar(getString(R.string.title_profile_alvirix));
        navigationToolbar();

        initUI();
        setGoogleMap();
    }

    private void initUI() {
        view = findViewById(R.id.view);
        tvContactEmail = findViewById(R.id.tv_contact_email);
        tvOfficeTel = findViewById(R.id.tv_office);

        tvVersion = findViewById(R.id.tv_version);
        // The version text is hard-coded here and again in the feedback subject in setFeedback, so
        // both need changing together.
        String versionName = "1.0.5";
        tvVersion.setText("App Version: Android v" + versionName);

        btnFeedback = findViewById(R.id.button_feedback);

        btnFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code 1 used below must match the case handled in
                // onRequestPermissionsResult.
                if (ActivityCompat.checkSelfPermission(ProfileAlvirixActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Ask for permission
                    ActivityCompat.requestPermissions(ProfileAlvirixActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {

                    // call function if request permission is already granted
                    setFeedback();
                }
            }
        });

        tvContactEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });

        tvOfficeTel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call();
            }
        });
    }

    private void setGoogleMap() {
        initGoogleMap();
        // initGoogleMap must run first so that mapFragment is set; the callback runs once the map
        // is ready.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The marker and the camera use fixed coordinates at zoom 17, and moveCamera jumps
                // straight there without animation.
                double latitude = 3.1619086;
                double longitude = 101.6178434;

                LatLng latLng = new LatLng(latitude, longitude);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(17)
                        .build();
                googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.alvirix_marker)));
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });
    }

    /**
     * Builds an email intent: the "message/rfc822" type limits the chooser to apps that handle
     * email, the feedback address goes in CC, and the contact address goes in To. EXTRA_EMAIL and
     * EXTRA_CC both need String arrays.
     */
    private void setFeedback() {
        Profile profile = restoreProfile();
        if (profile != null) {
            String fileName = "alvirix_Android_user_" + profile.getId() + ".txt";
            generateAppLog(fileName, generateContent());
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_CC, new String[]{getString(R.string.settings_feedback_email)});
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.settings_contact_email_value)});

        // Set the subject and add the version number
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_feedback_subject) + " v1.0.5");

        try {
            // If no app can handle the intent, a toast is shown instead of the activity crashing.
            startActivity(Intent.createChooser(intent, getString(R.string.settings_send_feedback)));
        } catch (ActivityNotFoundException err) {
            Toast.makeText(this, R.string.error_no_email_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The same email hand-off as setFeedback, to the contact address only, with no CC and no
     * subject.
     */
    private void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.settings_contact_email_value)});

        try {
            startActivity(Intent.createChooser(intent, getString(R.string.settings_send_feedback)));
        } catch (ActivityNotFoundException err) {
            Toast.makeText(this, R.string.error_no_email_app, Toast.LENGTH_SHORT).show();
        }
    }

    private void call() {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL opens the dialer with the number already filled in and needs no CALL_PHONE
        // permission; the number is whatever tvOfficeTel currently shows.
        callIntent.setData(Uri.parse("tel:" + tvOfficeTel.getText()));
        startActivity(callIntent);
    }

    private void generateAppLog(String filename, String content) {
        try {
            File root = new File(Constant.APP_PATH);

            if (!root.exists())
                root.mkdirs();

            File logFile = new File(root, filename);
            FileWriter writer = new FileWriter(logFile);
            writer.append(content);
            writer.flush();
            writer.close();

            Log.d("App log", "created");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String generateContent() {
        String appVersion, phoneModel, androidVersion, userID, userEmail;

        appVersion = "Driver App Version: Android v1.0.5";
        phoneModel = "Device: " + Build.MODEL;
        androidVersion = "Android Version: " + Build.VERSION.RELEASE;

        Profile profile = restoreProfile();
        assert profile != null;
        userID = "User ID: " + profile.getId();
        userEmail = "User Email: " + profile.getEmail();

        return appVersion + "\n" + phoneModel + "\n" + androidVersion + "\n\n" + userID + "\n" + userEmail + "\n\n";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1 is handled. An empty grantResults array, which happens when the
        // request is interrupted, is treated as a denial; the feedback email is offered either way.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setFeedback();

                } else {
                    Snackbar.make(view, "Permission not granted", Snackbar.LENGTH_LONG).show();
                    // The email needs no storage; only the app log can't be written.
                    setFeedback();
                }
                break;
        }
    }
}
