package com.draronix.qrcode.utils;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import stubs.server.StubServer;

/**
 * Robolectric takes this class in place of Application (its Test prefix rule) and then runs the
 * app's own onCreate. Before that it does what a device would have done:
 * - each test is a new process there, but here one JVM runs them all: the app's singletons would
 *   keep the last test's context, so its static state is cleared (FileProvider's folder cache too);
 * - the stand-in server runs on loopback and the app is pointed at it;
 * - the manifest's FirebaseInitProvider starts Firebase (Robolectric starts no providers).
 */
public class TestApplication extends Application {
    private static final String[] STATEFUL = {
            "com.draronix.qrcode.db.DBHelper", "com.draronix.qrcode.db.ScanHistoryTable",
            "com.draronix.qrcode.core.HttpApi", "com.draronix.qrcode.common.BDLog",
            "com.draronix.qrcode.ads.GoogleMobileAdsConsentManager", "com.draronix.qrcode.prefs.SettingPref",
            "com.draronix.qrcode.utils.SoundHelper", "com.draronix.qrcode.utils.LocaleUtils",
            "com.draronix.qrcode.db.RestorableSQLiteDatabase", "com.bellatia.libjee.ui.BDDialog",
            "com.draronix.qrcode.billing.BillingClientLifecycle"};
    private static StubServer sServer;

    @Override
    public void onCreate() {
        try {
            for (String name : STATEFUL) {
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        f.set(null, f.getType() == boolean.class ? (Object) false : null);
                    }
                }
            }
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
            sPurchaseState = -1;
            sRecreateMainActivity = false;
            sNeedToRestart = false;
            if (sServer == null) {
                sServer = new StubServer();
                sServer.start();
                System.setProperty("premium.server.url", sServer.getPremiumUrl());
                System.setProperty("books.server.url", sServer.getBooksUrl());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
