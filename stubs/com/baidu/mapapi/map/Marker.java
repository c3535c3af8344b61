/*
 * Stand-in for the Baidu map SDK's Marker, written from this app's calls only.
 * Keeps its position, icon and extra Bundle and shows the icon in its ImageView, which BaiduMap
 * adds to the MapView; it is never placed at its position on a map, but beside the other markers
 * (see MapView), where a tap at the view's place reaches it.
 */
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    private final LatLng position;
    private final ImageView view;
    private BitmapDescriptor icon;
    private Bundle extraInfo;

    Marker(LatLng position, ImageView view) {
        this.position = position;
        this.view = view;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        view.setImageBitmap(icon != null ? icon.getBitmap() : null);
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }

    /** The MapView child that shows this marker; clicking it calls the marker click listener. */
    public ImageView getView() {
        return view;
    }
}
