/*
 * Shows a bottom sheet with three checkboxes (image, text on screen, raw text) and OK and close
 * buttons, inflated with the theme stored in the settings. The host seeds the choices with
 * setCheck before the view is built. The view copies them into the checkboxes, and each checkbox
 * change writes back into the matching boolean. OK stays disabled until at least one box is
 * ticked. Pressing OK only calls the registered listener, which can read the choices through the
 * getters, while close dismisses the sheet.
 */
package com.draronix.qrcode.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.prefs.SettingPref;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.bellatia.libjee.utils.Device;

import java.util.Locale;

public class ShareBarcodeBottomDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public static final String TAG = "ShareBarcodeBottomDialogFragment";

    private AppCompatCheckBox mImageCheckBox;
    private AppCompatCheckBox mDisplayTextCheckBox;
    private AppCompatCheckBox mRawTextCheckBox;
    private Button mOkButton;

    /**
     * The choices live in plain fields, not only in the checkboxes, so setCheck can run before the
     * view exists and the getters still answer after the view is destroyed.
     */
    private boolean mImageCheck = false;
    private boolean mDisplayTextCheck = false;
    private boolean mRawTextCheck = false;

    public interface OnButtonClickListener {
        void onOkButtonClick();
    }

    /**
     * May stay null, in which case pressing OK does nothing.
     */
    OnButtonClickListener mListener;

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int themeId = SettingPref.getThemeId(getContext());
        // The theme style is looked up by name from the saved theme id, zero-padded to two ASCII
        // digits whatever the language: id 3 gives "Theme_03".
        final Context styledContext = new ContextThemeWrapper(getActivity(), Device.getResId(String.format(Locale.US, "Theme_%02d", themeId), R.style.class));
        // Cloning the inflater with the themed context makes the sheet's views take their
        // attributes from the chosen theme instead of the activity's.
        LayoutInflater themeInflater = inflater.cloneInContext(styledContext);
        return themeInflater.inflate(R.layout.fragment_bottomsheet_share_barcode, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs on every global layout pass of this view. It finds the sheet container inside the
        // dialog, forces it fully expanded and sets peek height 0, so the sheet opens at full
        // height rather than part-way.
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) getDialog()).findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setPeekHeight(0);
        });

        mImageCheckBox = view.findViewById(R.id.image_checkbox);
        mDisplayTextCheckBox = view.findViewById(R.id.display_text_checkbox);
        mRawTextCheckBox = view.findViewById(R.id.raw_text_checkbox);

        // States are set before the listeners are attached, so restoring them does not run
        // onCheckedChanged.
        mImageCheckBox.setChecked(mImageCheck);
        mDisplayTextCheckBox.setChecked(mDisplayTextCheck);
        mRawTextCheckBox.setChecked(mRawTextCheck);

        mImageCheckBox.setOnCheckedChangeListener(this);
        mDisplayTextCheckBox.setOnCheckedChangeListener(this);
        mRawTextCheckBox.setOnCheckedChangeListener(this);

        mOkButton = view.findViewById(R.id.ok_btn);
        mOkButton.setOnClickListener(this);
        view.findViewById(R.id.close_btn).setOnClickListener(this);

        // Must come after mOkButton is found, because updateOkButtonState uses it. It sets the
        // first enabled state from the seeded choices.
        updateOkButtonState();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok_btn:
                if (mListener != null) {
                    // OK does not dismiss the sheet by itself; only the close button calls dismiss
                    // here.
                    mListener.onOkButtonClick();
                }
                break;
            case R.id.close_btn:
                dismiss();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each checkbox id maps to one field; any other id leaves the fields unchanged and only
        // refreshes the button.
        switch (buttonView.getId()) {
            case R.id.image_checkbox:
                mImageCheck = isChecked;
                break;
            case R.id.display_text_checkbox:
                mDisplayTextCheck = isChecked;
                break;
            case R.id.raw_text_checkbox:
                mRawTextCheck = isChecked;
                break;
        }

        updateOkButtonState();
    }

    /**
     * Only updates the fields and leaves checkboxes already on screen untouched, so it shows in
     * the UI only when called before onViewCreated.
     */
    public void setCheck(boolean imageCheck, boolean displayTextCheck, boolean rawTextCheck) {
        mImageCheck = imageCheck;
        mDisplayTextCheck = displayTextCheck;
        mRawTextCheck = rawTextCheck;
    }

    public boolean isImageChecked() {
        return mImageCheck;
    }

    public boolean isTextOnScreenChecked() {
        return mDisplayTextCheck;
    }

    public boolean isRawTextChecked() {
        return mRawTextCheck;
    }

    private void updateOkButtonState() {
        BDLog.i(TAG, "updateOkButtonState: " + mImageCheck + ", " + mDisplayTextCheck + ", " + mRawTextCheck);
        // Enabled when any of the three choices is true. For example, all false disables OK, while
        // ticking raw text alone enables it.
        mOkButton.setEnabled(mImageCheck || mDisplayTextCheck || mRawTextCheck);
    }
}
