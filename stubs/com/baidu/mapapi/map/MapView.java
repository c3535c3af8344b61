/*
 * Stand-in for the Baidu map SDK's MapView, written from this app's calls only.
 * A plain wrapping FlexboxLayout: it draws no tiles, handles no gestures and shows no controls. Its
 * BaiduMap adds one ImageView child per marker (see BaiduMap); with no projection, the children are
 * laid out side by side from the top-left corner at their own size, wrapping into rows. The
 * lifecycle calls do nothing.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;

public class MapView extends FlexboxLayout {
    private final BaiduMap map = new BaiduMap(this);

    public MapView(Context context) {
        super(context);
        setFlexWrap(FlexWrap.WRAP);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlexWrap(FlexWrap.WRAP);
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
