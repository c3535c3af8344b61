/*
 * Stand-in for the Baidu map SDK's LatLng, written from this app's calls only.
 * A plain value pair; no coordinate system conversion, no range checks.
 */
package com.baidu.mapapi.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

}
