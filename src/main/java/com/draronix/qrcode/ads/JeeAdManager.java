/*
 * Holds fixed ad keys and a native ad count as public static constants; the class has no methods
 * or state, so other code reads these fields directly. Each key is a string for one ad placement,
 * and NUMBER_OF_NATIVE_ADS is the plain count 3.
 */
package com.draronix.qrcode.ads;

public class JeeAdManager {

    public static final String ADKEY_ADMOB = "<ADMOB_APP_ID>";

    public static final int NUMBER_OF_NATIVE_ADS = 3;
    public static final String ADKEY_ADMOB_BANNER = "<ADMOB_BANNER_UNIT_ID>";
    public static final String ADKEY_ADMOB_BANNER_POPUP = "<ADMOB_BANNER_POPUP_UNIT_ID>";
    public static final String ADKEY_ADMOB_BANNER_MID = "<ADMOB_BANNER_MID_UNIT_ID>";
    public static final String ADKEY_ADMOB_NATIVE_BANNER = "<ADMOB_NATIVE_BANNER_UNIT_ID>";
    public static final String ADKEY_ADMOB_NATIVE_POPUP = "<ADMOB_NATIVE_POPUP_UNIT_ID>";
    public static final String ADKEY_ADMOB_NATIVE_MID = "<ADMOB_NATIVE_MID_UNIT_ID>";
    public static final String ADKEY_ADMOB_REWARD = "<ADMOB_REWARD_UNIT_ID>";
    public static final String ADKEY_ADMOB_INT = "<ADMOB_INTERSTITIAL_UNIT_ID>";
}
