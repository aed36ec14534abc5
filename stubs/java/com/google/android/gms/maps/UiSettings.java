/*
 * Stand-in for the Google Maps Android API (needs Google Play services, not available here):
 * the map's gesture settings; the stand-in map has no gestures, it only keeps the flag.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private final Runnable onChange;
    boolean allGesturesEnabled = true;

    UiSettings(Runnable onChange) {
        this.onChange = onChange;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
        onChange.run();
    }
}
