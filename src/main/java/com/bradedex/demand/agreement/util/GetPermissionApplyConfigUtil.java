/*
 * Fetches a permission-request config from a backend and reports it through a callback. getConfig
 * reads the app id, platform id and app key from PrivacyAgreementToolSupport, signs a JSON body,
 * sends it with doPost on a one-thread pool, then parses the reply into onSuccess or onFailed. The
 * class is a lazily built singleton, and each getConfig call replaces the shared threadPool field
 * with a new pool. Callbacks run on that worker thread, not on the caller's thread.
 */
package com.bradedex.demand.agreement.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPermissionApplyConfigUtil {

    private static final String TAG = "LogUtils_" + GetPermissionApplyConfigUtil.class.getName();


    /**
     * volatile is needed for the double-checked locking in getInstance, so a thread that sees a
     * non-null INSTANCE also sees it fully constructed.
     */
    private static volatile GetPermissionApplyConfigUtil INSTANCE = null;
    //线程池
    private ExecutorService threadPool = Executors.newFixedThreadPool(1);

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each building an instance.
     */
    public static GetPermissionApplyConfigUtil getInstance() {
        if (INSTANCE == null) {
            synchronized (GetPermissionApplyConfigUtil.class) {
                if (INSTANCE == null) {
                    INSTANCE = new GetPermissionApplyConfigUtil();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 获取权限开关配置
     * Synchronized, so no other call shuts down the pool between this call's making and using it.
     */
    public synchronized void getConfig(Context context, OnGetConfigCallBack callBack) {
        Logger.e(TAG, "getConfig");

        // Each call gets its own single-thread pool, so one pool's shutdown never affects a
        // request started by another call.
        threadPool = Executors.newFixedThreadPool(1);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String appId = PrivacyAgreementToolSupport.init(context).getAppid();

                    String platform = PrivacyAgreementToolSupport.init(context).getPlatformId();

                    String appKey = PrivacyAgreementToolSupport.init(context).getAppKey();

                    // The URL ends with the app id and the platform id as path segments, for
                    // example ".../100/2" for app id "100" and platform "2".
                    StringBuffer stringBuffer = new StringBuffer("https://api.backend.example/v2/commonServer/app-config/get-apply-permission-content-config/");
                    stringBuffer.append(appId).append("/");
                    stringBuffer.append(platform);

                    // The timestamp is in seconds, not milliseconds. The same value is sent in the
                    // body and also goes into the signed text.
                    long event_time_client = System.currentTimeMillis() / 1000L;

                    // The HMAC-SHA1 key is the app key, and the signed text is the app id joined
                    // directly to the timestamp. For example, app id "100" and time 1000 give
                    // "1001000".
                    String signature = PrivacyAgreementToolSupport.init(context).hmacSHA1(appKey, (appId + String.valueOf(event_time_client))).trim();

                    // If building the JSON fails, the body stays "" and the request is still sent.
                    String postData = "";
                    try {
                        JSONObject postJson = new JSONObject();
                        postJson.putOpt("app_id", appId);
                        postJson.putOpt("event_time_client", event_time_client);
                        postJson.putOpt("signature", signature);
                        postData = postJson.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String response = doPost(stringBuffer.toString(), HttpMethod.POST, postData);
                    if (response != null) {
                        JSONObject jsonObject = new JSONObject(response);
                        // getInt throws if "code" is missing or not a number. The outer catch then
                        // turns that into onFailed.
                        if (jsonObject.getInt("code") == 0) {
                            Logger.i(TAG, "getResponse success:" + response);
                            JSONObject jsonObject2 = jsonObject.getJSONObject("data");
                            // Missing fields fall back to is_show 1 and apply_content "". A reply
                            // with code 0 but an empty data object therefore still succeeds as (1,
                            // "").
                            int is_show = jsonObject2.optInt("is_show", 1);
                            String apply_content = jsonObject2.optString("apply_content", "");
                            if (null != callBack) {
                                callBack.onSuccess(is_show, apply_content);
                            }
                        } else {
                            Log.e(TAG, "getResponse fail：" + response);
                            if (null != callBack) {
                                callBack.onFailed();
                            }
                        }
                    } else {
                        Log.e(TAG, "getResponse fail：" + response);
                        if (null != callBack) {
                            callBack.onFailed();
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "UnsupportedEncodingException: " + e.getMessage());
                    e.printStackTrace();
                    if (null != callBack) {
                        callBack.onFailed();
                    }
                }
            }

        }, "权限申请说明开关");

        // The Thread object is only used as a Runnable here, so its run method executes on the
        // pool's worker.
        threadPool.execute(thread);
        // shutdown lets the already queued task finish and then ends the worker thread. It does
        // not cancel the request.
        threadPool.shutdown();


    }

    //http请求操作
    private String doPost(String url, HttpMethod method, String postJsonData) {
        // Returns the body of a 200 reply, or the error stream's body otherwise, with each line
        // ending in '\n'. Returns null if anything throws. The connection is disconnected either way,
        // which releases its socket even where an exception left a stream open.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();

            //设置连接超时为3秒
            conn.setConnectTimeout(3000);
            //设置请求类型
            if (method == HttpMethod.GET) {
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=utf-8");
                conn.setRequestProperty("Accept-Charset", "utf-8");
            } else if (method == HttpMethod.POST) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=utf-8");
                conn.setRequestProperty("Accept-Charset", "utf-8");
                // Content-Length is the UTF-8 byte count, not the character count. For example, a
                // 3-character Chinese string counts as 9 bytes.
                conn.setRequestProperty("Content-Length", String.valueOf(postJsonData.getBytes("utf-8").length));
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(postJsonData.getBytes("utf-8"));
                out.flush();
                out.close();
            }
            //判断请求Url是否成功
            int code = conn.getResponseCode();
            Logger.e(TAG, code + "");
            // For any code other than 200, the body is read from the error stream. getErrorStream
            // can return null when the server sends no body, and the reader then throws, so the
            // method returns null.
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();

                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    response.append(line).append('\n');
                }
                in.close();
                return response.toString();
            } else {
                InputStream inputStream = conn.getErrorStream();

                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    response.append(line).append('\n');
                }
                in.close();
                return response.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }


    /**
     * 权限申请说明开关接口调用回调接口
     */
    public interface OnGetConfigCallBack {

        /**
         * is_show comes back as the server's value or 1 when absent. Any UI work must be posted to
         * the main thread, because this runs on the pool thread.
         */
        void onSuccess(int is_show, String apply_content);

        void onFailed();
    }

    private enum HttpMethod {
        GET,
        POST,
    }


}
