/*
 * Drives the settings page of the main activity under Robolectric and checks each effect through
 * the app's own state: stored preferences, the recreated activity's texts and colors, the scan
 * history table, started intents and the latest dialog or toast. Each test opens a fresh activity
 * on the settings (or history) page with open(), reaches entries by preference key through
 * fragment() and click(), and flushes the main looper with idle() after each step, because
 * dialogs, recreation and restores finish in posted work. pick() stands in for the system document
 * picker and routes the chosen Uri to a file in the cache directory, so backup and restore really
 * write and read bytes.
 */
package com.draronix.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.prefs.SettingPref;
import com.draronix.qrcode.ui.activity.CheckPremiumActivity;
import com.draronix.qrcode.ui.activity.DevSupportActivity;
import com.draronix.qrcode.ui.activity.MainActivity;
import com.draronix.qrcode.ui.activity.MyIabActivity;
import com.draronix.qrcode.ui.activity.TranslateActivity;
import com.draronix.qrcode.ui.fragment.SettingsFragment;
import com.draronix.qrcode.utils.LocaleUtils;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/** The Settings tab (SettingsPageView + SettingsFragment) and its language switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The Robolectric application; SettingPref getters, the history table and string lookups all
     * use this one context, so they see the same stored state as the activity under test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void switchesChangeWhatSettingPrefReads() {
        SettingsFragment f = fragment(open("SETTINGS").get());
        // A LinkedHashMap keeps the declared order, so a failure always names the first switch
        // that misbehaves; each key is a preference key and its value is the SettingPref getter
        // that must follow it.
        Map<String, Predicate<Context>> reads = new LinkedHashMap<>();
        reads.put("settings_open_url_on", SettingPref::isOpenUrlAuto);
        reads.put("settings_vibration_on", SettingPref::isVibrationOn);
        reads.put("settings_beep_on", SettingPref::isBeepOn);
        reads.put("settings_copy_clipboard_on", SettingPref::isCopyClipboardOn);
        reads.put("settings_quick_scan_on", SettingPref::isQuickScanOn);
        reads.put("settings_speak_result_on", SettingPref::isSpeakResultOn);
        reads.put("settings_use_chrome_custom_tabs", SettingPref::isUseChromeCustomTabsOn);
        for (Map.Entry<String, Predicate<Context>> e : reads.entrySet()) {
            TwoStatePreference sw = f.findPreference(e.getKey());
            // Reading the stored value first lets the check hold whatever the default is: for
            // example a default of true must show as checked, then read false after one click.
            boolean before = e.getValue().test(app);
            assertEquals(e.getKey(), before, sw.isChecked());
            click(f, e.getKey());
            assertEquals(e.getKey(), !before, e.getValue().test(app));
        }
    }

    @Test
    public void choosingKoreanStoresItAndShowsKoreanAfterRecreate() {
        ActivityController<MainActivity> c = open("SETTINGS");
        MainActivity a = c.get();
        click(fragment(a), "settings_language");
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 of the language list is Korean, as the stored "ko" below confirms; the click
        // only takes effect once idle() runs the posted recreate.
        shadowOf(list).performItemClick(1);
        idle();

        assertEquals("ko", SettingPref.getLocale(app).getLanguage());
        // After recreation the controller hands back the new instance, so a different object
        // proves the activity really was rebuilt.
        MainActivity b = c.get();
        assertNotSame(a, b);
        assertShowsSettingsList(b);
        TabLayout tabs = b.findViewById(R.id.navi_tab_layout);
        assertEquals("스캔", tabs.getTabAt(0).getText().toString());
        assertEquals("설정", tabs.getTabAt(3).getText().toString());
        assertEquals("백업", fragment(b).findPreference("settings_backup").getTitle().toString());
        // choosing the current language again does not recreate
        ListPreference lang = fragment(b).findPreference("settings_language");
        assertEquals("한국어", lang.getSummary().toString());
        // The change listener returns false for the language already stored, so the preference
        // keeps its value and no recreate is posted; the same instance after idle() confirms it.
        assertFalse(lang.callChangeListener("ko"));
        idle();
        assertSame(b, c.get());
    }

    @Test
    public void chosenThemeAppliesAfterRecreate() {
        ActivityController<MainActivity> c = open("SETTINGS");
        MainActivity a = c.get();
        click(fragment(a), "settings_theme");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The choice with view id 4 is the theme stored as 4; its summary reads "Theme 05", so
        // shown names count from one while stored ids count from zero.
        shadowOf(d).getView().findViewById(4).performClick();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(4, SettingPref.getThemeId(app));
        MainActivity b = c.get();
        assertNotSame(a, b);
        assertShowsSettingsList(b);
        Toolbar toolbar = b.findViewById(R.id.toolbar);
        assertEquals(b.getColor(R.color.theme_04_primary), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals("Theme 05", fragment(b).findPreference("settings_theme").getSummary().toString());

        // a system language with its own digits (Arabic) finds the same theme
        LocaleUtils.setLocale(new Locale("ar"));
        // A fresh activity under the Arabic locale must still color its toolbar with theme 04's
        // primary color, so the theme lookup cannot depend on how digits are formatted.
        toolbar = open("SETTINGS").get().findViewById(R.id.toolbar);
        assertEquals(b.getColor(R.color.theme_04_primary), ((ColorDrawable) toolbar.getBackground()).getColor());
    }

    @Test
    public void backupThenRestoreBringsTheRowsBack() throws Exception {
        ScanHistoryTable table = ScanHistoryTable.instance(app);
        HistoryRows.insertText("first");
        HistoryRows.insertText("second");
        // Opening on the history page builds its list, which historyCount() reads later; page 3 is
        // the settings page that holds the backup and restore entries.
        MainActivity a = open("HISTORY").get();
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(3);
        idle();
        // Backup and restore use the same Uri, so the restore reads exactly the bytes the backup
        // wrote to the cache file.
        Uri backup = fileUri("myqrcode_backup.db");

        pick(a, "settings_backup", Intent.ACTION_CREATE_DOCUMENT, backup);
        assertEquals(app.getString(R.string.msg_backup_successfully), ShadowToast.getTextOfLatestToast());
        // Ids 1 and 2 are the two rows inserted above; updateHistoryList() is needed because
        // deleting through the table does not refresh the adapter by itself.
        table.delete(app, new int[] {1, 2});
        a.updateHistoryList();
        assertEquals(0, historyCount(a));

        pick(a, "settings_restore", Intent.ACTION_OPEN_DOCUMENT, backup);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog is titled with the picked document's name, which FileProvider
        // supplies.
        assertEquals("myqrcode_backup.db", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Rows come back newest first, so "second" is at index 0.
        assertEquals("second", table.getAllRows().get(0).value);
        assertEquals(2, historyCount(a));
        assertEquals(app.getString(R.string.msg_restored_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupToAFullDiskSaysItFailed() throws Exception {
        HistoryRows.insertText("kept");
        MainActivity a = open("SETTINGS").get();
        Uri full = fileUri("full.db");
        // The symlink sends the backup into /dev/full, where every write fails with "no space
        // left", so the failure toast must appear.
        Files.createSymbolicLink(new File(app.getCacheDir(), "full.db").toPath(), Paths.get("/dev/full"));
        pick(a, "settings_backup", Intent.ACTION_CREATE_DOCUMENT, full);
        assertEquals(app.getString(R.string.msg_backup_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreRefusesFilesThatAreNotThisAppsDatabase() throws Exception {
        ScanHistoryTable table = ScanHistoryTable.instance(app);
        HistoryRows.insertText("kept");
        MainActivity a = open("SETTINGS").get();
        Uri text = fileUri("notes.db");
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "notes.db"))) {
            out.write("just some text, not a database".getBytes());
        }
        Uri other = fileUri("other.db");
        // A real SQLite file whose only table is foreign to the app, next to a text file that is
        // no database at all; both must be rejected.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(app.getCacheDir(), "other.db"), null);
        db.execSQL("CREATE TABLE Notes (id INT)");
        db.close();

        for (Uri uri : new Uri[] {text, other}) {
            pick(a, "settings_restore", Intent.ACTION_OPEN_DOCUMENT, uri);
            assertEquals(app.getString(R.string.settings_restore_not_my_db),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Dismissing lets the next round's getLatestAlertDialog() return the new dialog rather
            // than this one.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // Reloading from disk shows the refused restores left the stored rows untouched.
        table.loadRows(app);
        assertEquals("kept", table.getAllRows().get(0).value);
    }

    @Test
    public void promoCodeIsAskedOfTheServerAndRefused() throws Exception {
        MainActivity a = open("SETTINGS").get();
        click(fragment(a), "settings_promo");
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("FREE-DAYS");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String notValid = app.getString(R.string.msg_promocode_not_valid);
        // The refusal arrives asynchronously, so this polls up to 50 times 100 ms, about 5
        // seconds: the real sleep lets the background work finish and idleFor() runs what it
        // posted to the main thread.
        for (int i = 0; i < 50 && !notValid.equals(latestMessage()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(notValid, latestMessage());
        // The refusal dialog is titled with the no-ads purchase title, and no ticket is granted,
        // so the promo entry stays.
        assertEquals(app.getString(R.string.buy_no_ads_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(SettingPref.hasNoAdsTicket(app));
        assertNotNull(fragment(a).findPreference("settings_promo"));
    }

    @Test
    public void entriesOpenTheirScreensAndTenVersionTapsOpenDevSupport() {
        MainActivity a = open("SETTINGS").get();
        SettingsFragment f = fragment(a);
        ShadowActivity sa = shadowOf(a);
        // Each click starts exactly one activity, and getNextStartedActivity() pops them in start
        // order, so every assertion reads the intent of the click just before it.
        click(f, "settings_premium_upgrade");
        assertEquals(MyIabActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        click(f, "settings_check_premium");
        assertEquals(CheckPremiumActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        click(f, "settings_rate");
        assertEquals("market", sa.getNextStartedActivity().getData().getScheme());
        click(f, "settings_more_apps");
        assertEquals("play.google.com", sa.getNextStartedActivity().getData().getHost());
        click(f, "settings_send_feedback");
        // Feedback goes through a chooser; the mail intent sits in its EXTRA_INTENT extra.
        Intent mail = sa.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@app-support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        click(f, "settings_translation");
        assertEquals(TranslateActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        click(f, "settings_open_source_licenses");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof WebView);

        // Nine taps start nothing; the tenth starts the developer support screen.
        for (int i = 0; i < 9; i++) {
            click(f, "settings_version");
        }
        assertNull(sa.getNextStartedActivity());
        click(f, "settings_version");
        assertEquals(DevSupportActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noAdsTicketRemovesThePremiumEntries() {
        // The ticket is stored before the activity opens, so the fragment is built without the
        // premium entries while the others remain.
        SettingPref.setNoAdsTicket(app, true);
        SettingsFragment f = fragment(open("SETTINGS").get());
        assertNull(f.findPreference("settings_premium_upgrade"));
        assertNull(f.findPreference("settings_promo"));
        assertNull(f.findPreference("settings_check_premium"));
        assertNotNull(f.findPreference("settings_rate"));
    }


    /**
     * Builds MainActivity with the app's action for the given page, e.g. "SETTINGS" gives
     * "com.draronix.qrcode.intent.action.SETTINGS", runs setup() and flushes the looper.
     */
    private static ActivityController<MainActivity> open(String page) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent("com.draronix.qrcode.intent.action." + page)).setup();
        idle();
        // The empty body is deliberate: each call pops one started intent, so the loop ends with
        // the queue empty and later getNextStartedActivity() calls see only intents the test
        // caused.
        while (shadowOf(c.get()).getNextStartedActivity() != null) {
            // drop the start-up requests (camera permission)
        }
        return c;
    }

    private static String latestMessage() {
        // Returns null when the latest dialog has no message, so polling compares safely with
        // equals.
        CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        return message == null ? null : message.toString();
    }

    private static SettingsFragment fragment(MainActivity a) {
        // The settings fragment lives in the settings_content_layout container; it yields null if
        // that page has not been built.
        return (SettingsFragment) a.getSupportFragmentManager().findFragmentById(R.id.settings_content_layout);
    }

    /** The page of a (recreated) activity holds the settings list, on screen. */
    private static void assertShowsSettingsList(MainActivity a) {
        View list = fragment(a).getView();
        // A fragment view that exists but is not attached would mean the recreated page lost its
        // list.
        assertTrue(list != null && list.isAttachedToWindow());
        assertSame(a.findViewById(R.id.settings_content_layout), list.getParent());
    }

    private static void click(SettingsFragment f, String key) {
        Preference p = f.findPreference(key);
        // Every click is followed by idle(), so dialogs and navigation posted by the click exist
        // before the caller inspects them.
        p.performClick();
        idle();
    }

    private static void idle() {
        // Runs only the main-looper tasks due now; delayed tasks need idleFor().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the entry and answers the document picker it starts with uri; the picked document
     * reads and writes its file (FileProvider gives its name, as a document provider would).
     */
    private void pick(MainActivity a, String key, String action, Uri uri) throws Exception {
        ComponentName picker = new ComponentName("com.android.documentsui", "Picker");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/octet-stream");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
        click(fragment(a), key);
        // The entry starts the picker for a result; its action must match the one expected for
        // backup or restore.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        File file = new File(app.getCacheDir(), uri.getLastPathSegment());
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The resolver serves the Uri from a cache file named by the Uri's last segment; the
        // suppliers cannot throw checked exceptions, hence unchecked().
        resolver.registerOutputStreamSupplier(uri, () -> unchecked(() -> new FileOutputStream(file)));
        resolver.registerInputStreamSupplier(uri, () -> unchecked(() -> new FileInputStream(file)));
        // Answers the request with RESULT_OK and the Uri as data, as a real picker would, then
        // idles so the app's handling runs.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /**
     * Wraps any checked exception from opening a stream in IllegalStateException, so it can be
     * used inside the stream supplier lambdas.
     */
    private static <T> T unchecked(Callable<T> stream) {
        try {
            return stream.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Uri fileUri(String name) {
        // The authority must match the FileProvider declared for the app, or getUriForFile()
        // throws.
        return FileProvider.getUriForFile(app, "com.draronix.qrcode.fileprovider", new File(app.getCacheDir(), name));
    }

    private static int historyCount(MainActivity a) {
        // The history RecyclerView is looked up inside the ViewPager, so it finds the history
        // page's list.
        RecyclerView list = ((ViewPager) a.findViewById(R.id.viewpager)).findViewById(R.id.recyclerView);
        return list.getAdapter().getItemCount();
    }
}
