package com.alvirix.drivelog.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alvirix.drivelog.R;
import com.alvirix.drivelog.utils.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Base of every screen: the toolbar, errors, the keyboard, runtime permissions, photos and the
 * map.
 */
public class BaseActivity extends AppCompatActivity {

    public static final String PACKAGE_NAME = "com.alvirix.drivelog";

    public Toolbar toolbar;
    public SupportMapFragment mapFragment;
    public GoogleMap map;

    public void initToolbar(String title) {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
    }

    /**
     * Gives the toolbar a back arrow that closes the screen.
     */
    public void navigationToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void showError(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public void hideIme() {
        View focused = getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * Clears the field's error as soon as the user types in it.
     */
    public void setTextWatcher(EditText editText, final TextInputLayout textInputLayout) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * True when the location permission is held; otherwise it is asked for, and the answer comes
     * to onRequestPermissionsResult with LOCATION_REQUEST.
     */
    public boolean checkLocationPermission() {
        if (isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, Constant.LOCATION_REQUEST);
        return false;
    }

    /**
     * Opens the camera or gallery when the camera permission is held, else asks for it with
     * CAMERA_REQUEST.
     */
    public void checkCameraPermission() {
        if (isGranted(Manifest.permission.CAMERA)) {
            chooseImage();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    Constant.CAMERA_REQUEST);
        }
    }

    /**
     * Makes the app folder when the storage permission is held, else asks for it with
     * STORAGE_REQUEST.
     */
    public void checkStoragePermission() {
        if (isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            createAppFolder();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    Constant.STORAGE_REQUEST);
        }
    }

    private boolean isGranted(String permission) {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void chooseImage() {
        EasyImage.openChooserWithGallery(this, "Add photo", 0);
    }

    public void createAppFolder() {
        File folder = new File(Constant.PHOTO_PATH);
        if (!folder.exists() && !folder.mkdirs()) {
            Log.d("App folder", "cannot create " + folder);
        }
    }

    /**
     * Writes the image again as a JPEG of the given quality (0 to 100) into the app's photo
     * folder and returns the new file; the original Uri when it cannot be read or written.
     */
    public Uri compressImage(int quality, Uri uri) {
        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
        if (bitmap == null) {
            return uri;
        }
        createAppFolder();
        File compressed = new File(Constant.PHOTO_PATH, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(compressed)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return uri;
        }
        return Uri.fromFile(compressed);
    }

    public void initGoogleMap() {
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
    }

    /**
     * Shows the map at the point and zoom, with gestures on or off, and a marker there when asked.
     */
    public void setMapView(final double latitude, final double longitude, final boolean gestures,
                           final boolean marker, final int zoom) {
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.getUiSettings().setAllGesturesEnabled(gestures);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
                if (marker) {
                    addMarker(latitude, longitude, null, null, false);
                }
            }
        });
    }

    /**
     * Puts a marker at the point and centres the map on it; unless keep is set, earlier markers
     * are removed first.
     */
    public void addMarker(double latitude, double longitude, String title, String snippet, boolean keep) {
        LatLng latLng = new LatLng(latitude, longitude);
        if (!keep) {
            map.clear();
        }
        map.addMarker(new MarkerOptions().position(latLng).title(title).snippet(snippet));
        map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
    }
}
