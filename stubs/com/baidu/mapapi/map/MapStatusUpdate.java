/*
 * Stand-in for the Baidu map SDK's MapStatusUpdate, written from this app's calls only.
 * Only carries the MapStatus that BaiduMap.animateMapStatus records.
 */
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
    final MapStatus mapStatus;

    MapStatusUpdate(MapStatus mapStatus) {
        this.mapStatus = mapStatus;
    }
}
