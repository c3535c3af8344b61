/*
 * Stand-in for the Baidu map SDK's OverlayOptions, written from this app's calls only.
 * Only the common type that BaiduMap.addOverlay takes; MarkerOptions is the only kind.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
