/*
 * Stand-in for the Google Maps Android API (needs Google Play services, not available here):
 * a camera move made by CameraUpdateFactory and applied by GoogleMap.moveCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;
    /** null keeps the current zoom. */
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        if (target == null) {
            throw new NullPointerException("CameraUpdate needs a target");
        }
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        return new CameraPosition.Builder()
                .target(target)
                .zoom(zoom != null ? zoom : current.zoom)
                .build();
    }
}
