/* Stand-in for Google Mobile Ads (not served here): an ad service that is not rebuilt; initialisation completes and nothing ever fills. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {
    }

    /**
     * Completes at once: the listener hears it on the main thread.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onInitializationComplete(new InitializationStatus() {
                }));
    }

    /**
     * Test device ids change nothing here: no request ever fills.
     */
    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
    }

    /**
     * No ad plays sound here.
     */
    public static void setAppVolume(float volume) {
    }
}
