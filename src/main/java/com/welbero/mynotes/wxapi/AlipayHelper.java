/*
 * Runs an Alipay payment in two stages: pay asks the app's server, through
 * ApiService.createAlipayOrder, for an order string, then startAlipay hands that string to the
 * Alipay SDK's PayTask on a worker thread. The SDK's result map travels back to the main thread as
 * a Message and becomes one AlipayCallback call. The singleton keeps no per-payment state, so each
 * pay call carries its own activity and callback through closures.
 */
package com.welbero.mynotes.wxapi;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.welbero.mynotes.model.Product;
import com.welbero.mynotes.network.ApiService;

import java.util.Map;

import org.json.JSONObject;

/**
 * 支付宝支付助手类
 * 统一处理支付宝支付流程
 */
public class AlipayHelper {
    
    private static AlipayHelper instance;
    /**
     * Tags the result Message so handleMessage reacts only to the payment outcome and ignores any
     * other message on that handler.
     */
    private static final int SDK_PAY_FLAG = 1;

    private AlipayHelper() {}

    public static AlipayHelper getInstance() {
        if (instance == null) {
            instance = new AlipayHelper();
        }
        return instance;
    }


    /**
     * 支付回调接口
     */
    public interface AlipayCallback {
        void onPaySuccess();
        void onPayCancel();
        void onPayError(String error);
    }

    /**
     * 发起支付宝支付
     */
    public void pay(Activity activity, Product product, AlipayCallback callback) {
        // 先向服务器请求创建支付宝订单
        ApiService.createAlipayOrder(activity, product, new ApiService.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // 获取服务器返回的支付宝 orderInfo 字符串
                    String orderInfo = response.getString("order_info");
                    // A missing order_info key makes getString throw, and the catch below reports
                    // that as an order-creation failure.
                    startAlipay(activity, orderInfo, callback);
                } catch (Exception e) {
                    callback.onPayError("创建订单失败：" + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                callback.onPayError("创建订单失败：" + error);
            }
        });
    }

    /**
     * 在后台线程调起支付宝支付，支付结果通过主线程 Handler 回调
     */
    private void startAlipay(Activity activity, String orderInfo, AlipayCallback callback) {
        // Bound to the main looper, so the callback methods run on the UI thread even though the
        // result is posted from the worker thread.
        Handler mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == SDK_PAY_FLAG) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> result = (Map<String, String>) msg.obj;
                    String resultStatus = result.get("resultStatus");
                    
                    // The status 9000 maps to success and 6001 to cancel; any other status becomes
                    // an error carrying the SDK's memo text.
                    switch (resultStatus) {
                        case "9000":
                            callback.onPaySuccess();
                            break;
                        case "6001":
                            callback.onPayCancel();
                            break;
                        default:
                            callback.onPayError("支付失败：" + result.get("memo"));
                            break;
                    }
                }
            }
        };

        new Thread(() -> {
            PayTask alipay = new PayTask(activity);
            // payV2 blocks until the Alipay flow ends, which is why it runs on this separate
            // thread.
            Map<String, String> result = alipay.payV2(orderInfo, true);
            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = result;
            mainHandler.sendMessage(msg);
        }).start();
    }
}
