// Stand-in for the channel SDK's entry point (sign-in, pay, game events; not served). It keeps the
// registered HubActions and answers each call to all of them at once: init succeeds; login signs in
// the local user (an id kept in the app's preferences) with a fresh token, unless a test's own call
// (failNextLogin) makes it fail; logout succeeds; pay ends unpaid unless a test's own call
// (payNext) makes the next one pay; quit answers what its caller set (default: the user stays);
// game events are logged.
package com.netease.yofun.external;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Api {

    private static final String TAG = "YofunApi";
    private static final Api INSTANCE = new Api();

    private final List<HubAction> mActions = new CopyOnWriteArrayList<>();
    private boolean mDebugMode;
    private String mNextLoginError;
    private boolean mPayNext;
    private boolean mQuitAnswer;

    public static Api getInstance() {
        return INSTANCE;
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public void register(HubAction action) {
        mActions.add(action);
    }

    public void unregister(HubAction action) {
        mActions.remove(action);
    }

    public void failNextLogin(String message) {
        mNextLoginError = message;
    }

    public void payNext() {
        mPayNext = true;
    }

    public void setQuitAnswer(boolean quit) {
        mQuitAnswer = quit;
    }

    public void init(Activity activity) {
        for (HubAction action : mActions) {
            action.onInit(0, "init success" + (mDebugMode ? " (debug)" : ""));
        }
    }

    public void login(Activity activity) {
        final String error = mNextLoginError;
        mNextLoginError = null;
        UserInfo user = null;
        if (error == null) {
            final SharedPreferences prefs = activity.getSharedPreferences("yofun-stand-in", Context.MODE_PRIVATE);
            if (!prefs.contains("uid")) {
                prefs.edit().putString("uid", UUID.randomUUID().toString()).commit();
            }
            user = new UserInfo(prefs.getString("uid", null), UUID.randomUUID().toString());
        }
        for (HubAction action : mActions) {
            action.onLogin(error == null ? 0 : 1, error == null ? "login success" : error, user);
        }
    }

    public void logout(Activity activity) {
        for (HubAction action : mActions) {
            action.onLogout(0);
        }
    }

    public void pay(Activity activity, PayInfo payInfo) {
        final boolean paid = mPayNext;
        mPayNext = false;
        for (HubAction action : mActions) {
            action.onPay(paid ? 0 : 2, paid ? "pay success" : "pay canceled by user", payInfo);
        }
    }

    public void quit(Activity activity) {
        for (HubAction action : mActions) {
            action.onQuit(mQuitAnswer);
        }
    }

    public void uploadGameEventInfo(Activity activity, GameEventInfo info) {
        Log.i(TAG, "uploadGameEventInfo " + info);
    }
}
