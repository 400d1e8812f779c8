package com.draronix.qrcode.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsHelper {

    /**
     * Sets a Crashlytics custom key whose value carries the time it was set, as "value:millis".
     */
    public static void setStringWithTimeMils(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value + ":" + System.currentTimeMillis());
    }
}
