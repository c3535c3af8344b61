/*
 * Derives device identifiers, gated on the privacy_agreed flag in the app_settings preferences.
 * getAndroidId reads the platform ANDROID_ID. getCompositeID hashes that ID with the serial (when
 * permitted) and the build model, manufacturer and product into an MD5 hex string. Before consent,
 * getAndroidId gives an empty string and getCompositeID gives one fixed hash shared by every such
 * user.
 */
package com.welbero.mynotes.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonUtils {

    public static String getAndroidId(Context context) {
        // 检查是否已同意隐私政策
        boolean privacyAgreed = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getBoolean("privacy_agreed", false);
        
        // Consent is read again on each call, so a change to the flag applies to the very next
        // call.
        if (!privacyAgreed) {
            return "";
        }
        
        try {
            @SuppressLint("HardwareIds")
            String androidID = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // A null result and this one constant value are both treated as unusable and fall
            // through to the empty string.
            if (androidID != null && !androidID.equals("9774d56d682e549c")) {
                return androidID;
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    public static String getCompositeID(Context context) {
        StringBuilder sb = new StringBuilder();
        // 获取ANDROID_ID（需要隐私政策同意）
        sb.append(getAndroidId(context));
        
        // 隐私政策未同意时，返回固定ID
        boolean privacyAgreed = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getBoolean("privacy_agreed", false);
        // Without consent, what was appended above is discarded and every such device gets the
        // same hash of a constant string.
        if (!privacyAgreed) {
            // 使用固定标识替代设备信息
            return MD5("anonymous_user");
        }
        // Android 8.0及以上版本需要检查设备信息权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Any exception from the permission check or getSerial is swallowed, and the hash is
            // then built without the serial.
            try {
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    // 获取设备的序列号
                    String serial = Build.getSerial();
                    if (serial != null && !serial.isEmpty()) {
                        sb.append(serial);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // 获取设备品牌、型号等信息
        sb.append(Build.MODEL);
        sb.append(Build.MANUFACTURER);
        sb.append(Build.PRODUCT);

        // The fields are joined with no separator. The hash changes whenever any part changes, for
        // example when the phone-state permission is granted later.
        return MD5(sb.toString());
    }

    /**
     * Hashes the platform-default byte encoding of s and returns 32 lowercase hex characters. It
     * returns an empty string only when MD5 is unavailable.
     */
    private static String MD5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps negative bytes to 0..255. The padding below turns, say,
                // 0x0A into "0a" rather than "a", so every byte gives exactly two characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
