/*
 * Sends share intents to the app the way the platform would, by resolving them through the
 * manifest, and checks what ScanAndConvertIntentActivity stores in the scan history table and
 * shows on screen, then drives the Quick Settings tile service directly. Text and vCard shares are
 * handled on the main looper, so one idle() suffices; image shares are decoded asynchronously, so
 * settle() polls until the expected row count appears or the activity finishes. Helper methods
 * write test payloads, plain bytes or QR images rendered by BarcodeHelper, as files in the cache
 * directory and share their file Uris. Native graphics mode lets bitmaps be encoded and decoded
 * for real.
 */
package com.draronix.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.widget.TextView;

import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.service.QuickScanService;
import com.draronix.qrcode.ui.activity.MainActivity;
import com.draronix.qrcode.ui.activity.ScanAndConvertIntentActivity;
import com.draronix.qrcode.ui.view.ScanResultView;
import com.draronix.qrcode.utils.BarcodeHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.ParsedResultType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** Jobs 10 and 11: shares sent to the app, and the Quick Settings tile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTargetTest {
    /**
     * The application context whose package manager resolves shares and whose history table every
     * test reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Sends the share as Android does: to the activity the manifest registers for it. */
    private ScanAndConvertIntentActivity share(Intent intent) {
        // Resolving first proves the manifest routes the intent to this activity; the resolved
        // component is then set so the built activity receives it unchanged.
        ComponentName target = intent.resolveActivity(context.getPackageManager());
        assertEquals(ScanAndConvertIntentActivity.class.getName(), target.getClassName());
        return Robolectric.buildActivity(ScanAndConvertIntentActivity.class, intent.setComponent(target))
                .setup().get();
    }

    private ScanHistoryTable history() {
        return ScanHistoryTable.instance(context);
    }

    /**
     * Writes the raw bytes to a cache file and returns its file Uri, for use as EXTRA_STREAM.
     */
    private Uri file(String name, byte[] bytes) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    private Uri image(String name, String qrText) throws Exception {
        // A null text gives a blank 200×200 image painted white, which holds no code; otherwise a
        // 300-pixel QR code of the text.
        Bitmap bitmap = qrText == null ? Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
                : BarcodeHelper.createBarcode(qrText, BarcodeFormat.QR_CODE, 300);
        if (qrText == null) {
            bitmap.eraseColor(Color.WHITE);
        }
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Polls up to 100 times 50 ms, about 5 seconds, stopping early once the table holds at least
     * rows rows or the activity is finishing, so both success and failure end the wait.
     */
    private static void settle(Activity activity, int rows) throws InterruptedException {
        for (int i = 0; i < 100 && ScanHistoryTable.instance(activity).getCount(activity) < rows
                && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void sharedTextBecomesARowShownOnScreen() {
        ScanAndConvertIntentActivity activity = share(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.com/shared"));
        shadowOf(Looper.getMainLooper()).idle();

        // Shared text is stored as a QR-format row, and a web address is parsed as a URI result.
        ScanHistoryTable.ScanHistoryRow row = history().getLastRow(activity);
        assertEquals("https://example.com/shared", row.value);
        assertEquals(ParsedResultType.URI, row.type);
        assertEquals(BarcodeFormat.QR_CODE, row.format);
        TextView value = activity.findViewById(R.id.barcode_value_textview);
        assertTrue(value.getText().toString().contains("https://example.com/shared"));

        // the menu's delete removes the row and closes the screen
        shadowOf(activity).clickMenuItem(R.id.menu_delete_from_history);
        assertEquals(0, history().getCount(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharedVCardLosesItsPhotoAndBecomesAContact() throws Exception {
        String vcard = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Jane\r\nFN:Jane Doe\r\n"
                + "PHOTO;ENCODING=BASE64;JPEG:/9j/4AAQSkZJRgABAQAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcpLDAxNDQ0Hyc5PTgyPC4zNDL/2wBDAQkJCQwLDBgNDRgyIRwhMjIyMjIyMjIy\r\n"
                + " MjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjL/wAARCAABAAEDASIAAhEBAxEB/8QAFQABAQAAAAAAAAAAAAAAAAAAAAf/xAAUEAEAAAAAAAAAAAAAAAAAAAAA==\r\n\r\n"
                + "TEL;CELL:+15551234567\r\nEND:VCARD\r\n";
        ScanAndConvertIntentActivity activity = share(new Intent(Intent.ACTION_SEND).setType("text/x-vcard")
                .putExtra(Intent.EXTRA_STREAM, file("jane.vcf", vcard.getBytes(StandardCharsets.UTF_8))));
        // The first card's photo ends in "=" padding followed by a blank line; the stored value
        // must keep the phone line while dropping the photo, and its label comes from the FN line.
        shadowOf(Looper.getMainLooper()).idle();

        ScanHistoryTable.ScanHistoryRow row = history().getLastRow(activity);
        assertEquals(ParsedResultType.ADDRESSBOOK, row.type);
        assertFalse(row.value.contains("PHOTO"));
        assertTrue(row.value.contains("TEL;CELL:+15551234567"));
        assertEquals("Jane Doe", row.label);

        // a photo whose data ends without "=" padding goes up to its last folded line
        vcard = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Roe;John\r\nFN:John Roe\r\n"
                + "PHOTO;ENCODING=BASE64;JPEG:/9j/4AAQSkZJRgABAQAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8U\r\n"
                + " MjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIy\r\n\r\nTEL;CELL:+15559876543\r\nEND:VCARD\r\n";
        // This card's photo has no padding and continues on a folded line starting with a space;
        // the checks below require that continuation to be dropped as well.
        activity = share(new Intent(Intent.ACTION_SEND).setType("text/x-vcard")
                .putExtra(Intent.EXTRA_STREAM, file("john.vcf", vcard.getBytes(StandardCharsets.UTF_8))));
        shadowOf(Looper.getMainLooper()).idle();
        row = history().getLastRow(activity);
        assertEquals("John Roe", row.label);
        assertFalse(row.value.contains("PHOTO") || row.value.contains("MjIy"));
        assertTrue(row.value.contains("TEL;CELL:+15559876543"));
    }

    @Test
    public void sharedImagesAreDecodedOneRowEach() throws Exception {
        ArrayList<Uri> images = new ArrayList<>();
        images.add(image("one.png", "tel:+15551230000"));
        images.add(image("two.png", "geo:37.5,127.0"));
        images.add(image("three.png", "geo:40.7,-74.0"));
        ScanAndConvertIntentActivity activity = share(new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images));
        // Three images should give three rows, so the wait ends once the third row is stored.
        settle(activity, 3);

        ArrayList<String> values = new ArrayList<>();
        for (ScanHistoryTable.ScanHistoryRow row : history().getAllRows()) {
            values.add(row.value);
        }
        assertEquals(3, values.size());
        assertTrue(values.containsAll(java.util.List.of("tel:+15551230000", "geo:37.5,127.0", "geo:40.7,-74.0")));
        // Unlike a failed image, successful images keep the screen open.
        assertFalse(activity.isFinishing());

        // the screen shows the result that came last, with only its buttons and, for a place, the map
        ScanResultView view = activity.findViewById(R.id.scan_result_view);
        ScanHistoryTable.ScanHistoryRow last = history().getLastRow(activity);
        assertEquals(last.id, view.historyId);
        // Which image is decoded last is not fixed, so the expected button count and map follow
        // the type of the last row: a place gives 3 buttons and a map, the phone number 5 buttons.
        boolean geo = last.type == ParsedResultType.GEO;
        assertEquals(geo ? 3 : 5, view.buttonsLayout.getChildCount()); // Open map or Call, Add, Search; Share, Speak
        assertEquals(geo, view.hasMapView());
    }

    @Test
    public void anImageWithoutACodeOrAnotherIntentClosesTheScreen() throws Exception {
        ScanAndConvertIntentActivity activity = share(new Intent(Intent.ACTION_SEND)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, image("blank.png", null)));
        // Asking for 1 row still ends early, because the activity finishes when no code is found.
        settle(activity, 1);
        assertTrue(activity.isFinishing());
        assertEquals(context.getString(R.string.msg_not_found_code), ShadowToast.getTextOfLatestToast());
        assertEquals(0, history().getCount(activity));

        // An action the activity does not handle finishes it at once.
        Activity other = Robolectric.buildActivity(ScanAndConvertIntentActivity.class,
                new Intent(Intent.ACTION_VIEW)).setup().get();
        assertTrue(other.isFinishing());
    }

    @Test
    public void quickSettingsTileOpensTheScannerInANewTask() {
        ServiceController<QuickScanService> controller = Robolectric.buildService(QuickScanService.class).create();
        QuickScanService service = controller.get();
        // The tile exists only after onTileAdded() and onStartListening(); it starts inactive.
        service.onTileAdded();
        service.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, service.getQsTile().getState());

        service.onClick();
        // The service starts the activity from the application, so the intent carries
        // FLAG_ACTIVITY_NEW_TASK.
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        service.getQsTile().setState(Tile.STATE_UNAVAILABLE);
        // An unavailable tile ignores clicks, so no activity is started.
        service.onClick();
        assertEquals(null, shadowOf((Application) context).getNextStartedActivity());
    }
}
