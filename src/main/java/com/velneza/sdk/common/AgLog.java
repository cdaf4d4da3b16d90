/*
 * Forwards messages to android.util.Log under the one TAG; the class is static-only and cannot be
 * instantiated.
 */
package com.velneza.sdk.common;

import android.util.Log;

/**
 * The SDK's log, under one tag.
 */
public final class AgLog {
    public static final String TAG = "VelnezaSDK";

    private AgLog() {}

    public static void d(String message) { Log.d(TAG, message); }

    public static void i(String message) { Log.i(TAG, message); }

    public static void w(String message) { Log.w(TAG, message); }

    public static void e(String message) { Log.e(TAG, message); }

    public static void e(String message, Throwable throwable) { Log.e(TAG, message, throwable); }
}
