/*
 * Declares the address operations: callback lookups from coordinates to an address and from a text
 * query to matches, a cache read and write keyed by coordinates, and joining address parts into
 * one string.
 */
package com.alvirix.drivelog.utils.location;

import android.content.Context;

public interface AddressInterface {
    public void get(Address.AddressCallback addressCallback, Double latitude,
                               Double longitude, Context context);
    public void getLatLng(Address.LatLngCallBack latLngCallBack, String query,
                          Context context);
    public boolean storeCache(Double latitude, Double longitude, String address,
                              Context context);
    public String getCache(Double latitude, Double longitude, Context context);
    public String format(String address1, String address2, String postCode,
                         String city, String state);
}
