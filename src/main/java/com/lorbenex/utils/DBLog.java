package com.lorbenex.utils;

import android.util.Log;

/**
 * Debug log that can be switched off; null messages are skipped.
 */
public class DBLog {
    /**
     * Static, so setDebug affects every caller; logging is on by default.
     */
    private static boolean isDebug = true;

    public static void setDebug(boolean debug) {
        isDebug = debug;
    }

    public static void d(String tag, String msg) {
        // Log rejects a null message, hence the check.
        if (isDebug && msg != null) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isDebug && msg != null) {
            Log.i(tag, msg);
        }
    }
}
