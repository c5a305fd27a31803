/*
 * Reads the app's platform id, app id and app key from string resources found by name, and signs
 * request data with HMAC-SHA1. Every getter does a fresh lookup through the stored context, so
 * nothing is cached.
 */
package com.bradedex.demand.agreement.util;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's platform settings (string resources platform_app_id, platform_id, platform_app_key)
 * and the request signature.
 */
public class PrivacyAgreementToolSupport {

    private final Context mContext;

    private PrivacyAgreementToolSupport(Context context) {
        mContext = context;
    }

    public static PrivacyAgreementToolSupport init(Context context) {
        return new PrivacyAgreementToolSupport(context);
    }

    public String getAppid() {
        return setting("platform_app_id");
    }

    public String getPlatformId() {
        return setting("platform_id");
    }

    public String getAppKey() {
        return setting("platform_app_key");
    }

    /**
     * Base64 (with its trailing newline) of the HMAC-SHA1 of data under key.
     */
    public String hmacSHA1(String key, String data) throws GeneralSecurityException {
        // A new Mac is made on every call, so calls on different threads share no state;
        // NoSuchAlgorithmException, a GeneralSecurityException, reaches the caller.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }

    private String setting(String name) {
        // For a missing resource getIdentifier returns 0, and getString(0) then throws
        // Resources.NotFoundException, so each setting has to exist.
        return mContext.getString(mContext.getResources().getIdentifier(name, "string", mContext.getPackageName()));
    }
}
