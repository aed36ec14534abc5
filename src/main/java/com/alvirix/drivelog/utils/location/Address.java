/*
 * Caches addresses in shared preferences per coordinate and joins street lines into one display
 * string. storeCache and getCache build the same "latitude,longitude" text from the two Doubles,
 * so a lookup only finds an entry saved with identical coordinate values.
 */
package com.alvirix.drivelog.utils.location;

import android.content.Context;

import com.alvirix.drivelog.utils.SharedPreference;

import java.util.List;

public class Address implements AddressInterface {
    // Preferences file holding the addresses found so far, keyed by "latitude,longitude".
    private static final String CACHE = "address_cache";

    /**
     * Receives one address string for a coordinate lookup.
     */
    public interface AddressCallback {
        public void onSuccess(String address);
    }

    /**
     * Receives the list of platform Address matches for a text query.
     */
    public interface LatLngCallBack {
        public void onSuccess(List<android.location.Address> addresses);
    }

    @Override
    public void get(AddressCallback addressCallback, Double latitude,
            Double longitude, Context context) { }

    @Override
    public void getLatLng(LatLngCallBack latLngCallBack, String query, Context context) { }

    @Override
    public boolean storeCache(Double latitude, Double longitude, String address,
                              Context context) {
        // Doubles join through their string form, so 51.5 and -0.12 give the key "51.5,-0.12"; a
        // null Double puts "null" in the key.
        SharedPreference.storeString(context, address, latitude + "," + longitude, CACHE);
        // Reports true whatever the write did.
        return true;
    }

    @Override
    public String getCache(Double latitude, Double longitude, Context context) {
        return SharedPreference.restoreString(context, latitude + "," + longitude, CACHE);
    }

    @Override
    public String format(String address1, String address2, String postCode,
                         String city, String state) {
        // Stays null when both street lines are null.
        String formattedAddress = null;

        if (address1 != null && address2 != null) {
            // For example, "Main St" and "Apt 4" give "Main St, Apt 4".
            formattedAddress = address1 + ", " + address2;
        } else if (address1 != null && address2 == null) {
            formattedAddress = address1;
        } else if (address1 == null && address2 != null) {
            formattedAddress = address2;
        }

        return formattedAddress;
    }
}
