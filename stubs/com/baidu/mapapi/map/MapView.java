/*
 * Stand-in for the Baidu map SDK's MapView, written from this app's calls only.
 * A plain FrameLayout: it draws no tiles, handles no gestures and shows no controls. Its BaiduMap
 * adds one ImageView child per marker (see BaiduMap). The lifecycle calls do nothing.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
