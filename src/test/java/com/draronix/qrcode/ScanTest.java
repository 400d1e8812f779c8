/*
 * Robolectric tests for the Scan tab of MainActivity. A picked image is a real QR code rendered to
 * a PNG. A camera result is fed by calling the BarcodeCallback the page registered, using a ZXing
 * Result decoded from the same kind of rendering. Outcomes are checked in the scan history table,
 * in the ScanResultActivity launch intent, and in toasts, tones, vibration, the snackbar and the
 * shadow camera's parameters. Each test writes its settings before startMain, which fills
 * mActivity for the helpers. Work that finishes off the main thread is awaited with waitFor.
 */
package com.draronix.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.prefs.SettingPref;
import com.draronix.qrcode.ui.activity.MainActivity;
import com.draronix.qrcode.ui.activity.ScanResultActivity;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Jobs 2 and 3: camera scan and scan from a picked image, on the Scan tab of MainActivity.
 * The camera is Robolectric's ShadowCamera (two cameras); it delivers no frames, so the decode
 * callback the page registered is handed a real ZXing result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {
    /**
     * A contact payload. ZXing parses it as ADDRESSBOOK, and its name field becomes the label. The
     * quick scan test sends it twice to check repeat handling.
     */
    private static final String MECARD = "MECARD:N:Kim,Minsu;TEL:0101234567;;";

    /**
     * The application context, used for preferences, the history database, string resources and
     * the vibrator.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Set by startMain, so each helper that reads it needs startMain to have run first.
     */
    private MainActivity mActivity;

    @Before
    public void addCameras() {
        // ShadowCamera needs a CameraInfo per id before Camera.open works, and maxZoom opens
        // cameras before startMain. With facing = id, camera 0 faces back (CAMERA_FACING_BACK is
        // 0) and camera 1 faces front.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    @Test
    public void pickedQrImageBecomesHistoryRowAndOpensResult() throws Exception {
        startMain();
        // Decoding the picked file finishes off the main thread, so the result screen is awaited
        // rather than read at once.
        pickImage(qrPixels("https://example.com/menu"));
        ShadowActivity.IntentForResult started = waitForStartedActivity();

        // The list is newest first, and this test stores one row.
        ScanHistoryTable.ScanHistoryRow row = storedRows().get(0);
        assertEquals("https://example.com/menu", row.value);
        assertEquals(ParsedResultType.URI, row.type);
        assertEquals(BarcodeFormat.QR_CODE, row.format);
        // For a URI the label is the whole value.
        assertEquals("https://example.com/menu", row.label);
        assertResultIntent(started, row);
    }

    @Test
    public void imageWithoutCodeShowsNotFound() throws Exception {
        startMain();
        // 200 * 200 white pixels, so pickImage takes the square root and builds a 200 by 200 image
        // with nothing to decode.
        int[] blank = new int[200 * 200];
        Arrays.fill(blank, 0xFFFFFFFF);
        pickImage(blank);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(mContext.getString(R.string.msg_not_found_code), ShadowToast.getTextOfLatestToast());
        assertTrue(storedRows().isEmpty());
        // No result screen was started for a failed decode.
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
    }

    @Test
    @Config(shadows = ToneShadow.class)
    public void cameraResultIsSavedWithFeedbackAndOpensResult() throws Exception {
        // Written before startMain so the beep setting is already on when the first result
        // arrives.
        prefs().edit().putBoolean(SettingPref.SETTINGS_BEEP_ON, true).apply();
        startMain();
        Result result = decodeQr(MECARD);
        // The BarcodeResult carries no source data, only the decoded ZXing Result.
        scanCallback().barcodeResult(new BarcodeResult(result, null));
        shadowOf(Looper.getMainLooper()).idle();

        List<ScanHistoryTable.ScanHistoryRow> rows = storedRows();
        assertEquals(1, rows.size());
        ScanHistoryTable.ScanHistoryRow row = rows.get(0);
        assertEquals(MECARD, row.value);
        assertEquals(ParsedResultType.ADDRESSBOOK, row.type);
        assertEquals(BarcodeFormat.QR_CODE, row.format);
        // The stored timestamp is the one ZXing put in the Result, not the time of saving.
        assertEquals(result.getTimestamp(), row.timestamp);
        // The display text is "Minsu Kim\n0101234567": the label is its first line.
        assertEquals("Minsu Kim", row.label);
        assertResultIntent(shadowOf(mActivity).getNextStartedActivityForResult(), row);

        ShadowToneGenerator.Tone tone = ShadowToneGenerator.getPlayedTones().get(0);
        assertEquals(ToneGenerator.TONE_PROP_ACK, tone.type());
        assertEquals(Duration.ofMillis(50), tone.duration());
        // the tone generator is released once the tone has played
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The counter is static and not reset here, so expecting exactly 1 holds only while this
        // is the one test that installs ToneShadow.
        assertEquals(1, ToneShadow.sReleased);
        // The vibration setting is left unset in this test, and the result still vibrates for 250
        // ms.
        assertEquals(250L, shadowOf(vibrator()).getMilliseconds());
        // The History page was told: it shows its list instead of the empty message.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.empty_layout).getVisibility());
    }

    @Test
    public void quickScanShowsSnackbarAndSkipsRepeatsAndDevNoScan() throws Exception {
        prefs().edit().putBoolean(SettingPref.SETTINGS_QUICK_SCAN_ON, true)
                .putBoolean(SettingPref.SETTINGS_VIBRATION_ON, false).apply();
        startMain();
        BarcodeCallback callback = scanCallback();
        Result result = decodeQr(MECARD);
        callback.barcodeResult(new BarcodeResult(result, null));
        // A second, freshly decoded Result with the same text. The single stored row shows it
        // counted as a repeat.
        callback.barcodeResult(new BarcodeResult(decodeQr(MECARD), null));
        shadowOf(Looper.getMainLooper()).idle();

        List<ScanHistoryTable.ScanHistoryRow> rows = storedRows();
        assertEquals(1, rows.size());
        // With quick scan on, the result screen is not opened; the snackbar stands in for it.
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
        // The beep setting is unset here, and vibration was switched off above.
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        assertEquals(0L, shadowOf(vibrator()).getMilliseconds());

        // The snackbar is found by walking the whole decor view for its content layout.
        SnackbarContentLayout snackbar = findView(mActivity.getWindow().getDecorView(), SnackbarContentLayout.class);
        assertEquals("Minsu Kim", snackbar.getMessageView().getText().toString());
        assertEquals("VIEW", snackbar.getActionView().getText().toString());
        // The VIEW action opens the result screen for the row already stored.
        snackbar.getActionView().performClick();
        assertResultIntent(shadowOf(mActivity).getNextStartedActivityForResult(), rows.get(0));

        // The developer no-scan switch drops every result.
        SettingPref.setDevNoScan(mContext, true);
        // Different text, so this cannot be dropped as a repeat; the count staying at 1 shows the
        // no-scan switch dropped it.
        callback.barcodeResult(new BarcodeResult(decodeQr("another code"), null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, storedRows().size());
    }

    @Test
    public void zoomTorchAndFlipDriveTheCamera() throws Exception {
        // The device's back camera zooms in 4 steps, its front one in 2; step 2 was used last time.
        Camera.Parameters params = maxZoom(0, 4);
        Camera.Parameters front = maxZoom(1, 2);
        // The saved zoom is applied to the camera when it opens.
        SettingPref.setLastZoom(mContext, 2);
        startMain();
        SeekBar bar = mActivity.findViewById(R.id.zoom_seekbar);
        // The bar's max is set only after the camera has opened, so it is polled.
        waitFor(() -> bar.getMax() == 4);
        assertZoom(bar, params, 2);

        mActivity.findViewById(R.id.zoomin_button).performClick();
        assertZoom(bar, params, 3);
        // The bar's key step is 1 for a max of 4, so the right key moves it from 3 to 4.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertZoom(bar, params, 4);

        // Holding zoom-out repeats after 400 ms, then every 60 ms; the release adds one more step.
        View zoomOut = mActivity.findViewById(R.id.zoomout_button);
        zoomOut.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 0));
        // Starting at 4, the repeats at 400 ms and 460 ms fall inside 470 ms: 4 to 3, then 3 to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(470));
        assertZoom(bar, params, 2);
        zoomOut.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 0));
        // The release takes 2 to 1, and the extra 500 ms shows that no further repeats follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertZoom(bar, params, 1);

        // Pinching the fingers apart zooms in, one step per scale event.
        View page = (View) mActivity.findViewById(R.id.zoom_layout).getParent();
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 0));
        // The second finger goes down at y 250, 100 px from the first; its pointer index is
        // shifted into the action bits.
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 250));
        // Seven moves, each widening the gap by 300 px. That is more scale events than the three
        // steps from 1 to 4, so the zoom ends at the max of 4.
        for (int y = 550; y <= 2350; y += 300) {
            page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, y));
        }
        assertZoom(bar, params, 4);

        ImageButton flash = mActivity.findViewById(R.id.flash_button);
        flash.performClick();
        // The icon changes on the click itself, while the flash mode reaches the camera parameters
        // later, hence the waitFor below.
        assertEquals(R.drawable.outline_flash_on_white_24, shadowOf(flash.getDrawable()).getCreatedFromResId());
        waitFor(() -> "on".equals(params.getFlashMode()));
        flash.performClick();
        assertEquals(R.drawable.outline_flash_off_white_24, shadowOf(flash.getDrawable()).getCreatedFromResId());
        waitFor(() -> "off".equals(params.getFlashMode()));

        // each camera zooms in its own range; zoom 4 is cut to the front camera's 2
        mActivity.findViewById(R.id.flip_button).performClick();
        waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1);
        waitFor(() -> bar.getMax() == 2);
        assertZoom(bar, front, 2);
        mActivity.findViewById(R.id.zoomin_button).performClick();
        // Already at the front camera's max, so zooming in leaves it at 2.
        assertZoom(bar, front, 2);
        mActivity.findViewById(R.id.flip_button).performClick();
        waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 0);
        waitFor(() -> bar.getMax() == 4);
        // Being cut on the front camera saved 2 as the last zoom, so the back camera comes back at
        // 2, not 4.
        assertZoom(bar, params, 2);
    }

    /** Gives the camera with that id a zoom range of max steps; returns the parameters it keeps. */
    private static Camera.Parameters maxZoom(int id, int max) {
        // Works only for ids whose CameraInfo the @Before method registered.
        Camera camera = Camera.open(id);
        Camera.Parameters params = camera.getParameters();
        // The key that getMaxZoom reads, so the app sees max steps for this camera.
        params.set("max-zoom", max);
        camera.setParameters(params);
        // Released so that the app can open the same camera later.
        camera.release();
        return params;
    }

    /** Counts released tone generators (the stock shadow leaves release to the native no-op). */
    @Implements(ToneGenerator.class)
    public static class ToneShadow extends ShadowToneGenerator {
        /**
         * Counts release calls across every ToneShadow instance.
         */
        static int sReleased;

        @Implementation
        protected void release() {
            sReleased++;
        }
    }

    private void startMain() {
        // Starts MainActivity through the same launch intent the launcher would use.
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        mActivity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs the work that start-up posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The camera permission request it starts.
        shadowOf(mActivity).getNextStartedActivityForResult();
    }

    /** Taps the image button and answers the picker it started with a PNG of the pixels. */
    private void pickImage(int[] pixels) throws Exception {
        mActivity.findViewById(R.id.image_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(mActivity).getNextStartedActivityForResult();
        // 1001 is the request code the picker is started with; the picker intent wraps the
        // GET_CONTENT intent as EXTRA_INTENT.
        assertEquals(1001, picker.requestCode);
        Intent content = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());

        // Only square pixel arrays are supported; 40000 pixels give a side of 200.
        int size = (int) Math.sqrt(pixels.length);
        File file = new File(mContext.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the decoder reads back the exact black and white modules.
            Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is matched to the request by the picker intent it was started with.
        shadowOf(mActivity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    private ShadowActivity.IntentForResult waitForStartedActivity() throws Exception {
        // Peeking leaves the request in place until it exists; only then is it taken.
        waitFor(() -> shadowOf(mActivity).peekNextStartedActivityForResult() != null);
        return shadowOf(mActivity).getNextStartedActivityForResult();
    }

    private static void assertResultIntent(ShadowActivity.IntentForResult started, ScanHistoryTable.ScanHistoryRow row) {
        // 1002 is the request code for the result screen.
        assertEquals(1002, started.requestCode);
        Intent intent = started.intent;
        assertEquals(ScanResultActivity.class.getName(), intent.getComponent().getClassName());
        // The -1 default makes a missing id extra fail, unless the row's id is itself -1.
        assertEquals(row.id, intent.getIntExtra(ScanResultActivity.EXTRA_HISTORY_ID, -1));
        assertEquals(row.value, intent.getStringExtra(ScanResultActivity.EXTRA_TEXT));
        assertEquals(row.type, intent.getSerializableExtra(ScanResultActivity.EXTRA_TYPE));
        assertEquals(row.format, intent.getSerializableExtra(ScanResultActivity.EXTRA_FORMAT));
        assertEquals(row.timestamp, intent.getLongExtra(ScanResultActivity.EXTRA_TIMESTAMP, 0L));
        assertEquals(ScanResultActivity.ViewType.AFTER_SCANNING, intent.getSerializableExtra(ScanResultActivity.EXTRA_VIEWTYPE));
    }

    /** The bar, the saved zoom and the camera (whose parameters the shadow keeps) agree. */
    private void assertZoom(SeekBar bar, Camera.Parameters params, int zoom) throws Exception {
        // The bar and the saved zoom change at once, but the camera parameter is set later, so
        // only that one is polled.
        assertEquals(zoom, bar.getProgress());
        assertEquals(zoom, SettingPref.getLastZoom(mContext));
        waitFor(() -> params.getZoom() == zoom);
    }

    /** Rows as stored in the database, newest first. */
    private List<ScanHistoryTable.ScanHistoryRow> storedRows() {
        // A new table object per call, so each call reads the database as it is at that moment.
        return new ScanHistoryTable(mContext).getAllRows();
    }

    /** The callback the Scan page gave DecoratedBarcodeView.decodeContinuous. */
    private BarcodeCallback scanCallback() throws Exception {
        // The callback is held in a private field of BarcodeView, so it is read by reflection; a
        // renamed field throws NoSuchFieldException.
        Field field = BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        DecoratedBarcodeView scanner = mActivity.findViewById(R.id.zxing_barcode_scanner);
        return (BarcodeCallback) field.get(scanner.getBarcodeView());
    }

    private static int[] qrPixels(String text) throws Exception {
        // Encodes into a 200 by 200 module matrix, quiet zone included.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            // The array is row-major, so index i maps to x = i % 200 and y = i / 200; for example,
            // 401 maps to (1, 2). Set bits become black.
            pixels[i] = matrix.get(i % 200, i / 200) ? 0xFF000000 : 0xFFFFFFFF;
        }
        return pixels;
    }

    private static Result decodeQr(String text) throws Exception {
        // Decoding a real rendering gives a Result with text, format and timestamp filled in, as
        // the camera path would.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(200, 200, qrPixels(text)))));
    }

    /** A touch with one finger at (150, 150), or two: the second one at (150, y). */
    private static MotionEvent touch(int action, int fingers, float y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids run from 0 to fingers - 1, matching the pointer index that the action
            // bits use.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 150;
            coords[i].y = i == 0 ? 150 : y;
        }
        long now = SystemClock.uptimeMillis();
        // The pointer count is fingers, x and y precision are 1, and meta state, buttons, device,
        // edge flags, source and flags are all 0.
        return MotionEvent.obtain(now, now, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private android.content.SharedPreferences prefs() {
        // Tests write their settings here before startMain.
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    private Vibrator vibrator() {
        // Its shadow reports the length of the last vibration, which is 0 if none happened.
        return (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * A depth-first search in child order that returns the first view of that type, or null when
     * none is found.
     */
    private static <T> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs main-looper work until the condition holds (worker and camera threads post to it). */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // At most 100 rounds of 50 ms, about 5 s; the real sleep gives worker and camera threads
        // time to post their results.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Asserting once more makes a timed-out wait fail the test.
        assertTrue(condition.getAsBoolean());
    }
}
