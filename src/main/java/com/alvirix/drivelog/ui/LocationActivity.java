/*
 * Lets the user pick a place in one of two ways: typing a search that is geocoded into a list of
 * matching addresses, or panning a map. It then returns the chosen coordinates and the search box
 * text to the caller. onCreate builds the toolbar, widgets and map, then centres the map on
 * coordinates from the starting intent. The public latitude and longitude fields hold the shared
 * selection. onMapReady seeds them, each camera move of more than five metres overwrites them and
 * passes the new point to getAddress, and the Done button reads them when building the result
 * intent.
 */
package com.alvirix.drivelog.ui;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.alvirix.drivelog.R;
import com.alvirix.drivelog.adapter.AddressAdapter;
import com.alvirix.drivelog.api.ApiUtils;
import com.alvirix.drivelog.ui.presenter.DataPresenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationActivity extends DataPresenter {

    public EditText etSearch;
    public RecyclerView recyclerView;
    private AddressAdapter addressAdapter;

    public String address;
    /**
     * latitude stays 0.0 until the map is ready, and the Done button treats 0.0 as no selection,
     * so closing before onMapReady runs returns no result.
     */
    public double latitude = 0.0;
    public double longitude;

    private Button btnDone;
    /**
     * Replaced with a new list on every search and handed to a fresh AddressAdapter, so it only
     * ever holds the filtered results of the latest query.
     */
    private List<Address> addresses;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        initToolbar(getString(R.string.title_location));
        navigationToolbar();
        initUI();

        // Runs before setMapView, which calls getMapAsync on mapFragment.
        initGoogleMap();

        // initial position from the intent
        Intent intent = getIntent();

        // These locals shadow the fields, which receive the values only when onMapReady runs. The
        // defaults apply when the caller put no coordinates in the intent.
        double latitude = intent.getDoubleExtra("latitude", 3.1619086);
        double longitude = intent.getDoubleExtra("longitude", 101.6178434);

        setMapView(latitude, longitude);
    }

    private void initUI() {
        recyclerView = findViewById(R.id.recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        etSearch = findViewById(R.id.edit_text_search);
        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box hides the result list, and one or two characters leave it as it is.
                // From the third character on, every edit runs a new geocoder search, so typing
                // "abcd" searches twice.
                if (s.length() == 0) {
                    // hide the recycler view
                    recyclerView.setVisibility(View.GONE);
                } else if (s.length() > 2) {
                    search();
                }
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search key is consumed; other IME actions return false so the keyboard
                // keeps its default handling.
                boolean retValue = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    retValue = true;
                }
                return retValue;
            }
        });

        // done button
        btnDone = findViewById(R.id.button_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The returned address is whatever text is in the search box when the button is
                // clicked, while the coordinates are the last map centre stored in the fields.
                // finish runs in both branches, so with no selection the caller gets the default
                // cancelled result.
                if (latitude != 0.0) {
                    address = etSearch.getText().toString();

                    Intent intent = new Intent();
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);
                    intent.putExtra("address", address);

                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });
    }

    private void search() {
        final String query = etSearch.getText().toString();

        // get the location list
        final Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        // The geocoder waits on the network, so it runs on its own thread; the list is set back on
        // the main thread, and only while the box still holds this query.
        new Thread() {
            public void run() {
                final List<Address> addresses = new ArrayList<>();
                try {
                    // Asks for at most 100 matches by name. If the geocoding service cannot be
                    // reached, the IOException is caught below, which hides the list and shows the
                    // error.
                    List<Address> addressList = geocoder.getFromLocationName(query, 100);
                    Log.d("Address", addressList.toString());

                    if (addressList.size() == 0) {
                        Address address = new Address(Locale.getDefault());
                        address.setAddressLine(0, getString(R.string.location_not_found));
                        addressList.add(address);
                    } else {
                        // remove address that is not in Malaysia
                        // but some addresses have no country code
                        // so we need to add them too
                        for (Address address : addressList) {
                            // For example, results with country codes MY, null and SG keep the first
                            // two. If every result is from elsewhere, the list ends empty and the
                            // placeholder below is used.
                            if (address.getCountryCode() != null && address.getCountryCode().equals("MY")) {
                                addresses.add(address); // malaysia address
                            } else if (address.getCountryCode() == null) {
                                addresses.add(address); // empty address, no country code
                            }
                        }
                    }

                    // Guarantees the adapter always gets at least one row, so a search with no
                    // usable match shows a single not-found entry instead of an empty list.
                    if (addresses.size() == 0) {
                        Address address = new Address(Locale.getDefault());
                        address.setAddressLine(0, getString(R.string.location_not_found));
                        addresses.add(address);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (query.equals(etSearch.getText().toString())) {
                                LocationActivity.this.addresses = addresses;

                                // Create adapter passing in the Addresses
                                addressAdapter = new AddressAdapter(addresses, LocationActivity.this,
                                        LocationActivity.this);

                                // Attach the adapter to the recyclerView to populate items
                                recyclerView.setAdapter(addressAdapter);

                                // show the recycler view
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (final IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (query.equals(etSearch.getText().toString())) {
                                recyclerView.setVisibility(View.GONE);
                                ApiUtils.onFailure(LocationActivity.this, e, "Location search");
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * The parameters are final so the anonymous callbacks can read them; the primitive doubles
     * from onCreate are autoboxed into them.
     */
    private void setMapView(final Double lat, final Double lng) {

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                // The fields are seeded only at this point, so the first distance check in
                // onCameraChange compares against the initial centre.
                latitude = lat;
                longitude = lng;
                map = googleMap;

                UiSettings mapSettings = googleMap.getUiSettings();
                mapSettings.setAllGesturesEnabled(true);

                // The my-location layer is enabled only when checkLocationPermission returns true;
                // enabling it without the runtime permission throws a SecurityException.
                if (checkLocationPermission()) {
                    map.setMyLocationEnabled(true);
                }

                LatLng coordinate = new LatLng(lat, lng);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(coordinate)
                        .zoom(16)
                        .build();
                // Moves to zoom 16 without animation. If a camera change is reported for this
                // move, its target equals the seeded fields, so the distance is under 5 m and
                // getAddress is not called.
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        float[] results = new float[1];
                        // distanceBetween writes the metres between the stored point and the new
                        // camera target into results[0]. A 3 m pan keeps the old coordinates. A 40
                        // m pan stores the new target and calls getAddress with it, which also
                        // resets the reference point for the next comparison.
                        Location.distanceBetween(latitude, longitude, cameraPosition.target.latitude,
                                cameraPosition.target.longitude, results);
                        // only update when the camera moved more than 5 metres
                        if (results[0] > 5.0) {
                            latitude = cameraPosition.target.latitude;
                            longitude = cameraPosition.target.longitude;
                            getAddress(etSearch, latitude, longitude, recyclerView);
                        }
                    }
                });

                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(@NonNull Marker marker) {
                        // Returning true consumes the click and suppresses the default camera move
                        // and info window, so untitled markers do nothing. Titled markers fall
                        // through to the default and open the window built in setMarkerWindow.
                        return (marker.getTitle() == null);
                    }
                });

                // Called inside onMapReady because setMarkerWindow dereferences map, which is
                // assigned only a few lines above.
                setMarkerWindow();

            }
        });
    }

    private void setMarkerWindow() {

        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            @Nullable
            public View getInfoWindow(@NonNull Marker marker) {
                // Inflated fresh for every marker. For an untitled marker it returns null, so the
                // map falls back to getInfoContents; since that also returns null, the default
                // window is used.
                View windowView = getLayoutInflater().inflate(R.layout.custom_marker_window, null);
                TextView tvLocation = windowView.findViewById(R.id.text_view_location);
                TextView tvAddress = windowView.findViewById(R.id.text_view_address);

                if (marker.getTitle() == null) {
                    windowView = null;
                } else {
                    tvLocation.setText(marker.getTitle());
                    tvAddress.setText(marker.getSnippet());
                }

                return windowView;
            }

            @Override
            public View getInfoContents(Marker marker) {

                return null;
            }
        });
    }
}
