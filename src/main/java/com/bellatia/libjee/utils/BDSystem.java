/*
 * Static reads of the device's language and country, the app's version, installed packages and
 * network state, plus a one-shot vibration. Each method asks the system again on every call and
 * keeps no state. getUserCountry tries telephony sources before falling back to the default
 * locale.
 */
package com.bellatia.libjee.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class BDSystem {
    private static final String TAG = "BDSystem";

    /**
     * Language code of the default locale, e.g. "en" or "ko".
     */
    public static String getCurrentLang() {
        return Locale.getDefault().getLanguage();
    }

    public static Locale getCurrentLocale() {
        return Locale.getDefault();
    }

    public static boolean isKorean() {
        // Only the language is compared, so Korean locales of any region count.
        return "ko".equals(getCurrentLang());
    }

    /**
     * Country code of the SIM, else of the mobile network, else of the default locale.
     */
    public static String getUserCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager skips straight to the locale country.
        if (tm != null) {
            String country = tm.getSimCountryIso();
            // An empty string counts as missing, the same as null, so the network code is tried
            // whenever the SIM gives none. Example: SIM "" and network "kr" gives "kr".
            if (country == null || country.length() == 0) {
                country = tm.getNetworkCountryIso();
            }
            if (country != null && country.length() > 0) {
                return country;
            }
        }
        // The telephony codes come in lower case and the locale code in upper case, so the same
        // country can come back as "kr" or "KR".
        return getCountryCode();
    }

    /**
     * Country code of the default locale, e.g. "US" or "KR".
     */
    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * The app's versionName; "" if the package cannot be read.
     */
    public static String getVersion(Context context) {
        try {
            // Flags 0 ask only for the basic package info, which is enough for versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // The package counts as installed exactly when PackageManager can resolve its info.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, which gives false here.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // VibrationEffect exists only from API 26, so older devices use the older vibrate(long)
        // overload. DEFAULT_AMPLITUDE lets the device choose the strength.
        if (Device.GTE_O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }
}
