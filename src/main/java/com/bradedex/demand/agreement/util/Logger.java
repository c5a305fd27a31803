/*
 * Static wrappers that send error and info messages to android.util.Log under the caller's tag.
 */
package com.bradedex.demand.agreement.util;

import android.util.Log;

public class Logger {

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
