package com.alvirix.drivelog.utils.location;

import android.content.Context;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Turns coordinates into an address: the cached one when these coordinates were looked up before,
 * else the first match of the platform Geocoder, formatted and cached. Nothing is handed back when
 * no address is found.
 */
public class AddressGeocoder extends Address {

    @Override
    public void get(AddressCallback addressCallback, Double latitude, Double longitude,
                    Context context) {
        String address = getCache(latitude, longitude, context);

        if (address == null) {
            try {
                List<android.location.Address> addresses = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(latitude, longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    android.location.Address found = addresses.get(0);
                    address = format(found.getAddressLine(0), found.getAddressLine(1),
                            found.getPostalCode(), found.getLocality(), found.getAdminArea());
                    if (address != null) {
                        storeCache(latitude, longitude, address, context);
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                Log.d("AddressGeocoder", "no address for " + latitude + "," + longitude + ": " + e);
            }
        }

        if (address != null) {
            addressCallback.onSuccess(address);
        }
    }
}
