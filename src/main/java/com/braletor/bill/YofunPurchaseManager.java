/*
 * Connects the game's shared billing layer to the Yofun SDK through the Api singleton. initSdk
 * registers one HubAction listener and starts the SDK. Login, logout, quit and pay requests then
 * go out through Api, and their results come back as HubAction callbacks. Those callbacks are
 * forwarded to platformListener, mPayListener or EventBus (1100 for login data, 1104 for a paid
 * order). onEvent takes engine events: a back press starts a quit, event 1106 starts a payment, -6
 * unregisters the listener, and 1012 uploads role data. mOrder links a payment failure back to the
 * order that started it.
 */
package com.braletor.bill;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.braletor.engine_common.event.EventBus;
import com.braletor.engine_common.utils.LogUtils;
import com.braletor.lib_billing.common.CommonPurchase;
import com.braletor.lib_billing.common.bean.Order;
import com.braletor.lib_billing.common.config.PlatformConfig;
import com.braletor.lib_billing.common.util.JsonUtils;
import com.netease.yofun.external.Api;
import com.netease.yofun.external.GameEventInfo;
import com.netease.yofun.external.GameEventType;
import com.netease.yofun.external.HubAction;
import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Yofun支付
 */
public class YofunPurchaseManager extends CommonPurchase {

    /**
     * The same instance is registered in initSdk and passed to unregister on event -6, so it must
     * not be replaced in between.
     */
    private HubAction mAction;
    /**
     * This holds only the most recently started order, which is set by yofunPay. onPay falls back
     * to "" for the cp order id while it is null.
     */
    private Order mOrder;

    @Override
    public void initSdk(Activity context) {
        super.initSdk(context);
        LogUtils.i(getClass().getName() + " init sdk");

        // Debug mode is on only when the host is a test host
        Api.getInstance().setDebugMode("https://api.backend.example".contains("api-t"));

        // Every callback here is invoked by the SDK after the matching Api call, for example
        // onLogin after login() and onPay after pay().
        mAction = new HubAction() {
            @Override
            public void onSplash() {
                LogUtils.i(getClass().getName() + " onSplash");
            }

            @Override
            public void onInit(int code, String message) {
                LogUtils.i(getClass().getName() + " init " + code + message);

            }

            @Override
            public void onLogin(int code, String message, UserInfo userInfo) {
                LogUtils.i(getClass().getName() + " onLogin " + code + " " + message);
                // A non-zero code means login failed. The message becomes the error message and
                // userInfo is not read.
                if (code != 0) {
                    platformListener.onLoginError(message);
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    // extra_str is stored as a string of JSON text, not as a nested object. A
                    // receiver must therefore parse it a second time to reach user_id and
                    // channel_token.
                    json.put("extra_str", new JsonUtils()
                            .toJson("user_id", userInfo.getUid())
                            .toJson("channel_token", userInfo.getToken())
                            .toString());
                    json.put("account_type", 11);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("third_login_message", json.toString());
                    // Login data travels as event 1100, a one-entry map whose key is
                    // "third_login_message".
                    EventBus.getInstance().postEvent(1100, map);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPay(int code, String message, PayInfo payInfo) {
                LogUtils.i(getClass().getName() + " onpay " + code + " " + message);
                if (code != 0) {
                    //支付失败
                    if (mPayListener != null) {
                        // The failure report combines the SDK's goods id and game order id with
                        // the SDK code and message.
                        mPayListener.payFail(getPayMessage(payInfo.getGoodsId(), payInfo.getGameOrderId(), code, message, mOrder == null ? "" : mOrder.getCpOrderId()));
                    }
                    return;
                }
                Map<String, String> map = new HashMap<>();
                map.put("jk_order_id", payInfo.getGameOrderId());
                // Only the game order id is passed on as event 1104, with the key "jk_order_id".
                EventBus.getInstance().postEvent(1104, map);
            }


            @Override
            public void onLogout(int code) {
                LogUtils.i(getClass().getName() + " logout:" + code);
                // Every code, including non-zero ones, is reported as a logout success.
                platformListener.onLogoutSuccess();
            }

            @Override
            public void onQuit(boolean isQuit) {
                LogUtils.i("onQuit " + isQuit);
                if (isQuit) {
                    // Finishing every app task removes the app from recents before the process ends.
                    ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        List<ActivityManager.AppTask> tasklist = am.getAppTasks();
                        for (ActivityManager.AppTask task : tasklist) {
                            task.finishAndRemoveTask();
                        }
                    }
                    System.exit(0);
                    Process.killProcess(Process.myPid());
                }
            }

            @Override
            public void onIsShowingSdkUi(boolean showing) {
                LogUtils.i(getClass().getName() + " onIsShowingSdkUi:" + showing);

            }
        };
        Api.getInstance().register(mAction);
        Api.getInstance().init(context);
    }

    @Override
    public void logout() {
        super.logout();
        // Api.logout is always run on the UI thread here, so logout() can be called from any
        // thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Api.getInstance().logout(mActivity);
            }
        });
    }

    @Override
    public void login() {
        super.login();
        LogUtils.i(getClass().getName() + " login");
        Api.getInstance().login(mActivity);
    }

    @Override
    public void onEvent(int eventId, Object o) {
        super.onEvent(eventId, o);
        switch (eventId) {
            // A back press only asks the SDK to quit. Whether the app actually exits is decided
            // later in onQuit.
            case -10:
                LogUtils.i(getClass().getName() + "--MAIN_ACTIVITY_ON_BACK_PRESSED");
                Api.getInstance().quit(mActivity);
                break;
            case 1106:
                // The payload must be the Order as a JSON string; any other type is ignored and no
                // payment starts.
                if (o instanceof String) {
                    LogUtils.d(getClass().getName() + "--THIRD_CREATE_ORDER_SUCCESS === ");
                    Order order = JsonUtils.fromJson(o.toString(), Order.class);
                    yofunPay(order);
                }
                break;
            case -6:
                LogUtils.d(getClass().getName() + "-destroy");
                if (mAction != null) {
                    Api.getInstance().unregister(mAction);
                }
                break;
            case 1012:
                LogUtils.d(getClass().getName() + " game role info: ");
                // String.valueOf turns a null payload into "null". Parsing that text throws, and
                // handleRoleInfo catches and logs the error.
                handleRoleInfo(String.valueOf(o));
                break;
        }
    }

    /**
     * Sends a payment for one unit, using the order's real currency amount as goods, order and
     * actual price. For example, an amount of 6 sets all three to 6, in CNY. The order id goes out
     * both as the game order id and as the reserved field.
     */
    private void yofunPay(Order order) {
        mOrder = order;

        PayInfo payInfo = new PayInfo();
        payInfo.setGameOrderId(order.getOrderId());
        payInfo.setGoodsId(order.getIapId());
        payInfo.setGoodsName(order.getGoodsName());
        payInfo.setGoodsCount(1);
        payInfo.setGoodsPrice(order.getRealCurrencyAmount());
        payInfo.setOrderPrice(order.getRealCurrencyAmount());
        payInfo.setActualPrice(order.getRealCurrencyAmount());
        payInfo.setCurrency("CNY");
        payInfo.setNotifyUrl("https://api.backend.example/v1/commonServer/Studio/verifyOrder/" + PlatformConfig.getInstance().getAppId() + "/" + PlatformConfig.getInstance().getPlatformId());
        payInfo.setReserved(order.getOrderId());
        Api.getInstance().pay(mActivity, payInfo);
    }

    /**
     * Only event ids 112, 113 and 184 are uploaded; other ids are parsed and then ignored. A
     * missing event_id makes getInt throw, which is caught and logged.
     */
    private void handleRoleInfo(String roleJson) {
        try {
            JSONObject json = new JSONObject(roleJson);
            int roleEventId = json.getInt("event_id");
            switch (roleEventId) {
                case 112:
                case 113:
                case 184:
                    String roleId = json.optString("role_id", "");
                    String roleName = json.optString("role_name", "");
                    json.optInt("role_create_time", (int) (System.currentTimeMillis() / 1000));
                    // Missing server fields default to server id "1", with the server name copied
                    // from the id. For example, {"event_id":184,"server_id":"7"} uploads
                    // ROLE_UPGRADE with server "7", name "7" and level 0.
                    String serverId = json.optString("server_id", "1");
                    String serverName = json.optString("server_name", serverId);
                    int roleLevel = json.optInt("role_level", 0);
                    int vipLevel = json.optInt("vip_level", 0);

                    GameEventType type = GameEventType.LOGIN_SUCCESS;
                    if (roleEventId == 112) {
                        type = GameEventType.ROLE_CREATE_SUCCESS;
                    } else if (roleEventId == 113) {
                        type = GameEventType.LOGIN_SUCCESS;
                    } else if (roleEventId == 184) {
                        type = GameEventType.ROLE_UPGRADE;
                    }

                    GameEventInfo gameEventInfo = new GameEventInfo.GameEventInfoBuilder()
                            .eventType(type)
                            .roleId(roleId)
                            .roleName(roleName)
                            .roleLevel(roleLevel)
                            .serverId(serverId)
                            .serverName(serverName)
                            .roleType("无")
                            .partyName("无")
                            .powerNum(10L)
                            .gameVipLevel(vipLevel)
                            .gameMoney(10L)
                            .build();

                    Api.getInstance().uploadGameEventInfo(mActivity, gameEventInfo);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d(getClass().getName() + " role info error" + e);
        }
    }

}
