/*
 * Shows a live camera scanner page that decodes barcodes continuously and lets the user zoom,
 * toggle the torch, switch cameras or decode a picked image. Camera hits and image decodes both go
 * through startScanResultActivity, which saves a history row, refreshes the host's history list,
 * optionally vibrates and beeps, then opens the result screen or shows a snackbar. The zoom range
 * is read from the open camera in checkCameraZoomState, which runs on onResume and after a camera
 * flip. The zoom is kept in mZoom and saved through SettingPref. The host must forward onResume,
 * onPause and picked image Uris, and the context must be a MainActivity.
 */
package com.draronix.qrcode.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.prefs.SettingPref;
import com.draronix.qrcode.ui.activity.MainActivity;
import com.draronix.qrcode.ui.activity.ScanResultActivity;
import com.draronix.qrcode.ui.control.RepeatOnTouchListener;
import com.draronix.qrcode.ui.view.base.BasePageView;
import com.draronix.qrcode.utils.BarcodeHelper;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.Intents;
import com.google.zxing.client.result.ResultParser;
import com.bellatia.libjee.utils.BDSystem;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;

import java.util.List;

public class ScanPageView extends BasePageView implements View.OnClickListener {
    private static final String TAG = "ScanPageView";

    /**
     * Current zoom step, kept within 0..mMaxZoomFromCamera by setZoom.
     */
    private int mZoom;
    /**
     * Stays 0 until checkCameraZoomState has read the camera, so setZoom rejects every positive
     * zoom before then.
     */
    private int mMaxZoomFromCamera;
    private SeekBar mZoomSeekbar;
    private DecoratedBarcodeView mBarcodeScannerView;
    /**
     * Text of the last reported code; the callback drops a repeat so a code held in view is not
     * reported on every frame.
     */
    private String mLastText;
    /**
     * Bound to the constructing thread's looper; it moves camera-thread results onto that thread
     * and delays the tone release.
     */
    private Handler mHandler = new Handler();
    private ScaleGestureDetector mScaleDetector;
    private float mScaleFactor = 1f;
    private ImageButton mFlashBtn;
    private ImageButton mImageBtn;
    private ImageButton mFlipBtn;
    private boolean mIsFlashOn = false;
    private boolean mIsBackCamera = true;

    private final BarcodeCallback mBarcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Null text, a repeat of the last code, or the developer no-scan setting all end the
            // callback without side effects.
            if (result.getText() == null || result.getText().equals(mLastText) || SettingPref.isDevNoScan(getContext())) {
                return;
            }

            mLastText = result.getText();
            BDLog.writeFileI(TAG, "barcodeResult: " + mLastText);

            startScanResultActivity(getContext(), result.getResult());
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    public ScanPageView(Context context) {
        super(context);
        init();
    }

    public ScanPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScanPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.view_scan_page, this);

        // barcode scan view
        mBarcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        // The intent only carries options for initializeFromIntent; camera 0 at start matches
        // mIsBackCamera being true.
        Intent intent = new Intent();
        int cameraId = 0;
        intent.putExtra("SCAN_CAMERA_ID", cameraId);
        intent.putExtra("SCAN_TYPE", Intents.Scan.MIXED_SCAN);
        mBarcodeScannerView.initializeFromIntent(intent);
        // Continuous decoding keeps reporting after each hit, which is why the mLastText check is
        // needed.
        mBarcodeScannerView.decodeContinuous(mBarcodeCallback);
        mBarcodeScannerView.setStatusText("");

        // zoom
        mZoomSeekbar = findViewById(R.id.zoom_seekbar);
        mZoomSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress from setZoom also fires this listener with fromUser false; skipping
                // those avoids re-entering setZoom, and passing false stops the bar being set back
                // to itself.
                if (fromUser) {
                    setZoom(progress, false);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ImageButton zoomOutButton = findViewById(R.id.zoomout_button);
        zoomOutButton.setOnClickListener(this);
        zoomOutButton.setOnTouchListener(new RepeatOnTouchListener());

        ImageButton zoomInButton = findViewById(R.id.zoomin_button);
        zoomInButton.setOnClickListener(this);
        zoomInButton.setOnTouchListener(new RepeatOnTouchListener());

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        mFlashBtn = findViewById(R.id.flash_button);
        mFlashBtn.setOnClickListener(this);
        mImageBtn = findViewById(R.id.image_button);
        mImageBtn.setOnClickListener(this);
        mFlipBtn = findViewById(R.id.flip_button);
        mFlipBtn.setOnClickListener(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // For example, w 1080 and h 1920 give a 720 by 720 frame; with a 200 zoom layout and a 300
        // tool layout, activePreviewHeight is 1420 and diffCenter is 250.
        int size = Math.min(w, h);
        int codeFrameWidth = size * 2 / 3;
        // Children are already measured when onSizeChanged runs, so their measured heights are
        // valid here.
        int zoomLayoutHeight = findViewById(R.id.zoom_layout).getMeasuredHeight();
        int toolLayoutHeight = findViewById(R.id.tool_layout).getMeasuredHeight();
        int activePreviewHeight = h - zoomLayoutHeight - toolLayoutHeight;
        int diffCenter = (h - activePreviewHeight) / 2;
        BDLog.i(TAG, "onSizeChanged, w: " + w + ", h: " + h + ", codeFrameWidth: " + codeFrameWidth);
        BDLog.i(TAG, "onSizeChanged, zoomLayoutHeight: " + zoomLayoutHeight + ", toolLayoutHeight: " + toolLayoutHeight + ", activePreviewHeight: " + activePreviewHeight + ", diffCenter: " + diffCenter);

        // The library centres the frame in the preview, so diffCenter is only logged.
        mBarcodeScannerView.getBarcodeView().setFramingRectSize(new Size(codeFrameWidth, codeFrameWidth));
    }

    public void onResume() {
        BDLog.writeFileI(TAG, "onResume");
        mBarcodeScannerView.resume();

        checkCameraZoomState();
    }

    /**
     * Reads the camera's zoom range and restores the saved zoom on the bar and the camera. The
     * camera thread reads the parameters once the camera is open, and the zoom is set on the UI
     * thread. If there is no barcode view or camera instance yet, it stops without retrying.
     */
    private void checkCameraZoomState() {
        BarcodeView barcodeView = mBarcodeScannerView.getBarcodeView();
        if (barcodeView == null || barcodeView.getCameraInstance() == null) {
            return;
        }

        // The lambda runs on the camera thread and hands the UI work to mHandler.
        barcodeView.changeCameraParameters(params -> {
            mHandler.post(() -> {
                mMaxZoomFromCamera = params.getMaxZoom();
                // A saved zoom past this camera's range (e.g. from the other camera) is cut to its
                // max.
                mZoom = Math.min(SettingPref.getLastZoom(getContext()), mMaxZoomFromCamera);
                // The max must be set before the progress, or SeekBar clamps the saved zoom to the
                // old max. setZoom also applies the zoom to the camera.
                mZoomSeekbar.setMax(mMaxZoomFromCamera);
                setZoom(mZoom);
                BDLog.writeFileI(TAG, "checkCameraZoomState, mMaxZoomFromCamera: " + mMaxZoomFromCamera + ", currZoom: " + mZoom);
            });
            // Returned unchanged, so this call only reads the parameters.
            return params;
        });
    }

    public void onPause() {
        BDLog.writeFileI(TAG, "onPause");
        mBarcodeScannerView.pause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zoomin_button:
                setZoomIn();
                break;
            case R.id.zoomout_button:
                setZoomOut();
                break;
            case R.id.flash_button:
                // mIsFlashOn is the only record of torch state, and the icon is swapped to match
                // it.
                if (!mIsFlashOn) {
                    mIsFlashOn = true;
                    mBarcodeScannerView.setTorchOn();
                    ((ImageView) v).setImageResource(R.drawable.outline_flash_on_white_24);
                } else {
                    mIsFlashOn = false;
                    mBarcodeScannerView.setTorchOff();
                    ((ImageView) v).setImageResource(R.drawable.outline_flash_off_white_24);
                }
                break;
            case R.id.image_button:
                startImagePicker();
                break;
            case R.id.flip_button:
                mIsBackCamera = !mIsBackCamera;
                // The current camera is paused before re-initialising, then decoding and preview
                // are restarted on the new id.
                mBarcodeScannerView.pause();
                Intent intent = new Intent();
                // Camera ids 0 and 1 follow mIsBackCamera.
                int cameraId = mIsBackCamera ? 0 : 1;
                intent.putExtra("SCAN_CAMERA_ID", cameraId);
                mBarcodeScannerView.initializeFromIntent(intent);
                mBarcodeScannerView.decodeContinuous(mBarcodeCallback);
                mBarcodeScannerView.resume();
                // The other camera has its own zoom range.
                checkCameraZoomState();
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true keeps later events of the same gesture coming to the scale detector.
        mScaleDetector.onTouchEvent(ev);
        return true;
    }

    /**
     * Used by the buttons, pinch and restore paths, so the seek bar follows the new value.
     */
    private void setZoom(int zoom) {
        setZoom(zoom, true);
    }

    private void setZoom(int zoom, boolean setSeekbar) {
        // Out-of-range steps are ignored rather than clamped; with max 30, a request for 31 leaves
        // the zoom at 30.
        if (zoom < 0 || zoom > mMaxZoomFromCamera) {
            return;
        }

        BarcodeView barcodeView = mBarcodeScannerView.getBarcodeView();
        if (barcodeView == null || barcodeView.getCameraInstance() == null) {
            return;
        }

        // mZoom changes before the camera applies it, so the next step counts from the requested
        // value.
        mZoom = zoom;

        BDLog.writeFileI(TAG, "setZoom to zoom: " + zoom);
        // Set on the camera thread; the library logs a failure there.
        barcodeView.changeCameraParameters(params -> {
            params.setZoom(zoom);
            return params;
        });
        if (setSeekbar) {
            mZoomSeekbar.setProgress(zoom);
        }

        // Saved so the next checkCameraZoomState restores it.
        SettingPref.setLastZoom(getContext(), zoom);
    }

    private void setZoomIn() {
        int zoom = mZoom;
        // One step per click; at the max nothing happens.
        if (zoom >= mMaxZoomFromCamera) {
            return;
        }

        zoom++;
        setZoom(zoom);
    }

    private void setZoomOut() {
        int zoom = mZoom;
        if (zoom == 0) {
            return;
        }

        zoom--;
        setZoom(zoom);
    }

    /**
     * The host activity gets the chosen image under request code 1001 and must pass its Uri to
     * setImageUriFromImagePicker.
     */
    private void startImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        ((Activity) getContext()).startActivityForResult(Intent.createChooser(intent, null), 1001);
    }

    public void setImageUriFromImagePicker(Context context, Uri uri) {
        BDLog.writeFileI(TAG, "setImageUriFromImagePicker: " + uri);

        // The result is delivered back on the UI thread; null means no code was found in the
        // image.
        BarcodeHelper.decodeImageAsync(context, uri, result -> {
            ((Activity) context).runOnUiThread(() -> {
                if (result == null) {
                    Toast.makeText(context, R.string.msg_not_found_code, Toast.LENGTH_SHORT).show();
                } else {
                    startScanResultActivity(context, result);
                }
            });
        });
    }

    private void startScanResultActivity(Context context, Result result) {
        ScanHistoryTable.ScanHistoryRow row = new ScanHistoryTable.ScanHistoryRow();
        row.value = result.getText();
        row.type = ResultParser.parseResult(result).getType();
        row.format = result.getBarcodeFormat();
        row.timestamp = result.getTimestamp();
        row.historyType = 0;
        // The label is the first line of the trimmed display text; "Alice\nPhone" gives "Alice".
        String displayText = ResultParser.parseResult(result).getDisplayResult().trim();
        int pos = displayText.indexOf("\n");
        if (pos != -1) {
            row.label = displayText.substring(0, pos);
        } else {
            row.label = displayText;
        }

        // The application context is given to the history table rather than the activity.
        Context appContext = context.getApplicationContext();
        ScanHistoryTable.instance(appContext).insert(appContext, row);

        ((MainActivity) context).updateHistoryList();

        BDLog.writeFileI(TAG, "startScanResultActivity, EXTRA_HISTORY_ID: " + row.id
                + "\nEXTRA_TEXT: " + row.value
                + "\nEXTRA_TYPE: " + row.type
                + "\nEXTRA_FORMAT: " + row.format
                + "\nEXTRA_TIMESTAMP: " + row.timestamp);

        if (SettingPref.isVibrationOn(context)) {
            BDSystem.vibrate(context, 250L);
        }

        if (SettingPref.isBeepOn(context)) {
            // Volume 100 on the system stream plays a 50 ms acknowledgement tone.
            ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
            toneGen.startTone(ToneGenerator.TONE_PROP_ACK, 50);
            // Its native audio resources are freed once the tone has played.
            mHandler.postDelayed(toneGen::release, 200);
        }

        // Without quick scan the result screen opens at once and mLastText is cleared, so the same
        // code can be scanned again afterwards. With quick scan a 4 second snackbar offers the
        // screen and scanning carries on, so that code stays ignored until another is read.
        if (!SettingPref.isQuickScanOn(context)) {
            _startScanResultActivity(context, row);
            mLastText = null;
        } else {
            Snackbar.make(this, row.label, 4000)
                    .setAction(context.getString(R.string.menu_view_code).toUpperCase(), v -> _startScanResultActivity(context, row))
                    .show();
        }
    }

    /**
     * These extra keys and request code 1002 must match what ScanResultActivity and the host's
     * onActivityResult read.
     */
    private void _startScanResultActivity(Context context, ScanHistoryTable.ScanHistoryRow row) {
        Intent intent = new Intent(context, ScanResultActivity.class);
        intent.putExtra("extra_history_id", row.id);
        intent.putExtra("extra_text", row.value);
        intent.putExtra("extra_type", row.type);
        intent.putExtra("extra_format", row.format);
        intent.putExtra("extra_timestamp", row.timestamp);
        intent.putExtra("extra_viewtype", ScanResultActivity.ViewType.AFTER_SCANNING);
        ((MainActivity) context).startActivityForResult(intent, 1002);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each scale event moves one step, in or out by whether the fingers spread; setZoom
            // ignores steps past either end.
            setZoom((detector.getScaleFactor() > 1) ? mZoom + 1 : mZoom - 1, true);
            return true;
        }
    }
}
