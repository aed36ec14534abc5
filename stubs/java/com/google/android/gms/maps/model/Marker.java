/*
 * Stand-in for the Google Maps Android API (needs Google Play services, not available here):
 * a marker placed on the map, holding what its MarkerOptions described.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;

    /** Public only so GoogleMap (another package) can create markers; apps use addMarker. */
    public Marker(MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("MarkerOptions needs a position");
        }
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
