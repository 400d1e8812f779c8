package com.draronix.qrcode.utils;

import android.content.Context;

public class Constants {

    /**
     * The store the app is published in. Its name (toString) is sent to the premium server.
     */
    public enum StoreType {
        GOOGLEPLAY
    }

    /**
     * Called when the application and the ad activities start. This version lays out every
     * component from resources, so there are no sizes to update here.
     */
    public static void updateComponentSize(Context context) {
    }
}
