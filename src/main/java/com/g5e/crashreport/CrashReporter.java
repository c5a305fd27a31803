/*
 * Wraps Firebase Crashlytics in static calls that turn into no-ops whenever no instance is held:
 * before init, after a failed init, and after close. init stores the shared instance in
 * m_Crashlytics, and the other calls forward to it. reportException wraps a message and an
 * optional script stack in a Throwable and records it as a non-fatal exception.
 */
package com.g5e.crashreport;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashReporter {
    /**
     * Shared by every method here; null means reporting is off, and isInitializationFailed reports
     * exactly that.
     */
    static FirebaseCrashlytics m_Crashlytics = null;

    public static void init() {
        try {
            m_Crashlytics = FirebaseCrashlytics.getInstance();
        } catch (Throwable ex) {
            m_Crashlytics = null;
            Log.e("CrashReporter", "Failed to initialize FirebaseCrashlytics");
            ex.printStackTrace();
        }
    }

    public static boolean isInitializationFailed() {
        return m_Crashlytics == null;
    }

    public static void close() {
        m_Crashlytics = null;
    }

    public static void setUserID(final String value) {
        if (m_Crashlytics == null) return;
        m_Crashlytics.setUserId(value);
    }

    public static void setKeyValue(final String class_name, final String data) {
        if (m_Crashlytics == null) return;
        m_Crashlytics.setCustomKey(class_name, data);
    }

    public static void log(final String message) {
        if (m_Crashlytics == null) return;
        m_Crashlytics.log(message);
    }

    public static void reportException(final String errorMessage, final String[] stackClass, final String[] stackMethod, final int[] stackLine) {
        if (m_Crashlytics == null) return;
        Throwable throwable = new Throwable(errorMessage);
        // The three arrays are parallel, with entry i of each describing frame i. The frame count
        // comes from stackClass, so the other two must be at least that long. Without them, the
        // Throwable keeps the Java stack of this call.
        if (stackClass != null && stackMethod != null && stackLine != null) {
            StackTraceElement[] trace = new StackTraceElement[stackClass.length];
            for (int i = 0; i < trace.length; i++)
                trace[i] = new StackTraceElement(stackClass[i], stackMethod[i], "Script", stackLine[i]);
            throwable.setStackTrace(trace);
        }

        m_Crashlytics.recordException(throwable);
    }
}
