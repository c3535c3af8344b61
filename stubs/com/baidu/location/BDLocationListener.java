/*
 * Stand-in for the Baidu location SDK's BDLocationListener, written from this app's calls only.
 * The callback LocationClient calls on the main thread with the last known location.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
