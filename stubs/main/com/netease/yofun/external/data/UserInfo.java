// Stand-in for the channel SDK (sign-in, pay, splash; not served): see Api.
package com.netease.yofun.external.data;

public class UserInfo {
    private final String mUid;
    private final String mToken;

    public UserInfo(String uid, String token) {
        mUid = uid;
        mToken = token;
    }

    public String getUid() {
        return mUid;
    }

    public String getToken() {
        return mToken;
    }
}
