/*
 * Stand-in for the Google Maps Android API (needs Google Play services, not available here):
 * receives the GoogleMap once SupportMapFragment.getMapAsync has it ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
