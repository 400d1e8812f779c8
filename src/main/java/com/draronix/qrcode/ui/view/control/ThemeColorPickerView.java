/*
 * Shows a grid of nine color circles, three per row, built in code inside the inflated layout's
 * container, and tracks which one is selected. Each circle's view id equals its array index.
 * onClick uses the clicked view's id to index mColorViews, clears the previous circle and marks
 * the new one. setDefaultColor should come first; until then the previous index is 0.
 */
package com.draronix.qrcode.ui.view.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.draronix.qrcode.R;
import com.bellatia.libjee.utils.Device;

public class ThemeColorPickerView extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "ColorPickerView";


    /**
     * Indexed 0 to 8; a circle's index, its view id and the theme number in its color resource
     * names are the same value.
     */
    private ColorCircleView[] mColorViews;

    /**
     * Both must stay within 0 to 8, since they index mColorViews directly.
     */
    private int mPrevSelectedId, mSelectedId;


    public ThemeColorPickerView(Context context) {
        super(context);

        init();
    }

    public ThemeColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ThemeColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        Context context = getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_color_picker, this);

        ViewGroup container = findViewById(R.id.container);

        LinearLayout.LayoutParams lp;
        LinearLayout colorLayout = null;

        mColorViews = new ColorCircleView[9];

        int primaryColorId, primaryDarkColorId, secondaryColorId;
        for (int i = 0; i < mColorViews.length; i++) {
            // Resource names are built from the zero-padded index, so i = 4 asks Device.getResId
            // for theme_04_primary, theme_04_primary_dark and theme_04_secondary in R.color.
            primaryColorId = Device.getResId(String.format("theme_%02d_primary", i), R.color.class);
            primaryDarkColorId = Device.getResId(String.format("theme_%02d_primary_dark", i), R.color.class);
            secondaryColorId = Device.getResId(String.format("theme_%02d_secondary", i), R.color.class);

            mColorViews[i] = new ColorCircleView(context).setColor(primaryColorId, primaryDarkColorId, secondaryColorId);
            mColorViews[i].setId(i);
            mColorViews[i].setOnClickListener(this);

            // three colors per row
            if (i % 3 == 0) {
                // Indices 0, 3 and 6 start a new row; because index 0 always does, colorLayout is
                // non-null before the first addView below.
                colorLayout = new LinearLayout(context);
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                colorLayout.setLayoutParams(lp);
                colorLayout.setOrientation(LinearLayout.HORIZONTAL);
                container.addView(colorLayout);
            }
            colorLayout.addView(mColorViews[i]);
        }
    }

    public void setDefaultColor(int id) {
        mPrevSelectedId = id;
        mSelectedId = id;

        // An id outside 0 to 8 throws ArrayIndexOutOfBoundsException; the selection mark is set
        // without going through onClick.
        mColorViews[id].setSelect(true);
    }

    public int getSelectedId() {
        return mSelectedId;
    }

    // Interface
    @Override
    public void onClick(View view) {
        mSelectedId = view.getId();
        mColorViews[mPrevSelectedId].setSelect(false);
        mColorViews[mSelectedId].setSelect(true);
        mPrevSelectedId = mSelectedId;
    }
}
