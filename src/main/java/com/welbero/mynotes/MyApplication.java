/*
 * Sets up app-wide state when the process starts: it turns off Glide disk and memory caching,
 * writes first-launch display defaults to the "settings" preferences, applies the theme, and
 * starts the WeChat login and Baidu location and map SDKs only once "privacy_agreed" is true in
 * "app_settings". The static instance is set at the start of onCreate, and the static helpers use
 * it to reach preferences. initSDKsAfterPrivacyAgreed lets the consent flow start the SDKs later,
 * and the privacyAgreed flag stops them from being set up twice in one process.
 */
package com.welbero.mynotes;

import android.app.Application;
import android.content.SharedPreferences;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.welbero.mynotes.utils.ThemeManager;
import com.welbero.mynotes.wxapi.WXLoginHelper;

public class MyApplication extends Application {

    private static MyApplication instance;
    /**
     * Loaded from preferences in onCreate and set by initSDKsAfterPrivacyAgreed; while true, a
     * later call to that method does nothing.
     */
    private static boolean privacyAgreed = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so getInstance and the static helpers work for the rest of startup.
        instance = this;

        // 禁用Glide缓存
        Glide.with(this)
                .setDefaultRequestOptions(
                        new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                );

        // 初始化默认设置
        initDefaultSettings();
        ThemeManager.applyTheme(this);

        // 检查是否已同意隐私协议
        SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        privacyAgreed = prefs.getBoolean("privacy_agreed", false);

        // 仅在已获得同意时才初始化SDK
        if (privacyAgreed) {
            initSDKs();
        }
    }

    /**
     * 检查指定功能是否已启用
     * @param feature 功能标识: "weather", "map", "location", "cloud_sync"
     * @return 是否已启用
     */
    public static boolean isFeatureEnabled(String feature) {
        if (instance == null) return false;
        SharedPreferences prefs = instance.getSharedPreferences("app_settings", MODE_PRIVATE);
        // Reads the stored consent on each call, not the cached flag. Example: without consent,
        // "map" returns false, while "notes" returns true.
        boolean agreed = prefs.getBoolean("privacy_agreed", false);
        if (agreed) return true;
        // 未同意隐私协议时，以下功能不可用，其余功能可用
        switch (feature) {
            case "weather":
            case "map":
            case "location":
            case "cloud_sync":
                return false;
            default:
                return true;
        }
    }

    /**
     * 隐私协议已同意后调用，初始化所有第三方SDK
     */
    public static void initSDKsAfterPrivacyAgreed() {
        // Returns early if the SDKs already started or onCreate has not run; the flag is set
        // before initSDKs, so a repeated call returns at once.
        if (privacyAgreed || instance == null) return;
        privacyAgreed = true;
        instance.initSDKs();
    }

    /**
     * Privacy consent reaches both Baidu SDKs before SDKInitializer.initialize is called.
     */
    private void initSDKs() {
        // 微信登录
        WXLoginHelper.getInstance().init(this);

        // 百度定位SDK隐私合规
        LocationClient.setAgreePrivacy(true);

        // 百度地图SDK隐私合规
        SDKInitializer.setAgreePrivacy(this, true);
        // 百度地图SDK初始化
        SDKInitializer.initialize(this);
        // 设置坐标系为百度坐标系（BD09LL）
        SDKInitializer.setCoordType(CoordType.BD09LL);
    }

    private void initDefaultSettings() {
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // 检查是否是首次启动
        if (!prefs.contains("is_first_launch")) {
            // 首次启动，设置默认值
            editor.putBoolean("is_first_launch", false)
                    .putBoolean("show_time", true)
                    .putBoolean("show_mood", true)
                    .putBoolean("show_tag", true)
                    .putBoolean("show_timeline", true)
                    .putBoolean("show_time_desc", false)
                    .putBoolean("show_location", true)
                    .putBoolean("show_weather", true)
                    .putString("theme", "浅色主题")
                    .putString("bottom_button_position", "右侧")
                    .apply();
        }
    }

    public static MyApplication getInstance() {
        return instance;
    }
}
