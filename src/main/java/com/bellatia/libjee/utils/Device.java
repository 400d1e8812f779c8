/*
 * Static device helpers: SDK-level flags, lookup of a resource id by name through reflection, the
 * Android ID, the clipboard, the soft keyboard and display metrics. setClipboard depends on
 * PApplication.appContext and so only works after the PApplication onCreate has run. The other
 * methods take their context from an argument or a view, or use the system Resources.
 */
package com.bellatia.libjee.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.draronix.qrcode.common.BDLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Device {
    private static final String TAG = "Device";

    /**
     * Evaluated once when the class loads; each GTE flag is true when SDK_INT is at least that
     * level, and PRE_KIT is the opposite of GTE_KIT.
     */
    public static final boolean GTE_JEL = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    public static final boolean GTE_JEL_MR1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    public static final boolean GTE_KIT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    public static final boolean PRE_KIT = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    public static final boolean GTE_LOL = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean GTE_M = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean GTE_O = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static final boolean GTE_Q = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    /**
     * Looks the name up as a field of an R inner class, e.g. getResId("Theme_01", R.style.class).
     * Gives 0 when no resource of that name exists.
     */
    public static int getResId(String name, Class<?> resClass) {
        try {
            // getField finds public fields only; getInt(null) reads the field's value without an
            // instance, which works because R fields are static ints.
            Field field = resClass.getField(name);
            return field.getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            BDLog.e(TAG, "getResId, no resource: " + name);
            return 0;
        }
    }

    /**
     * The Android ID (Settings.Secure.ANDROID_ID); it identifies the device to the premium server.
     */
    public static String getDeviceId(Context context) {
        // From Android 8.0 on, this value also differs per app signing key and per user.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Ad request test devices. No test device is registered in this build.
     */
    public static List<String> getTestDevIds() {
        // A new list on each call, so callers can add to it without affecting later calls.
        return new ArrayList<String>();
    }

    public static void setClipboard(String text) {
        // appContext is null until PApplication.onCreate has run.
        ClipboardManager clipboard = (ClipboardManager) PApplication.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // "text" is the clip's label and is not part of the copied content.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void showSoftKeyboard(View view) {
        // The focus is requested first because the input method shows its keyboard for the focused
        // view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token tells the input method which window's keyboard to close.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static float dpToPixel(float dp) {
        // Uses the system display density and does not round: a density of 2.0 turns 12 dp into
        // 24.0 pixels.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Width of the display in pixels.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
