/*
 * Lets the user into the main screen only after they pass either the saved password or a biometric
 * prompt. The "verification_type" extra chooses which: "face" hides the password field and opens
 * the prompt at once, and any other value, or none, asks for the password. Passwords are checked
 * against the "security_settings" preferences through SecuritySettingsActivity's static helpers.
 * Both routes end in setAuthenticationSuccess, which records the unlock in "auth_status", starts
 * MainActivity and finishes this screen.
 */
package com.welbero.mynotes.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.welbero.mynotes.R;

import java.util.concurrent.Executor;

public class SecurityVerificationActivity extends AppCompatActivity {
    private EditText passwordInput;
    private Button verifyButton;
    private String verificationType;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_security_verification);
        
        // A missing extra gives null, and "face".equals(null) is false, so the screen falls back
        // to password mode.
        verificationType = getIntent().getStringExtra("verification_type");
        passwordInput = findViewById(R.id.passwordInput);
        verifyButton = findViewById(R.id.verifyButton);
        titleText = findViewById(R.id.titleText);

        // 根据验证类型配置UI
        if ("face".equals(verificationType)) {
            titleText.setText("人脸识别");
            passwordInput.setVisibility(View.GONE);
            verifyButton.setText("开始人脸识别");
            showBiometricPrompt();
        } else {
            titleText.setText("密码验证");
            passwordInput.setVisibility(View.VISIBLE);
            verifyButton.setText("验证");
        }

        // The button repeats the chosen route, so a dismissed or failed prompt can be opened
        // again.
        verifyButton.setOnClickListener(v -> {
            if ("face".equals(verificationType)) {
                showBiometricPrompt();
            } else {
                verifyPassword();
            }
        });
    }

    private void verifyPassword() {
        String inputPassword = passwordInput.getText().toString();
        
        if (inputPassword.isEmpty()) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences preferences = getSharedPreferences("security_settings", MODE_PRIVATE);
        // With no password saved, the default "" goes through the plain comparison. Since empty
        // input is rejected above, no input matches it.
        String savedPassword = preferences.getString("password", "");

        if (SecuritySettingsActivity.passwordMatches(inputPassword, savedPassword)) {
            // Stored again under a fresh salt on every unlock, which also replaces a plain password
            // saved before hashing.
            preferences.edit().putString("password", SecuritySettingsActivity.hashPassword(inputPassword)).apply();
            setAuthenticationSuccess();
        } else {
            Toast.makeText(this, "密码错误，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    private void showBiometricPrompt() {
        // Callbacks run on the main thread, so the Toasts and startActivity inside them touch the
        // UI safely from there.
        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor,
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    Toast.makeText(SecurityVerificationActivity.this,
                        "认证错误: " + errString, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    setAuthenticationSuccess();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    Toast.makeText(SecurityVerificationActivity.this,
                        "认证失败，请重试", Toast.LENGTH_SHORT).show();
                }
            });

        // BiometricPrompt requires negative button text when device-credential fallback is not
        // allowed, and build() throws without it.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
            .setTitle("人脸识别")
            .setSubtitle("请使用人脸识别解锁应用")
            .setNegativeButtonText("取消")
            .build();

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * "auth_time" holds the unlock moment in epoch milliseconds, for code that reads "auth_status"
     * later.
     */
    private void setAuthenticationSuccess() {
        SharedPreferences authPrefs = getSharedPreferences("auth_status", MODE_PRIVATE);
        authPrefs.edit()
            .putBoolean("is_authenticated", true)
            .putLong("auth_time", System.currentTimeMillis())
            .apply();

        // 启动主页面
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    /**
     * Closes every activity of this task below it instead of returning to the screen that launched
     * the verification.
     */
    @Override
    public void onBackPressed() {
        // 返回时退出应用
        finishAffinity();
    }
}
