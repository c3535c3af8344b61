/*
 * Builds the settings screen: onCreate opens the "settings" SharedPreferences, initViews binds the
 * views, fills the membership card, attaches switch and click listeners and applies dark or light
 * colors, and loadSettings then copies stored values into the switches and labels. Each switch
 * writes its own boolean key the moment it changes, and the theme and bottom-button dialogs save
 * the chosen label as a string. Rows open other screens, an email chooser or web pages. The import
 * row starts a zip picker whose result returns through onActivityResult and, after the user
 * confirms, goes to ImportUtil.
 */
package com.welbero.mynotes.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.hjq.bar.TitleBar;
import com.welbero.mynotes.R;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.manager.UserManager;
import com.welbero.mynotes.utils.ImportUtil;
import com.welbero.mynotes.utils.ThemeManager;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Bound in initViews; the listeners and loadSettings read these fields, so initViews must run
     * before either.
     */
    private Switch showTimeSwitch, showMoodSwitch, showTagSwitch, showTimeLineSwitch, showTimeDescSwitch;
    private TextView themeText, bottomButtonText, versionText, beianText;
    /**
     * Private "settings" file shared by the switch listeners, both choice dialogs and
     * loadSettings; it is assigned in onCreate before anything reads it.
     */
    private SharedPreferences preferences;
    /**
     * Request code that onActivityResult checks to recognise the zip picker's result.
     */
    private static final int PICK_ZIP_FILE = 1;
    TitleBar titleBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_settings);
        // These flags are replaced inside initViews, which sets the full flag set for the current
        // theme.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); // 使状态栏图标显示为深色
        preferences = getSharedPreferences("settings", MODE_PRIVATE);

        // initViews attaches the switch listeners before loadSettings sets the switches' starting
        // states, so those listeners already run during loading.
        initViews();
        loadSettings();
    }

    private void initViews() {
        ScrollView scrollView = findViewById(R.id.scrollView1);
        titleBar = findViewById(R.id.titleBar);
        // The title bar's back view only closes this screen.
        titleBar.getLeftView().setOnClickListener(v -> finish());

        showTimeSwitch = findViewById(R.id.showTimeSwitch);
        showMoodSwitch = findViewById(R.id.showMoodSwitch);
        showTagSwitch = findViewById(R.id.showTagSwitch);
        showTimeLineSwitch = findViewById(R.id.showTimeLineSwitch);
        showTimeDescSwitch = findViewById(R.id.showTimeDescSwitch);
        themeText = findViewById(R.id.themeText);
        bottomButtonText = findViewById(R.id.bottomButtonText);
        versionText = findViewById(R.id.versionText);
        beianText = findViewById(R.id.beianText);

        // 更新升级Pro会员卡片UI
        TextView upgradeText = findViewById(R.id.upgradeText);
        TextView upgradeButton = findViewById(R.id.upgradeButton);
        // The card's texts depend on the subscription state read when the screen is created;
        // recreate() refreshes them.
        updateUpgradeCard(upgradeText, upgradeButton);

        // 设置开关监听
        setupSwitchListeners();
        
        // 设置点击监听
        setupClickListeners();

        if (ThemeManager.isDarkMode(this)) {
            scrollView.setBackgroundColor(getResources().getColor(R.color.black));
            titleBar.setBackgroundColor(getResources().getColor(R.color.dark));
            titleBar.setLineColor(getResources().getColor(R.color.dark));
            titleBar.setTitleColor(getResources().getColor(R.color.white));
            TextView themeLabelText = findViewById(R.id.themeLabelText);
            TextView bottomButtonLabelText = findViewById(R.id.bottomButtonLabelText);
            TextView banbenLabelText = findViewById(R.id.banbenLabelText);
            TextView beianLabelText = findViewById(R.id.beianLabelText);
            TextView safeLabelText = findViewById(R.id.safeLabelText);

            TextView showTimeLabelText = findViewById(R.id.showTimeLabelText);
            TextView showMoodLabelText = findViewById(R.id.showMoodLabelText);
            TextView showTagLabelText = findViewById(R.id.showTagLabelText);
            TextView showTimeLineLabelText = findViewById(R.id.showTimeLineLabelText);
            TextView showTimeDescLabelText = findViewById(R.id.showTimeDescLabelText);
            TextView cloudLabelText = findViewById(R.id.cloudLabelText);
            TextView daoruLabelText = findViewById(R.id.daoruLabelText);
            TextView daochuLabelText = findViewById(R.id.daochuLabelText);
            TextView lianxiLabelText = findViewById(R.id.lianxiLabelText);
            TextView caozuoLabelText = findViewById(R.id.caozuoLabelText);
            TextView yinsiLabelText = findViewById(R.id.yinsiLabelText);
            TextView xieyiLabelText = findViewById(R.id.xieyiLabelText);

            themeLabelText.setTextColor(getResources().getColor(R.color.white));
            bottomButtonLabelText.setTextColor(getResources().getColor(R.color.white));
            banbenLabelText.setTextColor(getResources().getColor(R.color.white));
            beianLabelText.setTextColor(getResources().getColor(R.color.white));
            showTimeLabelText.setTextColor(getResources().getColor(R.color.white));
            showMoodLabelText.setTextColor(getResources().getColor(R.color.white));
            showTagLabelText.setTextColor(getResources().getColor(R.color.white));
            showTimeLineLabelText.setTextColor(getResources().getColor(R.color.white));
            showTimeDescLabelText.setTextColor(getResources().getColor(R.color.white));
            cloudLabelText.setTextColor(getResources().getColor(R.color.white));
            daoruLabelText.setTextColor(getResources().getColor(R.color.white));
            daochuLabelText.setTextColor(getResources().getColor(R.color.white));
            lianxiLabelText.setTextColor(getResources().getColor(R.color.white));
            caozuoLabelText.setTextColor(getResources().getColor(R.color.white));
            yinsiLabelText.setTextColor(getResources().getColor(R.color.white));
            xieyiLabelText.setTextColor(getResources().getColor(R.color.white));
            safeLabelText.setTextColor(getResources().getColor(R.color.white));
            // LAYOUT_FULLSCREEN draws the content under the transparent status bar, so the title
            // bar gets a top margin equal to the status bar height to sit below it;
            // LIGHT_STATUS_BAR is left out here so the icons stay light on the dark bar.
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            params.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(params);
        } else {
            scrollView.setBackgroundColor(getResources().getColor(R.color.white));
            titleBar.setTitleColor(getResources().getColor(R.color.black));
            titleBar.setBackgroundColor(getResources().getColor(R.color.white));
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            // Same layout as the dark branch, plus LIGHT_STATUS_BAR so the status icons are dark
            // on the white title bar.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            params.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(params);
        }
    }

    // 获取状态栏高度
    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's own dimension; getIdentifier returns 0 when it is absent, so the
        // result stays 0 and the title bar gets no extra margin.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void updateUpgradeCard(TextView upgradeText, TextView upgradeButton) {
        UserManager userManager = UserManager.getInstance(this);
        // 直接使用订阅状态判断是否是Pro用户
        boolean isProUser = userManager.isSubscriptionActive();

        if (isProUser) {
            upgradeText.setText("🎉 已解锁所有高级功能");
            upgradeButton.setText("了解更多");
            // Both branches open LoginActivity and differ only in their texts; setupClickListeners
            // later replaces this listener with one that does the same, since a view keeps a
            // single click listener.
            findViewById(R.id.upgradeButton).setOnClickListener(v -> {
                startActivity(new Intent(this, LoginActivity.class));
            });
        } else {
            upgradeText.setText("升级到Pro会员\n解锁所有高级版功能");
            upgradeButton.setText("立即升级");
            findViewById(R.id.upgradeButton).setOnClickListener(v -> {
                startActivity(new Intent(this, LoginActivity.class));
            });
        }
    }

    /**
     * Maps a product id to a display name, and any unknown id falls back to the generic name; for
     * example "yearly_pro" gives 年度会员. The expiry string is shown exactly as passed, with no
     * formatting.
     */
    private void showSubscriptionDetails(String productId, String expiryDate) {
        String productName;
        switch (productId) {
            case "monthly_pro":
                productName = "月度会员";
                break;
            case "yearly_pro":
                productName = "年度会员";
                break;
            case "lifetime_pro":
                productName = "终身会员";
                break;
            default:
                productName = "高级会员";
        }

        new AlertDialog.Builder(this)
                .setTitle("会员详情")
                .setMessage(String.format("当前会员类型：%s\n到期时间：%s", productName, expiryDate))
                .setPositiveButton("确定", null)
                .show();
    }

    private void setupSwitchListeners() {
        // Each switch saves its key as soon as it changes; apply() updates the in-memory
        // preferences at once and writes to disk in the background.
        showTimeSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                preferences.edit().putBoolean("show_time", isChecked).apply());

        showMoodSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                preferences.edit().putBoolean("show_mood", isChecked).apply());

        showTagSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                preferences.edit().putBoolean("show_tag", isChecked).apply());

        // The timeline switch also enables or disables the time-description switch; turning it off
        // leaves the stored "show_time_desc" value as it was.
        showTimeLineSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferences.edit().putBoolean("show_timeline", isChecked).apply();
            showTimeDescSwitch.setEnabled(isChecked);
        });

        showTimeDescSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                preferences.edit().putBoolean("show_time_desc", isChecked).apply());
    }

    private void setupClickListeners() {
        // 升级按钮点击
        findViewById(R.id.upgradeButton).setOnClickListener(v -> {
            startActivity(new Intent(this, LoginActivity.class));
        });

        // 主题设置
        findViewById(R.id.themeLayout).setOnClickListener(v -> showThemeDialog());

        // 底部按钮位置设置
        findViewById(R.id.bottomButtonLayout).setOnClickListener(v -> showBottomButtonDialog());

        // 云同步
        findViewById(R.id.cloudLayout).setOnClickListener(v ->{
            startActivity(new Intent(this, CloudSyncActivity.class));
        });

        // 导入数据
        findViewById(R.id.daoruLayout).setOnClickListener(v -> importData());

        // 导出数据
        findViewById(R.id.daochuLayout).setOnClickListener(v -> exportData());

        // 联系我们
        findViewById(R.id.lianxiLayout).setOnClickListener(v -> contactUs());

        // 操作说明
        findViewById(R.id.caozuoLayout).setOnClickListener(v -> showOperationGuide());

        // 隐私政策
        findViewById(R.id.yinsiLayout).setOnClickListener(v -> showPrivacyPolicy());

        // 用户协议
        findViewById(R.id.xieyiLayout).setOnClickListener(v -> showUserAgreement());

        // 备案号点击
        findViewById(R.id.beianLayout).setOnClickListener(v -> {
        });

        // Opens the security settings screen with no extras.
        findViewById(R.id.safeLayout).setOnClickListener(v -> {
            startActivity(new Intent(this, SecuritySettingsActivity.class));
        });
    }

    private void loadSettings() {
        // Defaults apply to keys never written: the first four switches start on and the
        // time-description switch starts off. A setChecked that changes a switch's state runs its
        // already attached listener, which writes the same value back and, for the timeline
        // switch, sets whether the description switch is enabled.
        showTimeSwitch.setChecked(preferences.getBoolean("show_time", true));
        showMoodSwitch.setChecked(preferences.getBoolean("show_mood", true));
        showTagSwitch.setChecked(preferences.getBoolean("show_tag", true));
        showTimeLineSwitch.setChecked(preferences.getBoolean("show_timeline", true));
        showTimeDescSwitch.setChecked(preferences.getBoolean("show_time_desc", false));

        // The labels show the saved strings; the defaults are the first theme option and the
        // middle button position offered by the dialogs below.
        themeText.setText(preferences.getString("theme", "浅色主题"));
        bottomButtonText.setText(preferences.getString("bottom_button_position", "中间"));

        // 获取应用版本号
        try {
            // Reads this app's own versionName; if the package lookup fails the label falls back
            // to "1.0".
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            versionText.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            versionText.setText("1.0");
        }
    }

    private void showThemeDialog() {
        String[] themes = {"浅色主题", "深色主题", "跟随系统"};
        new AlertDialog.Builder(this)
                .setTitle("选择主题")
                .setItems(themes, (dialog, which) -> {
                    // which is the index of the tapped row, so tapping the third row saves the
                    // string 跟随系统 itself; the stored theme values are these display labels.
                    String theme = themes[which];
                    themeText.setText(theme);
                    preferences.edit().putString("theme", theme).apply();
                    // The saved preference is applied first, then recreate() runs onCreate again
                    // so initViews recolors everything for the new mode.
                    ThemeManager.applyTheme(this);
                    recreate();
                })
                .show();
    }

    private void showBottomButtonDialog() {
        String[] positions = {"左侧", "中间", "右侧"};
        new AlertDialog.Builder(this)
                .setTitle("选择底部按钮位置")
                .setItems(positions, (dialog, which) -> {
                    String position = positions[which];
                    bottomButtonText.setText(position);
                    // Only the label and the preference change here; nothing else on this screen
                    // uses the position.
                    preferences.edit().putString("bottom_button_position", position).apply();
                })
                .show();
    }

    private void importData() {
        // GET_CONTENT limited to zip files, with CATEGORY_OPENABLE so the returned URI can be
        // opened as a stream; the result arrives in onActivityResult under PICK_ZIP_FILE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/zip");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "选择备份文件"), PICK_ZIP_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored.
        if (requestCode == PICK_ZIP_FILE && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            if (uri != null) {
                // 显示确认对话框
                new AlertDialog.Builder(this)
                        .setTitle("确认导入")
                        .setMessage("导入新数据将会追加到现有数据中，是否继续？")
                        .setPositiveButton("确定", (dialog, which) -> {
                            // Runs the import directly in the dialog callback with a new DiaryDao
                            // for each import; the returned boolean decides which toast is shown.
                            if (ImportUtil.importDiaries(this, uri, 
                                    new DiaryDao(new DatabaseHelper(this)))) {
                                Toast.makeText(this, "导入成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(this, "导入失败", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        }
    }

    private void exportData() {
        startActivity(new Intent(this, ExportActivity.class));
    }

    private void contactUs() {
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps, and the subject line
        // is filled in beforehand.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:feedback@docs.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "超级日记 - 用户反馈");
        startActivity(Intent.createChooser(intent, "联系我们"));
    }

    private void showOperationGuide() {
        // The catch turns any failure to start the web page screen into a toast; the privacy and
        // agreement rows below have no such guard.
        try {
            Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
            intent.putExtra("url", "http://docs.example/guide.html");
            intent.putExtra("title", "操作指南");
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开操作说明页面", Toast.LENGTH_SHORT).show();
        }
    }

    private void showPrivacyPolicy() {
        // The page address and title are passed as "url" and "title" extras to WebViewActivity.
        Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
        intent.putExtra("url", "http://docs.example/privacy.html");
        intent.putExtra("title", "隐私政策");
        startActivity(intent);
    }

    private void showUserAgreement() {
        Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
        intent.putExtra("url", "http://docs.example/terms.html");
        intent.putExtra("title", "用户协议");
        startActivity(intent);
    }

}
