/*
 * Stand-in for the Baidu location SDK's LocationClient, written from this app's calls only.
 * start() hands on to Android's LocationManager: it takes the last known GPS, else network,
 * location and posts it once as a BDLocation to the registered listeners on the main thread.
 * With none known, or without permission (SecurityException, logged), no callback comes. It asks
 * for no fresh fix, repeats nothing, ignores the options (no coordinate conversion: the values
 * stay as Android reports them), resolves no address and contacts no server.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static final String TAG = "LocationClient";

    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private boolean started;

    /**
     * This constructor never throws; the Baidu SDK's constructor throws when consent was not first
     * given through setAgreePrivacy, and this stub does not record that consent.
     */
    public LocationClient(Context context) throws Exception {
        this.context = context;
    }

    public static void setAgreePrivacy(boolean agree) {
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last;
        try {
            last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) {
                last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
            return;
        }
        if (last == null) {
            return;
        }
        BDLocation location = new BDLocation(last.getLatitude(), last.getLongitude());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!started) {
                return;
            }
            for (BDLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(location);
            }
        });
    }

    /** A location not yet delivered is dropped. */
    public void stop() {
        started = false;
    }
}
