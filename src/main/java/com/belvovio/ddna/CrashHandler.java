/*
 * Forwards exceptions and log messages to the Firebase Crashlytics singleton, which records them
 * for crash reports.
 */
package com.belvovio.ddna;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class CrashHandler {
    public static void logException(Exception exception) {
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    public static void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }
}
