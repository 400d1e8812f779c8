/*
 * Application subclass that, at start-up, sets crash-report keys, creates the Firebase Analytics
 * instance, applies the saved locale and logging flag, then loads Remote Config values into static
 * fields the rest of the app reads. Those fields are read right after the asynchronous Remote
 * Config setup calls, without waiting for them. Static helpers open store pages through
 * ACTION_VIEW intents, trying a market URI first and falling back to an https page when no
 * activity handles it. getAnalytics supplies the instance that sendAnalyticsEvent logs to,
 * creating it if onCreate has not.
 */
package com.draronix.qrcode.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.prefs.SettingPref;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.bellatia.libjee.utils.BDSystem;
import com.bellatia.libjee.utils.Device;
import com.bellatia.libjee.utils.PApplication;

public class Application extends PApplication {
    public static final String TAG = "Application";

    /**
     * Ad provider choice; of maps a stored number to one of these by ordinal.
     */
    public enum AdSdkType {
        NONE,
        ADMOB,
        ADX;

        /**
         * The type with that ordinal; a number outside the enum (e.g. a type added later) gives
         * current.
         */
        public static AdSdkType of(long number, AdSdkType current) {
            // The range check runs before the cast, so a large long cannot wrap into a valid
            // index. Examples: of(1, NONE) gives ADMOB; of(3, ADMOB), of(-1, ADMOB) and
            // of(4294967297, ADMOB) all give ADMOB, the current value.
            return number >= 0 && number < values().length ? values()[(int) number] : current;
        }
    }

    public static final boolean isDev = false;
    public static final String sAdminEmail = "admin@mail.example";

    public static final Constants.StoreType storeType = Constants.StoreType.GOOGLEPLAY;
    public static int sPurchaseState = -1;
    public static boolean sUseReward = false;
    public static boolean sShowAppleCount = false;
    public static boolean sNeedToRestart = false;
    /**
     * Also the fallback kept when Remote Config gives a number outside the enum.
     */
    public static AdSdkType sAdSdkType = AdSdkType.ADMOB;
    /**
     * Null until onCreate reads the stored setting.
     */
    public static Boolean sDevLogging = null;
    public static boolean sRecreateMainActivity = false;
    public static boolean sUseNativeAd = false;
    public static boolean sUseAdOnExit = true;

    /**
     * Static so every getAnalytics call returns the same instance; set in onCreate, or lazily if
     * still null.
     */
    private static FirebaseAnalytics sAnalytics;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Crash-report keys and the analytics instance are set up first, then the locale from
     * settings; when Device.GTE_JEL_MR1 is false, the base context's configuration is also passed
     * to LocaleUtils.updateConfig. Remote Config is handled last.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseCrashlytics.getInstance().setUserId(Device.getDeviceId(this));
        CrashlyticsHelper.setStringWithTimeMils("country", BDSystem.getCountryCode());
        CrashlyticsHelper.setStringWithTimeMils("is_premium", String.valueOf(SettingPref.hasNoAdsTicket(this)));
        BDLog.i(TAG, "onCreate");

        sAnalytics = FirebaseAnalytics.getInstance(this);

        Constants.updateComponentSize(getApplicationContext());

        LocaleUtils.setLocale(SettingPref.getLocale(getApplicationContext()));
        if (!Device.GTE_JEL_MR1) {
            LocaleUtils.updateConfig(this, getBaseContext().getResources().getConfiguration());
        }

        sDevLogging = SettingPref.isDevLogging(getApplicationContext());
        BDLog.writeLogHead(getApplicationContext());

        initFirebaseRemoteConfig();
    }

    /**
     * Sets a minimum fetch interval of 3600 seconds, one hour, and the in-app defaults from an XML
     * resource, then reads the values into static fields. Neither asynchronous call is awaited, so
     * the reads can run before either has taken effect.
     */
    private void initFirebaseRemoteConfig() {
        // Firebase Remote Config
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L)
                .build();

        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // remote config 기본값 설정
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // async 함수가 완료전이라도 로컬에 저장된값을 가져온다.
        sUseReward = SettingPref.useBanana(getApplicationContext());
        // The Remote Config long is used as an AdSdkType ordinal: 0 NONE, 1 ADMOB, 2 ADX.
        // Reordering or inserting enum constants changes what each stored number selects. A number
        // outside the enum (e.g. a type added later) keeps the current type.
        sAdSdkType = AdSdkType.of(mFirebaseRemoteConfig.getLong("ad_sdk_type_qrcode_dek_01"), sAdSdkType);
        // With no fetched or default value for a key, Remote Config's getBoolean returns false.
        sUseNativeAd = mFirebaseRemoteConfig.getBoolean("use_native_ad_qrcode_dek");
        sUseAdOnExit = mFirebaseRemoteConfig.getBoolean("use_ad_on_exit_qrcode_dek");
        // The stored value is the type name, a colon and the current time in milliseconds.
        CrashlyticsHelper.setStringWithTimeMils("ad_sdk_at_appl", sAdSdkType.name() + ":" + System.currentTimeMillis());
        BDLog.i(TAG, "Firebase stored sAdSdkType? " + Application.sAdSdkType);
    }

    /**
     * Null until onCreate has run initFirebaseRemoteConfig.
     */
    public FirebaseRemoteConfig getFirebaseRemoteConfig() {
        return mFirebaseRemoteConfig;
    }

    /**
     * MultiDex is installed here, before onCreate, so classes from secondary dex files can be
     * loaded once onCreate runs.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Passes each new configuration to LocaleUtils.updateConfig, the same call onCreate makes when
     * Device.GTE_JEL_MR1 is false.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateConfig(this, newConfig);
    }

    /**
     * Opens the developer page through an ACTION_VIEW intent; with no activity to handle it,
     * nothing happens. Request code 1101 is what the activity's onActivityResult receives.
     */
    public static void gotoDeveloperPage(Activity context) {
        String url = "http://play.google.com/store/apps/dev?id=DEVELOPER_ID";

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivityForResult(i, 1101);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Only GOOGLEPLAY has a URL; for any other store type this returns without doing anything. The
     * market URI needs a store app; when none handles it the https page is tried, and a second
     * failure is only printed.
     */
    public static void gotoMarketPage(Context context) {
        String url = null;
        if (storeType == Constants.StoreType.GOOGLEPLAY) {
            url = "market://details?id=com.draronix.qrcode&referrer=utm_source%3Drateus";
        }
        if (url == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // failed to open google Play, just launch google play web site.
            if (storeType == Constants.StoreType.GOOGLEPLAY) {
                url = "https://play.google.com/store/apps/details?id=com.draronix.qrcode&referrer=utm_source%3Drateus";
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * appName must exactly match one of a fixed set of keys; an unknown key leaves url null and
     * the method returns without doing anything. The fallback branch repeats the same keys with
     * https URLs, so a new key must be added to both chains.
     */
    public static void gotoAppPage(Context context, String appName) {
        String url = null;
        if (storeType == Constants.StoreType.GOOGLEPLAY) {
            if (appName.equals("calc")) {
                url = "market://details?id=com.bellatia.calc&referrer=utm_source%3Dqrcode";
            } else if (appName.equals("level")) {
                url = "market://details?id=com.bellatia.level&referrer=utm_source%3Dqrcode";
            } else if (appName.equals("green")) {
                url = "market://details?id=com.bellatia.green&referrer=utm_source%3Dqrcode";
            }

            else if (appName.equals("calculator")) {
                url = "market://details?id=com.draronix.calculator&referrer=utm_source%3Dqrcode";
            } else if (appName.equals("music")) {
                url = "market://details?id=com.draronix.music&referrer=utm_source%3Dqrcode";
            } else if (appName.equals("timer")) {
                url = "market://details?id=com.bellatia.timer&referrer=utm_source%3Dqrcode";
            } else if (appName.equals("compass")) {
                url = "market://details?id=com.draronix.compass&referrer=utm_source%3Dqrcode";
            } else if (appName.equals("qrcode")) {
                url = "market://details?id=com.draronix.qrcode&referrer=utm_source%3Dqrcode";
            } else if (appName.equals("voice")) {
                url = "market://details?id=com.draronix.voice&referrer=utm_source%3Dqrcode";
            }
        }

        if (url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // failed to open google Play, just launch google play web site.
            if (storeType == Constants.StoreType.GOOGLEPLAY) {
                if (appName.equals("calc")) {
                    url = "https://play.google.com/store/apps/details?id=com.bellatia.calc&referrer=utm_source%3Dqrcode";
                } else if (appName.equals("level")) {
                    url = "https://play.google.com/store/apps/details?id=com.bellatia.level&referrer=utm_source%3Dqrcode";
                } else if (appName.equals("green")) {
                    url = "https://play.google.com/store/apps/details?id=com.bellatia.green&referrer=utm_source%3Dqrcode";
                }

                else if (appName.equals("calculator")) {
                    url = "https://play.google.com/store/apps/details?id=com.draronix.calculator&referrer=utm_source%3Dqrcode";
                } else if (appName.equals("music")) {
                    url = "https://play.google.com/store/apps/details?id=com.draronix.music&referrer=utm_source%3Dqrcode";
                } else if (appName.equals("timer")) {
                    url = "https://play.google.com/store/apps/details?id=com.bellatia.timer&referrer=utm_source%3Dqrcode";
                } else if (appName.equals("compass")) {
                    url = "https://play.google.com/store/apps/details?id=com.draronix.compass&referrer=utm_source%3Dqrcode";
                } else if (appName.equals("qrcode")) {
                    url = "https://play.google.com/store/apps/details?id=com.draronix.qrcode&referrer=utm_source%3Dqrcode";
                } else if (appName.equals("voice")) {
                    url = "https://play.google.com/store/apps/details?id=com.draronix.voice&referrer=utm_source%3Dqrcode";
                }
            }

            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The lock makes the null check and assignment one step, so concurrent first calls store a
     * single instance; it only does work when onCreate has not set sAnalytics.
     */
    public synchronized FirebaseAnalytics getAnalytics() {
        if (sAnalytics == null) {
            sAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        }

        return sAnalytics;
    }

    /**
     * A null itemName or intValue is left out of the bundle, so an event can be logged with no
     * parameters.
     */
    public void sendAnalyticsEvent(@NonNull String eventId, @Nullable String itemName, @Nullable Integer intValue) {
        FirebaseAnalytics analytics = getAnalytics();

        Bundle bundle = new Bundle();
        if (itemName != null) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        }
        if (intValue != null) {
            // The Integer is unboxed and widened to long for the VALUE parameter; for example 5 is
            // logged as 5L.
            bundle.putLong(FirebaseAnalytics.Param.VALUE, intValue);
        }

        analytics.logEvent(eventId, bundle);
    }

}
