/*
 * Receives the WeChat SDK's callback intents and lets WXLoginHelper parse them with this activity
 * as the event handler, then turns an authorization response into one of three WXLoginHelper calls
 * by error code. A fresh start (onCreate) and a reuse of a running instance (onNewIntent) both
 * feed the same handleIntent path. The activity always finishes after any response, so it never
 * stays on screen.
 */
package com.welbero.mynotes.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * The WeChat SDK delivers login responses here; they are handed on to WXLoginHelper.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXLoginHelper.getInstance().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery; without it, a later
        // getIntent call would still return the first callback's intent.
        setIntent(intent);
        WXLoginHelper.getInstance().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {}

    @Override
    public void onResp(BaseResp resp) {
        // Only authorization responses reach the helper; other response types, and error codes
        // outside the three cases, go straight to finish with no helper call.
        if (resp instanceof SendAuth.Resp) {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    WXLoginHelper.getInstance().onLoginSuccess(((SendAuth.Resp) resp).code);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    WXLoginHelper.getInstance().onLoginCancel();
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    WXLoginHelper.getInstance().onLoginDenied();
                    break;
            }
        }
        finish();
    }
}
