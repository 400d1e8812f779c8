package com.draronix.qrcode.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

/**
 * Holds the language chosen in the settings and applies it to the application resources and to
 * each activity.
 */
public class LocaleUtils {

    private static Locale sLocale;

    /**
     * Also made the default locale, so formatting without an explicit locale follows the choice.
     */
    public static void setLocale(Locale locale) {
        sLocale = locale;
        Locale.setDefault(locale);
    }

    public static Locale getLocale() {
        return sLocale;
    }

    /**
     * The device's language, whatever the app has chosen.
     */
    public static Locale getSystemLocale() {
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
    }

    /**
     * Must run before the wrapper's resources are first used, e.g. in an activity's constructor.
     */
    public static void updateConfig(ContextThemeWrapper wrapper) {
        Configuration configuration = new Configuration();
        configuration.setLocale(sLocale);
        wrapper.applyOverrideConfiguration(configuration);
    }

    /**
     * Pushes the chosen locale into the context's resources. The configuration is copied, so the
     * one passed in (e.g. to onConfigurationChanged) stays as it was.
     */
    public static void updateConfig(Context context, Configuration configuration) {
        Configuration config = new Configuration(configuration);
        config.setLocale(sLocale);
        Resources res = context.getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
