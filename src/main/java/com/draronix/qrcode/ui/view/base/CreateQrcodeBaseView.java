/*
 * Abstract base for the input forms that build QR code text. Subclasses validate and reset their
 * fields, format the result, load a saved history row through setData, and decide what Back does.
 * Edits are reported through the data-change listener, and location permission is requested
 * through the second listener; the host assigns both. The helper methods reach the hosting screen
 * by casting the view's context, so these views must be created with an Activity context, and
 * showConfirmMenu needs a CreateQrcodeActivity in particular.
 */
package com.draronix.qrcode.ui.view.base;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draronix.qrcode.R;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.ui.activity.CreateQrcodeActivity;
import com.bellatia.libjee.ui.BDDialog;

@SuppressWarnings("unused")
public abstract class CreateQrcodeBaseView extends FrameLayout {
    public interface OnDataChangeListener {
        void onDataChange(String text);
    }

    protected OnDataChangeListener mDataChangeListener;

    public void setOnDataChangeListener(OnDataChangeListener listener) {
        mDataChangeListener = listener;
    }

    public interface OnLocationPermissionRequestListener {
        void onRequestPermission();
    }
    protected OnLocationPermissionRequestListener mLocationPermRequestListener;

    public void setOnLocationPermissionRequestListener(OnLocationPermissionRequestListener listener) {
        mLocationPermRequestListener = listener;
    }

    public CreateQrcodeBaseView(@NonNull Context context) {
        super(context);
    }

    public CreateQrcodeBaseView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CreateQrcodeBaseView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract boolean isValidInputs();
    public abstract boolean onBackPressed();

    protected void finish() {
        Activity activity = (Activity) getContext();
        activity.finish();
    }

    protected void showConfirmMenu(boolean show) {
        CreateQrcodeActivity activity = (CreateQrcodeActivity) getContext();
        activity.showConfirmMenu(show);
    }

    /**
     * Asks before leaving. Only the positive (discard) button closes the activity; the cancel
     * button and dismissing the dialog both leave the form open.
     */
    protected void confirmClose() {
        BDDialog.showTwoButtonConfirmDialog(getContext(),
                null,
                getContext().getString(R.string.msg_editing_out_confirm),
                getContext().getString(R.string.menu_out_discard),
                getContext().getString(android.R.string.cancel),
                true,
                new BDDialog.OnTwoConfirmListener() {
                    @Override
                    public void onClickPositiveButton() {
                        finish();
                    }

                    @Override
                    public void onClickNegativeButton() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    public abstract void resetInputs();

    protected abstract String getQrcodeFormattedText();

    /**
     * Does nothing here; subclasses override it to react to a granted permission.
     */
    public void grantPermission() {
    }

    public abstract void setData(ScanHistoryTable.ScanHistoryRow row);
}
