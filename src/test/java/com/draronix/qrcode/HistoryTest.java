/*
 * Robolectric tests of the History tab and of the ScanHistoryTable behind it. Each UI test first
 * writes rows straight into the table singleton that MainActivity also reads. It then opens the
 * activity on the History tab through openHistory and drives it with taps, long presses and menu
 * items. Assertions read the list's child views, the table's count, the snackbar and the private
 * action mode. The list and the snackbar change only when the main looper runs, so every action is
 * followed by idle with enough time for delayed work to fire. The last test calls the table API
 * directly, with no UI.
 */
package com.draronix.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.ui.activity.MainActivity;
import com.draronix.qrcode.ui.activity.ScanResultActivity;
import com.draronix.qrcode.ui.view.HistoryPageView;
import com.draronix.qrcode.utils.StringHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.ParsedResultType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The History tab of MainActivity over ScanHistoryTable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HistoryTest {
    /**
     * Set by openHistory and kept so a test can pause and resume the same activity around changes
     * made behind its back.
     */
    private ActivityController<MainActivity> mController;
    /**
     * The activity that openHistory built; all view lookups and shadow calls in the tests go
     * through it.
     */
    private MainActivity mActivity;

    /**
     * Covers the whole path: listing, opening a row, selecting through the menu, deleting and
     * undoing.
     */
    @Test
    public void listOpenSelectDeleteUndo() throws Exception {
        // The rows are inserted before openHistory, so the first load of the list already contains
        // them. The timestamps differ so the order is fixed: the 1.7e12 row is newer and goes on
        // top.
        insert("hello", ParsedResultType.TEXT, BarcodeFormat.QR_CODE, 1_600_000_000_000L);
        insert("https://example.com", ParsedResultType.URI, BarcodeFormat.QR_CODE, 1_700_000_000_000L);
        RecyclerView list = openHistory();

        // newest first, with type icon, label and time
        assertEquals(2, list.getChildCount());
        // assertRow checks the label, the formatted time and the type icon of one row: a URI row
        // shows the web icon and a TEXT row shows the notes icon.
        assertRow(list, 0, "https://example.com", R.drawable.baseline_www_black_24, 1_700_000_000_000L);
        assertRow(list, 1, "hello", R.drawable.baseline_notes_black_24, 1_600_000_000_000L);

        // a tap opens the result screen on that row
        list.getChildAt(1).performClick();
        // The tap went to row 1, which is "hello". Its id is 1 because it was inserted first in an
        // empty table, and the table numbers rows 1, 2, 3 in insertion order.
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(ScanResultActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code the list uses when it starts the result screen for a row.
        assertEquals(1002, started.requestCode);
        // The result screen gets the row's id and value as extras; -1 is only the fallback used
        // when the extra is missing.
        assertEquals(1, started.intent.getIntExtra("extra_history_id", -1));
        assertEquals("hello", started.intent.getStringExtra("extra_text"));

        // menu "select", tap both rows, delete
        shadowOf(mActivity).clickMenuItem(R.id.menu_select);
        ActionMode mode = actionMode();
        // The title is the number of selected rows; a mode started from the menu starts with none
        // selected, so it reads "0".
        assertEquals("0", mode.getTitle());
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        assertEquals("2", mode.getTitle());
        // While the mode is on, taps select rows instead of opening the result screen, so no
        // activity was started.
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // 600 ms is past the 500 ms delay before the list reloads after a delete, so the reload
        // and the end of the mode have both run.
        idle(600);
        assertNull(actionMode());
        // Both rows are gone from the table itself, not only from the list.
        assertEquals(0, table().getCount(mActivity));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.empty_layout).getVisibility());
        // With more than one row deleted, the snackbar gives a count instead of a label.
        assertEquals("2 items are deleted", snackbarText());
        // the empty placeholder leads to the scan page
        mActivity.findViewById(R.id.empty_layout).performClick();
        // The placeholder's tap switches the pager to page 0, the scan page.
        assertEquals(0, ((ViewPager) mActivity.findViewById(R.id.viewpager)).getCurrentItem());

        // undo brings both rows back, in place
        mActivity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // As after the delete, the undo is followed by a wait past the reload delay before
        // anything is checked.
        idle(600);
        assertEquals(2, table().getCount(mActivity));
        // The same RecyclerView object as before the delete is checked, so the list refills in
        // place rather than being replaced.
        assertEquals(2, list.getChildCount());
        assertRow(list, 0, "https://example.com", R.drawable.baseline_www_black_24, 1_700_000_000_000L);
        assertRow(list, 1, "hello", R.drawable.baseline_notes_black_24, 1_600_000_000_000L);
    }

    /**
     * Covers how the selection mode starts and ends, copying and sharing, naming a single deleted
     * row, and leaving the tab.
     */
    @Test
    public void selectionModeRules() throws Exception {
        // The rows sort newest first: the TEL row at 0, the EAN_8 product row at 1 and "hello" at
        // 2.
        insert("hello", ParsedResultType.TEXT, BarcodeFormat.QR_CODE, 1_600_000_000_000L);
        insert("12345670", ParsedResultType.PRODUCT, BarcodeFormat.EAN_8, 1_650_000_000_000L);
        insert("tel:+123", ParsedResultType.TEL, BarcodeFormat.QR_CODE, 1_700_000_000_000L);
        RecyclerView list = openHistory();
        // A PRODUCT row shows the barcode icon before any selection.
        assertIcon(list, 1, R.drawable.baseline_barcode_black_24);

        // a long press selects that row; deselecting the last row ends the mode
        list.getChildAt(1).performLongClick();
        // A short idle runs the UI updates that the long press posted.
        idle(20);
        assertEquals("1", actionMode().getTitle());
        // A selected row swaps its type icon for the check icon; the unselected row 0 keeps its
        // call icon.
        assertIcon(list, 1, R.drawable.baseline_check_circle_outline_black_24);
        assertIcon(list, 0, R.drawable.baseline_call_black_24);
        // A tap on the only selected row deselects it.
        list.getChildAt(1).performClick();
        idle(20);
        // With nothing selected the mode ends by itself.
        assertNull(actionMode());
        assertIcon(list, 1, R.drawable.baseline_barcode_black_24);

        // select all selects every row; a second select all ends the mode
        list.getChildAt(0).performLongClick();
        // The mode was started by the long press on row 0, so one row is selected before select
        // all is used.
        actionMode().getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        idle(20);
        // All three rows are now counted.
        assertEquals("3", actionMode().getTitle());
        for (int i = 0; i < 3; i++) {
            assertIcon(list, i, R.drawable.baseline_check_circle_outline_black_24);
        }
        // copy and share give the selected rows' display texts
        actionMode().getMenu().performIdentifierAction(R.id.menu_copy_to_clipboard, 0);
        // The clipboard service is read back to see the copied text.
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The texts are joined with newlines in list order, top row first. The TEL row contributes
        // "+123", its display text, not its raw value "tel:+123".
        assertEquals("+123\n12345670\nhello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        actionMode().getMenu().performIdentifierAction(R.id.menu_share, 0);
        Intent shared = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("text/plain", shared.getType());
        assertEquals("+123\n12345670\nhello", shared.getStringExtra(Intent.EXTRA_TEXT));
        // Select all while every row is already selected ends the mode instead of clearing the
        // ticks.
        actionMode().getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        idle(20);
        assertNull(actionMode());
        // Once the mode has ended, row 2 shows its type icon again.
        assertIcon(list, 2, R.drawable.baseline_notes_black_24);

        // one deleted row is named by its label
        list.getChildAt(2).performLongClick();
        // Exactly one row, "hello", is selected at this point.
        actionMode().getMenu().performIdentifierAction(R.id.menu_delete, 0);
        idle(600);
        // A single deleted row is named by its label instead of a count.
        assertEquals("hello is deleted", snackbarText());
        // After the reload, the list and the table both hold the two remaining rows.
        assertEquals(2, list.getChildCount());
        assertEquals(2, table().getCount(mActivity));

        // leaving the tab ends the mode
        list.getChildAt(0).performLongClick();
        // A long press on row 0 starts the mode again before the tab is left.
        assertNotNull(actionMode());
        ((ViewPager) mActivity.findViewById(R.id.viewpager)).setCurrentItem(2);
        // The idle lets the page change reach the history page, which ends the mode.
        idle(20);
        assertNull(actionMode());
    }

    /**
     * Checks that selection follows the row under the finger, not a position that is stale after a
     * delete.
     */
    @Test
    public void rowBelowADeletedRowIsTheOneSelected() throws Exception {
        // The timestamps order the rows a, b, c from the top down.
        insert("c", ParsedResultType.TEXT, BarcodeFormat.QR_CODE, 1_600_000_000_000L);
        insert("b", ParsedResultType.TEXT, BarcodeFormat.QR_CODE, 1_650_000_000_000L);
        insert("a", ParsedResultType.TEXT, BarcodeFormat.QR_CODE, 1_700_000_000_000L);
        RecyclerView list = openHistory();
        // The long press selects "a", the top row.
        list.getChildAt(0).performLongClick();
        // Once "a" is deleted, "b" and "c" move up from positions 1 and 2 to positions 0 and 1.
        actionMode().getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // "a" has gone and the rows below moved up; the list reloads only 500 ms after a delete
        idle(400);
        // The "c" row is found by its title text, not by its index, because its position has just
        // changed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if ("c".equals(((TextView) item.findViewById(R.id.title_textview)).getText().toString())) {
                item.performLongClick();
            }
        }
        actionMode().getMenu().performIdentifierAction(R.id.menu_delete, 0);
        idle(600);
        // Only "b" is left in the table, which proves the second delete removed "c" and not
        // whatever sat at a former position.
        assertEquals("b", labels(table()));
        assertEquals(1, list.getChildCount());
        assertRow(list, 0, "b", R.drawable.baseline_notes_black_24, 1_650_000_000_000L);
    }

    /**
     * Covers how the list follows changes made on other screens: a row saved while the activity is
     * paused, and a delete reported back by the result screen.
     */
    @Test
    public void listFollowsCreateAndResultScreenDelete() {
        // The table starts empty, so the empty placeholder is shown.
        RecyclerView list = openHistory();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.empty_layout).getVisibility());

        // a row saved elsewhere (create screen) is listed when MainActivity resumes
        mController.pause();
        // The insert happens between pause and resume, as if another screen had saved it; only the
        // resume can make it appear.
        ScanHistoryTable.ScanHistoryRow row = insert("hello", ParsedResultType.TEXT,
                BarcodeFormat.QR_CODE, 1_600_000_000_000L);
        // Resuming reloads the list from the table.
        mController.resume();
        idle(20);
        // The placeholder hides once there is a row.
        assertEquals(View.GONE, mActivity.findViewById(R.id.empty_layout).getVisibility());
        assertRow(list, 0, "hello", R.drawable.baseline_notes_black_24, 1_600_000_000_000L);

        // the result screen deletes the last row and returns 3002: the list empties, undo refills it
        list.getChildAt(0).performClick();
        // The request intent is kept so that the result can be delivered against it.
        Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        // The result screen is played by the test: it pauses MainActivity, deletes the row in the
        // table and then returns its result.
        mController.pause();
        // The row is deleted in the table here, before the result arrives, as the result screen
        // does before it returns.
        table().delete(mActivity, row.id);
        // Result code 3002 together with "extra_msg" is the pair the result screen sends when it
        // has deleted a row.
        shadowOf(mActivity).receiveResult(request, 3002,
                new Intent().putExtra("extra_msg", "hello is deleted"));
        // The list only catches up on resume, after the result has been received.
        mController.resume();
        idle(20);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.empty_layout).getVisibility());
        // The snackbar shows the message carried by "extra_msg".
        assertEquals("hello is deleted", snackbarText());
        // Undo from this snackbar puts the row back and the list shows it again.
        mActivity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle(20);
        assertEquals(View.GONE, mActivity.findViewById(R.id.empty_layout).getVisibility());
        assertRow(list, 0, "hello", R.drawable.baseline_notes_black_24, 1_600_000_000_000L);
    }

    /**
     * Tests the table API alone: ids, sort order, update, undo and the id given to a new row.
     */
    @Test
    public void tableIdsOrderUpdateUndo() {
        Context context = RuntimeEnvironment.getApplication();
        // Small timestamps are enough, because only their order matters here.
        ScanHistoryTable.ScanHistoryRow a = insert("a", ParsedResultType.TEXT, BarcodeFormat.QR_CODE, 1L);
        ScanHistoryTable.ScanHistoryRow b = insert("b", ParsedResultType.URI, BarcodeFormat.AZTEC, 2L);
        ScanHistoryTable.ScanHistoryRow c = insert("c", ParsedResultType.TEXT, BarcodeFormat.QR_CODE, 3L);
        // Ids start at 1 and grow by one in insertion order.
        assertEquals("1,2,3", a.id + "," + b.id + "," + c.id);
        // getAllRows sorts by timestamp, newest first: c (3), b (2), a (1).
        assertEquals("c,b,a", labels(table()));

        // an edit is stored and replaces the cached row in place
        ScanHistoryTable.ScanHistoryRow edited = new ScanHistoryTable.ScanHistoryRow();
        // The edit reuses b's id, so update targets b's row.
        edited.id = b.id;
        edited.label = "b2";
        edited.value = "https://b2";
        edited.type = ParsedResultType.URI;
        edited.format = BarcodeFormat.AZTEC;
        edited.note = "n";
        edited.timestamp = 2L;
        // The test expects update to return 1 when it changes that single row.
        assertEquals(1, table().update(context, edited));
        // A new ScanHistoryTable reads from storage, so this shows that the edit was saved and not
        // only changed in the cache.
        assertEquals("c,b2,a", labels(new ScanHistoryTable(context)));

        // undo restores only the last delete, with every field, in id order
        table().delete(context, c.id);
        // This second delete removes two rows in one call; it is the delete that undo will
        // reverse.
        table().delete(context, new int[] {edited.id, a.id});
        assertEquals(0, table().getCount(context));
        // Undo reverses only the last delete (b2 and a); c, removed by the earlier delete, stays
        // gone.
        table().undo(context);
        ScanHistoryTable reloaded = new ScanHistoryTable(context);
        assertEquals("b2,a", labels(reloaded));
        ScanHistoryTable.ScanHistoryRow restored = reloaded.getRowById(edited.id);
        // Comparing toString output checks every field, the note included, and not only the label.
        assertEquals(edited.toString(), restored.toString());

        // a new row takes the highest id + 1 and goes on top
        assertEquals(0, table().insert(context, newRow("d")));
        // The remaining ids are 2 and 1, so the new row gets 2 + 1 = 3; c's old id 3 is free again
        // because c was never restored.
        assertEquals(3, table().getRow(0).id);
    }

    /**
     * Joins the labels in the order getAllRows returns them, separated by commas with none at the
     * start, for example "c,b,a".
     */
    private static String labels(ScanHistoryTable t) {
        StringBuilder buf = new StringBuilder();
        for (ScanHistoryTable.ScanHistoryRow row : t.getAllRows()) {
            buf.append(buf.length() > 0 ? "," : "").append(row.label);
        }
        return buf.toString();
    }

    /**
     * Starts MainActivity with the HISTORY action so that it opens on the History tab.
     */
    private RecyclerView openHistory() {
        Intent intent = new Intent("com.draronix.qrcode.intent.action.HISTORY")
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mActivity = mController.get();
        idle(0);
        // The loop drains both queues of started activities, so later asserts see only the starts
        // a test causes. The non-short-circuit | pops one entry from each queue on every pass.
        while (shadowOf(mActivity).getNextStartedActivityForResult() != null
                | shadowOf(mActivity).getNextStartedActivity() != null) {
            // the camera permission request of onCreate
        }
        // The RecyclerView of the History page; the tests reach its rows as child views.
        return mActivity.findViewById(R.id.recyclerView);
    }

    /**
     * The same process-wide instance that the activity reads, so rows written here are the ones it
     * lists.
     */
    private static ScanHistoryTable table() {
        return ScanHistoryTable.instance(RuntimeEnvironment.getApplication());
    }

    /**
     * The timestamp is given by the caller so that both the sort order and the time text are known
     * in advance.
     */
    private static ScanHistoryTable.ScanHistoryRow insert(String value, ParsedResultType type,
            BarcodeFormat format, long timestamp) {
        ScanHistoryTable.ScanHistoryRow row = newRow(value);
        row.type = type;
        row.format = format;
        row.timestamp = timestamp;
        table().insert(RuntimeEnvironment.getApplication(), row);
        return row;
    }

    /**
     * The label equals the value, and the type and format default to TEXT and QR_CODE; insert and
     * the tests overwrite them as needed.
     */
    private static ScanHistoryTable.ScanHistoryRow newRow(String value) {
        ScanHistoryTable.ScanHistoryRow row = new ScanHistoryTable.ScanHistoryRow();
        row.label = value;
        row.value = value;
        row.type = ParsedResultType.TEXT;
        row.format = BarcodeFormat.QR_CODE;
        return row;
    }

    /**
     * The expected time is formatted with the app's own StringHelper, so the check does not depend
     * on the format or the time zone.
     */
    private static void assertRow(RecyclerView list, int index, String label, int icon, long time) {
        View item = list.getChildAt(index);
        assertEquals(label, ((TextView) item.findViewById(R.id.title_textview)).getText().toString());
        assertEquals(StringHelper.timeStampToFormatString(time),
                ((TextView) item.findViewById(R.id.desc_textview)).getText().toString());
        assertIcon(list, index, icon);
    }

    /**
     * The shadow reports which drawable resource the icon was made from, which makes the
     * comparison by resource id possible.
     */
    private static void assertIcon(RecyclerView list, int index, int icon) {
        ImageView iconView = list.getChildAt(index).findViewById(R.id.icon_imageview);
        assertEquals(icon, shadowOf(iconView.getDrawable()).getCreatedFromResId());
    }

    /**
     * The action mode is the page's private mActionMode field, read by reflection; null means no
     * mode is active.
     */
    private ActionMode actionMode() throws Exception {
        HistoryPageView page = findHistoryPage(mActivity.findViewById(R.id.recyclerView));
        Field field = HistoryPageView.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(page);
    }

    /**
     * Walks up from the list through its parents until it reaches the HistoryPageView that
     * contains it.
     */
    private static HistoryPageView findHistoryPage(View view) {
        while (!(view instanceof HistoryPageView)) {
            view = (View) view.getParent();
        }
        return (HistoryPageView) view;
    }

    /**
     * Fails at once if no snackbar is showing, then returns its message.
     */
    private String snackbarText() {
        TextView text = mActivity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull(text);
        return text.getText().toString();
    }

    /**
     * Moves the main looper's clock forward by millis and then runs every task that is due;
     * idle(0) runs only what is already queued.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
