package com.draronix.qrcode.utils;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.prefs.SettingPref;

public class FeedbackPopupUtils {
    private static final String TAG = "FeedbackPopupUtils";

    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Asks for a store rating. "Rate" opens the store page and "No thanks" declines; both stop the
     * popup for good (SettingPref.finishReviewPopup). Back or an outside tap just closes it, so it
     * shows again at the next exit. The listener is called whenever the popup closes.
     */
    public static void showRateUsPopup(Activity activity, OnDismissListener listener) {
        BDLog.i(TAG, "showRateUsPopup");
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_us_popup_title)
                .setMessage(R.string.rate_us_popup_msg)
                .setPositiveButton(R.string.rate_us_popup_rate, (dialog, which) -> {
                    SettingPref.finishReviewPopup(activity.getApplicationContext());
                    Application.gotoMarketPage(activity);
                })
                .setNegativeButton(R.string.rate_us_popup_no_thanks, (dialog, which) ->
                        SettingPref.finishReviewPopup(activity.getApplicationContext()))
                .setOnDismissListener(dialog -> listener.onDismiss())
                .show();
    }
}
