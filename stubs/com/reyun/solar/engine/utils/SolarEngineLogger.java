/*
 * Stand-in for the analytics SDK's logger: writes to the Android log.
 */
package com.reyun.solar.engine.utils;

import android.util.Log;

public final class SolarEngineLogger {

    private SolarEngineLogger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, String.valueOf(message), error);
    }
}
