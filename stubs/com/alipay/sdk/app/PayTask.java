// Stand-in for the Alipay payment SDK, written from this app's callers only. The payment service is
// not rebuilt: payV2 never pays and always answers "4000" (failed) with a memo saying so.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("memo", "支付服务不可用(替代实现)");
        result.put("result", "");
        return result;
    }
}
