/*
 * Replaces Geocoder under Robolectric through the shadow registered in AppTest, answering from the
 * fixed PLACES list. A reverse lookup sorts the places by distance to the point. A search by name
 * matches the first address line, records the calling thread in searchedOn, and fails with an
 * IOException while reachable is false.
 */
package com.alvirix.drivelog;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The host's geocoding service for Robolectric runs: a few known places, found by name or as the
 * nearest to a point. (Robolectric's own shadow answers each new Geocoder with nothing.)
 */
@Implements(Geocoder.class)
public class HostGeocoder {

    public static final List<Address> PLACES = List.of(
            place("Jalan Ampang", "50450 Kuala Lumpur", "Wilayah Persekutuan", "MY", 3.1590, 101.7130),
            place("Jalan Bukit Bintang", "55100 Kuala Lumpur", "Wilayah Persekutuan", "MY", 3.1466, 101.7113),
            place("Jalan Duta", "50480 Kuala Lumpur", "Wilayah Persekutuan", "MY", 3.1619, 101.6178),
            place("Jalan Ampang Hilir", null, null, null, 3.1560, 101.7400),
            place("Ampang Road", "Singapore 188000", "Singapore", "SG", 1.3048, 103.8318));

    private static Address place(String line0, String line1, String line2, String country,
                                 double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line0);
        if (line1 != null) {
            address.setAddressLine(1, line1);
            address.setAddressLine(2, line2);
        }
        address.setCountryCode(country);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    @Implementation
    protected static boolean isPresent() {
        // Always true, so the app treats geocoding as available.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // The list is copied before sorting, so PLACES is left untouched. Distance is the plain
        // hypotenuse of the degree differences, which is only used to order the places. The result
        // is a fresh list of at most maxResults places.
        List<Address> nearest = new ArrayList<>(PLACES);
        nearest.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)));
        return new ArrayList<>(nearest.subList(0, Math.min(maxResults, nearest.size())));
    }

    /** The thread of the last search by name, and whether the service answers. */
    public static volatile Thread searchedOn;
    public static volatile boolean reachable = true;

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
        // Set before the reachable check, so a failed search still records its thread.
        searchedOn = Thread.currentThread();
        if (!reachable) {
            throw new IOException("Service not Available");
        }
        List<Address> found = new ArrayList<>();
        for (Address address : PLACES) {
            if (found.size() < maxResults && address.getAddressLine(0).toLowerCase().contains(name.toLowerCase())) {
                found.add(address);
            }
        }
        return found;
    }
}
