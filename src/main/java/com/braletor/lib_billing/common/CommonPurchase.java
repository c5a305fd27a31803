/*
 * Subclasses override login, logout and onEvent, which do nothing here. initSdk has an order: it
 * stores the activity, loads PlatformConfig from it, and only then subscribes to the bus, so the
 * settings are ready before the first event. The listeners are plain fields, so set them before
 * the events that report to them.
 */
package com.braletor.lib_billing.common;

import android.app.Activity;

import com.braletor.engine_common.event.EventBus;
import com.braletor.lib_billing.common.config.PlatformConfig;
import com.braletor.lib_billing.common.util.JsonUtils;

/**
 * Base of a channel's purchase manager: keeps the activity and the game's listeners, and receives
 * the game's events from the EventBus once initSdk has run.
 */
public class CommonPurchase implements EventBus.OnEventListener {

    public interface PlatformListener {
        void onLoginError(String message);

        void onLogoutSuccess();
    }

    public interface PayListener {
        void payFail(String message);
    }

    protected Activity mActivity;
    protected PlatformListener platformListener;
    protected PayListener mPayListener;

    public void setPlatformListener(PlatformListener listener) {
        platformListener = listener;
    }

    public void setPayListener(PayListener listener) {
        mPayListener = listener;
    }

    public void initSdk(Activity activity) {
        mActivity = activity;
        PlatformConfig.getInstance().init(activity);
        // Calling initSdk again does not register twice, because the bus skips duplicates; nothing
        // here unregisters, so the owner has to remove this from the bus.
        EventBus.getInstance().register(this);
    }

    public void login() {
    }

    public void logout() {
    }

    @Override
    public void onEvent(int eventId, Object o) {
    }

    /**
     * The payment failure message: a JSON object of the given fields.
     */
    protected String getPayMessage(String goodsId, String gameOrderId, int code, String msg, String cpOrderId) {
        // A fresh JsonUtils per message. For example, ("coins.100", "JK-1", 2, "canceled", "CP-1")
        // gives an object with those five keys and code as the number 2. A null value leaves its
        // key out, since JSONObject.put with null removes the key.
        return new JsonUtils()
                .toJson("goods_id", goodsId)
                .toJson("game_order_id", gameOrderId)
                .toJson("code", code)
                .toJson("msg", msg)
                .toJson("cp_order_id", cpOrderId)
                .toString();
    }
}
