/*
 * Entry points for create, resume and pause; every method body here is empty.
 */
package com.g5e;

import android.app.Activity;

public class Bright {
    public static void Create(final Activity activity) {}
    public static void OnResume() {}
    public static void OnPause() {}
}
