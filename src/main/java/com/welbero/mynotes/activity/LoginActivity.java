/*
 * Shows the account and membership screen. It styles the title bar for dark or light mode and
 * starts login through WXLoginHelper when the title bar's right view is tapped. A radio group
 * chooses a monthly, yearly or lifetime Product. The upgrade button needs a logged-in user and
 * opens a payment dialog that passes the selected product to WXPayHelper or AlipayHelper. A
 * successful payment starts polling ApiService.checkSubscriptionStatus, with retries posted on a
 * main-thread Handler that share the retryCount field, and then refreshes the status text, the
 * upgrade button and the stored user info.
 */
package com.welbero.mynotes.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.hjq.bar.TitleBar;
import com.welbero.mynotes.R;
import com.welbero.mynotes.manager.UserManager;
import com.welbero.mynotes.model.Product;
import com.welbero.mynotes.network.ApiService;
import com.welbero.mynotes.utils.ThemeManager;
import com.welbero.mynotes.wxapi.AlipayHelper;
import com.welbero.mynotes.wxapi.WXLoginHelper;
import com.welbero.mynotes.wxapi.WXPayHelper;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Together with RETRY_INTERVAL this bounds polling to the first check plus up to 5 retries.
     * That is at most 6 requests spaced about 2 s apart, roughly 10 s of waiting in total.
     */
    private static final int MAX_RETRY_COUNT = 5;  // 最大重试次数
    private static final int RETRY_INTERVAL = 2000; // 重试间隔，2秒
    /**
     * Shared by every attempt in one polling chain, including retries triggered from onError. It
     * goes back to 0 only on the UI thread when a chain ends.
     */
    private int retryCount = 0;
    /**
     * Bound to the main looper, so the delayed retries below run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    TitleBar titleBar;
    private TextView loginStatusText;
    private RadioGroup priceOptionsGroup;

    private Button upgradeButton;
    /**
     * Starts as lifetime_pro in initViews and changes with the radio group. It is read when the
     * payment dialog is built and again when a payment helper is called.
     */
    private Product selectedProduct;
    private TextView userAgreementLink,privacyPolicyLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_login);
        // initViews later replaces these flags in both theme branches, because
        // setSystemUiVisibility sets the whole flag set rather than adding to it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); // 浅色状态栏，深色文字/图标
        // 初始化微信
        WXLoginHelper.getInstance().init(this);

        // initViews has to come first, because setupListeners uses titleBar, priceOptionsGroup and
        // upgradeButton, which stay null until findViewById fills them.
        initViews();
        setupListeners();
    }

    private void initViews() {

        titleBar = findViewById(R.id.titleBar);
        loginStatusText = findViewById(R.id.loginStatusText);
        priceOptionsGroup = findViewById(R.id.priceOptionsGroup);
        upgradeButton = findViewById(R.id.upgradeButton);

        // 设置默认选中的会员类型
        priceOptionsGroup.check(R.id.lifetimeOption);
        // The group's change listener is only attached later in setupListeners, so the check()
        // above does not fire it. selectedProduct is therefore set here by hand to match the
        // checked option.
        selectedProduct = Product.getProduct("lifetime_pro");
        
        // 初始化微信支付
        WXPayHelper.getInstance().init(this);

        // 更新登录状态显示
        UserManager userManager = UserManager.getInstance(this);
        String nickName = userManager.getNickname();
        userManager.getAvatar();
        // A null nickname means no saved login, and the right title keeps whatever the layout gave
        // it.
        if (nickName != null) {
            titleBar.setRightTitle(nickName+" 已登录");
        }

        // 更新会员状态
        if (userManager.isSubscriptionActive()) {
            // Only an active subscription reaches the Date overload. When it is inactive, the
            // status text and upgrade button stay as the layout defines them.
            updateMembershipStatus(true, 
                userManager.getSubscriptionType(), 
                userManager.getSubscriptionExpireDate());
        }

        titleBar.getLeftView().setOnClickListener(v -> finish());
        userAgreementLink = findViewById(R.id.userAgreementLink);
        privacyPolicyLink = findViewById(R.id.privacyPolicyLink);

        userAgreementLink.setOnClickListener(v -> {
            toUserAgreement();
        });
        privacyPolicyLink.setOnClickListener(v -> {
            toPrivacyPolicy();
        });

        RadioButton monthlyBtn = findViewById(R.id.monthlyOption);
        RadioButton yearlyBtn = findViewById(R.id.yearlyOption);
        RadioButton lifetimeBtn = findViewById(R.id.lifetimeOption);
        // Both branches draw the window under a transparent status bar with LAYOUT_FULLSCREEN and
        // then push the title bar down by the status bar height so it is not covered. Only the
        // light branch keeps LIGHT_STATUS_BAR for dark icons.
        if (ThemeManager.isDarkMode(this)) {
           // 黑色主题样式
            titleBar.setBackgroundColor(getResources().getColor(R.color.dark)); // 设置背景颜色
            titleBar.setTitleColor(getResources().getColor(R.color.white)); // 设置标题颜色

            titleBar.setLineColor(getResources().getColor(R.color.black)); // 设置标题下方的线条颜色
            priceOptionsGroup.setBackgroundColor(getResources().getColor(R.color.dark));
            monthlyBtn.setTextColor(getResources().getColor(R.color.white));
            yearlyBtn.setTextColor(getResources().getColor(R.color.white));
            lifetimeBtn.setTextColor(getResources().getColor(R.color.white));
            monthlyBtn.setBackgroundColor(getResources().getColor(R.color.dark));
            yearlyBtn.setBackgroundColor(getResources().getColor(R.color.dark));
            lifetimeBtn.setBackgroundColor(getResources().getColor(R.color.dark));

            // 透明状态栏，允许内容在状态栏区域内展开
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
            // 动态设置 titleBar 的 marginTop
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            layoutParams.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(layoutParams);
        } else {
            // 默认样式 (白色或其他主题)
            titleBar.setTitleColor(getResources().getColor(R.color.black)); // 设置标题颜色
            titleBar.setBackgroundColor(getResources().getColor(R.color.white));
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            );

            // 动态设置 titleBar 的 marginTop
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            layoutParams.topMargin = getStatusBarHeight();
            titleBar.setLayoutParams(layoutParams);
        }


    }

    // 获取状态栏高度
    private int getStatusBarHeight() {
        // Looks up the platform dimen named status_bar_height at run time. The pixel size becomes
        // the title bar's top margin in both theme branches.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return getResources().getDimensionPixelSize(resourceId);
    }
    /**
     * Opens WebViewActivity and passes the page address and screen title as the url and title
     * extras; toPrivacyPolicy below works the same way.
     */
    public void toUserAgreement() {

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "http://notes.example/terms.html");
        intent.putExtra("title", "用户协议"); // 设置标题
        startActivity(intent);
    }

    public void toPrivacyPolicy() {

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "http://notes.example/privacy.html");
        intent.putExtra("title", "隐私政策"); // 设置标题
        startActivity(intent);
    }

    /**
     * Builds a fresh dialog from dialog_payment on each call. The chosen payment method is read
     * only when confirm is pressed.
     */
    private void showPaymentDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_payment, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setView(dialogView)
            .create();

        TextView paymentTitle = dialogView.findViewById(R.id.paymentTitle);
        TextView paymentAmount = dialogView.findViewById(R.id.paymentAmount);
        RadioGroup paymentMethodGroup = dialogView.findViewById(R.id.paymentMethodGroup);
        Button confirmButton = dialogView.findViewById(R.id.confirmPaymentButton);
        RadioButton wechatPayOption = dialogView.findViewById(R.id.wechatPayOption);
        RadioButton alipayOption = dialogView.findViewById(R.id.alipayOption);

       // 读取配置，决定是否显示支付宝支付选项
        SharedPreferences sharedPreferences = getSharedPreferences("app_config", MODE_PRIVATE);
        // The app_config flag show_alipay defaults to true when it was never written, so the
        // Alipay option shows unless false has been stored.
        boolean showAlipay = sharedPreferences.getBoolean("show_alipay", true); // 默认显示支付宝支付
        if (showAlipay) {
            alipayOption.setVisibility(View.VISIBLE);
        }else{
            alipayOption.setVisibility(View.GONE);
        }
        // 设置支付信息
        paymentTitle.setText(getProductName(selectedProduct.getId()));
        // getPrice is divided by 100.0 and shown with two decimals, so 1990 becomes ¥19.90.
        paymentAmount.setText(String.format("¥%.2f", selectedProduct.getPrice() / 100.0));

        confirmButton.setOnClickListener(v -> {
            int selectedMethod = paymentMethodGroup.getCheckedRadioButtonId();
            // The dialog is dismissed before payment starts, so a cancel or error is reported only
            // by a toast and the dialog is not reopened.
            dialog.dismiss();
            
            // Every other result of getCheckedRadioButtonId, including -1 when nothing is checked,
            // takes the AlipayHelper branch.
            if (selectedMethod == R.id.wechatPayOption) {
                // The toasts are wrapped in runOnUiThread so they work on whatever thread the
                // helper calls back on. Success hands off to the polling in
                // checkSubscriptionStatus.
                WXPayHelper.getInstance().pay(this, selectedProduct, new WXPayHelper.WXPayCallback() {
                    @Override
                    public void onPaySuccess() {
                        // 调用公共方法刷新状态
                        checkSubscriptionStatus();
                    }

                    @Override
                    public void onPayCancel() {
                        runOnUiThread(() -> 
                            Toast.makeText(LoginActivity.this, "取消支付", Toast.LENGTH_SHORT).show());
                    }

                    @Override
                    public void onPayError(String error) {
                        runOnUiThread(() -> 
                            Toast.makeText(LoginActivity.this, "支付失败: " + error, Toast.LENGTH_SHORT).show());
                    }
                });
            } else {
                // Mirrors the WX branch, with the same callback shape, the same toasts and the
                // same success path into checkSubscriptionStatus.
                AlipayHelper.getInstance().pay(this, selectedProduct, new AlipayHelper.AlipayCallback() {
                    @Override
                    public void onPaySuccess() {
                        // 调用公共方法刷新状态
                        checkSubscriptionStatus();
                    }

                    @Override
                    public void onPayCancel() {
                        runOnUiThread(() -> 
                            Toast.makeText(LoginActivity.this, "取消支付", Toast.LENGTH_SHORT).show());
                    }

                    @Override
                    public void onPayError(String error) {
                        runOnUiThread(() -> 
                            Toast.makeText(LoginActivity.this, "支付失败: " + error, Toast.LENGTH_SHORT).show());
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Returns the lower-case hex MD5 of the first signing certificate. It returns an empty string
     * when there is no signature or when any step throws.
     */
    public String getSignature(Context context) {
        try {
            // 获取包管理器并拿到PackageInfo对象
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            Signature[] signatures = packageInfo.signatures;
            if (signatures != null && signatures.length > 0) {
                // 将第一个签名转换为字节数组
                byte[] signatureBytes = signatures[0].toByteArray();

                // 将签名信息转换为MD5格式的字符串
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] digestBytes = md.digest(signatureBytes);

                StringBuilder sb = new StringBuilder();
                for (byte b : digestBytes) {
                    // Masking with 0xFF maps a negative byte into 0..255, so -1 becomes 255 and
                    // prints ff instead of ffffffff.
                    String hex = Integer.toHexString(b & 0xFF);
                    // A single hex digit is padded, so byte 10 gives 0a. Each byte then adds
                    // exactly two characters, 32 for the whole digest.
                    if (hex.length() == 1) {
                        sb.append("0");
                    }
                    sb.append(hex);
                }

                // 返回小写的MD5签名字符串
                return sb.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
    /**
     * Reached by a long press on the title bar's right view. It shows the signature hash together
     * with whether the build is debuggable.
     */
    private void showSignatureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("应用签名信息");

        String signatureInfo = getSignature(this);
        
        // 检测是否是开发环境
        boolean isDebugBuild = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        String environment = isDebugBuild ? "开发环境" : "生产环境";
        
        StringBuilder message = new StringBuilder();
        message.append("当前环境: ").append(environment).append("\n\n");
        message.append("应用签名(MD5): \n").append(signatureInfo).append("\n\n");
        
        if (isDebugBuild) {
            message.append("注意: 开发环境使用debug.keystore签名\n");
        } else {
            message.append("注意: 生产环境使用发布密钥签名\n");
        }

        builder.setMessage(message.toString());
        builder.setPositiveButton("确定", null);
        builder.show();
    }

    private void setupListeners() {
        // Computes the signature once during setup and writes it to the log under the WXLogin tag.
        Log.d("WXLogin", "App Signature: " + getSignature(this));
        // The right view carries two gestures: a long press opens the signature dialog and a tap
        // starts login.
        titleBar.getRightView().setOnLongClickListener(v -> {
            showSignatureDialog();
            return true; // 返回 true 表示事件已消费，不会再继续传播
        });

        // The code from the login helper is passed as-is to the server login call.
        titleBar.getRightView().setOnClickListener(v -> WXLoginHelper.getInstance().login(this, new WXLoginHelper.WXLoginCallback() {

            @Override
            public void onLoginSuccess(String code) {
                Log.d("TAG", "onLoginSuccessCode=====: "+code);
                // 处理登录成功后的逻辑
                ApiService.loginWithWechat(LoginActivity.this, code, new ApiService.Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        runOnUiThread(() -> {
                            try {
                                Log.d("TAG", "JSONObject======: "+data.toString());
                                // A false success shows the server's message. A missing success,
                                // nickname or avatar key makes getBoolean or getString throw,
                                // which lands in the catch and shows the parse-error toast.
                                if (data.getBoolean("success")) {
                                    String nickname = data.getString("nickname");
                                    data.getString("avatar");
                                    // Storage is left to UserManager.saveUserInfo. Only the title
                                    // bar is refreshed here; the membership text is not.
                                    saveUserInfo(data);
                                    titleBar.setRightTitle(nickname+" 已登录");
                                    Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(LoginActivity.this, "ffff"+data.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(LoginActivity.this, "数据解析错误", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "JSONObjecterror======: "+error);
                        runOnUiThread(() -> {
                            Toast.makeText(LoginActivity.this, "登录失败: " + error, Toast.LENGTH_SHORT).show();
                        });
                    }
                });
            }

            @Override
            public void onLoginCancel() {
                runOnUiThread(() ->
                    Toast.makeText(LoginActivity.this, "取消登录", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onLoginFail(String error) {
                runOnUiThread(() ->
                    Toast.makeText(LoginActivity.this, "登录失败: " + error, Toast.LENGTH_SHORT).show());
            }
        }));


        // Any id other than the three options leaves selectedProduct unchanged.
        priceOptionsGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.monthlyOption) {
                selectedProduct = Product.getProduct("monthly_pro");
            } else if (checkedId == R.id.yearlyOption) {
                selectedProduct = Product.getProduct("yearly_pro");
            } else if (checkedId == R.id.lifetimeOption) {
                selectedProduct = Product.getProduct("lifetime_pro");
            }
        });

        upgradeButton.setOnClickListener(v -> {
            // Both checks must pass before the dialog opens, so a logged-out user never reaches a
            // payment helper.
            if (selectedProduct == null) {
                Toast.makeText(this, "请选择会员类型", Toast.LENGTH_SHORT).show();
                return;
            }

            // 检查用户是否已登录
            if (!UserManager.getInstance(this).isLoggedIn()) {
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                return;
            }

            // 显示支付对话框
            showPaymentDialog();
        });
    }

    /**
     * Used at start-up with the stored subscription. It does nothing when the subscription is
     * inactive or the date is null, so the layout's text and button state remain.
     */
    private void updateMembershipStatus(boolean isActive, String productId, Date expireDate) {
        if (isActive && expireDate != null) {
            String productName = getProductName(productId);
            // Year, month and day with Chinese unit characters, the same shape formatDate
            // produces.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
            String expireDateStr = sdf.format(expireDate);
            loginStatusText.setText(String.format("%s\n%s到期", productName, expireDateStr));

            // 如果是终身会员，禁用升级按钮
            if (productId.equals("lifetime_pro")) {
                upgradeButton.setEnabled(false);
                upgradeButton.setText("已是终身会员");
            } else {
                upgradeButton.setEnabled(true);
                upgradeButton.setText("升级会员");
            }
        }
    }

    /**
     * Reads the JSON text stored under user_info in the user_info preferences. It returns null
     * both when nothing is stored and when the text does not parse.
     */
    private JSONObject getUserInfo() {
        SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
        String userInfoStr = prefs.getString("user_info", null);
        if (userInfoStr != null) {
            try {
                return new JSONObject(userInfoStr);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    // 用于保存用户信息
    private void saveUserInfo(JSONObject userInfo) {
        UserManager.getInstance(this).saveUserInfo(userInfo);
    }

    // 显示加载对话框并检查订阅状态
    private void checkSubscriptionStatus() {
        // 显示加载对话框
        ProgressDialog progressDialog = new ProgressDialog(this);
        // Not cancelable, so the dialog stays up until polling reaches one of the two terminal
        // paths, which are the only places it is dismissed.
        progressDialog.setMessage("正在确认订单状态...");
        progressDialog.setCancelable(false);
        // Posted through runOnUiThread so checkSubscriptionStatus can be called from a payment
        // callback on any thread.
        runOnUiThread(() -> progressDialog.show());

        // 启动重试检查
        checkSubscriptionStatusWithRetry(progressDialog);
    }

    // 带重试机制的检查方法
    private void checkSubscriptionStatusWithRetry(ProgressDialog progressDialog) {

        // Each call makes one request. A retry re-enters this method after RETRY_INTERVAL and
        // reuses the same progress dialog.
        ApiService.checkSubscriptionStatus(this, new ApiService.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    boolean isActive = result.getBoolean("is_active");
                    // A missing is_active or product_id throws here and is routed to onError
                    // below. Malformed data is therefore retried like a network error and counts
                    // against the same limit.
                    String productId = result.getString("product_id");

                    // For example, inactive results at counts 0 through 4 each schedule a retry.
                    // At count 5 an inactive result falls through, shows the pending toast and
                    // resets the count.
                    if (!isActive && retryCount < MAX_RETRY_COUNT) {
                        // 如果订阅未生效且未达到最大重试次数，继续重试
                        retryCount++;
                        handler.postDelayed(() -> {
                            runOnUiThread(() -> progressDialog.setMessage(
                                String.format("正在确认订单状态...(%d/%d)", retryCount, MAX_RETRY_COUNT)));
                            checkSubscriptionStatusWithRetry(progressDialog);
                        }, RETRY_INTERVAL);
                        return;
                    }

                    // 订阅已生效或达到最大重试次数
                    runOnUiThread(() -> {
                        progressDialog.dismiss();
                        // Reset on the UI thread so the next payment starts a new chain at 0.
                        retryCount = 0;  // 重置重试次数

                        try {
                            // Read inside the inner try, so a missing expiration_date shows the
                            // failure toast after the dialog is already dismissed and the count
                            // already reset.
                            String expirationDate =result.getString("expiration_date");
                            // 更新UI显示
                            updateMembershipStatus(isActive, productId, expirationDate);

                            // 更新本地存储
                            JSONObject userInfo = getUserInfo();
                            if (userInfo != null) {
                                userInfo.put("is_active", isActive);
                                userInfo.put("product_id", productId);
                                userInfo.put("expiration_date", expirationDate);
                                saveUserInfo(userInfo);
                            }
                            // An inactive result here means all retries ran out without
                            // activation, so a long toast asks the user to check later instead of
                            // claiming success.
                            if (isActive) {
                                // 显示支付成功对话框
                                new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle("支付成功")
                                    .setMessage(String.format("您已成功开通%s\n有效期至：%s", 
                                        getProductName(productId),
                                        formatDate(expirationDate)))
                                    .setPositiveButton("确定", null)
                                    .show();
                            } else {
                                Toast.makeText(LoginActivity.this, "支付可能还在处理中，请稍后刷新查看", Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception e) {
                            Log.d("TAG", "onSuccess: "+e.getMessage());
                            Toast.makeText(LoginActivity.this, "获取会员状态失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    Log.d("TAG", "数据解析错误=======: "+e.getMessage());
                    onError("数据解析错误: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                // Network errors and parse errors both arrive here. After the fifth retry the
                // dialog closes and the error text is shown.
                if (retryCount < MAX_RETRY_COUNT) {
                    // 发生错误且未达到最大重试次数，继续重试
                    retryCount++;
                    handler.postDelayed(() -> {
                        runOnUiThread(() -> progressDialog.setMessage(
                            String.format("正在确认订单状态...(%d/%d)", retryCount, MAX_RETRY_COUNT)));
                        checkSubscriptionStatusWithRetry(progressDialog);
                    }, RETRY_INTERVAL);
                } else {
                    // 达到最大重试次数
                    runOnUiThread(() -> {
                        progressDialog.dismiss();
                        retryCount = 0;  // 重置重试次数
                        Toast.makeText(LoginActivity.this, "获取会员状态失败: " + error, Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    /**
     * The String overload used after polling. The date goes through formatDate, and nothing
     * changes when the subscription is inactive.
     */
    private void updateMembershipStatus(boolean isActive, String productId, String expirationDate) {
        if (isActive) {
            String productName = getProductName(productId);
            String expireDateStr = formatDate(expirationDate);
            loginStatusText.setText(String.format("%s\n%s到期", productName, expireDateStr));

            // 如果是终身会员，禁用升级按钮
            if (productId.equals("lifetime_pro")) {
                upgradeButton.setEnabled(false);
                upgradeButton.setText("已是终身会员");
            } else {
                upgradeButton.setEnabled(true);
                upgradeButton.setText("升级会员");
            }
        }
    }

    // 辅助方法
    private String getProductName(String productId) {
        // Any unknown id falls back to the generic member label.
        switch (productId) {
            case "monthly_pro":
                return "月度会员";
            case "yearly_pro":
                return "年度会员";
            case "lifetime_pro":
                return "终身会员";
            default:
                return "会员";
        }
    }

    /**
     * Parses the yyyy-MM-dd HH:mm:ss pattern and re-formats it with the Chinese year, month and
     * day pattern. Text that does not match is returned unchanged instead of failing.
     */
    private String formatDate(String dateStr) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
            return outputFormat.format(inputFormat.parse(dateStr));
        } catch (Exception e) {
            return dateStr;
        }
    }
}
