/*
 * Stand-in for the Baidu map SDK's SDKInitializer, written from this app's calls only.
 * It records no consent, loads no native engine, checks no key and talks to no server; initialize
 * only keeps the application context so BitmapDescriptorFactory.fromResource can read resources.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;

    public static void setAgreePrivacy(Context context, boolean agree) {
    }

    public static void initialize(Context context) {
        SDKInitializer.context = context.getApplicationContext();
    }

    public static void setCoordType(CoordType coordType) {
    }

    /** The context given to initialize, or null before it. */
    public static Context getContext() {
        return context;
    }
}
