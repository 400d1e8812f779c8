/*
 * Robolectric tests of ScanResultActivity, which shows one ScanResultView page for each row of
 * ScanHistoryTable, in table order. Rows are saved through HistoryRows. open builds the activity
 * with the extras that the history list and the scan page send. page maps a table position to its
 * page view by the row id, because the pager's children are not kept in position order. Print
 * requests are captured in PrintShadow's static fields, which setUp clears. The shadowed speech
 * engine has to be told it is ready (initTts) before it speaks. acceptAllIntents registers an
 * outside handler so the buttons' intents can be started and checked.
 */
package com.draronix.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.bellatia.libjee.utils.Device;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.prefs.SettingPref;
import com.draronix.qrcode.ui.activity.CreateQrcodeActivity;
import com.draronix.qrcode.ui.activity.PhotoViewActivity;
import com.draronix.qrcode.ui.activity.ScanResultActivity;
import com.draronix.qrcode.ui.activity.ScanResultActivity.ViewType;
import com.draronix.qrcode.ui.fragment.ShareBarcodeBottomDialogFragment;
import com.draronix.qrcode.ui.view.ScanResultView;
import com.draronix.qrcode.utils.BarcodeHelper;
import com.draronix.qrcode.utils.SoundHelper;
import com.google.android.gms.maps.model.Marker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.ParsedResultType;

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
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The result screen (ScanResultActivity with one ScanResultView page per history row).
 */
@RunWith(RobolectricTestRunner.class)
public class ResultTest {
    /**
     * The application context, used for intents, the clipboard and the table.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test so that no test sees a print job recorded by an earlier one.
     */
    @Before
    public void setUp() throws Exception {
        // Only the job name is cleared; the tests that read sAdapter first print in the same test.
        PrintShadow.sJobName = null;
    }

    /**
     * Each of the twelve types, opened on its history row, shows its type, its value and
     * its buttons, and the type's main button sends its intent.
     */
    @Test
    public void eachTypeShowsValueAndButtons() throws Exception {
        // Registers a handler for the intents that the buttons send, before any button is tapped.
        acceptAllIntents();
        // The column for the tapped button holds the index of a child of buttonsLayout, counted
        // from 0.
        String[][] cases = { // type, format, value, shown text, buttons, button tapped, its intent
                {"ADDRESSBOOK", "QR_CODE", "MECARD:N:Jay Kim;TEL:0101234567;EMAIL:jay@example.com;;", "Jay Kim",
                        "Add to contacts|Call 0101234567|Send to jay@example.com", "1", "DIAL tel:0101234567"},
                {"EMAIL_ADDRESS", "QR_CODE", "mailto:jay@example.com?subject=Hi&body=Yo", "jay@example.com",
                        "Send email", "0", "SEND null"},
                {"PRODUCT", "EAN_8", "96385074", "96385074", "Search the web", "0", "WEB_SEARCH null"},
                {"URI", "QR_CODE", "https://example.com", "https://example.com", "Check safety|Open website",
                        "1", "VIEW https://example.com"},
                {"TEXT", "QR_CODE", "hello world", "hello world", "Search the web", "0", "WEB_SEARCH null"},
                {"GEO", "QR_CODE", "geo:37.5,127.0", "37.5 N", "Open map", "0", "VIEW geo:0,0?q=37.5,127.0"},
                {"TEL", "QR_CODE", "tel:0101234567", "0101234567", "Call|Add to contacts|Search the web",
                        "0", "DIAL tel:0101234567"},
                {"SMS", "QR_CODE", "smsto:0101234567:hi", "hi", "Send SMS|Call|Add to contacts",
                        "0", "SENDTO smsto:0101234567"},
                {"CALENDAR", "QR_CODE", "BEGIN:VEVENT\nSUMMARY:Meet\nDTSTART:20240101T100000Z\nEND:VEVENT", "Meet",
                        "Add to calendar", "0", "INSERT content://com.android.calendar/events"},
                {"WIFI", "QR_CODE", "WIFI:S:home;T:WPA;P:secret;;", "secret",
                        "Connect|Copy network name|Copy password", "0", "android.settings.WIFI_SETTINGS null"},
                {"ISBN", "EAN_13", "9780131103627", "9780131103627", "Search the web", "0", "WEB_SEARCH null"},
                {"VIN", "CODE_39", "1M8GDM9AXKP042788", "1M8GDM9AXKP042788", "Search the web", "0", "WEB_SEARCH null"},
        };
        // The ids follow insertion order, the same order as cases.
        int[] ids = new int[cases.length];
        for (int i = 0; i < cases.length; i++) {
            // valueOf turns the name columns into the ZXing enum constants.
            ids[i] = HistoryRows.insert(cases[i][2], ParsedResultType.valueOf(cases[i][0]), BarcodeFormat.valueOf(cases[i][1]));
        }
        // Each case opens its own activity on its row and finishes it at the end, so its started
        // intent is not confused with another case's.
        for (int i = 0; i < cases.length; i++) {
            String[] c = cases[i];
            ScanResultActivity activity = open(ids[i]);
            ViewPager pager = activity.findViewById(R.id.viewpager);
            // The page shown first is the one for the opened row.
            ScanResultView view = page(pager, pager.getCurrentItem());
            assertEquals(ids[i], view.historyId);
            // The expected type name comes from BarcodeHelper, the same source the view uses.
            assertEquals(BarcodeHelper.getBarcodeTypeName(app, ParsedResultType.valueOf(c[0])), view.typeTextView.getText().toString());
            // A contains check is used, since the value view may show more than the expected part;
            // for GEO it shows "37.5 N" for latitude 37.5.
            assertTrue(c[0] + ": " + view.valueTextView.getText(), view.valueTextView.getText().toString().contains(c[3]));
            // Every type's buttons end with Share and Speak; the speak control is not a TextView,
            // so buttons() names it "Speak".
            assertEquals(c[0], c[4] + "|Share|Speak", buttons(view));

            // Taps the button at the case's index.
            view.buttonsLayout.getChildAt(Integer.parseInt(c[5])).performClick();
            Intent sent = shadowOf(activity).getNextStartedActivity();
            // Compares the action without its "android.intent.action." prefix, followed by the
            // data, which prints "null" when there is none. The Wi-Fi settings action lacks that
            // prefix, so it stays whole.
            assertEquals(c[0], c[6], sent.getAction().replace("android.intent.action.", "") + " " + sent.getData());
            // The activity is finished so that the next case starts from a fresh screen.
            activity.finish();
        }
    }

    /**
     * Right after a scan the URL opens, the text is copied and spoken when those settings are on;
     * a row opened from the history does none of it.
     */
    @Test
    public void afterScanOpensCopiesAndSpeaks() {
        // commit writes the three settings at once, so the screens opened below already read them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(SettingPref.SETTINGS_OPEN_URL_ON, true)
                .putBoolean(SettingPref.SETTINGS_COPY_CLIPBOARD_ON, true)
                .putBoolean(SettingPref.SETTINGS_SPEAK_RESULT_ON, true).commit();
        // A URI row, which is the kind of row the open-URL setting acts on.
        int id = insert("https://example.com", ParsedResultType.URI);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        // Opened from the history, the screen does not open the URL, copy the text or speak,
        // whatever the settings say.
        ScanResultActivity history = open(id);
        assertNull(shadowOf(history).getNextStartedActivity());
        assertFalse(clipboard.hasPrimaryClip());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // Opened right after a scan, with all three settings on, the screen does all three.
        ScanResultActivity activity = open(id, ViewType.AFTER_SCANNING);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.com", sent.getAction() + " " + sent.getData());
        assertEquals("https://example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
        // Speech only starts once the engine reports ready, which initTts fakes here.
        TextToSpeech tts = initTts();
        assertEquals("https://example.com", shadowOf(tts).getLastSpokenText());
    }

    /**
     * A swipe moves the one map view (with only this row's marker) and the ad view to the page
     * shown and stops the speech of the page left, in either direction.
     */
    @Test
    public void swipeMovesMapAndAdAndStopsSpeech() {
        // Each insert goes on top, so the order is: the 37.5,127.0 row at page 0, row b at page 1
        // and "hello" at page 2.
        insert("hello", ParsedResultType.TEXT);
        // b is a GEO row, so its page shows a map.
        int b = insert("geo:10.0,20.0", ParsedResultType.GEO);
        insert("geo:37.5,127.0", ParsedResultType.GEO);
        // The screen opens on b's page.
        ScanResultActivity activity = open(b);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        ScanResultView page0 = page(pager, 0);
        ScanResultView page1 = page(pager, 1);
        // The pager starts on position 1, where b sits in table order.
        assertEquals(1, pager.getCurrentItem());
        // The single map view sits on the page shown and carries only that row's marker.
        assertEquals("10.0,20.0", markers(page1));
        // The single ad view is also on the page shown.
        assertEquals(1, ((ViewGroup) page1.findViewById(R.id.ad_layout)).getChildCount());

        // Starts speech on page 1, and the engine is made ready.
        page1.playButton.performClick();
        initTts();
        // A swipe stops the speech at once and sets the left page's button back to play.
        pager.setCurrentItem(0);
        assertFalse(SoundHelper.isPlaying());
        assertEquals(R.drawable.baseline_play_circle_outline_black_24, icon(page1));
        // The map and the ad are moved after the looper runs.
        idle();

        // The map view has left page 1, and page 0 now shows the one map with its own row's
        // marker.
        assertEquals(0, page1.mapLayout.getChildCount());
        assertEquals("37.5,127.0", markers(page0));
        assertEquals(1, ((ViewGroup) page0.findViewById(R.id.ad_layout)).getChildCount());
        assertEquals(0, ((ViewGroup) page1.findViewById(R.id.ad_layout)).getChildCount());
    }

    /**
     * The speak button shows stop while speaking and play when done, also on the next page after
     * a swipe stopped the speech of the page before.
     */
    @Test
    public void speakButtonShowsStopUntilDone() {
        // "hello" is inserted last, so it is page 0, and "one two" is page 1.
        insert("one two", ParsedResultType.TEXT);
        // The screen is opened on "hello", which is page 0.
        int id = insert("hello", ParsedResultType.TEXT);
        ScanResultActivity activity = open(id);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        ScanResultView page0 = page(pager, 0);
        ScanResultView page1 = page(pager, 1);

        // The stop icon shows as soon as the button is tapped, before the engine is ready.
        page0.playButton.performClick();
        assertEquals(R.drawable.outline_stop_circle_black_24, icon(page0));
        TextToSpeech tts = initTts();
        assertEquals("hello", shadowOf(tts).getLastSpokenText());
        // After the looper runs, the utterance has finished, so the button reads play again and
        // nothing is playing.
        idle();
        assertEquals(R.drawable.baseline_play_circle_outline_black_24, icon(page0));
        assertFalse(SoundHelper.isPlaying());

        // Speech is started on page 0 again, this time to be cut off by the swipe below.
        page0.playButton.performClick();
        initTts();
        // The swipe to page 1 stops page 0's speech; page 1 can then speak, and its button follows
        // the same stop-then-play cycle.
        pager.setCurrentItem(1);
        assertEquals(R.drawable.baseline_play_circle_outline_black_24, icon(page0));
        page1.playButton.performClick();
        assertEquals(R.drawable.outline_stop_circle_black_24, icon(page1));
        initTts();
        idle();
        assertEquals(R.drawable.baseline_play_circle_outline_black_24, icon(page1));
    }

    /** An engine that fails to start is shut down, and the next tap starts one that speaks. */
    @Test
    public void speakStartsAgainAfterEngineFailed() {
        // The screen is opened on a single row, so that row is the current page.
        ScanResultActivity activity = open(insert("hello", ParsedResultType.TEXT));
        ViewPager pager = activity.findViewById(R.id.viewpager);
        ScanResultView view = page(pager, pager.getCurrentItem());
        view.playButton.performClick();
        TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reports a failed start for the engine the tap created.
        shadowOf(failed).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(shadowOf(failed).isShutdown());

        // A tap after the failure creates a new engine instead of reusing the one that was shut
        // down.
        view.playButton.performClick();
        TextToSpeech tts = initTts();
        // initTts returns the most recently created engine, which must differ from the failed one.
        assertNotSame(failed, tts);
        assertEquals("hello", shadowOf(tts).getLastSpokenText());
        idle();
        assertFalse(SoundHelper.isPlaying());
    }

    /**
     * Menu: copy the screen text; raw data shows or hides on the page and its neighbours; the
     * password item is only there for Wi-Fi rows and masks the password (titles name what a tap
     * will do); edit opens the row in the create screen; print.
     */
    @Test
    @Config(shadows = PrintShadow.class)
    public void menuActions() {
        // The order is: the URI row at page 0, the Wi-Fi row at page 1 and the text row at page 2.
        int text = insert("hello", ParsedResultType.TEXT);
        int wifi = insert("WIFI:S:home;T:WPA;P:secret;;", ParsedResultType.WIFI);
        insert("https://example.com", ParsedResultType.URI);
        // The screen is opened on the Wi-Fi row, page 1, so both menu items are present.
        ScanResultActivity activity = open(wifi);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // menuTitles returns the raw-data title and, when that item is visible, the password
        // title.
        assertEquals("Show raw data|Hide password", menuTitles(activity));

        // Showing raw data applies to every page built so far: the shown page and both of its
        // neighbours.
        shadowOf(activity).clickMenuItem(R.id.menu_show_raw_data);
        for (int i = 0; i < 3; i++) {
            ScanResultView page = page(pager, i);
            // Child 3 of contentLayout becomes a text view holding the page's barcodeText.
            assertEquals(page.barcodeText, ((TextView) page.contentLayout.getChildAt(3).findViewById(R.id.textview)).getText().toString());
        }
        assertEquals("Hide raw data|Hide password", menuTitles(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_show_raw_data);
        for (int i = 0; i < 3; i++) {
            // When raw data is hidden, child 3 is the buttons layout again.
            assertEquals(R.id.buttons_layout, page(pager, i).contentLayout.getChildAt(3).getId());
        }

        // Page 1, the Wi-Fi row, now shows asterisks in place of the password.
        shadowOf(activity).clickMenuItem(R.id.menu_show_password);
        String shown = page(pager, 1).valueTextView.getText().toString();
        // The masked text must contain "***" and must not contain the password.
        assertTrue(shown, shown.contains("***") && !shown.contains("secret"));
        assertEquals("Show raw data|Show password", menuTitles(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_show_password);
        assertTrue(page(pager, 1).valueTextView.getText().toString().contains("secret"));

        // Copy takes the screen text of the current page, laid out as labelled lines.
        shadowOf(activity).clickMenuItem(R.id.menu_copy_to_clipboard);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Network: home\nPassword: secret\nEncryption: WPA/WPA2",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_print);
        // The print job is named after the app plus the row's type name.
        assertEquals("My QRcode - Wi-Fi", PrintShadow.sJobName);

        // On the text row's page the password item is hidden.
        pager.setCurrentItem(2);
        assertEquals(text, page(pager, 2).historyId);
        // Only the raw-data title is returned, since the password item is not visible.
        assertEquals("Show raw data", menuTitles(activity));
        // Edit opens the create screen with the current page's row id.
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateQrcodeActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(text, edit.getIntExtra("extra_history_id", -1));
    }

    /** An open Wi-Fi network has no password, on screen or in the copied text. */
    @Test
    public void openNetworkShowsNoPassword() {
        // An open network has no password field.
        ScanResultActivity activity = open(insert("WIFI:S:GuestNet;T:nopass;;", ParsedResultType.WIFI));
        shadowOf(activity).clickMenuItem(R.id.menu_copy_to_clipboard);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text has no password line, and the encryption reads "None".
        assertEquals("Network: GuestNet\nEncryption: None", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Delete shows an undo snackbar; undo brings the row back as the current page (edit then opens
     * that row); deleting the last row returns 3002 with the message.
     */
    @Test
    public void deleteWithUndoAndLastRowReturns3002() {
        // b is inserted last, so it is page 0 and a is page 1.
        int a = insert("first", ParsedResultType.TEXT);
        int b = insert("second", ParsedResultType.TEXT);
        ScanResultActivity activity = open(b);
        ViewPager pager = activity.findViewById(R.id.viewpager);

        // Deleting the current row b leaves only a, which becomes page 0.
        shadowOf(activity).clickMenuItem(R.id.menu_delete_from_history);
        idle();
        assertEquals(1, ScanHistoryTable.instance(app).getCount(app));
        assertEquals(a, page(pager, 0).historyId);
        assertEquals("second is deleted", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        // Undo puts b back at position 0 and makes it the current page, so edit opens b.
        activity.findViewById(R.id.snackbar_action).performClick();
        idle();
        assertEquals(2, ScanHistoryTable.instance(app).getCount(app));
        assertEquals(b, page(pager, 0).historyId);
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        assertEquals(b, shadowOf(activity).getNextStartedActivity().getIntExtra("extra_history_id", -1));

        // The first delete removes b again and a becomes current. The second deletes a, the last
        // row, so the screen finishes with 3002 and a message naming a's label.
        shadowOf(activity).clickMenuItem(R.id.menu_delete_from_history);
        shadowOf(activity).clickMenuItem(R.id.menu_delete_from_history);
        // Deleting the last row closes the screen.
        assertTrue(activity.isFinishing());
        assertEquals(3002, shadowOf(activity).getResultCode());
        assertEquals("first is deleted", shadowOf(activity).getResultIntent().getStringExtra("extra_msg"));
    }

    /**
     * Back from an edit saved as a new row, the screen shows page 0 again: edit opens the row shown
     * there.
     */
    @Test
    public void editAfterReturningOpensTheRowShown() {
        // The order is b at page 0 and "first" at page 1.
        insert("first", ParsedResultType.TEXT);
        int b = insert("second", ParsedResultType.TEXT);
        ScanResultActivity activity = open(b);
        // Stopping the activity plays leaving for the create screen, where the edit is saved as a
        // new row.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        // The new row goes on top, so it takes position 0.
        int c = insert("second, edited", ParsedResultType.TEXT);
        // On start the screen rebuilds its pages from the table and shows page 0.
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(activity);
        idle();
        // Page 0 is now the new row c, not b.
        assertEquals(c, page(activity.findViewById(R.id.viewpager), 0).historyId);
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        assertEquals(c, shadowOf(activity).getNextStartedActivity().getIntExtra("extra_history_id", -1));
    }

    /**
     * The share sheet starts with image and screen text ticked; OK needs one tick; the chooser
     * carries exactly what was ticked; the sheet closes after.
     */
    @Test
    public void shareSendsTickedParts() throws Exception {
        // The share sheet ends in a chooser, and the registered handler accepts it.
        acceptAllIntents();
        String raw = "WIFI:S:home;T:WPA;P:secret;;";
        int id = insert(raw, ParsedResultType.WIFI);
        ScanResultActivity activity = open(id);
        ScanResultView view = page(activity.findViewById(R.id.viewpager), 0);

        // Share is the second-to-last button; Speak is the last.
        view.buttonsLayout.getChildAt(view.buttonsLayout.getChildCount() - 2).performClick(); // "Share"
        View sheet = shareSheet(activity).getView();
        CheckBox image = sheet.findViewById(R.id.image_checkbox);
        CheckBox screen = sheet.findViewById(R.id.display_text_checkbox);
        CheckBox rawBox = sheet.findViewById(R.id.raw_text_checkbox);
        View ok = sheet.findViewById(R.id.ok_btn);
        // The defaults are image and screen text ticked, raw text unticked, so OK is enabled.
        assertEquals("true,true,false,true", image.isChecked() + "," + screen.isChecked() + "," + rawBox.isChecked() + "," + ok.isEnabled());
        image.performClick();
        screen.performClick();
        // With no box ticked, OK is disabled.
        assertFalse(ok.isEnabled());
        rawBox.performClick();
        assertTrue(ok.isEnabled());
        ok.performClick();
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(raw, send.getStringExtra(Intent.EXTRA_TEXT));
        // The image was unticked, so there is no stream.
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // 600 ms of looper time lets the sheet finish closing and remove its fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ShareBarcodeBottomDialogFragment"));

        // The menu's share opens the sheet again with the same defaults.
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        shareSheet(activity).getView().findViewById(R.id.raw_text_checkbox).performClick();
        shareSheet(activity).getView().findViewById(R.id.ok_btn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Screen text and raw text are joined by one blank line.
        assertEquals(view.plainText + "\n\n" + raw, send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content URI of the app's FileProvider.
        assertEquals("content://com.draronix.qrcode.fileprovider", stream.getScheme() + "://" + stream.getAuthority());
    }

    /** An ISBN row shows the book found by the lookup; an unknown ISBN shows no book text. */
    @Test
    public void isbnShowsBookOfKnownIsbnOnly() throws InterruptedException {
        // unknown is inserted first, so it ends up on page 1 and known on page 0.
        int unknown = HistoryRows.insert("9790000000001", ParsedResultType.ISBN, BarcodeFormat.EAN_13);
        int known = HistoryRows.insert("9780131103627", ParsedResultType.ISBN, BarcodeFormat.EAN_13);
        ScanResultActivity activity = open(known);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        ScanResultView view = page(pager, 0);
        // The lookup's answer arrives asynchronously. The loop polls for up to 50 × 100 ms until
        // the description becomes visible.
        for (int i = 0; i < 50 && view.descTextView.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            idle();
        }
        // After the text becomes visible, a further 300 ms and idle give it time to be filled in.
        Thread.sleep(300);
        idle();
        String desc = view.descTextView.getText().toString();
        // The description carries the title, the authors, the publisher and the page count.
        assertTrue(desc, desc.contains("The C Programming Language") && desc.contains("Brian W. Kernighan, Dennis M. Ritchie")
                && desc.contains("Prentice Hall") && desc.contains("272"));
        // The unknown ISBN's page keeps its description hidden.
        assertEquals(unknown, page(pager, 1).historyId);
        assertEquals(View.GONE, page(pager, 1).descTextView.getVisibility());
    }

    /**
     * A tap on the barcode opens PhotoViewActivity with it large; share sends the image
     * through the FileProvider, save puts it into the gallery, print prints it.
     */
    @Test
    @Config(shadows = PrintShadow.class)
    public void photoViewSharesSavesAndPrints() {
        // A URI row is used, so the print job is named with its type, Website.
        int id = insert("https://example.com", ParsedResultType.URI);
        ScanResultActivity result = open(id);
        // A tap on the barcode image starts PhotoViewActivity.
        page(result.findViewById(R.id.viewpager), 0).barcodeImageView.performClick();
        Intent tap = shadowOf(result).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), tap.getComponent().getClassName());

        // The photo screen is built from the intent that the tap produced.
        PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class, tap).setup().get();
        ImageView photo = activity.findViewById(R.id.photoview);
        Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The large image is as wide as the screen.
        assertEquals(Device.getScreenWidth(), bitmap.getWidth());

        // Share sends the image through the FileProvider.
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/* com.draronix.qrcode.fileprovider", send.getType() + " " + stream.getAuthority());
        // The shared file sits in the cache directory under the URI's last path segment, and it
        // decodes to the same width.
        File shared = new File(app.getCacheDir(), stream.getLastPathSegment());
        assertEquals(bitmap.getWidth(), BitmapFactory.decodeFile(shared.getPath()).getWidth());

        // the media store's file for the first image inserted
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // Fixes the id the next insert gets, and registers a stream for the media store URI
        // expected for that image, so the bytes written on save can be counted.
        shadowOf(app.getContentResolver()).setNextDatabaseIdForInserts(0);
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), gallery);
        shadowOf(activity).clickMenuItem(R.id.menu_save_to_gallery);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Save makes exactly one insert and writes bytes to that stream.
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
        assertTrue(gallery.size() > 0);

        // Print from the photo screen names the job with the row's type.
        shadowOf(activity).clickMenuItem(R.id.menu_print);
        assertEquals("My QRcode - Website", PrintShadow.sJobName);
    }

    /** A long result text is wrapped inside the printed page: its right margin stays blank. */
    @Test
    @Config(shadows = PrintShadow.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void printedTextStaysOnThePage() throws Exception {
        // The twelve-word text is long enough that it has to be wrapped to fit the page.
        ScanResultActivity activity = open(insert("word ".repeat(12).trim(), ParsedResultType.TEXT));
        shadowOf(activity).clickMenuItem(R.id.menu_print);
        // The page bitmap is the adapter's private mBitmap field, read by reflection.
        Field field = PrintShadow.sAdapter.getClass().getDeclaredField("mBitmap");
        field.setAccessible(true);
        Bitmap printed = (Bitmap) field.get(PrintShadow.sAdapter);
        // the page is the barcode with 600 px on each side and 1200 px more height; the text
        // starts an eighth of the barcode further in, below it
        int barcode = printed.getWidth() - 1200;
        // The right margin strip to check is 600 plus an eighth of the barcode: 600 + 75 = 675 for
        // a 600 px barcode.
        int margin = 600 + barcode / 8;
        // Checking starts 400 px below the barcode's height and runs to the bottom of the page,
        // the area where the text is drawn.
        for (int y = barcode + 400; y < printed.getHeight(); y++) {
            for (int x = printed.getWidth() - margin; x < printed.getWidth(); x++) {
                assertEquals(x + "," + y, 0, Color.alpha(printed.getPixel(x, y)));
            }
        }
    }

    /** Keeps the job a print request would start (Robolectric has no print service). */
    @Implements(PrintManager.class)
    public static class PrintShadow {
        /**
         * The job name of the last print request; setUp clears it.
         */
        static String sJobName;
        /**
         * The document adapter of the last print request, kept so a test can read what was drawn.
         */
        static PrintDocumentAdapter sAdapter;

        /**
         * Replaces PrintManager.print in the tests that use this shadow.
         */
        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            sJobName = printJobName;
            sAdapter = documentAdapter;
            // Records the request and returns no print job.
            return null;
        }
    }

    /** Another app that takes the views, dials, mails, searches... the buttons ask for. */
    private void acceptAllIntents() throws Exception {
        // The package manager's shadow, where the handler and its filters are registered.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // One outside activity that answers for all the buttons' intents.
        ComponentName handler = new ComponentName("other.app", "other.app.Handler");
        pm.addActivityIfNotPresent(handler);
        // The first filter has actions only, for intents without data. The second adds the URI
        // schemes and the third the MIME types, so each kind of intent matches one of them.
        IntentFilter[] filters = {new IntentFilter(), new IntentFilter(), new IntentFilter()};
        // Schemes for the buttons' data URIs.
        for (String scheme : new String[]{"http", "https", "tel", "smsto", "geo", "content"}) {
            filters[1].addDataScheme(scheme);
        }
        // MIME types for shared text, shared images and contact inserts.
        for (String type : new String[]{"text/plain", "image/*", "vnd.android.cursor.dir/contact"}) {
            filters[2].addDataType(type);
        }
        // Every filter gets all six actions.
        for (IntentFilter f : filters) {
            for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_DIAL, Intent.ACTION_SENDTO,
                    Intent.ACTION_SEND, Intent.ACTION_INSERT, Intent.ACTION_WEB_SEARCH}) {
                f.addAction(action);
            }
            // CATEGORY_DEFAULT is needed for an implicit startActivity to match a filter.
            f.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(handler, f);
        }
    }

    /**
     * Runs only the tasks already due on the main looper, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves a row with QR_CODE format and returns its id.
     */
    private int insert(String value, ParsedResultType type) {
        return HistoryRows.insert(value, type, BarcodeFormat.QR_CODE);
    }

    /**
     * Opens the screen as the history list does, so none of the after-scan actions run.
     */
    private ScanResultActivity open(int id) {
        return open(id, ViewType.FROM_HISTORY);
    }

    /** Opens the result screen with the extras the history list and the scan page send. */
    private ScanResultActivity open(int id, ScanResultActivity.ViewType viewType) {
        // The row is read from the table, so the id must belong to a saved row.
        ScanHistoryTable.ScanHistoryRow row = ScanHistoryTable.instance(app).getRowById(id);
        Intent intent = new Intent(app, ScanResultActivity.class)
                .putExtra("extra_history_id", row.id)
                .putExtra("extra_text", row.value)
                .putExtra("extra_type", row.type)
                .putExtra("extra_format", row.format)
                .putExtra("extra_timestamp", row.timestamp)
                .putExtra("extra_viewtype", viewType);
        // The activity is set up and then idled, so its pages are built before the tests look at
        // them.
        ScanResultActivity activity = Robolectric.buildActivity(ScanResultActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Finds the page view for a table position.
     */
    private static ScanResultView page(ViewPager pager, int position) {
        // Turns the position into the row's id, using the same table order as the pager.
        int id = ScanHistoryTable.instance(pager.getContext()).getRow(position).id;
        // The pager's children are not in position order, so the view is found by its historyId.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((ScanResultView) pager.getChildAt(i)).historyId == id) {
                return (ScanResultView) pager.getChildAt(i);
            }
        }
        // The pager only holds the shown page and its neighbours, so a page further away is not
        // found.
        throw new AssertionError("no page " + position);
    }

    /**
     * Lists the map's markers as "lat,lng", separated by spaces.
     */
    private static String markers(ScanResultView view) {
        // The map layout must hold exactly one view, the map.
        assertEquals(1, view.mapLayout.getChildCount());
        StringBuilder sb = new StringBuilder();
        for (Marker m : view.map.getMarkers()) {
            sb.append(m.getPosition().latitude).append(',').append(m.getPosition().longitude).append(' ');
        }
        return sb.toString().trim();
    }

    /** The engine reports ready, as a device's does a moment after it is created. */
    private static TextToSpeech initTts() {
        // Uses the engine created most recently, the one the last tap started.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reports that the engine is ready, which lets it speak.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /**
     * The drawable resource that the play button currently shows.
     */
    private static int icon(ScanResultView view) {
        return shadowOf(view.playButton.getDrawable()).getCreatedFromResId();
    }

    private static String menuTitles(ScanResultActivity activity) {
        // The menu is rebuilt and the looper idled so the titles match the current state.
        activity.invalidateOptionsMenu();
        idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The raw-data title comes first in the result.
        StringBuilder sb = new StringBuilder(menu.findItem(R.id.menu_show_raw_data).getTitle());
        MenuItem password = menu.findItem(R.id.menu_show_password);
        // The password title is added only when that item is visible.
        return password.isVisible() ? sb + "|" + password.getTitle() : sb.toString();
    }

    private static ShareBarcodeBottomDialogFragment shareSheet(ScanResultActivity activity) {
        // The idle lets the fragment transaction commit, so the sheet can be found by its tag.
        idle();
        return (ShareBarcodeBottomDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ShareBarcodeBottomDialogFragment");
    }

    private static String buttons(ScanResultView view) {
        // Collects the button texts in layout order.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < view.buttonsLayout.getChildCount(); i++) {
            View b = view.buttonsLayout.getChildAt(i);
            // Any child that is not a TextView is the speak control, and it is named "Speak".
            texts.add(b instanceof TextView ? ((TextView) b).getText().toString() : "Speak");
        }
        return String.join("|", texts);
    }
}
