/*
 * Stores the app's settings, counters, timestamps and popup and ad flags as typed entries in the
 * default SharedPreferences, through static getters and setters that each use a fixed key and a
 * fixed default. Almost every method returns its default or does nothing when the context is null;
 * writes go through apply(). The run counter from increaseRunCount feeds the four popup checks,
 * and the stored timestamps feed the time-window checks for finish actions, interstitial ads,
 * new-app ads and the one-day reward. hasNoAdsTicket keeps a static cached flag that also depends
 * on hasReward, so a live reward counts as a ticket.
 */
package com.draronix.qrcode.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.utils.LocaleUtils;
import com.bellatia.libjee.utils.BDDate;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class SettingPref {
    private static final String TAG = "SettingPref";

    public static final String PREF_NAME = "Setting";

    /**
     * No method here writes these keys except restore, so their values come from whatever writes
     * the default store under the same names; the getters below only read them with fixed
     * defaults.
     */
    public static final String SETTINGS_OPEN_URL_ON = "settings_open_url_on";
    public static final String SETTINGS_VIBRATION_ON = "settings_vibration_on";
    public static final String SETTINGS_BEEP_ON = "settings_beep_on";
    public static final String SETTINGS_COPY_CLIPBOARD_ON = "settings_copy_clipboard_on";
    public static final String SETTINGS_QUICK_SCAN_ON = "settings_quick_scan_on";
    public static final String SETTINGS_SPEAK_RESULT_ON = "settings_speak_result_on";
    public static final String SETTINGS_USE_CHROME_CUSTOM_TABS = "settings_use_chrome_custom_tabs";

    public static final String SETTINGS_LANGUAGE = "settings_language";

    /**
     * Holds wall-clock milliseconds; 0 (the read default) means no install time has been stored.
     */
    private static final String INSTALL_TIME = "install_time";
    /**
     * Counts how many times increaseRunCount has run; the popup checks compare it against their
     * thresholds.
     */
    private static final String RUN_COUNT = "run_count";

    public static final String THEME_ID = "theme_id";

    public static final String LAST_ZOOM = "last_zoom";
    public static final String LAST_SHOW_RAW_DATA = "last_show_raw_data";
    public static final String LAST_SHOW_PASSWORD = "last_show_password";

    private static final String DEV_LOGGING = "dev_logging";
    private static final String DEV_NO_SCAN = "dev_no_scan";

    /**
     * Replaces the whole default store with the entries of the named private preferences file, so
     * after apply() the default store holds only the copied entries.
     */
    public static void restore(Context context, String prefsFileName) {
        SharedPreferences srcPrefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);

        if (srcPrefs == null) {
            return;
        }

        // clear() on the editor wipes every existing default entry, including counters, timestamps
        // and flags, so any key missing from the source falls back to its getter default
        // afterwards.
        SharedPreferences.Editor destPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        destPrefs.clear();

        // Copies only Boolean, Float, Integer, Long and String values; an entry of any other type
        // is dropped without error.
        for (Map.Entry<String, ?> entry : srcPrefs.getAll().entrySet()) {
            String key = entry.getKey();
            Object o = entry.getValue();
            if (o instanceof Boolean) {
                destPrefs.putBoolean(key, (Boolean) o);
            } else if (o instanceof Float) {
                destPrefs.putFloat(key, (Float) o);
            } else if (o instanceof Integer) {
                destPrefs.putInt(key, (Integer) o);
            } else if (o instanceof Long) {
                destPrefs.putLong(key, (Long) o);
            } else if (o instanceof String) {
                destPrefs.putString(key, (String) o);
            }
        }

        // .putStringSet() is not supported

        destPrefs.apply();
    }

    /**
     * Read-then-write of the stored count: a first call turns the default 0 into 1, and each later
     * call adds one to whatever is stored.
     */
    public static void increaseRunCount(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int cnt = pref.getInt(RUN_COUNT, 0);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(RUN_COUNT, cnt+1);
        edit.apply();
    }

    public static int getRunCount(Context context) {
        if (context == null) {
            return 0;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(RUN_COUNT, 0);
    }

    public static void setInstallTime(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editPrefs.putLong(INSTALL_TIME, System.currentTimeMillis());
        editPrefs.apply();
    }

    /**
     * Writes an install time two days earlier than now, so code comparing against getInstallTime
     * sees an app that is already two days old.
     */
    public static void setInstallTimeFake(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // 1000 × 60 × 60 × 24 × 2 = 172,800,000 ms, computed in long arithmetic so it cannot
        // overflow int.
        editPrefs.putLong(INSTALL_TIME, System.currentTimeMillis() - (1000L * 60L * 60L * 24L * 2L));
        editPrefs.apply();
    }

    /**
     * Returns 0 both for a null context and when setInstallTime or setInstallTimeFake has never
     * been called.
     */
    public static long getInstallTime(Context context) {
        if (context == null) {
            return 0;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(INSTALL_TIME, 0);
    }

    public static void setLastZoom(Context context, int lastZoom) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editPrefs.putInt(LAST_ZOOM, lastZoom);
        editPrefs.apply();
    }

    public static int getLastZoom(Context context) {
        if (context == null) {
            return 0;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(LAST_ZOOM, 0);
    }

    public static void setShowRawData(Context context, boolean showRawData) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editPrefs.putBoolean(LAST_SHOW_RAW_DATA, showRawData);
        editPrefs.apply();
    }

    public static boolean shouldShowRawData(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(LAST_SHOW_RAW_DATA, false);
    }

    public static void setShowPassword(Context context, boolean showPassword) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editPrefs.putBoolean(LAST_SHOW_PASSWORD, showPassword);
        editPrefs.apply();
    }

    /**
     * Unlike the other display flags, both the null-context case and the missing-key default give
     * true.
     */
    public static boolean shouldShowPassword(Context context) {
        if (context == null) {
            return true;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(LAST_SHOW_PASSWORD, true);
    }

    public static void setThemeId(Context context, int themeId) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putInt(THEME_ID, themeId);
        ed.apply();
    }

    public static int getThemeId(Context context) {
        if (context == null) {
            return 0;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(THEME_ID, 0);
    }

    public static boolean isOpenUrlAuto(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SETTINGS_OPEN_URL_ON, false);
    }

    /**
     * Vibration is on by default: true for a null context and for a missing key.
     */
    public static boolean isVibrationOn(Context context) {
        if (context == null) {
            return true;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SETTINGS_VIBRATION_ON, true);
    }

    public static boolean isBeepOn(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SETTINGS_BEEP_ON, false);
    }

    public static boolean isCopyClipboardOn(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SETTINGS_COPY_CLIPBOARD_ON, false);
    }

    public static boolean isQuickScanOn(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SETTINGS_QUICK_SCAN_ON, false);
    }

    public static boolean isSpeakResultOn(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SETTINGS_SPEAK_RESULT_ON, false);
    }

    /**
     * A missing key gives true, while a null context gives false, so the two fallbacks differ for
     * this setting.
     */
    public static boolean isUseChromeCustomTabsOn(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SETTINGS_USE_CHROME_CUSTOM_TABS, true);
    }

    /**
     * Builds the UI locale from the stored language string, falling back to the system locale's
     * language when none is stored.
     */
    public static Locale getLocale(Context context) {
        if (context == null) {
            return LocaleUtils.getSystemLocale();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String language = prefs.getString(SETTINGS_LANGUAGE, LocaleUtils.getSystemLocale().getLanguage());
        // Matching is by case-sensitive substring: "zh_CN" gives SIMPLIFIED_CHINESE, while "zh",
        // "zh_TW" or "zh_cn" all give TRADITIONAL_CHINESE.
        if (language.contains("zh")) {
            if (language.contains("CN")) {
                return Locale.SIMPLIFIED_CHINESE;
            } else {
                return Locale.TRADITIONAL_CHINESE;
            }
        }

        // Any other value is taken as the language and paired with the system country; for
        // example, a stored "fr" on a device whose system country is "US" yields fr_US.
        return new Locale(language, LocaleUtils.getSystemLocale().getCountry());
    }

    /**
     * Stores the string unchanged; getLocale does all the interpretation when the value is read
     * back.
     */
    public static void setLocale(Context context, String newLocale) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putString(SETTINGS_LANGUAGE, newLocale);
        ed.apply();
    }

    /**
     * startDevLogging and stopDevLogging write the same DEV_LOGGING key with true or false;
     * isDevLogging reads it with false as the default.
     */
    public static void startDevLogging(Context appContext) {
        if (appContext == null) {
            return;
        }
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        edit.putBoolean(DEV_LOGGING, true);
        edit.apply();
    }

    public static void stopDevLogging(Context appContext) {
        if (appContext == null) {
            return;
        }
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        edit.putBoolean(DEV_LOGGING, false);
        edit.apply();
    }

    public static boolean isDevLogging(Context appContext) {
        if (appContext == null) {
            return false;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        return pref.getBoolean(DEV_LOGGING, false);
    }

    /**
     * The no-scan flag defaults to false, both when it is unset and when the context is null.
     */
    public static void setDevNoScan(Context context, boolean noScan) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(DEV_NO_SCAN, noScan);
        edit.apply();
    }

    public static boolean isDevNoScan(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(DEV_NO_SCAN, false);
    }


    // finish action ----------------------------------------------

    public static final String LAST_FINISH_ACTION_TIME = "last_finish_action_time";
    /**
     * 4 × 60 = 240 minutes.
     */
    public static final int FINISH_ACTION_DELAY_MIN = 4 * 60; // 4 hour

    /**
     * This method and the two checks below have no null-context guard, so callers must pass a
     * non-null context.
     */
    public static void setLastFinishActionTime(Context context) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putLong(LAST_FINISH_ACTION_TIME, System.currentTimeMillis());
        edit.apply();
    }

    /**
     * Elapsed whole minutes since setLastFinishActionTime. With nothing stored, lastTime is 0, so
     * the result is minutes since the epoch and far above the delay.
     */
    private static int getLastFinishActionTimeDiffInMin(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long now = System.currentTimeMillis();
        long lastTime = pref.getLong(LAST_FINISH_ACTION_TIME, 0);

        long diff = now - lastTime;
        // Integer division truncates: a diff of 14,399,999 ms is 239 minutes, so the 240-minute
        // delay is not yet met; 14,400,000 ms is exactly 240.
        int diffMin = (int) (diff / 1000 / 60);
        BDLog.i(TAG, "getLastFinishActionTimeDiffInMin: " + diffMin);
        return diffMin;
    }

    /**
     * Returns true on the first check ever, because the missing timestamp yields a huge
     * difference, and afterwards only once 240 minutes have passed since the last
     * setLastFinishActionTime.
     */
    public static boolean isTimeToFinishAction(Context context) {
        int diffMin = getLastFinishActionTimeDiffInMin(context);
        return (diffMin >= FINISH_ACTION_DELAY_MIN);
    }


    // interstitial-ad ----------------------------------------------

    public static final String LAST_INT_AD_SHOW_TIME = "last_int_ad_show_time";
    /**
     * 4 × 60 = 240 minutes between interstitial ads.
     */
    public static final int INT_AD_SHOW_DELAY_MIN = 4 * 60; // 4 hour

    public static void setLastIntAdShowTime(Context context) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putLong(LAST_INT_AD_SHOW_TIME, System.currentTimeMillis());
        edit.apply();
    }

    /**
     * Although it is used as a read, this method writes when no timestamp exists: it stores now
     * and reports 0 minutes.
     */
    private static int getLastIntAdShowTimeDiffInMin(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long now = System.currentTimeMillis();
        long lastTime = pref.getLong(LAST_INT_AD_SHOW_TIME, 0);
        // Because of this branch, the first isTimeToShowIntAd call returns false and starts the
        // 240-minute wait, unlike the finish-action check.
        if (lastTime == 0) {
            setLastIntAdShowTime(context);
            return 0;
        }

        long diff = now - lastTime;
        // Same truncating conversion as the finish-action check: for example, 3 h 59 min 59 s
        // gives 239.
        int diffMin = (int) (diff / 1000 / 60);
        BDLog.i(TAG, "[IntAd] " + diffMin + " minutes past from the last ad call.");
        return diffMin;
    }

    public static boolean isTimeToShowIntAd(Context context) {
        int diffMin = getLastIntAdShowTimeDiffInMin(context);
        return (diffMin >= INT_AD_SHOW_DELAY_MIN);
    }


    // new-app ad ----------------------------------------------

    public static final String NEW_APP_ADS_NEXT_REQ_TIME = "new_app_ads_next_req_time";

    /**
     * Schedules the next request for a BDDate that starts at construction and is advanced by 2 on
     * Calendar.DAY_OF_MONTH, then stores it with getLong().
     */
    public static void setNewAppAdsNextReqTime(Context context) {
        BDDate bdDate = new BDDate();
        bdDate.add(Calendar.DAY_OF_MONTH, 2);

        setNewAppAdsNextReqTime(context, bdDate.getLong());
    }

    /**
     * The stored value is an absolute time in milliseconds, not a delay; isTimeToReqNewAppAds
     * compares it with a fresh BDDate.
     */
    public static void setNewAppAdsNextReqTime(Context context, long millis) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();

        BDLog.i(TAG, "setNewAppAdsNextReqTime: " + millis);
        edit.putLong(NEW_APP_ADS_NEXT_REQ_TIME, millis);

        edit.apply();
    }

    /**
     * Returns false for a null context and on the first call; the first call also stores a
     * schedule through setNewAppAdsNextReqTime.
     */
    public static boolean isTimeToReqNewAppAds(Context context) {
        if (context == null) {
            return false;
        }

        boolean result = false;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long nextTime = pref.getLong(NEW_APP_ADS_NEXT_REQ_TIME, 0);
        // No stored time means the schedule was never set, so it is created now and this call
        // reports not due.
        if (nextTime == 0) {
            setNewAppAdsNextReqTime(context);
        } else {

            BDDate now = new BDDate();
            BDDate next = new BDDate(nextTime);

            BDLog.i(TAG, "now: " + now.getLong() + ", nextTime: " + next.getLong());

            // The request is due when now.differenceSeconds(next) is zero or more; this method
            // never moves the schedule forward itself.
            long diffSec = now.differenceSeconds(next);
            result = diffSec >= 0;
        }

        BDLog.i(TAG, "isTimeToReqNewAppAds: " + result);
        return result;
    }

    public static final String NEW_APP_ADS_NAME = "new_app_ads_name";

    public static void setNextNewAppAdsName(Context context, String name) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(NEW_APP_ADS_NAME, name);
        edit.apply();
    }

    /**
     * "music" is the name returned both for a null context and when no name has been stored.
     */
    public static String getNextNewAppAdsName(Context context) {
        if (context == null) {
            return "music";
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(NEW_APP_ADS_NAME, "music");
    }


    // premium ---------------------------------------------------------

    private static final String APPLE_COUNT = "apple_count";
    private static final String APPLE_PRICE = "apple_price";

    /**
     * The no-ads purchase flag is stored under this key value as it stands.
     */
    private static final String SKU_NO_ADS = "apple";

    public static final String NO_MORE_PREMIUM_POPUP = "no_more_premium_popup";

    /**
     * Static cache shared by every caller in the process; it starts false and changes only through
     * setNoAdsTicket or a forced load in hasNoAdsTicket.
     */
    private static boolean sHasNoAdsTicket = false;

    /**
     * Updates the cache and the stored flag together; with a null context neither changes.
     */
    public static void setNoAdsTicket(Context context, boolean hasTicket) {
        if (context == null) {
            return;
        }

        sHasNoAdsTicket = hasTicket;
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(SKU_NO_ADS, hasTicket);
        edit.apply();
    }

    /**
     * This overload always reloads from preferences, so the cache is refreshed on every call.
     */
    public static boolean hasNoAdsTicket(Context context) {
        return hasNoAdsTicket(context, true);
    }

    /**
     * With forceLoadFromPref false, it returns the cached value, which may be stale, for example
     * still false before any load or set in this process.
     */
    public static boolean hasNoAdsTicket(Context context, boolean forceLoadFromPref) {
        if (context == null) {
            return false;
        }
        if (forceLoadFromPref) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // A ticket counts as held when the stored purchase flag is true or a one-day reward is
            // still live. Once the reward expires, the next forced load clears the cache.
            sHasNoAdsTicket = pref.getBoolean(SKU_NO_ADS, false) || hasReward(context);
        }
        return sHasNoAdsTicket;
    }

    public static void setApplePrice(Context context, String applePrice) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(APPLE_PRICE, applePrice);
        edit.apply();
    }

    /**
     * Returns an empty string when no price has been stored or the context is null.
     */
    public static String getApplePrice(Context context) {
        if (context == null) {
            return "";
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(APPLE_PRICE, "");
    }

    /**
     * Stores the count as given; nothing here adjusts or validates it.
     */
    public static void setAppleCount(Context context, int count) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt(APPLE_COUNT, count);
        edit.apply();
    }

    public static int getAppleCount(Context context) {
        if (context == null) {
            return 0;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(APPLE_COUNT, 0);
    }


    // banana -------------------------------------------------------------

    private static final String ONED_BANANA = "banana";
    private static final String USE_BANANA = "use_banana";

    /**
     * Only stores and reads the USE_BANANA flag, default false; it is separate from the
     * ONED_BANANA reward timestamp.
     */
    public static void setUseBanana(Context context, boolean useBanana) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(USE_BANANA, useBanana);
        edit.apply();
    }

    public static boolean useBanana(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useBanana = pref.getBoolean(USE_BANANA, false);

        return useBanana;
    }

    /**
     * Starts the one-day reward window by storing the current time under ONED_BANANA; a repeat
     * call restarts the window from now.
     */
    public static void rewardOneDay(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putLong(ONED_BANANA, System.currentTimeMillis());
        edit.apply();
    }

    /**
     * Removing the key makes hasReward read 0 and return false at once.
     */
    public static void removeReward(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.remove(ONED_BANANA);
        edit.apply();
    }

    /**
     * True only while the stored reward time lies strictly within the last 24 hours;
     * hasNoAdsTicket also reads it.
     */
    public static boolean hasReward(Context context) {
        if (context == null) {
            return false;
        }

        boolean hasReward = false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long lastMillis = pref.getLong(ONED_BANANA, 0L);
        if (lastMillis == 0) {
            return false;
        }

        long diff = System.currentTimeMillis() - lastMillis;
        BDLog.i(TAG, "hasReward, diff: " + diff / (1000f * 60f * 60f * 24f) + " (days)");
        // 1000 × 60 × 60 × 24 = 86,400,000 ms. A stamp 25 hours old gives 90,000,000, which
        // returns false; a stamp in the same millisecond or in the future (diff ≤ 0) also returns
        // false.
        hasReward = diff < 1000L * 60L * 60L * 24L && diff > 0L;
        return hasReward;
    }


    // finish voluntary volunteer translation request popup. ------------------------------

    public static final String NO_MORE_VOLUNTEER_TRANSLATION = "req_volunteer_translation";
    /**
     * With the check below, the translation popup becomes eligible once the run count reaches 4.
     */
    public static final int REQ_TRANSLATE_RUN_COUNT = 3;

    public static void finishTranslationPopup(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(NO_MORE_VOLUNTEER_TRANSLATION, true);
        edit.apply();
    }

    /**
     * Needs both conditions: the popup has not been finished, and the run count is above the
     * threshold; finishTranslationPopup turns it off for good.
     */
    public static boolean needTranslationPopup(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return !pref.getBoolean(NO_MORE_VOLUNTEER_TRANSLATION, false) && getRunCount(context) > REQ_TRANSLATE_RUN_COUNT;
    }


    // finish review request popup. ------------------------------

    public static final String NO_MORE_REVIEW_POPUP = "no_more_review_popup";
    /**
     * The review popup becomes eligible once the run count reaches 2, the earliest of the four
     * popups.
     */
    public static final int REQ_REVIEW_RUN_COUNT = 1;

    public static void finishReviewPopup(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(NO_MORE_REVIEW_POPUP, true);
        edit.apply();
    }

    /**
     * Once finishReviewPopup stores true, this stays false whatever the run count.
     */
    public static boolean needReviewPopup(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return !pref.getBoolean(NO_MORE_REVIEW_POPUP, false) && getRunCount(context) > REQ_REVIEW_RUN_COUNT;
    }


    // finish premium request popup. ------------------------------

    public static final int REQ_PREMIUM_RUN_COUNT = 4;

    /**
     * NO_MORE_PREMIUM_POPUP is declared in the premium section above, but it is used only by this
     * method and needPremiumPopup.
     */
    public static void finishPremiumPopup(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(NO_MORE_PREMIUM_POPUP, true);
        edit.apply();
    }

    public static boolean needPremiumPopup(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Eligible from run count 5, and only without a no-ads ticket. The hasNoAdsTicket call
        // forces a reload, so it also refreshes the shared static cache.
        return !pref.getBoolean(NO_MORE_PREMIUM_POPUP, false) && !hasNoAdsTicket(context) && getRunCount(context) > REQ_PREMIUM_RUN_COUNT;
    }


    // finish share request popup. ------------------------------

    public static final String NO_MORE_SHARE_POPUP = "no_more_share_popup";
    /**
     * The share popup becomes eligible once the run count reaches 3.
     */
    public static final int REQ_SHARE_RUN_COUNT = 2;

    public static void finishSharePopup(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(NO_MORE_SHARE_POPUP, true);
        edit.apply();
    }

    /**
     * Follows the same rule as the other popup checks: not finished, and the run count is above
     * REQ_SHARE_RUN_COUNT.
     */
    public static boolean needSharePopup(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return !pref.getBoolean(NO_MORE_SHARE_POPUP, false) && getRunCount(context) > REQ_SHARE_RUN_COUNT;
    }
}
