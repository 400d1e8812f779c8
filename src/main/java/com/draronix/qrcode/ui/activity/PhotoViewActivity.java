/*
 * Shows one barcode full screen, rebuilt at screen width from the text and format passed in the
 * intent, and offers print, share and save-to-gallery from the menu. The bitmap made in onCreate
 * is kept in mPhotoBmp and reused by every menu action. The menu handler records the chosen item
 * id, so onRequestPermissionsResult can rerun that action once storage permission is granted. An
 * optional transition name links the image to a shared-element transition, and the up button uses
 * supportFinishAfterTransition so the transition plays back on exit.
 */
package com.draronix.qrcode.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.print.PrintHelper;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.ui.activity.base.BaseActivity;
import com.draronix.qrcode.utils.BarcodeHelper;
import com.draronix.qrcode.utils.PermissionUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.ParsedResultType;
import com.bellatia.libjee.utils.Device;

public class PhotoViewActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "PhotoViewActivity";

    /**
     * EXTRA_TEXT and EXTRA_FORMAT are required. EXTRA_TYPE only feeds the print title, and the
     * transition name is optional.
     */
    public static final String EXTRA_TEXT = "extra_text";
    public static final String EXTRA_FORMAT = "extra_format";
    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_PHOTO_TRANSITION_NAME = "barcode_image";

    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * Stays -1 until a menu item is picked. It is compared with menu ids after a permission
     * answer.
     */
    private int mSelectedMenuItemId = -1;

    private Toolbar mToolbar;

    private String mBarcodeValue;
    private BarcodeFormat mBarcodeFormat;
    private ParsedResultType mBarcodeType;
    private Bitmap mPhotoBmp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoview);

        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar == null) {
            throw new IllegalStateException("Layout is required to include a Toolbar with id 'toolbar'");
        }
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(v -> supportFinishAfterTransition());

        mBarcodeFormat = null;
        String transitionName = null;
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(EXTRA_TEXT)) {
                mBarcodeValue = intent.getStringExtra(EXTRA_TEXT);
            }
            if (intent.hasExtra(EXTRA_FORMAT)) {
                mBarcodeFormat = (BarcodeFormat) intent.getSerializableExtra(EXTRA_FORMAT);
            }
            if (intent.hasExtra(EXTRA_TYPE)) {
                mBarcodeType = (ParsedResultType) intent.getSerializableExtra(EXTRA_TYPE);
            }
            if (intent.hasExtra(EXTRA_PHOTO_TRANSITION_NAME)) {
                transitionName = intent.getStringExtra(EXTRA_PHOTO_TRANSITION_NAME);
            }
        }

        // Without text or a format no barcode can be drawn, so the screen closes before any view
        // is touched. A missing type is allowed and stays null.
        if (mBarcodeValue == null || mBarcodeFormat == null) {
            finish();
            return;
        }

        ImageView photoView = findViewById(R.id.photoview);

        photoView.setImageBitmap(mPhotoBmp = BarcodeHelper.createBarcode(mBarcodeValue, mBarcodeFormat, Device.getScreenWidth()));

        if (transitionName != null) {
            ViewCompat.setTransitionName(photoView, transitionName);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_photoview, menu);

        // Print is hidden where PrintHelper reports that the system does not support printing.
        if (!PrintHelper.systemSupportsPrint()) {
            menu.findItem(R.id.menu_print).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stored before the switch so that a later permission answer knows which action to resume.
        mSelectedMenuItemId = item.getItemId();
        switch (item.getItemId()) {
            case R.id.menu_print:
                doPrint();
                break;
            case R.id.menu_share:
                shareBarcode();
                break;
            case R.id.menu_save_to_gallery:
                grantPermissionAndSaveToGallery();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void grantPermissionAndSaveToGallery() {
        // Read permission is only checked when Device.GTE_JEL holds. Otherwise it counts as
        // granted. From Android 10 the gallery insert needs no storage permission.
        int permissionRead = Device.GTE_JEL ? ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) : PackageManager.PERMISSION_GRANTED;
        int permissionWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // From Android 10 the insert runs without a permission check. Below that, read (where it
        // is checked) and write must both be granted, or the permissions are requested and the
        // save resumes from onRequestPermissionsResult.
        if (Device.GTE_Q || (permissionRead == PackageManager.PERMISSION_GRANTED && permissionWrite == PackageManager.PERMISSION_GRANTED)) {
            // Saved with no title and no description. A null Uri means nothing was stored.
            if (MediaStore.Images.Media.insertImage(getContentResolver(), mPhotoBmp, null, null) != null) {
                Toast.makeText(this, R.string.msg_saved, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Read is requested only when Device.GTE_JEL holds, matching the check above.
            String[] PERMISSIONS = Device.GTE_JEL ? new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE} : new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_EXTERNAL_STORAGE);
        }
    }

    private void shareBarcode() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("image/*");
        // The Uri from BarcodeHelper goes in EXTRA_STREAM with a generic image type.
        Uri imageUri = BarcodeHelper.bitmapToUriForShare(this, mPhotoBmp);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
    }

    private void doPrint() {
        // Pads the barcode with a blank margin before printing
        try {
            // 600 pixels are added on every side, so a 1080 by 1080 barcode becomes 2280 by 2280,
            // drawn at (600, 600). SCALE_MODE_FIT then scales the whole padded image to the page,
            // so the margin shrinks in proportion.
            int horizontalMargin = 600;
            int verticalMargin = 600;
            Bitmap marginBitmap = Bitmap.createBitmap(
                    mPhotoBmp.getWidth() + (horizontalMargin * 2),
                    mPhotoBmp.getHeight() + (verticalMargin * 2),
                    mPhotoBmp.getConfig());
            Canvas canvas = new Canvas(marginBitmap);
            canvas.drawBitmap(mPhotoBmp, horizontalMargin, verticalMargin, null);

            PrintHelper photoPrinter = new PrintHelper(this);
            photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            // mBarcodeType is null when the intent lacked EXTRA_TYPE.
            String title = String.format("%s - %s", getString(R.string.app_name), BarcodeHelper.getBarcodeTypeName(this, mBarcodeType));
            photoPrinter.printBitmap(title, marginBitmap);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            // On a grant, the last chosen action runs again; for saving, the check now passes. A
            // refusal closes the screen.
            if (PermissionUtil.verifyPermissions(grantResults)) {
                BDLog.i(TAG, "onRequestPermissionsResult, REQUEST_EXTERNAL_STORAGE granted");
                if (mSelectedMenuItemId == R.id.menu_save_to_gallery) {
                    grantPermissionAndSaveToGallery();
                } else if (mSelectedMenuItemId == R.id.menu_share) {
                    shareBarcode();
                }
            } else {
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
