/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor, written from this app's calls only.
 * Only holds a Bitmap (null when a file or resource could not be decoded).
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
