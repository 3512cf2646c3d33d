/*
 * Forwards debug, info and warning messages unchanged to the matching android.util.Log levels
 * under the caller's tag.
 */
package com.tmd.sdk.core.util;

import android.util.Log;

public final class LogUtils {

    private LogUtils() { }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
