/*
 * Shows the security settings screen, where a subscribed user turns password protection on and
 * sets a password, and may then turn face recognition on. Switch changes and the password dialog
 * write the flags "password_enabled" and "face_recognition_enabled" and the hashed "password" into
 * the "security_settings" preferences, which SecurityVerificationActivity reads back. onCreate
 * must run initViews before loadSettings, because loadSettings detaches and then reattaches the
 * switch listeners. The static hashing and matching helpers are shared with the verification
 * screen, so the stored "pbkdf2:salt:hash" format must stay readable by both.
 */
package com.welbero.mynotes.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;

import com.hjq.bar.TitleBar;
import com.welbero.mynotes.R;
import com.welbero.mynotes.manager.UserManager;
import com.welbero.mynotes.utils.ThemeManager;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class SecuritySettingsActivity extends AppCompatActivity {
    private Switch passwordSwitch;
    private Switch faceRecognitionSwitch;
    private TitleBar titleBar;
    /**
     * Every setting write in this class goes through these preferences with apply(), so a value is
     * visible to later reads at once even before it reaches disk.
     */
    private SharedPreferences preferences;
    private TextView passwordSettingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_security_settings);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // The file name must match the one SecurityVerificationActivity opens, or it will not find
        // the saved password.
        preferences = getSharedPreferences("security_settings", MODE_PRIVATE);
        
        initViews();
        // loadSettings needs the switches that initViews looks up, and it rewires the listeners
        // that initViews first set.
        loadSettings();
    }

    private void initViews() {
        titleBar = findViewById(R.id.titleBar);
        titleBar.getLeftView().setOnClickListener(v -> finish());

        // 获取需要调整文字颜色的视图
        TextView titleText = findViewById(R.id.titleText);
        TextView passwordProtectionText = findViewById(R.id.passwordProtectionText);
        TextView passwordLabel = findViewById(R.id.passwordLabel);
        TextView renlianText = findViewById(R.id.renlianText);

        passwordSwitch = findViewById(R.id.passwordSwitch);
        faceRecognitionSwitch = findViewById(R.id.faceRecognitionSwitch);
        passwordSettingText = findViewById(R.id.passwordSettingText);

        setupSwitchListeners();
        findViewById(R.id.passwordSettingLayout).setOnClickListener(v -> {
            // 只有当密码开关打开时才能设置密码
            if (passwordSwitch.isChecked()) {
                showPasswordSettingDialog();
            } else {
                // 如果密码开关未打开，提示用户先打开密码开关
                Toast.makeText(this, "请先开启密码保护", Toast.LENGTH_SHORT).show();
            }
        });



        // 检查是否为深色模式
        boolean isDarkMode = ThemeManager.isDarkMode(this);
        // Both branches draw edge to edge with a transparent status bar and push the title bar
        // down by the status bar height. They differ only in colours and in whether
        // LIGHT_STATUS_BAR, which gives dark status icons, is set.
        if (isDarkMode) {
            // 设置深色背景
            titleBar.setBackgroundColor(getResources().getColor(R.color.dark));
            // 设置顶部文本为白色
            titleBar.setTitleColor(getResources().getColor(R.color.white));
            titleBar.setLineColor(getResources().getColor(R.color.black));
            titleText.setTextColor(getResources().getColor(R.color.white));
            passwordProtectionText.setTextColor(getResources().getColor(R.color.white));
            passwordLabel.setTextColor(getResources().getColor(R.color.white));
            renlianText.setTextColor(getResources().getColor(R.color.white));
            // 设置状态栏文本为白色
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            // This replaces the flags set in onCreate, so LIGHT_STATUS_BAR is dropped and the
            // status icons turn light on the dark bar.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // The cast throws ClassCastException unless the title bar's parent gives it margin
            // layout params.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            params.topMargin = getStatusBarHeight(); // 顶部留出状态栏高度
            titleBar.setLayoutParams(params);
        } else {
            // 设置浅色背景
            titleBar.setTitleColor(getResources().getColor(R.color.black));
            titleBar.setBackgroundColor(getResources().getColor(R.color.white));
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            params.topMargin = getStatusBarHeight(); // 顶部留出状态栏高度
            titleBar.setLayoutParams(params);
        }
    }
    
    /**
     * Looks up the platform's own "status_bar_height" dimension. It returns 0 when the resource is
     * not found, and the title bar then gets no top margin.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void showUpgradeDialog(String message) {
        new AlertDialog.Builder(this)
            .setTitle("开通会员")
            .setMessage(message)
            .setPositiveButton("立即升级", (dialog, which) -> {
                // 跳转到登录页面
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            })
            .setNegativeButton("取消", null)
            .show();
    }

    private void setupSwitchListeners() {
        // Turning the switch on needs an active subscription and a confirmed password dialog.
        // Turning it off clears the enabled flag and also forces face recognition off.
        passwordSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // 开启时检查订阅状态
            UserManager userManager = UserManager.getInstance(this);
            if (isChecked && !userManager.isSubscriptionActive()) {
                // This setChecked call re-enters this listener with isChecked false. That run
                // writes password_enabled false and unchecks the face switch before the upgrade
                // dialog opens.
                passwordSwitch.setChecked(false);
                showUpgradeDialog("订阅会员可以使用密码保护和人脸识别功能");
                return;
            }

            // The enabled flag is only written when the dialog is confirmed. The dialog's cancel
            // paths put the switch back to match the saved flag.
            if (isChecked) {
                showPasswordSettingDialog();
            } else {
                // Only the flag is cleared. The stored hash stays, and the label then reads "设置密码"
                // again.
                preferences.edit().putBoolean("password_enabled", false).apply();
                if (faceRecognitionSwitch.isChecked()) {
                    // Unchecking fires the face listener, which writes face_recognition_enabled
                    // false, so both flags stay consistent.
                    faceRecognitionSwitch.setChecked(false);
                }
            }
        });

        // Face recognition can only be turned on while the password switch is on and the device
        // passes isFaceRecognitionSupported.
        faceRecognitionSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked && !passwordSwitch.isChecked()) {
                Toast.makeText(this, "请先开启密码保护", Toast.LENGTH_SHORT).show();
                // Unchecking here re-enters this listener with false, which writes
                // face_recognition_enabled false.
                buttonView.setChecked(false);
                return;
            }

            if (isChecked) {
                // 检查设备是否支持人脸识别
                if (!isFaceRecognitionSupported()) {
                    Toast.makeText(this, "您的设备不支持人脸识别", Toast.LENGTH_SHORT).show();
                    buttonView.setChecked(false);
                    return;
                }
                // 设置人脸识别
                setupFaceRecognition();
            } else {
                preferences.edit().putBoolean("face_recognition_enabled", false).apply();
            }
        });
    }

    private void loadSettings() {
        // 加载已保存的设置
        boolean passwordEnabled = preferences.getBoolean("password_enabled", false);
        boolean faceEnabled = preferences.getBoolean("face_recognition_enabled", false);
        
        // 临时移除监听器,避免触发不必要的回调
        passwordSwitch.setOnCheckedChangeListener(null);
        faceRecognitionSwitch.setOnCheckedChangeListener(null);

        // 设置开关状态
        passwordSwitch.setChecked(passwordEnabled);
        faceRecognitionSwitch.setChecked(faceEnabled);

        // 重新设置监听器
        setupSwitchListeners();
        updatePasswordSettingText();
    }

    /**
     * The positive button is given a null handler here and a real one after show(). That way a
     * failed check leaves the dialog open instead of closing it.
     */
    private void showPasswordSettingDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_set_password, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("设置密码")
            .setView(dialogView)
            .setPositiveButton("确定", null)
            .setNegativeButton("取消", (dialogInterface, i) -> {
                // When an existing password is being changed, the flag is already true, so
                // cancelling keeps the switch on. Only a first-time setup is reverted.
                if (!preferences.getBoolean("password_enabled", false)) {
                    passwordSwitch.setChecked(false);
                }
            })
            .setOnCancelListener(dialogInterface -> passwordSwitch.setChecked(preferences.getBoolean("password_enabled", false)))
            .create();

        dialog.show();
        // getButton returns the button only once the dialog has been shown, so this must come
        // after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            TextView passwordInput = dialogView.findViewById(R.id.passwordInput);
            TextView confirmPasswordInput = dialogView.findViewById(R.id.confirmPasswordInput);
            
            String password = passwordInput.getText().toString();
            String confirmPassword = confirmPasswordInput.getText().toString();
            
            if (password.isEmpty()) {
                Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Checked after the empty test, so an empty pair reports "密码不能为空" rather than a
            // mismatch.
            if (!password.equals(confirmPassword)) {
                Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // The flag and the hash go in one edit, so they are saved together. Each save hashes
            // under a new random salt.
            preferences.edit()
                .putBoolean("password_enabled", true)
                .putString("password", hashPassword(password))
                .apply();
            updatePasswordSettingText();
            dialog.dismiss();
            Toast.makeText(this, "密码设置成功", Toast.LENGTH_SHORT).show();
        });
    }

    /** What "password" stores: "pbkdf2:" + salt + ":" + the PBKDF2 hash of the password, both Base64. */
    public static String hashPassword(String password, String salt) {
        try {
            // Derives 256 bits with 10000 iterations from the password and the Base64-decoded
            // salt. For example, a 16-byte salt encodes to 24 characters and the 32-byte hash to
            // 44, so the stored string is 7 + 24 + 1 + 44 = 76 characters.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(
                    password.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), 10000, 256)).getEncoded();
            return "pbkdf2:" + salt + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // The checked exception is wrapped as unchecked, so callers such as the dialog handler
            // need no try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each call uses a new 16-byte salt, so the same password gives a different string every time.
     * Stored values must be checked with passwordMatches, not equals.
     */
    public static String hashPassword(String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return hashPassword(password, Base64.encodeToString(salt, Base64.NO_WRAP));
    }

    /** A password stored before it was hashed is plain text and is compared as such. */
    public static boolean passwordMatches(String password, String saved) {
        // Base64 output never contains ':', so a hashed value splits into exactly three parts. It
        // is checked by rehashing the input with the stored salt and comparing the whole strings.
        // An empty saved value splits into one part and falls to the plain comparison.
        String[] parts = saved.split(":");
        return parts.length == 3 && parts[0].equals("pbkdf2")
                ? hashPassword(password, parts[1]).equals(saved) : password.equals(saved);
    }

    /**
     * The label follows the enabled flag, not whether a hash is stored.
     */
    private void updatePasswordSettingText() {
        boolean hasPassword = preferences.getBoolean("password_enabled", false);
        passwordSettingText.setText(hasPassword ? "修改密码" : "设置密码");
    }

    /**
     * Both checks must pass: a front-facing camera and usable biometrics. Any exception while
     * reading the cameras leaves hasFrontCamera false.
     */
    private boolean isFaceRecognitionSupported() {
        // 检查前置摄像头
        boolean hasFrontCamera = false;
        try {
            CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager != null) {
                String[] cameraIds = cameraManager.getCameraIdList();
                for (String cameraId : cameraIds) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        hasFrontCamera = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 检查是否支持生物识别
        boolean hasBiometricHardware = false;
        // On API 28 and up, BIOMETRIC_SUCCESS means the hardware is present and a strong or weak
        // biometric is enrolled. Below that, only fingerprint hardware presence is checked,
        // without enrolment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            BiometricManager biometricManager = BiometricManager.from(this);
            int canAuthenticate = biometricManager.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK);
            hasBiometricHardware = canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS;
        } else {
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            hasBiometricHardware = fingerprintManager != null && fingerprintManager.isHardwareDetected();
        }

        return hasFrontCamera && hasBiometricHardware;
    }

    /**
     * Only records the flag and confirms it. Verification itself happens in
     * SecurityVerificationActivity.
     */
    private void setupFaceRecognition() {
        preferences.edit().putBoolean("face_recognition_enabled", true).apply();
        Toast.makeText(this, "人脸识别已开启", Toast.LENGTH_SHORT).show();
    }
}
