/*
 * Holds the signed-in user's id and subscription state in memory and mirrors them into the private
 * SharedPreferences file "user_info". The constructor loads every field once, so the single
 * instance from getInstance is the copy the rest of the app reads. Each setter updates the fields
 * first and then writes the matching keys asynchronously with apply. Login data arrives as JSON
 * through saveUserInfo(JSONObject), which also stores the raw text; the nickname, avatar and
 * numeric id getters parse that text again on each call.
 */
package com.welbero.mynotes.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class UserManager {
    private static UserManager instance;
    private final SharedPreferences preferences;
    private String userId;
    private boolean isSubscriptionActive;
    private String subscriptionType;
    private Date subscriptionExpireDate;

    private UserManager(Context context) {
        preferences = context.getApplicationContext()
            .getSharedPreferences("user_info", Context.MODE_PRIVATE);
        loadUserInfo();
    }

    public static UserManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * The user id comes first from the stored login JSON; the subscription fields always come from
     * their own keys, written by updateSubscription.
     */
    private void loadUserInfo() {
        JSONObject userInfo = getUserInfo();
        if (userInfo != null) {
            userId = userInfo.optString("user_id", null);
        } else {
            // With no stored JSON, or JSON that fails to parse, the id saved by
            // saveUserInfo(id, token) is used; without one, isLoggedIn() is false.
            userId = preferences.getString("user_id", null);
        }

        isSubscriptionActive = preferences.getBoolean("is_subscription_active", false);
        subscriptionType = preferences.getString("subscription_type", null);
        long expireTime = preferences.getLong("subscription_expire_date", 0);
        // Zero is the stored marker for no expiry, written by updateSubscription when given a null
        // date.
        subscriptionExpireDate = expireTime > 0 ? new Date(expireTime) : null;
    }

    public void saveUserInfo(String id, String token) {
        this.userId = id;
        
        preferences.edit()
            .putString("user_id", id)
            .apply();
    }

    public void updateSubscription(String type, Date expireDate) {
        this.subscriptionType = type;
        this.subscriptionExpireDate = expireDate;
        // Activity is decided once, at call time. An expiry one hour ahead stores true, a past
        // expiry stores false, and a null expiry stores false with 0 as the time.
        this.isSubscriptionActive = expireDate != null && 
            expireDate.after(new Date());

        preferences.edit()
            .putBoolean("is_subscription_active", isSubscriptionActive)
            .putString("subscription_type", type)
            .putLong("subscription_expire_date", 
                expireDate != null ? expireDate.getTime() : 0)
            .apply();
    }

    public void logout() {
        userId = null;
        isSubscriptionActive = false;
        subscriptionType = null;
        subscriptionExpireDate = null;
        // clear removes every key in this preferences file, including the raw login JSON, so a new
        // instance would load nothing.
        preferences.edit().clear().apply();
    }

    public boolean isLoggedIn() {
        return userId != null;
    }

    /**
     * The stored flag is only a cache. Each call compares the expiry with the current time and
     * writes the flag back only when it has flipped, for example after the expiry passes while the
     * app runs.
     */
    public boolean isSubscriptionActive() {
        if (subscriptionExpireDate == null) return false;
        
        boolean isActive = subscriptionExpireDate.after(new Date());
        if (isActive != this.isSubscriptionActive) {
            this.isSubscriptionActive = isActive;
            preferences.edit()
                .putBoolean("is_subscription_active", isActive)
                .apply();
        }
        return isActive;
    }

    public String getUserId() {
        return userId;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public Date getSubscriptionExpireDate() {
        return subscriptionExpireDate;
    }

    public void saveUserInfo(JSONObject userInfo) {
        try {
            // Android's org.json coerces a numeric id to text here, so 42 becomes "42". A missing
            // key throws, which is caught below, and then nothing is saved.
            this.userId = userInfo.getString("user_id");

            // 处理订阅信息
            boolean isActive = userInfo.optBoolean("is_active", false);
            String productId = userInfo.optString("product_id");
            // optString returns an empty string for an absent key, so with is_active true an
            // absent expiration_date makes parse throw. The catch then skips storing the raw JSON,
            // although userId already holds the new value.
            String expirationDate = userInfo.optString("expiration_date");
            
            if (isActive && productId != null && expirationDate != null) {
                // The text is read as "yyyy-MM-dd HH:mm:ss" in the device's default time zone, and
                // the Date it yields feeds updateSubscription.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date expireDate = sdf.parse(expirationDate);
                updateSubscription(productId, expireDate);
            }

            // 保存原始json数据
            this.preferences.edit()
                .putString("user_info", userInfo.toString())
                .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not valid JSON.
     */
    public JSONObject getUserInfo() {
        String userInfo = preferences.getString("user_info", null);
        if (userInfo != null) {
            try {
                return new JSONObject(userInfo);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public String getNickname() {
        JSONObject userInfo = getUserInfo();
        // optString yields an empty string rather than null when the JSON exists but lacks the
        // key.
        return userInfo != null ? userInfo.optString("nickname") : null;
    }

    public Long getUserID() {
        JSONObject userInfo = getUserInfo();
        // optLong gives 0 when user_id is absent or not numeric; null comes back only when no JSON
        // is stored.
        return userInfo != null ? userInfo.optLong("user_id") : null;
    }

    public String getAvatar() {
        JSONObject userInfo = getUserInfo();
        return userInfo != null ? userInfo.optString("avatar") : null;
    }
}
