/*
 * Static helpers that log info and debug messages under the fixed tag LogUtils.
 */
package com.braletor.engine_common.utils;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "LogUtils";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
