/*
 * Fills in the name search of Address with the platform Geocoder, asking for at most ten matches.
 */
package com.alvirix.drivelog.utils.location;

import android.content.Context;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

/**
 * Looks up the places that match a name through the platform Geocoder.
 */
public class LatLngGeocoder extends Address {

    @Override
    public void getLatLng(LatLngCallBack latLngCallBack, String query, Context context) {
        try {
            latLngCallBack.onSuccess(new Geocoder(context, Locale.getDefault())
                    .getFromLocationName(query, 10));
        } catch (IOException e) {
            // A failed lookup, such as one with no network, is only logged, and onSuccess is never
            // called for it.
            Log.d("LatLngGeocoder", "search failed for " + query + ": " + e);
        }
    }
}
