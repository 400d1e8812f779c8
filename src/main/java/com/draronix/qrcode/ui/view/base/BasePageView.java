/*
 * Frame-based page container that shows one ad view inside mAdLayout. This class reads mAdLayout
 * but never assigns it, so every ad method does nothing until a subclass sets it. setAdView makes
 * the group visible and swaps in the new view, removeNativeAdView empties the group, and hideAd
 * collapses it.
 */
package com.draronix.qrcode.ui.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draronix.qrcode.common.BDLog;

public class BasePageView extends FrameLayout {
    private static final String TAG = "BasePageView";

    protected ViewGroup mAdLayout;

    public BasePageView(@NonNull Context context) {
        super(context);
    }

    public BasePageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BasePageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces rather than stacks: any earlier child is removed before the new view is added, so
     * after each call the group holds exactly one view. A null adView leaves the current ad and
     * its visibility untouched.
     */
    public void setAdView(View adView) {
        BDLog.i(TAG, "setAdView, adView: " + adView);

        if (adView == null || mAdLayout == null) {
            return;
        }

        if (mAdLayout.getVisibility() != VISIBLE) {
            mAdLayout.setVisibility(View.VISIBLE);
        }

        if (mAdLayout.getChildCount() > 0) {
            mAdLayout.removeAllViews();
        }

        mAdLayout.addView(adView);
    }

    public void removeNativeAdView() {
        if (mAdLayout != null) {
            mAdLayout.removeAllViews();
        }
    }

    public void hideAd() {
        if (mAdLayout != null) {
            mAdLayout.setVisibility(View.GONE);
        }
    }
}
