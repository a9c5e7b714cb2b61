package com.talsaro.sugrcube.tools;

import android.util.Log;

import com.talsaro.sugrcube.BuildConfig;

/**
 * Debug logging to Logcat, switched on and off by BuildConfig.LOG_DEBUG.
 */
public class DebugUtils {

    private DebugUtils() {
    }

    public static void d(String tag, String msg) {
        if (BuildConfig.LOG_DEBUG) {
            Log.d(tag, msg);
        }
    }
}
