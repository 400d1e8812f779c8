/*
 * Theme-colour swatch made of two tinted circle images inside a layout whose background shows
 * whether it is selected. setColor records three colour resource ids, tinting the left circle with
 * the primary and the right circle with the secondary. The primary-dark id is only stored, so all
 * three ids can be read back through the getters. Until setColor runs, each getter returns 0.
 */
package com.draronix.qrcode.ui.view.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;

public class ColorCircleView extends FrameLayout {
    private static final String TAG = "ColorCircleView";

    private ViewGroup mCircleLayout;
    private ImageView mLeftIv, mRightIv;

    private int mPrimaryResId, mPrimaryDarkResId, mSecondaryResId;

    public ColorCircleView(@NonNull Context context) {
        super(context);
        init();
    }

    public ColorCircleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorCircleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_theme_color_circle, this);
        mCircleLayout = findViewById(R.id.circle_layout);
        mLeftIv = findViewById(R.id.left_circle_imageview);
        mRightIv = findViewById(R.id.right_circle_imageview);
    }

    /**
     * Returns this so a new swatch can be configured and added in one expression. Each id must
     * name a colour resource, because each tint is looked up as a colour state list.
     */
    public ColorCircleView setColor(int primaryColorResId, int primaryDarkColorResId, int secondaryColorResId) {
        BDLog.i(TAG, "setColor: " + primaryColorResId + ", " + primaryDarkColorResId + ", " + secondaryColorResId);

        mPrimaryResId = primaryColorResId;
        mPrimaryDarkResId = primaryDarkColorResId;
        mSecondaryResId = secondaryColorResId;

        ImageViewCompat.setImageTintList(mLeftIv, ContextCompat.getColorStateList(getContext(), mPrimaryResId));
        ImageViewCompat.setImageTintList(mRightIv, ContextCompat.getColorStateList(getContext(), mSecondaryResId));

        return this;
    }

    public int getPrimaryColorResId() {
        return mPrimaryResId;
    }

    public int getPrimaryDarkColorResId() {
        return mPrimaryDarkResId;
    }

    public int getSecondaryColorResId() {
        return mSecondaryResId;
    }

    /**
     * Only the ring background changes and the tinted circles stay as they are, so selection can
     * be toggled without calling setColor again.
     */
    public void setSelect(boolean select) {
        mCircleLayout.setBackgroundResource(select ? R.drawable.ic_theme_circle_round_sel : R.drawable.ic_theme_circle_round_nor);
    }
}
