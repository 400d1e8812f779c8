/*
 * Robolectric tests drive the developer support screen and the translation screen by clicking
 * their views, then check the preferences, the log file, the started intents, the dialogs and the
 * toasts that result. The tests share state through SettingPref, the BDLog log file and the scan
 * history table, so what one screen switches is checked on another. The text helper reads a
 * TextView's string. The scan helper hands a decoded QR result straight to the scanner's private
 * callback and then drains the main looper, so posted work runs before the assertions. One test
 * waits with real sleeps as well as looper time, because the flag it checks is cleared
 * asynchronously.
 */
package com.draronix.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.bellatia.libjee.utils.BDSystem;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.prefs.SettingPref;
import com.draronix.qrcode.ui.activity.DevSupportActivity;
import com.draronix.qrcode.ui.activity.MainActivity;
import com.draronix.qrcode.ui.activity.ScanResultActivity;
import com.draronix.qrcode.ui.activity.TranslateActivity;
import com.draronix.qrcode.utils.Application;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

/** The developer screen (DevSupportActivity) and the translators' mail (TranslateActivity). */
@RunWith(RobolectricTestRunner.class)
public class DevSupportTest {
    /**
     * Application context used for the preference and table lookups, the same one the activities
     * use under Robolectric.
     */
    private final Context app = RuntimeEnvironment.getApplication();


    @Test
    public void showsVersionAndDeviceAndSwitchesLoggingToTheLogFile() throws Exception {
        // setupActivity runs the activity through create, start and resume, so its TextViews are
        // filled before they are read.
        DevSupportActivity a = Robolectric.setupActivity(DevSupportActivity.class);
        assertEquals(BDSystem.getVersion(app), text(a, R.id.version_textview));
        // Only the prefix is checked: the model name followed by an underscore. The rest of the
        // device text is not compared.
        assertTrue(text(a, R.id.device_textview).startsWith(Build.MODEL + "_"));

        // Turning logging on sets the preference and writes the capture-started marker that the
        // file is later checked for.
        a.findViewById(R.id.start_log_layout).performClick();
        assertTrue(SettingPref.isDevLogging(app));
        assertTrue(text(a, R.id.logging_textview).startsWith("Logging started: "));
        // Written while logging is on, so it must appear in the file in BDLog's "[i][tag]message"
        // form.
        BDLog.writeFileI("DevSupportTest", "while logging");
        a.findViewById(R.id.stop_log_layout).performClick();
        // Written after stopping. The absence check below shows that writeFileI does nothing while
        // the logging preference is off.
        BDLog.writeFileI("DevSupportTest", "after stop");

        assertFalse(SettingPref.isDevLogging(app));
        assertTrue(text(a, R.id.logging_textview).startsWith("Logging stopped: "));
        // Files.readString needs Java 11 or later on the test JVM.
        String log = Files.readString(new File(BDLog.getLogPath()).toPath());
        assertTrue(log.contains("[Log capture started] "));
        assertTrue(log.contains("[i][DevSupportTest]while logging"));
        assertFalse(log.contains("after stop"));
    }

    @Test
    public void logFileIsViewedSentAndRemoved() {
        DevSupportActivity a = Robolectric.setupActivity(DevSupportActivity.class);
        // Logging starts first so the log file exists; without it, viewing only shows a toast, as
        // the end of this test shows.
        a.findViewById(R.id.start_log_layout).performClick();
        a.findViewById(R.id.view_log_layout).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("log.txt", view.getData().getLastPathSegment());
        // The viewer reads the file through a URI, so the intent must carry the read-grant flag.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        a.findViewById(R.id.log_to_server_layout).performClick();
        // The started intent is a chooser, and the real send intent sits in its EXTRA_INTENT
        // extra.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("log.txt", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        a.findViewById(R.id.remove_log_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the toast posted by the delete appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Delete complete!", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(BDLog.getLogPath()).exists());
        a.findViewById(R.id.view_log_layout).performClick();
        assertEquals("The log file does not exist!", ShadowToast.getTextOfLatestToast());
        // Null means no viewer was started for the missing file.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void noScanSwitchStopsTheScannerSavingScans() throws Exception {
        DevSupportActivity dev = Robolectric.setupActivity(DevSupportActivity.class);
        // The first click turns scanning off, so the label now offers to enable it.
        dev.findViewById(R.id.no_scan_layout).performClick();
        assertEquals("Enable scan", text(dev, R.id.no_scan_textview));

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("com.draronix.qrcode.intent.action.SCAN")).setup().get();
        // Drains work posted during MainActivity's setup so the scanner view and its callback are
        // in place.
        shadowOf(Looper.getMainLooper()).idle();
        scan(main, "first code");
        // With scanning off, the decoded code is dropped and no history row is written.
        assertEquals(0, ScanHistoryTable.instance(app).getAllRows().size());

        dev.findViewById(R.id.no_scan_layout).performClick();
        assertEquals("Disable scan", text(dev, R.id.no_scan_textview));
        scan(main, "second code");
        // Row 0 holds the second code, since the first was never saved.
        assertEquals("second code", ScanHistoryTable.instance(app).getAllRows().get(0).value);
        // A saved scan also opens ScanResultActivity for a result.
        assertEquals(ScanResultActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void deletePremiumAsksTheServerAndDropsTheTicket() throws Exception {
        // Without the no-ads flag, the delete row is hidden.
        assertEquals(View.GONE, Robolectric.setupActivity(DevSupportActivity.class)
                .findViewById(R.id.delete_premium_layout).getVisibility());

        SettingPref.setNoAdsTicket(app, true);
        DevSupportActivity a = Robolectric.setupActivity(DevSupportActivity.class);
        a.findViewById(R.id.delete_premium_layout).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls at most 50 times at 100 ms each, about 5 seconds. Thread.sleep gives other threads
        // real time, and idleFor advances the paused main looper so their posted callbacks run.
        for (int i = 0; i < 50 && SettingPref.hasNoAdsTicket(app); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(SettingPref.hasNoAdsTicket(app));
        // The activity must have set this result code before the flag is cleared.
        assertEquals(3001, shadowOf(a).getResultCode());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("response: "));
        // A static flag on Application that this flow must leave set.
        assertTrue(Application.sRecreateMainActivity);
    }

    @Test
    public void participateDraftsAMailToTheTranslators() {
        TranslateActivity a = Robolectric.setupActivity(TranslateActivity.class);
        // The description shown is the English string resource.
        assertEquals(app.getString(R.string.join_translation_popup_msg_en), text(a, R.id.translation_desc_textview));
        a.findViewById(R.id.participate_button).performClick();

        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("translate@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject starts with a bracketed tag and the app name, followed by the locale code
        // and the language name.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("[My QRcode Translation]["
                + app.getString(R.string.app_name) + "] en, English"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("I am familiar with English and English."));
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Hands the scanner's continuous-decode callback a decoded code, as its decoder thread does. */
    private static void scan(MainActivity main, String text) throws Exception {
        // The DecoratedBarcodeView wraps the BarcodeView that holds the decode callback.
        BarcodeView view = ((DecoratedBarcodeView) main.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        // Reflection reads BarcodeView's private callback field, which holds the callback
        // MainActivity registered. Calling it directly skips the camera and the decoder.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(view)).barcodeResult(
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        // Idles the main looper so the work the callback posts, such as saving and launching the
        // result, finishes before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
