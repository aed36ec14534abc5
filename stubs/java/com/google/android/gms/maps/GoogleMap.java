/*
 * Stand-in for the Google Maps Android API (needs Google Play services, not available here):
 * keeps the camera position, the markers and the listeners, and asks its SupportMapFragment to
 * redraw its plain text display after every change. Nothing is rendered as a real map.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Runnable onChange;
    private final UiSettings uiSettings;
    final List<Marker> markers = new ArrayList<>();
    boolean myLocationEnabled;
    /** The marker whose info window is open, or null. */
    Marker infoWindowMarker;
    private CameraPosition cameraPosition =
            new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    InfoWindowAdapter infoWindowAdapter;

    /** onChange is run after every change that the display shows. */
    GoogleMap(Runnable onChange) {
        this.onChange = onChange;
        this.uiSettings = new UiSettings(onChange);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        onChange.run();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Jumps straight to the new position, then reports it to the camera change listener. */
    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
        onChange.run();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
        onChange.run();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        onChange.run();
        return marker;
    }

    /** Removes every marker (and closes any open info window). */
    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        onChange.run();
    }

    /**
     * Called by the display when a marker row is tapped. A listener returning true consumes the
     * click; otherwise the default opens the marker's info window.
     */
    void clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        infoWindowMarker = marker;
        onChange.run();
    }
}
