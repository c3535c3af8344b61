/*
 * Sets up the app's main screen: first-time privacy consent, three tabbed fragments, and remote
 * feature flags. onCreate reads a consent flag; without it, no layout is set until the user
 * answers the privacy dialog. The user can also pick limited mode, which builds the same UI but
 * leaves consent unset. Once a path is chosen, initializeApp builds the tabs and getAppConfig
 * copies server flags into a local preferences file. The fragment fields and activeFragment are
 * shared between the tab listener and updateMapFragment, so activeFragment must always point at an
 * instance that was actually added.
 */
package com.welbero.mynotes.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welbero.mynotes.MyApplication;
import com.welbero.mynotes.R;
import com.welbero.mynotes.fragment.MainFragment;
import com.welbero.mynotes.fragment.MapFragment;
import com.welbero.mynotes.fragment.SettingFragment;
import com.welbero.mynotes.network.ApiService;

public class HomeActivity extends AppCompatActivity {
    /**
     * Key in the "app_settings" file. It becomes true only through the Agree button; limited mode
     * writes false, so the privacy dialog returns on every launch until the user agrees.
     */
    private static final String PRIVACY_AGREED = "privacy_agreed";
    public MainFragment mainFragment;
    public MapFragment mapFragment;
    public SettingFragment settingFragment;
    /**
     * The visible tab. The tab listener hides this instance before showing another, so a stale
     * reference would leave two fragments visible.
     */
    private Fragment activeFragment;
    private SharedPreferences preferences;

    public MainFragment getMainFragment() {
        return mainFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Transparent bars show the content drawn behind them.
        getWindow().setStatusBarColor(Color.TRANSPARENT); // 透明
        getWindow().setNavigationBarColor(Color.TRANSPARENT); // 透明

        // Assigned before any dialog is shown, because the dialog button handlers write through
        // this field.
        preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        boolean isAgreed = preferences.getBoolean(PRIVACY_AGREED, false);

        // No setContentView runs on this branch; the screen stays empty until a dialog button
        // calls initializeApp.
        if (!isAgreed) {
            showPrivacyDialog();
        } else {
            initializeApp();
            getAppConfig();
        }
    }

    /**
     * Fire-and-forget fetch; nothing waits on it. Results only land in the "app_config"
     * preferences, so readers see new values on their next read rather than immediately.
     */
    private void getAppConfig() {
        ApiService.getAppConfig(getBaseContext(), new ApiService.Callback<org.json.JSONObject>() {
            @Override
            public void onSuccess(org.json.JSONObject jsonObject) {
                try {
                    // A missing "success" key throws and is caught below. A false value writes
                    // nothing, keeping the earlier stored flags.
                    if (jsonObject.getBoolean("success")) {
                        org.json.JSONObject configs = jsonObject.getJSONObject("configs");

                        // Each key is written only when present in configs, so a key the server
                        // omits keeps whatever an earlier fetch stored.
                        SharedPreferences.Editor editor = getSharedPreferences("app_config", MODE_PRIVATE).edit();
                        
                        if (configs.has("show_alipay")) {
                            org.json.JSONObject showAlipay = configs.getJSONObject("show_alipay");
                            editor.putBoolean("show_alipay", parseConfigBoolean(showAlipay.getString("value")));
                        }
                        
                        if (configs.has("show_wechat_pay")) {
                            org.json.JSONObject showWeChatPay = configs.getJSONObject("show_wechat_pay");
                            editor.putBoolean("show_wechat_pay", parseConfigBoolean(showWeChatPay.getString("value")));
                        }
                        
                        if (configs.has("show_subscription_page")) {
                            org.json.JSONObject showSubscriptionPage = configs.getJSONObject("show_subscription_page");
                            editor.putBoolean("show_subscription_page", parseConfigBoolean(showSubscriptionPage.getString("value")));
                        }
                        
                        if (configs.has("show_weather_feature")) {
                            org.json.JSONObject showWeatherFeature = configs.getJSONObject("show_weather_feature");
                            editor.putBoolean("show_weather_feature", parseConfigBoolean(showWeatherFeature.getString("value")));
                        }
                        
                        if (configs.has("show_location_feature")) {
                            org.json.JSONObject showLocationFeature = configs.getJSONObject("show_location_feature");
                            editor.putBoolean("show_location_feature", parseConfigBoolean(showLocationFeature.getString("value")));
                        }
                        
                        if (configs.has("maintenance_mode")) {
                            org.json.JSONObject maintenanceMode = configs.getJSONObject("maintenance_mode");
                            editor.putBoolean("maintenance_mode", parseConfigBoolean(maintenanceMode.getString("value")));
                        }
                        
                        if (configs.has("android_latest_version")) {
                            org.json.JSONObject latestVersion = configs.getJSONObject("android_latest_version");
                            // Kept as the raw string, and stored under "latest_version" rather
                            // than the server's key name.
                            editor.putString("latest_version", latestVersion.getString("value"));
                        }
                        
                        if (configs.has("force_update")) {
                            org.json.JSONObject forceUpdate = configs.getJSONObject("force_update");
                            editor.putBoolean("force_update", parseConfigBoolean(forceUpdate.getString("value")));
                        }
                        
                        // Reached only if every present entry parsed. Any exception above skips
                        // apply, so a bad response discards all of this fetch's edits instead of
                        // saving part of them.
                        editor.apply();
                        
                        android.util.Log.d("AppConfig", "配置信息已更新");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    android.util.Log.e("AppConfig", "配置解析错误: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                android.util.Log.e("AppConfig", "获取配置失败: " + error);
            }
        });
    }
    
    /**
     * "1" and any casing of "true" give true; "0", "yes", "" and null give false, since neither
     * check throws.
     */
    private boolean parseConfigBoolean(String value) {
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    private void showPrivacyDialog() {
        new AlertDialog.Builder(this)
                .setTitle("隐私政策")
                .setMessage("欢迎使用超级日记！我们非常重视您的个人信息和隐私保护。\n\n" +
                        "本应用需要收集以下信息以提供服务：\n" +
                        "1. 设备标识符（AndroidID）：用于区分不同设备\n" +
                        "2. 位置信息：用于日记位置标记和地图功能\n\n" +
                        "我们使用的百度地图SDK也会收集相关信息。\n\n" +
                        "您可以阅读完整的《隐私政策》了解详情。")
                .setPositiveButton("同意", (dialog, which) -> {
                    // Persisting first means the next launch skips the dialog and goes straight to
                    // initializeApp.
                    preferences.edit().putBoolean(PRIVACY_AGREED, true).apply();
                    getAppConfig();
                    initializeApp();
                    // Only the Agree path starts the SDKs; limited mode never calls this.
                    MyApplication.initSDKsAfterPrivacyAgreed();
                })
                .setNegativeButton("不同意", (dialog, which) -> {
                    showLimitedFeaturesDialog();
                })
                .setNeutralButton("查看完整隐私政策", (dialog, which) -> {
                    android.content.Intent intent = new android.content.Intent(this, WebViewActivity.class);
                    intent.putExtra("url", "http://app.example/privacy.html");
                    intent.putExtra("title", "隐私政策");
                    startActivity(intent);
                    // Button clicks dismiss the dialog, and it is not cancelable. Showing it again
                    // keeps the choice pending when the user returns from the policy page.
                    showPrivacyDialog(); // 重新显示对话框
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Swaps in a replacement map fragment. If the map tab is showing, activeFragment follows the
     * new instance, so the next tab switch hides the fragment that is actually visible.
     */
    public void updateMapFragment(MapFragment fragment) {
        if (activeFragment == mapFragment) {
            activeFragment = fragment;
        }
        this.mapFragment = fragment;
    }

    private void showLimitedFeaturesDialog() {
        new AlertDialog.Builder(this)
                .setTitle("功能限制提示")
                .setMessage("您已选择不同意隐私政策。\n\n" +
                        "这将导致以下功能无法使用：\n" +
                        "1. 地图和位置标记功能\n" +
                        "2. 云同步功能\n" +
                        "3. 天气信息\n\n" +
                        "您仍然可以使用基本的日记记录功能，但体验将受到限制。\n\n" +
                        "您可以随时在设置中更改此选项。")
                .setPositiveButton("继续使用（功能受限）", (dialog, which) -> {
                    // Writing false keeps the dialog coming back on later launches. The UI is
                    // still built, but the SDK initialization from the Agree path is skipped.
                    preferences.edit().putBoolean(PRIVACY_AGREED, false).apply();
                    getAppConfig();
                    initializeApp();
                })
                .setNegativeButton("重新考虑", (dialog, which) -> {
                    showPrivacyDialog();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Builds the tab UI. It creates new fragment instances on every call and replaces the public
     * fields, so earlier references become stale.
     */
    private void initializeApp() {
        setContentView(R.layout.activity_home);
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);

        mainFragment = new MainFragment();
        mapFragment = new MapFragment();
        settingFragment = new SettingFragment();

        // Map and settings are added hidden so all three tabs are created up front. Main is added
        // last and stays visible. Fragments restored into a recreated activity are removed first.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Also clears fragments from an earlier call in this activity, so containers never hold
        // duplicate tabs.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            transaction.remove(restored);
        }
        transaction
                .add(R.id.fragment_container, settingFragment).hide(settingFragment)
                .add(R.id.fragment_container, mapFragment).hide(mapFragment)
                .add(R.id.fragment_container, mainFragment)
                .commit();

        // Must match the one fragment left unhidden above, because the listener's first hide acts
        // on it.
        activeFragment = mainFragment;

        bottomNavigationView.setOnItemSelectedListener(item -> {
            Fragment selectedFragment = null;

            if (item.getItemId() == R.id.navigation_home) {
                selectedFragment = mainFragment;
            } else if (item.getItemId() == R.id.navigation_map) {
                selectedFragment = mapFragment;
            } else if (item.getItemId() == R.id.navigation_settings) {
                selectedFragment = settingFragment;
            }

            // Reselecting the current tab or an unknown item id changes nothing.
            if (selectedFragment != null && selectedFragment != activeFragment) {
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .hide(activeFragment)
                        .show(selectedFragment)
                        .commit();
                activeFragment = selectedFragment;
            }

            // Returning true lets the navigation view mark the item as selected, even when no
            // transaction ran.
            return true;
        });
    }
}
