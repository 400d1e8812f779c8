/*
 * Receives content that other apps share through ACTION_SEND or ACTION_SEND_MULTIPLE and shows it
 * as a scan result. Plain text and vCard content are wrapped straight into QR_CODE Result objects.
 * Images are decoded asynchronously by BarcodeHelper, and the callback is posted back through
 * mHandler. Every result passes through setScanResult, which builds a history row, inserts it into
 * ScanHistoryTable, hands it to ScanResultView and hides the loading overlay. The map view built
 * in onCreate receives each lifecycle callback and is attached to or detached from the result view
 * in onStart, onStop and setScanResult.
 */
package com.draronix.qrcode.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.print.PrintHelper;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.prefs.SettingPref;
import com.draronix.qrcode.ui.activity.base.AdMidBaseActivity;
import com.draronix.qrcode.ui.view.ScanResultView;
import com.draronix.qrcode.ui.view.control.InterceptTouchMapView;
import com.draronix.qrcode.utils.Application;
import com.draronix.qrcode.utils.BarcodeHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.bellatia.libjee.utils.BDFile;
import com.bellatia.libjee.utils.Device;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScanAndConvertIntentActivity extends AdMidBaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "ScanAndConvertIntentActivity";

    /**
     * Created in onCreate with the no-argument constructor, so it posts to the thread that ran
     * onCreate; the decode callbacks use it to get back there.
     */
    Handler mHandler;
    /**
     * Null until setScanResult first runs, which deleteFromHistory checks. When several images are
     * shared, each decoded image replaces it, so the menu actions apply to the last result set.
     */
    ScanHistoryTable.ScanHistoryRow mRow;
    ScanResultView mScanResultView;
    ViewGroup mLoadingLayout;
    /**
     * Built in code rather than inflated, so every activity lifecycle callback below must be
     * forwarded to it by hand.
     */
    InterceptTouchMapView mMapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_and_convert_intent);
        mHandler = new Handler();

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar == null) {
            throw new IllegalStateException("Layout is required to include a Toolbar with id 'toolbar'");
        }

        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view -> finish());

        mLoadingLayout = findViewById(R.id.loading_layout);
        // Stays visible until setScanResult hides it. If the intent matches no handler, or a
        // handler finds no data, nothing hides it.
        mLoadingLayout.setVisibility(View.VISIBLE);
        mScanResultView = findViewById(R.id.scan_result_view);

        if (!SettingPref.hasNoAdsTicket(getApplicationContext())) {
            setOnMyAdListener(new OnMyAdListener() {
                @Override
                public void onAdInitFinished() {
                }

                @Override
                public void onAdLoaded() {
                    BDLog.i(TAG, "onAdLoaded");
                    mScanResultView.setAdView(Application.sUseNativeAd ? mMidNativeAdView : mMidBannerAdView, true);
                }
            });
            // Shows the backup ad view with false until onAdLoaded swaps in the loaded native or
            // banner view with true.
            mScanResultView.setAdView(getBackupAdView(), false);
            initAd();
        }

        mMapView = new InterceptTouchMapView(this);
        // Must run before the onStart, onResume and other forwarded calls, and receives the saved
        // state that onSaveInstanceState stored.
        mMapView.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        BDLog.i(TAG, "onCreate, intent action: " + action + ", type: " + type);
        // Dispatch by MIME type: text/plain goes to handleSendText, text/x-vcard to
        // handleSendVCard, and any image/ type to handleSendImage. Other types under ACTION_SEND
        // reach no handler and do not finish the activity.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent);
            } else if ("text/x-vcard".equals(type)) {
                handleSendVCard(intent);
            } else if (type.startsWith("image/")) {
                handleSendImage(intent);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendMultipleImages(intent); // Handle multiple images being sent
            }
        } else {
            // Handle other intents, such as being started from the home screen
            finish();
        }
    }

    void handleSendText(Intent intent) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            BDLog.i(TAG, "handleSendText: " + text);
            // Null raw bytes and result points; tagging the text as QR_CODE lets the history row
            // and the result view treat shared text like a scanned QR code.
            Result rawResult = new Result(text, null, null, BarcodeFormat.QR_CODE);
            setScanResult(rawResult);
        }
    }

    void handleSendVCard(Intent intent) {
        Uri vCardUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (vCardUri != null) {
            BDLog.i(TAG, "handleSendVCard: " + vCardUri);
            try {
                // A missing or unreadable URI throws here, and the catch below turns that into a
                // toast and finish().
                InputStream inputStream = getContentResolver().openInputStream(vCardUri);
                StringBuilder stringBuilder = BDFile.toStringBuilder(inputStream);

                // remove photo
                int idx;
                // Strips each embedded photo block so the vCard text stays short enough to show
                // and store. Each pass deletes from "PHOTO" to five chars past the first "=" found
                // at least 20 chars after it. For example, PHOTO at 100 and "=" at 130 deletes
                // 100..134. Without such an "=" (data with no padding) it deletes to the end of the
                // block's last folded line. The loop ends when no "PHOTO" remains past index 0.
                while ((idx = stringBuilder.indexOf("PHOTO")) > 0) {
                    int start = idx;
                    int end = stringBuilder.indexOf("=", start + 20) + 5;
                    if (end < 5) {
                        // The pattern finds a newline followed by a character that is not a space
                        // or tab, which marks the start of the next unfolded line. end is set one
                        // past that newline, so the newline is deleted with the block and the next
                        // property moves to where PHOTO began.
                        Matcher lineEnd = Pattern.compile("\n[^ \t]").matcher(stringBuilder);
                        end = lineEnd.find(start) ? lineEnd.start() + 1 : stringBuilder.length();
                    }
                    stringBuilder = stringBuilder.delete(start, end);
                }
                BDLog.i(TAG, "result: " + stringBuilder);

                Result rawResult = new Result(stringBuilder.toString(), null, null, BarcodeFormat.QR_CODE);
                setScanResult(rawResult);
            } catch (Exception e) {
                e.printStackTrace();
                // nothing to show, close this screen
                Toast.makeText(this, R.string.msg_not_found_code, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    void handleSendImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            BDLog.i(TAG, "handleSendImage: " + imageUri);
            // Returns at once; the result view is filled later, from the posted callback in
            // scanBitmap.
            scanBitmap(imageUri);
        }
    }

    void handleSendMultipleImages(Intent intent) {
        ArrayList<Uri> imageUrisList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUrisList != null) {
            // Each URI is decoded independently, and the callbacks are posted as they arrive. Each
            // success inserts its own history row and replaces the shown result, while any null
            // result calls finish() even if another image succeeded.
            for (Uri imageUri : imageUrisList) {
                BDLog.i(TAG, "handleSendMultipleImages: " + imageUri);
                scanBitmap(imageUri);
            }
        }
    }

    void scanBitmap(Uri imageUri) {
        BarcodeHelper.decodeImageAsync(this, imageUri, result ->
                mHandler.post(() -> {
                    if (result == null) {
                        Toast.makeText(ScanAndConvertIntentActivity.this, R.string.msg_not_found_code, Toast.LENGTH_SHORT).show();
                        // nothing to show, close this screen
                        finish();
                        return;
                    }

                    setScanResult(result);
                })
        );
    }

    void setScanResult(Result rawResult) {
        mRow = new ScanHistoryTable.ScanHistoryRow();
        mRow.value = rawResult.getText();
        // The parsed type is stored in the row; the same result is parsed again below to build the
        // label.
        ParsedResult parsedResult = ResultParser.parseResult(rawResult);
        mRow.type = parsedResult.getType();
        mRow.format = rawResult.getBarcodeFormat();
        mRow.timestamp = rawResult.getTimestamp();
        mRow.historyType = 0;

        // The label is the first line of the trimmed display text. For example, display text
        // "ABC\nDEF" finds "\n" at index 3 and gives "ABC"; text with no newline is used whole.
        String displayResult = ResultParser.parseResult(rawResult).getDisplayResult().trim();
        int idx = displayResult.indexOf("\n");
        mRow.label = (idx != -1) ? displayResult.substring(0, idx) : displayResult;

        Context appContext = getApplicationContext();
        // The row is saved to history before it is shown. deleteFromHistory later removes it by
        // mRow.id.
        ScanHistoryTable.instance(appContext).insert(appContext, mRow);

        BDLog.i(TAG, "setScanResult, EXTRA_HISTORY_ID: " + mRow.id
                + "\nEXTRA_TEXT: " + mRow.value + "\nEXTRA_TYPE: " + mRow.type
                + "\nEXTRA_FORMAT: " + mRow.format + "\nEXTRA_TIMESTAMP: " + mRow.timestamp);

        // Show result
        mScanResultView.setData(mRow);

        // Bind MapView to mScanResultView; a later image of the same share takes it off first
        mScanResultView.removeMapView();
        // A second or later result from the same share reuses the same map view, which is why
        // removeMapView runs just before this.
        mScanResultView.setMapView(mMapView);

        mLoadingLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scan_result, menu);

        // Hides print on systems that lack print support, so doPrint is reached only where
        // printing exists.
        if (!PrintHelper.systemSupportsPrint()) {
            MenuItem item = menu.findItem(R.id.menu_print);
            item.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so the title always reflects the stored preference
        // that toggleShowRawData flips.
        menu.findItem(R.id.menu_show_raw_data).setTitle(SettingPref.shouldShowRawData(getApplicationContext()) ? R.string.menu_hide_code_value : R.string.menu_view_code_value);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_print) {
            doPrint();
        } else if (itemId == R.id.menu_share) {
            doShare();
        } else if (itemId == R.id.menu_copy_to_clipboard) {
            doCopyToClipboard();
        } else if (itemId == R.id.menu_delete_from_history) {
            deleteFromHistory();
        } else if (itemId == R.id.menu_show_raw_data) {
            toggleShowRawData();
        }

        // Every branch falls through to the superclass, so it also sees each selection, including
        // the ones handled here.
        return super.onOptionsItemSelected(item);
    }

    public void doCopyToClipboard() {
        Device.setClipboard(mScanResultView.getTextOnScreenForShare());
        Toast.makeText(this, R.string.copy_to_clipboard_success, Toast.LENGTH_SHORT).show();
    }

    private void doShare() {
        mScanResultView.showShareDialog();
    }

    private void doPrint() {
        mScanResultView.exportBarcodeImage();
    }

    public void toggleShowRawData() {
        // The preference is written before the view is updated. The next onPrepareOptionsMenu then
        // shows the matching title.
        boolean shouldShowRawData = !SettingPref.shouldShowRawData(getApplicationContext());
        SettingPref.setShowRawData(getApplicationContext(), shouldShowRawData);

        if (shouldShowRawData) {
            mScanResultView.showRawText();
        } else {
            mScanResultView.hideRawText();
        }
    }

    private void deleteFromHistory() {
        if (mRow == null) {
            return;
        }
        // Removes only the row currently held in mRow, then closes the screen.
        ScanHistoryTable.instance(this).delete(this, mRow.id);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMapView.onStart();

        // onStop detached the map view, so it is reattached here. The check avoids attaching it
        // twice, as on the first start, when no result has been set yet.
        if (!mScanResultView.hasMapView()) {
            mScanResultView.setMapView(mMapView);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMapView.onStop();
        // Detaching on stop pairs with the reattach in onStart.
        mScanResultView.removeMapView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Forwarded after the superclass call, so the map view is torn down last.
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
}
