/*
 * Stand-in for the Google Maps Android API (needs Google Play services, not available here):
 * a reference to a marker icon image; here it only remembers the drawable resource id.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
