/*
 * Drives WeChat login: init registers the app with the WeChat SDK, login checks that WeChat is
 * installed and sends an authorization request, and the response comes back through handleIntent.
 * onLoginSuccess, onLoginCancel and onLoginDenied forward to the callback saved by the most recent
 * login call. init must run before login or handleIntent, because both use wxApi.
 */
package com.welbero.mynotes.wxapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登录助手类
 * 统一处理微信登录流程
 */
public class WXLoginHelper {
    
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static WXLoginHelper instance;
    private IWXAPI wxApi;
    /**
     * Set by login and kept afterwards; a later login replaces it, so only the newest caller hears
     * results.
     */
    private WXLoginCallback loginCallback;

    private WXLoginHelper() {}

    public static WXLoginHelper getInstance() {
        if (instance == null) {
            instance = new WXLoginHelper();
        }
        return instance;
    }

    /**
     * 初始化微信SDK
     */
    public void init(Context context) {
        // The true argument asks the SDK to check signatures; registerApp then ties APP_ID to this
        // app before any request is sent.
        wxApi = WXAPIFactory.createWXAPI(context, APP_ID, true);
        wxApi.registerApp(APP_ID);
    }

    /**
     * 处理微信回调
     */
    public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
        wxApi.handleIntent(intent, handler);
    }

    /**
     * 微信登录回调接口
     */
    public interface WXLoginCallback {
        void onLoginSuccess(String code);
        void onLoginFail(String error);
        void onLoginCancel();
    }

    /**
     * 发起微信登录，先检测微信是否安装
     */
    public void login(Context context, WXLoginCallback callback) {
        this.loginCallback = callback;

        // 1. 检测微信是否安装
        boolean wxInstalled = false;
        // On API level 30 (R) and above, a getPackageInfo lookup of com.tencent.mm decides; on
        // older versions the SDK's isWXAppInstalled is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PackageManager pm = context.getPackageManager();
            try {
                // Throws NameNotFoundException when the package cannot be found, which counts as
                // not installed.
                pm.getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
                wxInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                wxInstalled = false;
            }
        } else {
            wxInstalled = wxApi.isWXAppInstalled();
        }

        if (!wxInstalled) {
            if (loginCallback != null) {
                loginCallback.onLoginFail("未安装微信");
            }
            return;
        }

        // 2. 发起授权请求
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_login";
        // Returns at once; the login result arrives later through handleIntent, not from this
        // call.
        wxApi.sendReq(req);
    }

    /**
     * 登录成功回调
     */
    public void onLoginSuccess(String code) {
        if (loginCallback != null) {
            loginCallback.onLoginSuccess(code);
        }
    }

    /**
     * 登录取消回调
     */
    public void onLoginCancel() {
        if (loginCallback != null) {
            loginCallback.onLoginCancel();
        }
    }

    /**
     * 登录拒绝回调
     */
    public void onLoginDenied() {
        if (loginCallback != null) {
            loginCallback.onLoginFail("用户拒绝授权");
        }
    }
}
