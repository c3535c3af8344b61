/*
 * Receives WeChat's payment response: both a fresh launch and a reused instance pass their intent
 * to WXPayHelper's wxApi, and onResp forwards the error code to WXPayHelper.onPayResult before
 * closing the activity.
 */
package com.welbero.mynotes.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXPayHelper.getInstance().wxApi.handleIntent(getIntent(), this);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest delivery.
        setIntent(intent);
        WXPayHelper.getInstance().wxApi.handleIntent(intent, this);
    }
    
    @Override
    public void onReq(BaseReq req) {}
    
    @Override
    public void onResp(BaseResp resp) {
        WXPayHelper.getInstance().onPayResult(resp.errCode);
        finish();
    }
}
