/*
 * Logs under the tag DDNA unless a tag is given; String.valueOf writes a null message as "null".
 */
package com.belvovio.ddna.core;

import android.util.Log;

/**
 * The app's log, over android.util.Log.
 */
public final class Logger {

    private static final String DEFAULT_TAG = "DDNA";

    private Logger() {
    }

    public static void debug(String msg) {
        debug(DEFAULT_TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        error(DEFAULT_TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(Throwable t) {
        // An exception without a message is logged as "null", with its stack trace.
        Log.e(DEFAULT_TAG, String.valueOf(t.getMessage()), t);
    }
}
