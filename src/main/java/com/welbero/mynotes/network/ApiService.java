/*
 * Wraps the app's HTTP calls to one server, whose base address comes from the system property
 * mynotes.api.url with a fixed fallback. Each asynchronous method sends the composite id from
 * CommonUtils in the X-Device-ID header, and the POSTs also send it in their JSON body. The
 * request is enqueued on one shared OkHttpClient, and the result is reported through the nested
 * Callback. syncData alone runs synchronously and returns the raw body text.
 */
package com.welbero.mynotes.network;

import android.content.Context;
import android.util.Log;

import com.welbero.mynotes.model.Product;
import com.welbero.mynotes.utils.CommonUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ApiService {
    /**
     * One client for all calls lets every request share OkHttp's connection pool and dispatcher
     * threads.
     */
    public static final OkHttpClient client = new OkHttpClient();
    /**
     * The property is read once, when the class loads; changing it later has no effect on these
     * URLs.
     */
    public static final String BASE_URL = System.getProperty("mynotes.api.url", "https://api.example");
    public static OkHttpClient client() {
        return client;
    }
    /**
     * For enqueued calls both methods run on an OkHttp worker thread, not the Android main thread,
     * so UI work must be posted back by the caller. Exactly one of them is called per request.
     */
    public interface Callback<T> {
        void onSuccess(T result);
        void onError(String error);
    }
    
    // 支付宝支付相关接口
    public static void createAlipayOrder(Context context, Product product, Callback<JSONObject> callback) {

        String composite_id = CommonUtils.getCompositeID(context);
        // 准备请求数据
        JSONObject jsonBody = new JSONObject();
        // A failure while building the body is reported synchronously through onError before any
        // request is sent.
        try {
            jsonBody.put("product_id", product.getId());
            jsonBody.put("price", product.getPrice());
            jsonBody.put("device_id", composite_id);
        } catch (Exception e) {
            callback.onError("参数错误："+e.getMessage());
            return;
        }

        // 构建请求
        Request request = new Request.Builder()
            .url(BASE_URL+"/api/order/create_alipay.php")
            .post(RequestBody.create(
                MediaType.parse("application/json"), 
                jsonBody.toString()))
            .addHeader("X-Device-ID",composite_id)
            .build();

        // 发送请求
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError("网络请求失败："+e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The HTTP status is not checked, so a 4xx or 5xx reply whose body parses as
                    // JSON still reaches onSuccess. A body that is not JSON goes to onError.
                    String responseBody = response.body().string();
                    JSONObject json = new JSONObject(responseBody);
                    callback.onSuccess(json);
                } catch (Exception e) {
                    Log.e("TAG", "onResponseError: "+e.getMessage().toString());
                    callback.onError("响应解析失败："+e.getMessage());
                }
            }
        });
    }



    // 获取应用配置
    public static void getAppConfig(Context context,Callback<JSONObject> callback) {

        // The platform is fixed as android in the query string, and the only per-device value is
        // the header.
        String composite_id = CommonUtils.getCompositeID(context);
        Request request = new Request.Builder()
            .url(BASE_URL+"/api/config/get.php?platform=android")
            .get()
            .addHeader("X-Device-ID", composite_id)
            .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError("网络请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String responseBody = response.body().string();
                    JSONObject json = new JSONObject(responseBody);
                    callback.onSuccess(json);
                } catch (Exception e) {
                    callback.onError("响应解析失败: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Sends the authorization code with the device id; the parsed reply goes to the caller
     * unchanged, with no fields read here.
     */
    public static void loginWithWechat(Context context,String wechatCode, Callback<JSONObject> callback) {

        String composite_id = CommonUtils.getCompositeID(context);
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("code", wechatCode);
            requestData.put("device_id", composite_id);
        } catch (Exception e) {
                callback.onError("数据格式化错误");
                return;
        }

        Request request = new Request.Builder()
                .url(BASE_URL+"/wechat_login.php")
                .post(RequestBody.create(
                        MediaType.parse("application/json"),
                        requestData.toString()))
                .addHeader("X-Device-ID", composite_id)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError("网络请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String responseBody = response.body().string();
                    // Only the body length is logged, not its content.
                    Log.d("TAG", "onResponse: "+responseBody.length());
                    JSONObject json = new JSONObject(responseBody);
                    callback.onSuccess(json);
                } catch (Exception e) {
                    callback.onError("响应解析失败: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Sends the same fields as createAlipayOrder to a different endpoint.
     */
    public static void createOrder(Context context,Product product, Callback<JSONObject> callback) {

        String composite_id = CommonUtils.getCompositeID(context);
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("product_id", product.getId());
            requestData.put("device_id", composite_id);
            requestData.put("price", product.getPrice());
        } catch (Exception e) {
                callback.onError("数据格式化错误");
                return;
        }

        Request request = new Request.Builder()
            .url(BASE_URL+"/api/order/create.php")
            .post(RequestBody.create(
                MediaType.parse("application/json"), 
                requestData.toString()))
            .addHeader("X-Device-ID", composite_id)
            .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError("网络请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String responseBody = response.body().string();
                    JSONObject json = new JSONObject(responseBody);
                    callback.onSuccess(json);
                } catch (Exception e) {
                    Log.d("TAG", "onResponseError===: "+e.getMessage());
                    callback.onError("响应解析失败: " + e.getMessage());
                }
            }
        });
    }

    /**
     * A GET with no body, so the X-Device-ID header is the only value that identifies the device.
     */
    public static void checkSubscriptionStatus(Context context,Callback<JSONObject> callback) {

        String composite_id = CommonUtils.getCompositeID(context);
        Request request = new Request.Builder()
                .url(BASE_URL+"/api/subscription/status.php")
                .get()
                .addHeader("X-Device-ID", composite_id)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError("网络请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String responseBody = response.body().string();
                    JSONObject json = new JSONObject(responseBody);
                    callback.onSuccess(json);
                } catch (Exception e) {
                    callback.onError("响应解析失败: " + e.getMessage());
                }
            }
        });
    }
    // 同步数据相关接口
    public static String syncData(String jsonData) throws IOException {
        // execute blocks the calling thread until the reply arrives, so this must not run on the
        // Android main thread.
        RequestBody body = RequestBody.create(
            MediaType.parse("application/json"), 
            jsonData
        );

        // This request carries no X-Device-ID header; any identifying data must be inside
        // jsonData.
        Request request = new Request.Builder()
            .url(BASE_URL+"/api/sync/sync.php")
            .post(body)
            .build();

        // try-with-resources closes the response, and with it the body, on both the return and the
        // throw below.
        try (Response response = client.newCall(request).execute()) {
            // Any non-2xx code becomes an IOException; a 500 reply, for example, throws "同步请求失败:
            // 500".
            if (!response.isSuccessful()) {
                throw new IOException("同步请求失败: " + response.code());
            }
            return response.body().string();
        }
    }

}
