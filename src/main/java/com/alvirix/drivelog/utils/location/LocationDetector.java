/*
 * Registers itself with the LocationManager as soon as it is built. The last known position is the
 * starting value, each update replaces it, and stopUsingGPS unregisters the listener.
 * canGetLocation reports whether any provider was enabled when the detector was built, and
 * coordinates read 0 while no position is known.
 */
package com.alvirix.drivelog.utils.location;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Reads the device position from the GPS or network provider: the last known fix at once, then
 * updates until stopUsingGPS. Callers check the location permission first.
 */
public class LocationDetector implements LocationListener {

    /**
     * One minute (1000 × 60 = 60000 ms) and 10 metres, as passed to requestLocationUpdates for
     * each provider.
     */
    private static final long MIN_TIME = 1000 * 60;
    private static final float MIN_DISTANCE = 10;

    private final Context context;
    private final LocationManager locationManager;
    private boolean canGetLocation = false;
    private Location location;

    public LocationDetector(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        getLocation();
    }

    @SuppressLint("MissingPermission")
    private void getLocation() {
        try {
            // GPS is tried first, so its last position is kept when both providers have one; the
            // network one is used only when GPS has none. Every enabled provider keeps sending
            // updates, and the latest one wins in onLocationChanged.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    canGetLocation = true;
                    locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
                    Location lastKnown = locationManager.getLastKnownLocation(provider);
                    if (location == null && lastKnown != null) {
                        location = lastKnown;
                    }
                }
            }
        } catch (SecurityException e) {
            // Thrown when the location permission is missing; callers then see canGetLocation as
            // false.
            canGetLocation = false;
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        // Returns 0 until some position arrives, even when canGetLocation is true.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    /**
     * Needed when the caller is done; until then every enabled provider keeps delivering to this
     * listener.
     */
    public void stopUsingGPS() {
        locationManager.removeUpdates(this);
    }

    /**
     * Tells the user that location is off and offers the location settings.
     */
    public void showSettingsAlert() {
        new AlertDialog.Builder(context)
                .setTitle("Location is off")
                .setMessage("Turn on location in the settings to fill in your position.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only opens the system settings. The constructor is the only place
                        // providers are registered, so turning location on there does not restart
                        // this detector.
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
