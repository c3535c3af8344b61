/*
 * Stand-in for the Baidu map SDK's MapStatusUpdateFactory, written from this app's calls only.
 * Only newMapStatus, the one the app calls.
 */
package com.baidu.mapapi.map;

public class MapStatusUpdateFactory {

    public static MapStatusUpdate newMapStatus(MapStatus mapStatus) {
        return new MapStatusUpdate(mapStatus);
    }
}
