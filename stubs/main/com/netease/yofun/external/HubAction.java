// Stand-in for the channel SDK (sign-in, pay, splash; not served): see Api.
package com.netease.yofun.external;

import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;

/**
 * The game's listener of the SDK's answers.
 */
public interface HubAction {
    void onSplash();

    void onInit(int code, String message);

    void onLogin(int code, String message, UserInfo userInfo);

    void onPay(int code, String message, PayInfo payInfo);

    void onLogout(int code);

    void onQuit(boolean isQuit);

    void onIsShowingSdkUi(boolean showing);
}
