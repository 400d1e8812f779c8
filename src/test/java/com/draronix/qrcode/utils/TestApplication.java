package com.draronix.qrcode.utils;

import com.google.firebase.FirebaseApp;

/**
 * Robolectric takes this class in place of Application (its Test prefix rule). On a device the
 * manifest's FirebaseInitProvider starts Firebase before Application.onCreate; Robolectric starts
 * no providers, so this does that one step and then runs the app's own onCreate.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
