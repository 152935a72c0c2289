/*
 * Logs a throwable at error level, with its stack trace, under one fixed tag.
 */
package com.wellaren.core;

import android.util.Log;

public final class ErrorLogger {
    private static final String TAG = "WellaRen";

    private ErrorLogger() {
    }

    public static void log(Throwable ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }
}
