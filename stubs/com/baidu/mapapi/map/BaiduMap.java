/*
 * Stand-in for the Baidu map SDK's BaiduMap, written from this app's calls only.
 * No rendering, projection, animation, location layer or map types: it keeps the markers it is
 * given and the last map status it is sent. Each marker shows its icon as an ImageView child of
 * the MapView (tagged with the Marker, sized to its icon; MapView lays them side by side from the
 * top-left corner, wrapping), so each can be seen and tapped on its own; clicking that view calls
 * the registered OnMarkerClickListener. For tests: getMarkers(), Marker.getView(), getMapStatus().
 */
package com.baidu.mapapi.map;

import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView mapView;
    private final List<Marker> markers = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private MapStatus mapStatus = new MapStatus.Builder().build();

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setMapType(int type) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Only MarkerOptions are known; the result is always a Marker. */
    public Overlay addOverlay(OverlayOptions options) {
        // A non-marker OverlayOptions fails here with a ClassCastException, whereas the Baidu SDK
        // draws polylines, polygons, text and other overlays from their options.
        MarkerOptions markerOptions = (MarkerOptions) options;
        ImageView view = new ImageView(mapView.getContext());
        Marker marker = new Marker(markerOptions.position, view);
        marker.setIcon(markerOptions.icon);
        view.setTag(marker);
        view.setOnClickListener(v -> {
            if (markerClickListener != null) {
                markerClickListener.onMarkerClick(marker);
            }
        });
        markers.add(marker);
        mapView.addView(view);
        return marker;
    }

    /** Removes every marker and its view. */
    public void clear() {
        for (Marker marker : markers) {
            mapView.removeView(marker.getView());
        }
        markers.clear();
    }

    /** Takes the new status at once. */
    public void animateMapStatus(MapStatusUpdate update) {
        mapStatus = update.mapStatus;
    }

    /** The last status sent; before any, a status with a null target and zoom 0. */
    public MapStatus getMapStatus() {
        return mapStatus;
    }

    /** The markers on the map, in the order they were added (a copy). */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }
}
