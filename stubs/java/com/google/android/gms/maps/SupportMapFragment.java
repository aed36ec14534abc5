/*
 * Stand-in for the Google Maps Android API (needs Google Play services, not available here):
 * a support-library Fragment that owns one GoogleMap and, instead of map tiles, shows a plain
 * text panel with the camera target, the markers (tap one to "click" it) and any open info
 * window. The panel is redrawn whenever the map changes.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

public class SupportMapFragment extends Fragment {

    private static final int BACKGROUND = Color.rgb(0xDC, 0xE6, 0xDC);
    private static final int TEXT = Color.rgb(0x21, 0x2B, 0x21);

    private final GoogleMap map = new GoogleMap(new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    });

    private LinearLayout root;
    private TextView header;
    private LinearLayout markerRows;
    private FrameLayout infoWindowFrame;
    /** The marker whose info window view is currently in infoWindowFrame. */
    private Marker shownInfoMarker;

    public SupportMapFragment() {
    }

    /** Hands this fragment's map to the callback on the main thread, after the current work. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int pad = Math.round(8 * inflater.getContext().getResources().getDisplayMetrics().density);
        root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BACKGROUND);
        root.setPadding(pad, pad, pad, pad);

        header = new TextView(inflater.getContext());
        header.setTextColor(TEXT);
        root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        markerRows = new LinearLayout(inflater.getContext());
        markerRows.setOrientation(LinearLayout.VERTICAL);
        root.addView(markerRows, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        infoWindowFrame = new FrameLayout(inflater.getContext());
        root.addView(infoWindowFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        shownInfoMarker = null;
        refresh();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        root = null;
        header = null;
        markerRows = null;
        infoWindowFrame = null;
        shownInfoMarker = null;
    }

    /** Redraws the panel from the map's state; does nothing while there is no view. */
    private void refresh() {
        if (root == null) {
            return;
        }
        CameraPosition camera = map.getCameraPosition();
        StringBuilder text = new StringBuilder("Map\nCamera: ")
                .append(format(camera.target))
                .append(String.format(Locale.US, "  zoom %.1f", camera.zoom));
        if (!map.getUiSettings().allGesturesEnabled) {
            text.append("\nGestures off");
        }
        if (map.myLocationEnabled) {
            text.append("\nMy location shown");
        }
        text.append(map.markers.isEmpty() ? "\nNo markers" : "\nMarkers:");
        header.setText(text);

        markerRows.removeAllViews();
        for (final Marker marker : map.markers) {
            TextView row = new TextView(root.getContext());
            row.setTextColor(TEXT);
            String title = marker.getTitle() != null ? marker.getTitle() : "(no title)";
            row.setText("\u2022 " + title + " at " + format(marker.getPosition()));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.clickMarker(marker);
                }
            });
            markerRows.addView(row);
        }

        Marker wanted = map.markers.contains(map.infoWindowMarker) ? map.infoWindowMarker : null;
        if (wanted != shownInfoMarker) {
            infoWindowFrame.removeAllViews();
            shownInfoMarker = wanted;
            View window = wanted != null ? buildInfoWindow(wanted) : null;
            if (window != null) {
                if (window.getParent() instanceof ViewGroup) {
                    ((ViewGroup) window.getParent()).removeView(window);
                }
                // The view is added as a live view, so later changes to it and its own click
                // handlers take effect. The Maps API instead draws an info window as an image
                // snapshot of the view.
                infoWindowFrame.addView(window);
            }
        }
    }

    /** Adapter's window, else adapter's contents, else a default title/snippet text, else none. */
    private View buildInfoWindow(Marker marker) {
        GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        View view = null;
        if (adapter != null) {
            view = adapter.getInfoWindow(marker);
            if (view == null) {
                // When getInfoWindow gives null, this stub shows the contents view bare in
                // infoWindowFrame. The Maps API instead places the getInfoContents view inside its
                // default info-window frame.
                view = adapter.getInfoContents(marker);
            }
        }
        if (view == null && marker.getTitle() != null) {
            TextView text = new TextView(root.getContext());
            text.setTextColor(TEXT);
            text.setBackgroundColor(Color.WHITE);
            text.setText(marker.getSnippet() != null
                    ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
            view = text;
        }
        return view;
    }

    private static String format(LatLng latLng) {
        return String.format(Locale.US, "%.6f, %.6f", latLng.latitude, latLng.longitude);
    }
}
