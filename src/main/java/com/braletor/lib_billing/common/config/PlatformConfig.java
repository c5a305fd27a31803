/*
 * Process-wide holder of the platform app id and platform id, filled from string resources by
 * init. Both getters return null until init runs, and each init overwrites both values.
 */
package com.braletor.lib_billing.common.config;

import android.content.Context;

/**
 * The publisher's platform settings, read from the app's string resources platform_app_id and
 * platform_id.
 */
public class PlatformConfig {

    private static final PlatformConfig INSTANCE = new PlatformConfig();

    private String mAppId;
    private String mPlatformId;

    public static PlatformConfig getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mAppId = setting(context, "platform_app_id");
        mPlatformId = setting(context, "platform_id");
    }

    public String getAppId() {
        return mAppId;
    }

    public String getPlatformId() {
        return mPlatformId;
    }

    private static String setting(Context context, String name) {
        // A missing resource gives id 0, and getString then throws, so init needs both resources
        // to exist.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
