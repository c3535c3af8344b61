/*
 * Settings screen that turns cloud sync on or off and shows sync progress. The switch state is
 * stored under the "cloud_sync_enabled" key of the private "settings" preferences. Turning it on
 * requires a login, starts the sync manager and runs one sync at once; turning it off stops the
 * manager. Progress arrives as CloudSyncEvent objects through EventBus, received only between
 * onStart and onStop, and is written into a status text. The title bar's right text shows the
 * login state and is refreshed in onCreate and on every resume.
 */
package com.welbero.mynotes.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.hjq.bar.TitleBar;
import com.welbero.mynotes.R;
import com.welbero.mynotes.event.CloudSyncEvent;
import com.welbero.mynotes.manager.CloudSyncManager;
import com.welbero.mynotes.manager.UserManager;
import com.welbero.mynotes.utils.ThemeManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CloudSyncActivity extends AppCompatActivity{


    TitleBar titleBar;
    /**
     * Opened in onCreate before initViews and loadSettings, which both depend on it.
     */
    private SharedPreferences preferences;



    private Switch cloudSyncSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_cloud_sync);


        // These flags are replaced by the setSystemUiVisibility calls in initViews, which run
        // right after.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Order matters: the switch listener is installed here before loadSettings calls
        // setChecked. Restoring a stored true therefore runs the listener, which starts the sync
        // manager and a sync each time the screen is created.
        initViews();
        loadSettings();
    }

    private void initViews() {
        titleBar = findViewById(R.id.titleBar);
        // Tapping the login-state text does something only when logged out; when logged in the tap
        // does nothing.
        titleBar.getRightView().setOnClickListener(v -> {
            if (!isLoggedIn()) {
                showLoginDialog();
            }
        });

        titleBar.getLeftView().setOnClickListener(v -> finish());

        cloudSyncSwitch = findViewById(R.id.cloudSyncSwitch);
        cloudSyncSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Calling setChecked(false) here re-enters this listener with isChecked false, which
            // stores false and calls stopSync before the dialog is shown.
            if (isChecked && !isLoggedIn()) {
                cloudSyncSwitch.setChecked(false);
                showLoginDialog();
                return;
            }

            preferences.edit().putBoolean("cloud_sync_enabled", isChecked).apply();
            if (isChecked) {
                // 开启同步，启动同步服务并立即同步
                CloudSyncManager.getInstance(this).startSync(this);
                CloudSyncManager.getInstance(this).performSync();
            } else {
                // 关闭同步，只停止同步服务
                CloudSyncManager.getInstance(this).stopSync(this);
            }
        });

        if (ThemeManager.isDarkMode(this)) {
            titleBar.setBackgroundColor(getResources().getColor(R.color.dark));
            titleBar.setTitleColor(getResources().getColor(R.color.white));
            titleBar.setLineColor(getResources().getColor(R.color.black));
            titleBar.setRightTitleColor(getResources().getColor(R.color.white));

            // A transparent status bar plus LAYOUT_FULLSCREEN lets the layout draw under the
            // status bar, so the title bar gets a top margin of the status bar height to stay
            // clear of it.
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            // The cast requires the title bar's parent layout to supply margin layout params.
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            params.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(params);
        } else {
            titleBar.setTitleColor(getResources().getColor(R.color.black));
            titleBar.setBackgroundColor(getResources().getColor(R.color.white));
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            params.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(params);
        }
    }

    private int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimension by name. An id of 0 means it was not
        // found, and the method then returns 0 so no margin is added.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so events update the views only while
        // the screen is visible, with one registration per start.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A login made from this screen's dialog shows when the user comes back.
        titleBar.getRightView().setText(isLoggedIn() ? "已登录" : "未登录");
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode runs the handler on the UI thread, so it can touch views even when a
     * background sync posts the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloudSyncEvent(CloudSyncEvent event) {
        switch (event.getSyncType()) {
            case UPLOAD:
                updateSyncStatus("正在上传数据...");
                break;
            case DOWNLOAD:
                updateSyncStatus("正在下载数据...");
                break;
            case IMAGE:
                // A total of 0 leaves the previous status text in place. For progress 3 and total
                // 10 the text ends in (3/10).
                if (event.getTotal() > 0) {
                    updateSyncStatus(String.format("正在同步图片(%d/%d)...",
                            event.getProgress(), event.getTotal()));
                }
                break;
            case COMPLETE:
                updateSyncStatus(event.isSuccess() ? "同步完成" : "同步失败: " + event.getMessage());
                // Unchecking the switch runs its listener, which stores false and stops the sync
                // manager.
                if (!event.isSuccess() && event.getMessage().contains("订阅已过期")) {
                    // 如果是订阅过期错误，关闭同步开关
                    cloudSyncSwitch.setChecked(false);
                }
                break;
        }
    }

    private void updateSyncStatus(String status) {
        // The view is looked up on each update instead of being kept in a field.
        TextView syncStatusText = findViewById(R.id.syncStatusText);
        syncStatusText.setText(status);
        Log.d("TAG", "updateSyncStatus: " + status);
    }

    private void loadSettings() {
        // 更新登录状态显示
        boolean isLoggedIn = isLoggedIn();
        titleBar.getRightView().setText(isLoggedIn ? "已登录" : "未登录");
        
        // 加载云同步设置
        boolean cloudSyncEnabled = preferences.getBoolean("cloud_sync_enabled", false);
        // Setting true fires the listener from initViews. If the user is no longer logged in, it
        // reverts to false, saves false and opens the login dialog.
        cloudSyncSwitch.setChecked(cloudSyncEnabled);
    }

    private boolean isLoggedIn() {
        // Login state is read from UserManager on each call, so a login finished in LoginActivity
        // is seen on the next check.
        return UserManager.getInstance(this).isLoggedIn();
    }

    private void showLoginDialog() {
        // The negative button has no listener and only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("登录")
                .setMessage("请先登录以使用云同步功能")
                .setPositiveButton("确定", (dialog, which) -> {
                    // LoginActivity opens on top of this screen, and onResume updates the login
                    // label when the user returns.
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                })
                .setNegativeButton("取消", null)
                .show();
    }


}
