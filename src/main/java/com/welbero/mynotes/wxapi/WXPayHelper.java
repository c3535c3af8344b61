/*
 * Runs a WeChat Pay payment: pay asks the server through ApiService.createOrder for payment
 * parameters, copies them into a PayReq and sends it through the SDK. WXPayEntryActivity later
 * receives the SDK's response and calls onPayResult, which turns the code into one WXPayCallback
 * call and then drops the callback. init must run first, because pay and the entry activity both
 * use wxApi. A second pay call before the first result replaces payCallback, so the first caller
 * is never told.
 */
package com.welbero.mynotes.wxapi;

import android.content.Context;
import android.util.Log;

import com.welbero.mynotes.model.Product;
import com.welbero.mynotes.network.ApiService;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXPayHelper {
    
    private static WXPayHelper instance;
    /**
     * Public because WXPayEntryActivity reads it directly to pass incoming intents to the SDK.
     */
    public IWXAPI wxApi;
    private WXPayCallback payCallback;
    
    public static WXPayHelper getInstance() {
        if (instance == null) {
            instance = new WXPayHelper();
        }
        return instance;
    }
    
    public void init(Context context) {
        // Uses WXLoginHelper's APP_ID, so login and payment register the same app.
        wxApi = WXAPIFactory.createWXAPI(context, WXLoginHelper.APP_ID);
        wxApi.registerApp(WXLoginHelper.APP_ID);
    }
    
    public interface WXPayCallback {
        void onPaySuccess();
        void onPayCancel();
        void onPayError(String error);
    }
    
    public void pay(Context context, Product product, WXPayCallback callback) {
        this.payCallback = callback;
        
        ApiService.createOrder(context, product, new ApiService.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d("TAG", "JSONObject=====: " + response.toString());
                // A false or missing success flag is reported as an order-creation error, and
                // WeChat is never contacted.
                if (response.optBoolean("success")) {
                    JSONObject payParams = response.optJSONObject("pay_params");
                    PayReq req = new PayReq();
                    // Each field is copied unchanged from the server's pay_params object under the
                    // key shown.
                    req.appId = payParams.optString("appid");
                    req.partnerId = payParams.optString("partnerid");
                    req.prepayId = payParams.optString("prepayid");
                    req.nonceStr = payParams.optString("noncestr");
                    req.timeStamp = payParams.optString("timestamp");
                    req.packageValue = payParams.optString("package");
                    req.sign = payParams.optString("sign");

                    Log.d("TAG", "Check=======: " + req.appId + " " + req.partnerId + " " +
                            req.prepayId + " " + req.nonceStr + " " + req.timeStamp + " " +
                            req.packageValue + " " + req.sign);
                    // Only starts the payment; the outcome arrives later through onPayResult.
                    wxApi.sendReq(req);
                } else {
                    if (payCallback != null) {
                        payCallback.onPayError("创建订单失败");
                    }
                }
            }
            
            @Override
            public void onError(String error) {
                if (payCallback != null) {
                    payCallback.onPayError("创建订单失败：" + error);
                }
            }
        });
    }
    
    public void onPayResult(int errCode) {
        if (payCallback != null) {
            // An errCode of 0 means success and -2 means cancel; -1 and any other code become a
            // generic error.
            switch (errCode) {
                case 0:
                    payCallback.onPaySuccess();
                    break;
                case -2:
                    payCallback.onPayCancel();
                    break;
                case -1:
                default:
                    payCallback.onPayError("支付失败");
                    break;
            }
            // The payment has ended: the singleton lets go of the caller.
            payCallback = null;
        }
    }
}
