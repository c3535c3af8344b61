/*
 * Covers app config, WeChat sign-in, membership purchase and subscription refresh, with the app
 * talking to the local DiaryServer. Sign-in is simulated in two steps: signIn taps the login
 * control, which reports that WeChat is missing, then wechatAnswers packs a SendAuth.Resp into the
 * SDK's message intent and launches the WXEntryActivity it targets. Network results arrive from
 * other threads, so waitFor polls a condition while draining the main looper. CloudSyncTest reuses
 * both waitFor and signIn.
 */
package com.welbero.mynotes.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.hjq.bar.TitleBar;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.welbero.mynotes.LocalServer;
import com.welbero.mynotes.R;
import com.welbero.mynotes.StartTest;
import com.welbero.mynotes.TestData;
import com.welbero.mynotes.activity.LoginActivity;
import com.welbero.mynotes.manager.UserManager;
import com.welbero.mynotes.server.DiaryServer;
import com.welbero.mynotes.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.function.BooleanSupplier;

/** J29-J32: app config, WeChat sign-in, membership purchase and subscription status against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static { LocalServer.SERVER.getPort(); }

    @Before
    public void freshSingletons() {
        TestData.resetStatics();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls for at most 5000 ms, idling the main looper between 20 ms sleeps so that results
        // posted back from worker threads get delivered; the final idle runs anything that the
        // last successful check left posted.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** WeChat's answer to a login request, delivered the way the SDK delivers it (MMessageActV2 to <package>.wxapi.WXEntryActivity). */
    static WXEntryActivity wechatAnswers(int errCode, String code) {
        Context app = TestData.app();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle bundle = new Bundle();
        // toBundle writes the response fields that WXLoginHelper's handleIntent reads back when
        // WXEntryActivity receives the intent.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = bundle;
        // The send must succeed and must target WXEntryActivity. Robolectric only records the
        // start, so the test builds the activity itself from that recorded intent.
        assertTrue(MMessageActV2.send(app, args));
        Intent intent = shadowOf((android.app.Application) app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
        // create() alone runs onCreate, which hands the intent to WXLoginHelper and, through
        // onResp, finishes the activity.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }

    /** J30's path: the title's right view starts the WeChat login, WeChat answers with the code. */
    static void signIn(LoginActivity login, String code) {
        TitleBar titleBar = login.findViewById(R.id.titleBar);
        titleBar.getRightView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The test environment has no WeChat app, so the login control shows this toast, and
        // sign-in continues only through the faked answer below.
        assertEquals("登录失败: 未安装微信", ShadowToast.getTextOfLatestToast());
        assertTrue(wechatAnswers(BaseResp.ErrCode.ERR_OK, code).isFinishing());
        // The server derives the user id from the code, so the test predicts the title bar text
        // with DiaryServer.userIdFor.
        String expected = "微信用户" + DiaryServer.userIdFor(code) + " 已登录";
        waitFor("sign-in", () -> titleBar.getRightView().getText().toString().equals(expected));
    }

    @Test
    public void j29AppConfigStoredAfterConsent() {
        StartTest.launch();
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SharedPreferences config = TestData.app().getSharedPreferences("app_config", Context.MODE_PRIVATE);
        // The config is stored asynchronously after consent, so the test waits for force_update to
        // appear before reading the other keys.
        waitFor("app_config", () -> config.contains("force_update"));
        assertTrue(config.getBoolean("show_alipay", false));
        assertTrue(config.getBoolean("show_wechat_pay", false));
        assertTrue(config.getBoolean("show_location_feature", false));
        assertFalse(config.getBoolean("maintenance_mode", true));
        assertEquals("1.0", config.getString("latest_version", null));
    }

    @Test
    public void j30WechatLoginSignsInThroughServer() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        UserManager user = UserManager.getInstance(login);
        assertFalse(user.isLoggedIn());

        signIn(login, "wx-code-j30");
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(user.isLoggedIn());
        assertEquals(DiaryServer.userIdFor("wx-code-j30"), user.getUserId());
        // A fresh sign-in starts without an active subscription.
        assertFalse(user.isSubscriptionActive());

        // Cancelled and refused answers only report.
        wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertEquals("取消登录", ShadowToast.getTextOfLatestToast());
        wechatAnswers(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        assertEquals("登录失败: 用户拒绝授权", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j31MembershipPurchaseEndsUnpaid() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Before sign-in, the upgrade button only shows a toast and opens no payment dialog.
        login.findViewById(R.id.monthlyOption).performClick();
        View upgrade = login.findViewById(R.id.upgradeButton);
        upgrade.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        signIn(login, "wx-code-j31");
        SharedPreferences config = login.getSharedPreferences("app_config", Context.MODE_PRIVATE);
        // Turning show_alipay off in app_config hides alipayOption and leaves WeChat pay as the
        // only choice; confirming then ends in the order-creation failure toast.
        config.edit().putBoolean("show_alipay", false).commit();
        upgrade.performClick();
        AlertDialog pay = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("月度会员", ((TextView) pay.findViewById(R.id.paymentTitle)).getText().toString());
        assertEquals("¥6.00", ((TextView) pay.findViewById(R.id.paymentAmount)).getText().toString());
        assertEquals(View.GONE, pay.findViewById(R.id.alipayOption).getVisibility());
        pay.findViewById(R.id.confirmPaymentButton).performClick();
        waitFor("WeChat pay failure", () -> "支付失败: 创建订单失败".equals(ShadowToast.getTextOfLatestToast()));

        // With the option shown again, choosing it and confirming also fails, with a toast that
        // starts with the same failure message followed by a reason.
        config.edit().putBoolean("show_alipay", true).commit();
        upgrade.performClick();
        pay = (AlertDialog) ShadowDialog.getLatestDialog();
        View alipay = pay.findViewById(R.id.alipayOption);
        assertEquals(View.VISIBLE, alipay.getVisibility());
        alipay.performClick();
        pay.findViewById(R.id.confirmPaymentButton).performClick();
        waitFor("Alipay failure", () -> ShadowToast.getTextOfLatestToast().startsWith("支付失败: 创建订单失败："));

        // Both failed payments leave the account without a subscription and the login screen's
        // status text at its unsubscribed value.
        assertFalse(UserManager.getInstance(login).isSubscriptionActive());
        assertEquals("未开通会员", ((TextView) login.findViewById(R.id.loginStatusText)).getText().toString());
    }

    @Test
    public void j32HomeRecordsSubscriptionStatus() {
        UserManager user = UserManager.getInstance(TestData.app());
        // Stores a local yearly subscription that runs for one more day (86400000 ms); starting
        // HomeActivity then checks the status with the server, which clears the local
        // subscription.
        user.updateSubscription("yearly_pro", new Date(System.currentTimeMillis() + 86400000L));
        assertTrue(user.isSubscriptionActive());

        // Agreeing in advance skips the consent dialog, so the home screen starts straight away.
        TestData.agreePrivacy(true);
        StartTest.launch();
        waitFor("subscription status", () -> !user.isSubscriptionActive());
        assertEquals("", user.getSubscriptionType());
    }
}
