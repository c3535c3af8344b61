/*
 * Stand-in for the Baidu map SDK's Overlay, written from this app's calls only.
 * Only the common type that BaiduMap.addOverlay returns; Marker is the only kind.
 */
package com.baidu.mapapi.map;

public abstract class Overlay {
}
