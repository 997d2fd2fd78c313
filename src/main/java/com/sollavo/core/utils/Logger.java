/*
 * Static wrappers over android.util.Log at debug and error level, all under the single TAG. The
 * overloads with a throwable let Log append its stack trace to the message.
 */
package com.sollavo.core.utils;

import android.util.Log;

/**
 * The app's log, written with android.util.Log under one tag.
 */
public class Logger {

    private static final String TAG = "Sollavo";

    public static void logD(String message) {
        Log.d(TAG, message);
    }

    public static void logD(String message, Throwable throwable) {
        Log.d(TAG, message, throwable);
    }

    public static void logE(String message) {
        Log.e(TAG, message);
    }

    public static void logE(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
