/*
 * Builds the settings screen. onCreateView opens the private "settings" preferences, registers the
 * file-picker launcher, binds and colours the views, and then loadSettings copies the stored
 * values into the switches and labels. Switch listeners and dialog callbacks write each change
 * straight back to those preferences, and onResume runs loadSettings again so values changed
 * elsewhere show up. Rows either open other activities (login, sync, export, security, web pages)
 * or handle import, privacy consent and account removal here through confirmation dialogs. The
 * UserManager singleton supplies login and subscription state, which sets the upgrade card text
 * and whether the account-removal row is shown.
 */
package com.welbero.mynotes.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hjq.bar.TitleBar;
import com.welbero.mynotes.MyApplication;
import com.welbero.mynotes.R;
import com.welbero.mynotes.activity.CloudSyncActivity;
import com.welbero.mynotes.activity.ExportActivity;
import com.welbero.mynotes.activity.HomeActivity;
import com.welbero.mynotes.activity.LoginActivity;
import com.welbero.mynotes.activity.SecuritySettingsActivity;
import com.welbero.mynotes.activity.WebViewActivity;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.manager.UserManager;
import com.welbero.mynotes.utils.ImportUtil;
import com.welbero.mynotes.utils.ThemeManager;

public class SettingFragment extends Fragment {
    private static final int PICK_ZIP_FILE = 1;

    /**
     * Holds every display switch value and the theme and bottom-button choices. It is assigned in
     * onCreateView before any view is bound, because loadSettings and all the listeners read it.
     */
    private SharedPreferences preferences;

    private Switch showTimeSwitch;
    private Switch showMoodSwitch;
    private Switch showTagSwitch;
    private Switch showTimeLineSwitch;
    private Switch showTimeDescSwitch;
    private TextView themeText;
    private TextView bottomButtonText;
    private TextView versionText;
    private TextView beianText;

    /**
     * Visible only while a user is logged in. loadSettings sets its visibility on every resume and
     * again after logout.
     */
    LinearLayout logoutAccountLayout;

    TextView upgradeText;
    TextView upgradeButton;

    /**
     * Registered from onCreateView because registerForActivityResult must be called before the
     * fragment is started. Registering it later, for example inside a click handler, would throw.
     */
    private ActivityResultLauncher<String> importFileLauncher;
    TitleBar titleBar;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_setting, container, false);
        // The order matters: preferences must exist before loadSettings reads them, and initViews
        // must bind the fields that loadSettings then fills.
        preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        registerActivityResultLaunchers();
        initViews(root);
        loadSettings();
        return root;
    }

    @Override
    public void onResume() {
        // Reloading on resume also refreshes the logout row and the switches. Coming back from the
        // login or security screens therefore shows current state without rebuilding the view.
        super.onResume();
        // 每次fragment恢复时重新加载设置
        loadSettings();
    }

    /**
     * Binds every field that loadSettings and the listeners use later. The theme block at the end
     * recolours the page, title bar and fixed labels, and pushes the title bar below the status
     * bar.
     */
    private void initViews(View root) {
        ScrollView scrollView =root.findViewById(R.id.scrollView1);
        titleBar=root.findViewById(R.id.titleBar);
        // Hides the title bar's left view so no back control appears on this screen.
        titleBar.getLeftView().setVisibility(View.GONE);
        logoutAccountLayout = root.findViewById(R.id.logoutAccountLayout);
        showTimeSwitch = root.findViewById(R.id.showTimeSwitch);
        showMoodSwitch = root.findViewById(R.id.showMoodSwitch);
        showTagSwitch = root.findViewById(R.id.showTagSwitch);
        showTimeLineSwitch = root.findViewById(R.id.showTimeLineSwitch);
        showTimeDescSwitch = root.findViewById(R.id.showTimeDescSwitch);
        themeText = root.findViewById(R.id.themeText);
        bottomButtonText = root.findViewById(R.id.bottomButtonText);
        versionText = root.findViewById(R.id.versionText);
        beianText = root.findViewById(R.id.beianText);

        upgradeText = root.findViewById(R.id.upgradeText);
        upgradeButton = root.findViewById(R.id.upgradeButton);

        // 根据会员状态更新UI
        updateUpgradeCard(upgradeText, upgradeButton);

        // Listeners are attached before loadSettings runs. Any first setChecked call that changes
        // a switch's state fires them, and they write the same value back.
        setupSwitchListeners();
        setupClickListeners(root);


        // The dark branch uses a black page, a dark title bar and white label text. Both branches
        // make the status bar transparent and let the layout draw under it, so the title bar needs
        // a top margin equal to the status bar height to stay uncovered.
        if (ThemeManager.isDarkMode(getContext())) {
            scrollView.setBackgroundColor(getResources().getColor(R.color.black));
            titleBar.setBackgroundColor(getResources().getColor(R.color.dark));
            titleBar.setLineColor(getResources().getColor(R.color.dark));
            titleBar.setTitleColor(getResources().getColor(R.color.white));


            // These labels are looked up only in dark mode, because the light branch leaves them
            // with their layout colours.
            TextView theme_label = root.findViewById(R.id.themeLabelText);
            TextView bottom_button_label = root.findViewById(R.id.bottomButtonLabelText);
            TextView banben_label = root.findViewById(R.id.banbenLabelText);
            TextView beian_label = root.findViewById(R.id.beianLabelText);
            TextView safe_label = root.findViewById(R.id.safeLabelText);
            TextView show_time_label = root.findViewById(R.id.showTimeLabelText);
            TextView show_mood_label = root.findViewById(R.id.showMoodLabelText);
            TextView show_tag_label = root.findViewById(R.id.showTagLabelText);
            TextView show_timeline_label = root.findViewById(R.id.showTimeLineLabelText);
            TextView show_timedesc_label = root.findViewById(R.id.showTimeDescLabelText);
            TextView cloud_label = root.findViewById(R.id.cloudLabelText);
            TextView daoru_label = root.findViewById(R.id.daoruLabelText);
            TextView daochu_label = root.findViewById(R.id.daochuLabelText);
            TextView lianxi_label = root.findViewById(R.id.lianxiLabelText);
            TextView caozuo_label = root.findViewById(R.id.caozuoLabelText);
            TextView yinsi_label = root.findViewById(R.id.yinsiLabelText);
            TextView xieyi_label = root.findViewById(R.id.xieyiLabelText);
            theme_label.setTextColor(getResources().getColor(R.color.white));
            bottom_button_label.setTextColor(getResources().getColor(R.color.white));
            banben_label.setTextColor(getResources().getColor(R.color.white));
            beian_label.setTextColor(getResources().getColor(R.color.white));
            show_time_label.setTextColor(getResources().getColor(R.color.white));
            show_mood_label.setTextColor(getResources().getColor(R.color.white));
            show_tag_label.setTextColor(getResources().getColor(R.color.white));
            show_timeline_label.setTextColor(getResources().getColor(R.color.white));
            show_timedesc_label.setTextColor(getResources().getColor(R.color.white));
            cloud_label.setTextColor(getResources().getColor(R.color.white));
            daoru_label.setTextColor(getResources().getColor(R.color.white));
            daochu_label.setTextColor(getResources().getColor(R.color.white));
            lianxi_label.setTextColor(getResources().getColor(R.color.white));
            caozuo_label.setTextColor(getResources().getColor(R.color.white));
            yinsi_label.setTextColor(getResources().getColor(R.color.white));
            xieyi_label.setTextColor(getResources().getColor(R.color.white));
            safe_label.setTextColor(getResources().getColor(R.color.white));
            // 设置状态栏为透明
            getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            // 修改Toolbar的布局参数，增加顶部边距以避开状态栏
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            layoutParams.topMargin = getStatusBarHeight(); // 获取状态栏高度
            // Setting the params again requests a new layout so the changed top margin takes
            // effect. The cast assumes the title bar's parent supplies margin-capable params.
            titleBar.setLayoutParams(layoutParams);
        } else {
            // 明亮模式，恢复默认样式
            scrollView.setBackgroundColor(getResources().getColor(R.color.white));
            titleBar.setTitleColor(getResources().getColor(R.color.black));
            titleBar.setBackgroundColor(getResources().getColor(R.color.white));

            // 设置状态栏为透明
            getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR is added only here, which gives dark status-bar
            // icons on the white page. The dark branch leaves it out so the icons stay light.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            // 修改Toolbar的布局参数，增加顶部边距以避开状态栏
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            layoutParams.topMargin = getStatusBarHeight(); // 获取状态栏高度
            titleBar.setLayoutParams(layoutParams);
        }

    }

    // 获取状态栏高度的方法
    private int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimen by name. getIdentifier returns 0 when no
        // such resource exists, so the result stays 0 and the title bar gets no extra margin.
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void registerActivityResultLaunchers() {
        // GetContent opens the system picker for the MIME type passed to launch. The callback
        // receives null when the user backs out, and nothing happens in that case.
        importFileLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    if (uri != null) {
                        new AlertDialog.Builder(getContext())
                                .setTitle("确认导入")
                                .setMessage("导入新数据将会追加到现有数据中，是否继续？")
                                .setPositiveButton("确定", (dialog, which) -> {
                                    // 以追加模式导入
                                    DiaryDao diaryDao = new DiaryDao(new DatabaseHelper(getContext()));
                                    // A new DatabaseHelper and DiaryDao are built for each import,
                                    // and ImportUtil's boolean result alone picks the toast. The
                                    // import runs inside the dialog's click handler, so the toast
                                    // appears only after it returns.
                                    boolean success = ImportUtil.importDiaries(getContext(), uri, diaryDao);
                                    if (success) {
                                        Toast.makeText(getContext(), "导入成功", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getContext(), "导入失败", Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                    }
                });
    }

    // 更新升级卡片显示
    private void updateUpgradeCard(TextView titleText, TextView upgradeButton) {
        // Subscription state picks the card. Active subscribers see an unlocked message with a
        // learn-more button; everyone else sees an upgrade prompt whose title text is itself
        // clickable and opens LoginActivity.
        UserManager userManager = UserManager.getInstance(getContext());

        if (userManager.isSubscriptionActive()) {
            // 已经是Pro会员
            titleText.setText("🎉 已解锁所有高级功能");
            upgradeButton.setText("了解更多");
            upgradeButton.setOnClickListener(v -> {
                startActivity(new Intent(getActivity(), LoginActivity.class));
            });
        } else {
            // 不是Pro会员
            titleText.setText("升级到Pro会员\n解锁所有高级版功能");
            upgradeButton.setText("立刻升级");
            titleText.setOnClickListener(v -> {
                startActivity(new Intent(getActivity(), LoginActivity.class));
            });
        }
    }

    // 显示订阅详情
    private void showSubscriptionDetails(String plan, String expiryDate) {
        // Maps a plan id to a display name. For example, "yearly_pro" gives the yearly label, and
        // any unrecognised id falls to the generic premium label. A null plan would throw in the
        // string switch, and expiryDate is inserted into the message exactly as given.
        String planName = "";

        switch (plan) {
            case "monthly_pro":
                planName = "月度会员";
                break;
            case "yearly_pro":
                planName = "年度会员";
                break;
            case "lifetime_pro":
                planName = "终身会员";
                break;
            default:
                planName = "高级会员";
                break;
        }

        new AlertDialog.Builder(getContext())
                .setTitle("会员详情")
                .setMessage(String.format("当前会员类型：%s\n到期时间：%s", planName, expiryDate))
                .setPositiveButton("确定", null)
                .show();
    }

    private void setupSwitchListeners() {
        // Each switch writes its own boolean key on every change. apply() updates the in-memory
        // preferences at once and saves to disk in the background.
        showTimeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferences.edit().putBoolean("show_time", isChecked).apply();
        });

        showMoodSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferences.edit().putBoolean("show_mood", isChecked).apply();
        });

        showTagSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferences.edit().putBoolean("show_tag", isChecked).apply();
        });

        showTimeLineSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The time-description switch can be used only while the timeline is on. Turning the
            // timeline off disables that switch but leaves its stored value unchanged.
            preferences.edit().putBoolean("show_timeline", isChecked).apply();
            // 当时间轴开关改变时，更新时间描述开关的状态
            showTimeDescSwitch.setEnabled(isChecked);
        });

        showTimeDescSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                preferences.edit().putBoolean("show_time_desc", isChecked).apply());
    }

    private void setupClickListeners(View root) {
        // This runs after updateUpgradeCard, so this handler replaces any listener that method set
        // on the same button view. The button therefore opens LoginActivity in either membership
        // state.
        root.findViewById(R.id.upgradeButton).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        });


        root.findViewById(R.id.themeLayout).setOnClickListener(v -> showThemeDialog());
        root.findViewById(R.id.bottomButtonLayout).setOnClickListener(v -> showBottomButtonDialog());
        root.findViewById(R.id.cloudLayout).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), CloudSyncActivity.class));
        });
        // Import goes through the registered launcher, and the result is handled in
        // registerActivityResultLaunchers rather than here.
        root.findViewById(R.id.daoruLayout).setOnClickListener(v -> importData());
        root.findViewById(R.id.daochuLayout).setOnClickListener(v -> {
            // 直接跳转到导出界面
            exportData();
        });

        root.findViewById(R.id.lianxiLayout).setOnClickListener(v -> {
            contactUs();
        });
        root.findViewById(R.id.caozuoLayout).setOnClickListener(v -> {
            showOperationGuide();
        });
        root.findViewById(R.id.yinsiLayout).setOnClickListener(v -> {
            // 隐私设置对话框
            SharedPreferences prefs = requireActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
            boolean privacyAgreed = prefs.getBoolean("privacy_agreed", false);

            new AlertDialog.Builder(requireContext())
                    .setTitle("隐私设置")
                    .setMessage("当前状态：" + (privacyAgreed ? "已同意" : "未同意") +
                            "\n\n同意隐私政策将启用所有功能，包括地图、位置、天气和云同步。\n不同意将限制这些功能的使用。")
                    .setPositiveButton("同意隐私政策", (dialog, which) -> {
                        prefs.edit().putBoolean("privacy_agreed", true).apply();
                        // Agreeing stores true and then starts the deferred SDK initialisation.
                        // Declining only writes false and makes no other call.
                        MyApplication.initSDKsAfterPrivacyAgreed();
                        Toast.makeText(requireContext(), "已启用所有功能", Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("不同意隐私政策", (dialog, which) -> {
                        prefs.edit().putBoolean("privacy_agreed", false).apply();
                        Toast.makeText(requireContext(), "部分功能已被限制", Toast.LENGTH_SHORT).show();
                    })
                    .setNeutralButton("查看隐私政策", (dialog, which) -> {
                        showPrivacyPolicy();
                    }).show();
        });
        root.findViewById(R.id.xieyiLayout).setOnClickListener(v -> {
            showUserAgreement();
        });
        root.findViewById(R.id.logoutAccountLayout).setOnClickListener(v -> {
            showLogoutAccountDialog();
        });
        root.findViewById(R.id.beianLayout).setOnClickListener(v -> {

        });

        root.findViewById(R.id.safeLayout).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SecuritySettingsActivity.class);
            startActivity(intent);
        });
    }
    /**
     * Missing keys fall back to defaults: the first four display switches start on, the
     * time-description switch starts off, and the theme and bottom position labels fall back to
     * the light-theme and centre strings.
     */
    private void loadSettings() {
        showTimeSwitch.setChecked(preferences.getBoolean("show_time", true));
        showMoodSwitch.setChecked(preferences.getBoolean("show_mood", true));
        showTagSwitch.setChecked(preferences.getBoolean("show_tag", true));
        // setChecked notifies a listener only when the state actually changes, so reloading
        // unchanged values writes nothing back.
        showTimeLineSwitch.setChecked(preferences.getBoolean("show_timeline", true));
        showTimeDescSwitch.setChecked(preferences.getBoolean("show_time_desc", false));
        themeText.setText(preferences.getString("theme", "浅色主题"));
        bottomButtonText.setText(preferences.getString("bottom_button_position", "中间"));
        try {
            // versionName is read from the installed package info. If the package lookup throws
            // NameNotFoundException, a fixed "1.0" is shown.
            String version = getActivity().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName;
            versionText.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            versionText.setText("1.0");
        }

        // 检查用户登录状态，决定是否显示注销账号按钮
        UserManager userManager = UserManager.getInstance(getContext());
        // The logout row's visibility follows UserManager's login state at the moment this runs.
        if (userManager.isLoggedIn()) {
            logoutAccountLayout.setVisibility(View.VISIBLE);
        } else {
            logoutAccountLayout.setVisibility(View.GONE);
        }
    }

    private void showThemeDialog() {
        // The chosen display string itself is stored as the theme value. For example, picking
        // index 1 stores the dark-theme label, so any reader of the "theme" key sees these exact
        // strings. After applying, HomeActivity is started anew and this activity finished, so
        // every screen is rebuilt.
        String[] themes = {"浅色主题", "深色主题", "跟随系统"};
        new AlertDialog.Builder(getContext())
                .setTitle("选择主题")
                .setItems(themes, (dialog, which) -> {
                    String selectedTheme = themes[which];
                    themeText.setText(selectedTheme);
                    preferences.edit().putString("theme", selectedTheme).apply();
                    // 应用主题设置
                    ThemeManager.applyTheme(getActivity());
                    startActivity(new Intent(getActivity(), HomeActivity.class));
                    getActivity().finish();
                })
                .show();
    }

    private void showBottomButtonDialog() {
        // The display label is stored as the position value. Unlike a theme change, no restart
        // follows: when the host is HomeActivity and its main fragment exists, updateFabPosition
        // is called so the home button moves at once.
        String[] positions = {"左侧", "中间", "右侧"};
        new AlertDialog.Builder(getContext())
                .setTitle("选择底部按钮位置")
                .setItems(positions, (dialog, which) -> {
                    String selectedPosition = positions[which];
                    bottomButtonText.setText(selectedPosition);
                    preferences.edit().putString("bottom_button_position", selectedPosition).apply();
                    // 底部按钮位置变化，立即更新主页的FabPosition
                    if (getActivity() instanceof HomeActivity) {
                        MainFragment mainFragment = ((HomeActivity) getActivity()).getMainFragment();
                        if (mainFragment != null) {
                            mainFragment.updateFabPosition();
                        }
                    }
                })
                .show();
    }

    /**
     * 导入数据
     */
    private void importData() {
        // The MIME filter limits the picker to zip files, and the chosen Uri arrives in the
        // callback set up in registerActivityResultLaunchers.
        importFileLauncher.launch("application/zip");
    }

    /**
     * 注销账号
     */
    private void showLogoutAccountDialog() {
        // Checks login again when the row is tapped and stops with a toast if no one is logged in.
        // Otherwise two nested confirmation dialogs must both be accepted before logoutAccount
        // runs.
        UserManager userManager = UserManager.getInstance(getContext());

        if (!userManager.isLoggedIn()) {
            Toast.makeText(getContext(), "您尚未登录账号", Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(getContext())
                .setTitle("注销账号")
                .setMessage("注销账号将清除您的所有账号信息，包括会员状态、云同步数据等。此操作不可逆，是否确认注销？")
                .setPositiveButton("确认注销", (dialog, which) -> {
                    // 显示二次确认对话框
                    new AlertDialog.Builder(getContext())
                            .setTitle("二次确认")
                            .setMessage("注销后，您的账号信息将被清除，且无法恢复。再次确认是否注销账号？")
                            .setPositiveButton("确认注销", (d, w) -> {
                                // 执行注销操作
                                logoutAccount();
                            })
                            .setNegativeButton("取消", null)
                            .show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * After UserManager.logout, loadSettings re-reads login state to update the logout row. The
     * host's bottom navigation then switches to the home item, but only when the host is
     * HomeActivity.
     */
    private void logoutAccount() {
        UserManager userManager = UserManager.getInstance(getContext());
        userManager.logout();

        Toast.makeText(getContext(), "账号将于24小时内自动注销\n如在24小时内重新登录将停止注销", Toast.LENGTH_SHORT).show();

        // 刷新设置界面
        loadSettings();

        // 如果当前在HomeActivity中，切换回首页
        if (getActivity() instanceof HomeActivity) {
            // Setting the selected item id triggers the navigation's selection handling, as if the
            // user had tapped the home tab.
            BottomNavigationView bottomNavigationView = ((HomeActivity) getActivity()).findViewById(R.id.bottom_navigation);
            bottomNavigationView.setSelectedItemId(R.id.navigation_home);
        }
    }

    /**
     * 导出数据
     */
    private void exportData() {
        // 跳转到导出页面
        startActivity(new Intent(getActivity(), ExportActivity.class));
    }

    /**
     * 联系我们
     */
    private void contactUs() {
        // 创建邮件意图
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a mailto URI is handled only by mail apps. The subject is prefilled,
        // and the chooser lets the user pick which app to use.
        emailIntent.setData(Uri.parse("mailto:feedback@mail.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "超级日记 - 用户反馈");

        // 尝试启动邮件应用
        startActivity(Intent.createChooser(emailIntent, "联系我们"));
    }

    /**
     * 操作说明
     */
    private void showOperationGuide() {
        // 打开操作说明页面
        try {
            // Any exception while building or starting this intent is caught and shown as a toast.
            // The privacy and agreement methods below start the same activity without such a
            // guard.
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            // The page address and heading are passed as the "url" and "title" extras.
            intent.putExtra("url", "http://app.example/guide.html");
            intent.putExtra("title", "操作指南");
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), "无法打开操作说明页面", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示隐私政策
     */
    private void showPrivacyPolicy() {
        // Uses the same url and title extras, pointing at the privacy page. It is reached from the
        // neutral button of the privacy dialog.
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("url", "http://app.example/privacy.html");
        intent.putExtra("title", "隐私政策");
        startActivity(intent);
    }

    /**
     * 显示用户协议
     */
    private void showUserAgreement() {
        // Uses the same url and title extras pattern for the user agreement page, opened from the
        // agreement row.
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("url", "http://app.example/terms.html");
        intent.putExtra("title", "用户协议");
        startActivity(intent);
    }

}
