/*
 * Writes errors, with their stack traces, and debug messages to the Android log under one shared
 * tag.
 */
package app.common;

import android.util.Log;

public class Logger {
    private static final String TAG = "App";

    public static void error(Exception ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
