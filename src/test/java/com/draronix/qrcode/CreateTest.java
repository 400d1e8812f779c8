/*
 * Drives the create flow through MainActivity and CreateQrcodeActivity under Robolectric, then
 * checks the saved history row and the decoded preview. open() taps a type button on the Create
 * page, starts the activity it asked for, and records that intent in mCreateIntent. text() fills
 * the form fields, and confirm() presses done, passes the result back to MainActivity, and records
 * mResultIntent and mRowId. confirm() uses mMain and mCreateIntent, so it must follow open() in
 * the same test. start() and edit() build CreateQrcodeActivity directly, so only confirmShown(),
 * refused() and preview() apply to them.
 */
package com.draronix.qrcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.ui.activity.CreateQrcodeActivity;
import com.draronix.qrcode.ui.activity.MainActivity;
import com.draronix.qrcode.ui.activity.PhotoViewActivity;
import com.draronix.qrcode.ui.activity.ScanResultActivity;
import com.draronix.qrcode.ui.view.CreatePageView;
import com.draronix.qrcode.ui.view.control.EditRowView;
import com.draronix.qrcode.ui.view.control.InterceptTouchMapFragment;
import com.draronix.qrcode.ui.view.control.SpinnerRowView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.TextParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The Create tab opens CreateQrcodeActivity per type; confirm saves a history row and
 * MainActivity opens the result screen with it.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateTest {
    /**
     * Created by the first open() of a test and reused by its later open() and confirm() calls;
     * JUnit makes a fresh test instance per method, so no test sees another's MainActivity.
     */
    private MainActivity mMain;

    /**
     * Walks every form type in turn on one MainActivity, so each confirm() checks the request
     * codes and the round trip of that type's saved value.
     */
    @Test
    public void eachTypeIsCreatedFromItsForm() {
        CreateQrcodeActivity act = open(ParsedResultType.TEXT);
        text(act, R.id.text_editrowview, "Hello QR");
        idle();
        // Tapping the preview starts PhotoViewActivity with the entered text under "extra_text",
        // checked before confirming.
        act.findViewById(R.id.barcode_imageview).performClick();
        Intent photo = shadowOf(act).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("Hello QR", photo.getStringExtra("extra_text"));
        assertEquals("Hello QR", ((TextParsedResult) confirm(act)).getText());

        act = open(ParsedResultType.URI);
        text(act, R.id.url_editrowview, "https://example.com/a");
        assertEquals("https://example.com/a", ((URIParsedResult) confirm(act)).getURI());

        act = open(ParsedResultType.TEL);
        text(act, R.id.phone_editrowview, "+1 555 1234");
        assertEquals("+1 555 1234", ((TelParsedResult) confirm(act)).getNumber());

        act = open(ParsedResultType.ADDRESSBOOK);
        text(act, R.id.first_name_editrowview, "John");
        text(act, R.id.last_name_editrowview, "Doe");
        text(act, R.id.company_editrowview, "Acme");
        text(act, R.id.phone_editrowview, "010 1234 5678");
        text(act, R.id.email_editrowview, "john@example.com");
        text(act, R.id.website_editrowview, "http://example.com");
        // DatePickerDialog months count from 0, so updateDate(1985, 6, 4) is 4 July and the card's
        // birthday reads "19850704".
        act.findViewById(R.id.birthday_editrowview).findViewById(R.id.edittext).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(1985, 6, 4);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AddressBookParsedResult card = (AddressBookParsedResult) confirm(act);
        assertArrayEquals(new String[] {"John Doe"}, card.getNames());
        assertEquals("Acme", card.getOrg());
        assertArrayEquals(new String[] {"010 1234 5678"}, card.getPhoneNumbers());
        assertArrayEquals(new String[] {"john@example.com"}, card.getEmails());
        assertArrayEquals(new String[] {"http://example.com"}, card.getURLs());
        assertEquals("19850704", card.getBirthday());

        act = open(ParsedResultType.EMAIL_ADDRESS);
        text(act, R.id.address_editrowview, "jane@example.com");
        text(act, R.id.subject_editrowview, "Hi there");
        text(act, R.id.body_editrowview, "See you");
        EmailAddressParsedResult email = (EmailAddressParsedResult) confirm(act);
        assertArrayEquals(new String[] {"jane@example.com"}, email.getTos());
        assertEquals("Hi there", email.getSubject());
        assertEquals("See you", email.getBody());

        act = open(ParsedResultType.SMS);
        text(act, R.id.number_editrowview, "5551234");
        text(act, R.id.msg_editrowview, "On my way");
        SMSParsedResult sms = (SMSParsedResult) confirm(act);
        assertArrayEquals(new String[] {"5551234"}, sms.getNumbers());
        assertEquals("On my way", sms.getBody());

        act = open(ParsedResultType.GEO);
        text(act, R.id.latitude_editrowview, "37.5665");
        text(act, R.id.longitude_editrowview, "-126.978");
        GeoParsedResult geo = (GeoParsedResult) confirm(act);
        // A delta of 0 means the typed coordinates must come back from the saved code exactly,
        // with no rounding.
        assertEquals(37.5665, geo.getLatitude(), 0);
        assertEquals(-126.978, geo.getLongitude(), 0);

        TimeZone zone = TimeZone.getDefault();
        // Fixing the default zone makes the activity's pickers and the expected Calendar below use
        // the same zone; finally restores it so other tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        try {
            act = open(ParsedResultType.CALENDAR);
            text(act, R.id.title_editrowview, "Launch");
            text(act, R.id.location_editrowview, "Room 1");
            act.findViewById(R.id.start_datetime_editrowview).findViewById(R.id.edittext).performClick();
            datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Month 4 is May, as in Calendar, so the expected start below uses the same numbers.
            datePicker.updateDate(2030, 4, 20);
            datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            act.findViewById(R.id.start_datetime_editrowview).findViewById(R.id.edittext2).performClick();
            TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            timePicker.updateTime(14, 30);
            timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            CalendarParsedResult event = (CalendarParsedResult) confirm(act);
            assertEquals("Launch", event.getSummary());
            assertEquals("Room 1", event.getLocation());
            Calendar start = Calendar.getInstance();
            // clear() zeroes seconds and milliseconds, which the pickers never set, so the
            // timestamps can match exactly.
            start.clear();
            start.set(2030, 4, 20, 14, 30);
            assertEquals(start.getTimeInMillis(), event.getStartTimestamp());
        } finally {
            TimeZone.setDefault(zone);
        }

        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted before the scan button is pressed, so the scan runs with the
        // permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Two scan results, an unnamed one and "HomeNet" with "[WEP][ESS]", so the first list item
        // is HomeNet and the result's encryption is "WEP".
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(
                new ArrayList<>(List.of(network("", "[ESS]"), network("HomeNet", "[WEP][ESS]"))));
        act = open(ParsedResultType.WIFI);
        act.findViewById(R.id.network_scan_button_layout).performClick();
        idle();
        shadowOf(app).getLatestListPopupWindow().performItemClick(0); // the unnamed one is left out
        idle();
        text(act, R.id.password_editrowview, "secret123");
        WifiParsedResult wifi = (WifiParsedResult) confirm(act);
        assertEquals("HomeNet", wifi.getSsid());
        assertEquals("secret123", wifi.getPassword());
        assertEquals("WEP", wifi.getNetworkEncryption());
    }

    @Test
    public void editFromResultScreenUpdatesTheRow() {
        CreateQrcodeActivity act = open(ParsedResultType.TEL);
        text(act, R.id.phone_editrowview, "5551234");
        confirm(act);
        // mResultIntent was recorded by the confirm() just above; the result screen's edit menu
        // item then yields the intent that reopens the form.
        ScanResultActivity result = Robolectric.buildActivity(ScanResultActivity.class, mResultIntent).setup().get();
        shadowOf(result).clickMenuItem(R.id.menu_edit);
        Intent edit = shadowOf(result).getNextStartedActivity();

        act = Robolectric.buildActivity(CreateQrcodeActivity.class, edit).setup().get();
        idle();
        // The edit screen must show the saved number before it is changed.
        assertEquals("5551234", ((EditRowView) act.findViewById(R.id.phone_editrowview)).getText());
        text(act, R.id.phone_editrowview, "5559999");
        idle();
        shadowOf(act).clickMenuItem(R.id.menu_done);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choice.getListView()).performItemClick(0); // overwrite
        assertTrue(act.isFinishing());

        ScanHistoryTable table = new ScanHistoryTable(RuntimeEnvironment.getApplication());
        // Overwriting keeps the row id recorded by confirm(), so the table still holds exactly one
        // row.
        assertEquals(1, table.getAllRows().size());
        ScanHistoryTable.ScanHistoryRow row = table.getRow(0);
        assertEquals(mRowId, row.id);
        assertEquals("TEL:5559999", row.value);
        assertEquals(2, row.historyType);
    }

    @Test
    public void invalidInputIsRefused() {
        // Typing then clearing leaves the field empty, which must hide the done item rather than
        // show an error.
        CreateQrcodeActivity act = start(ParsedResultType.TEXT);
        text(act, R.id.text_editrowview, "x");
        text(act, R.id.text_editrowview, "");
        idle();
        assertFalse(confirmShown(act));

        act = start(ParsedResultType.URI);
        text(act, R.id.url_editrowview, "not a url");
        // refused() checks that done is offered but pressing it leaves the activity open; the
        // field error below tells why.
        refused(act);
        assertEquals(act.getString(R.string.msg_invalid_url), error(act, R.id.url_editrowview));

        act = start(ParsedResultType.TEL);
        text(act, R.id.phone_editrowview, "call me");
        refused(act);
        assertEquals(act.getString(R.string.msg_invalid_phone), error(act, R.id.phone_editrowview));

        act = start(ParsedResultType.EMAIL_ADDRESS);
        text(act, R.id.address_editrowview, "jane@");
        refused(act);
        assertEquals(act.getString(R.string.msg_invalid_email), error(act, R.id.address_editrowview));

        act = start(ParsedResultType.SMS);
        text(act, R.id.number_editrowview, "abc");
        refused(act);
        assertEquals(act.getString(R.string.msg_invalid_phone), error(act, R.id.number_editrowview));

        act = start(ParsedResultType.ADDRESSBOOK);
        text(act, R.id.first_name_editrowview, "John");
        text(act, R.id.email_editrowview, "john@");
        text(act, R.id.website_editrowview, "no site");
        refused(act);
        assertEquals(act.getString(R.string.msg_invalid_email), error(act, R.id.email_editrowview));
        assertEquals(act.getString(R.string.msg_invalid_url), error(act, R.id.website_editrowview));
        // The empty phone field gets no error, so only filled, invalid fields are flagged.
        assertNull(error(act, R.id.phone_editrowview));

        act = start(ParsedResultType.GEO);
        // 90.5 and -180.5 lie just past the ±90 and ±180 limits of latitude and longitude.
        text(act, R.id.latitude_editrowview, "90.5");
        text(act, R.id.longitude_editrowview, "-180.5");
        refused(act);
        assertEquals(act.getString(R.string.msg_invalid_latitude), error(act, R.id.latitude_editrowview));
        assertEquals(act.getString(R.string.msg_invalid_longitude), error(act, R.id.longitude_editrowview));

        // Only the network name is set, so the encryption stays at its default, and the done item
        // depends on the password.
        act = start(ParsedResultType.WIFI);
        text(act, R.id.network_editrowview, "HomeNet");
        idle();
        assertFalse(confirmShown(act)); // WPA without a password
        ((SpinnerRowView) act.findViewById(R.id.encryption_spinnerrowview)).selectItem(2);
        idle();
        assertTrue(confirmShown(act)); // an open network needs none

        // None of the refused or hidden-confirm cases may have written a history row.
        assertEquals(0, new ScanHistoryTable(RuntimeEnvironment.getApplication()).getAllRows().size());
    }

    @Test
    public void backAsksOnlyWhenThereAreEdits() {
        CreateQrcodeActivity act = start(ParsedResultType.URI); // focus prefills the default text
        // The prefilled default text alone does not count as an edit, so back finishes at once.
        act.onBackPressed();
        assertTrue(act.isFinishing());

        act = start(ParsedResultType.URI);
        text(act, R.id.url_editrowview, "http://example.com");
        act.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(act.getString(R.string.msg_editing_out_confirm), shadowOf(dialog).getMessage());
        // The negative button keeps the user on the form; only the positive one leaves.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(act.isFinishing());
        act.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(act.isFinishing());
    }

    @Test
    public void geoTakesPositionAfterPermissionAndMarksTheMap() {
        CreateQrcodeActivity act = start(ParsedResultType.GEO);
        // Starting the GEO form asks for fine location before any position is taken.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The permissions are granted on the shadow first, so the activity's location request
        // after this callback succeeds.
        act.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        // The simulated fix reaches the activity's listener, and the fields show the coordinates
        // as given, "48.8584" and "2.2945".
        shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertEquals("48.8584", ((EditRowView) act.findViewById(R.id.latitude_editrowview)).getText());
        assertEquals("2.2945", ((EditRowView) act.findViewById(R.id.longitude_editrowview)).getText());

        // A one-slot array lets the callback hand the map out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((InterceptTouchMapFragment) act.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        // The fix put exactly one marker at its position.
        assertEquals(1, map[0].getMarkers().size());
        assertEquals(48.8584, map[0].getMarkers().get(0).getPosition().latitude, 0);
        // A map click rewrites the fields and moves the first marker to the clicked point, 10.5
        // and 20.25.
        map[0].getOnMapClickListener().onMapClick(new LatLng(10.5, 20.25));
        assertEquals("10.5", ((EditRowView) act.findViewById(R.id.latitude_editrowview)).getText());
        assertEquals(20.25, map[0].getMarkers().get(0).getPosition().longitude, 0);
    }

    @Test
    public void specialCharactersSurviveTheCreatedCode() {
        CreateQrcodeActivity act = open(ParsedResultType.WIFI);
        // ';', ':', ',' and '\' are separators or escapes in the WIFI: format, so they must be
        // escaped on save to parse back unchanged.
        text(act, R.id.network_editrowview, "Cafe;Free:2,4\\5");
        text(act, R.id.password_editrowview, "p;w:d,x\\y");
        WifiParsedResult wifi = (WifiParsedResult) confirm(act);
        assertEquals("Cafe;Free:2,4\\5", wifi.getSsid());
        assertEquals("p;w:d,x\\y", wifi.getPassword());

        act = open(ParsedResultType.EMAIL_ADDRESS);
        text(act, R.id.address_editrowview, "jane@example.com");
        // '&', '?', '+' and '%' take part in mailto queries, and "a&body=b" would add a second
        // body if left unescaped.
        text(act, R.id.subject_editrowview, "Q&A? 1+1 is 100%");
        text(act, R.id.body_editrowview, "a&body=b");
        EmailAddressParsedResult email = (EmailAddressParsedResult) confirm(act);
        assertEquals("Q&A? 1+1 is 100%", email.getSubject());
        assertEquals("a&body=b", email.getBody());
    }

    @Test
    public void editLoadsSavedCodesAsTheAppReadsThem() {
        TimeZone zone = TimeZone.getDefault();
        // A zone with daylight saving: winter and summer events both keep their time.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            for (String month : new String[] {"01", "07"}) {
                // DTSTART ends in Z, so it is UTC, and the preview must keep that instant whatever
                // the local offset.
                CreateQrcodeActivity act = edit("BEGIN:VEVENT\nSUMMARY:Launch\nDTSTART:2030" + month + "20T143000Z\nEND:VEVENT",
                        ParsedResultType.CALENDAR);
                CalendarParsedResult event = (CalendarParsedResult) preview(act);
                assertEquals(Instant.parse("2030-" + month + "-20T14:30:00Z").toEpochMilli(), event.getStartTimestamp());
                // The saved event has no end, so the preview must add one hour (3,600,000 ms) to
                // the start.
                assertEquals(event.getStartTimestamp() + 60 * 60 * 1000, event.getEndTimestamp());
            }
        } finally {
            TimeZone.setDefault(zone);
        }

        CreateQrcodeActivity act = edit("WIFI:T:WPA2;S:HomeNet;P:secret;;", ParsedResultType.WIFI);
        // A saved "WPA2" selects spinner position 0, and the preview writes it back as "WPA".
        assertEquals(0, ((SpinnerRowView) act.findViewById(R.id.encryption_spinnerrowview)).getSelectedItemPosition());
        WifiParsedResult wifi = (WifiParsedResult) preview(act);
        assertEquals("WPA", wifi.getNetworkEncryption());
        assertEquals("secret", wifi.getPassword());

        // CRLF line ends and a dashed BDAY must load; "Doe;John" gives the first name John, and
        // the birthday comes back as "20000229".
        act = edit("BEGIN:VCARD\r\nN:Doe;John\r\nBDAY:2000-02-29\r\nEND:VCARD", ParsedResultType.ADDRESSBOOK);
        assertEquals("John", ((EditRowView) act.findViewById(R.id.first_name_editrowview)).getText());
        assertEquals("20000229", ((AddressBookParsedResult) preview(act)).getBirthday());

        // A vCard with an empty N and only FN and ORG fills the company field and leaves the first
        // name empty.
        act = edit("BEGIN:VCARD\nN:;;;;\nFN:Acme\nORG:Acme\nEND:VCARD", ParsedResultType.ADDRESSBOOK);
        assertEquals("Acme", ((EditRowView) act.findViewById(R.id.company_editrowview)).getText());
        assertEquals("", ((EditRowView) act.findViewById(R.id.first_name_editrowview)).getText());
    }

    @Test
    public void geoStopsLocationUpdatesWhenClosedBeforeAFix() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateQrcodeActivity.class)
                .putExtra("extra_type", ParsedResultType.GEO).putExtra("extra_format", BarcodeFormat.QR_CODE);
        ActivityController<CreateQrcodeActivity> controller = Robolectric.buildActivity(CreateQrcodeActivity.class, intent).setup();
        idle();
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // After setup, with permission held, the GEO form is listening for location updates.
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        // Closed before any fix arrives, so only the teardown can remove the listener.
        controller.pause().stop().destroy();
        idle();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    // ---- helpers ----

    private Intent mCreateIntent;
    /**
     * Set by confirm() and read by the edit test to open the result screen for the saved row.
     */
    private Intent mResultIntent;
    /**
     * Set by confirm(); -1 if the result intent carries no history id.
     */
    private int mRowId;

    /** The Create tab of MainActivity: taps the type's button and starts what it asks for. */
    private CreateQrcodeActivity open(ParsedResultType type) {
        if (mMain == null) {
            // The first open() moves the pager to page 2, the Create tab, and idles so its page is
            // laid out.
            mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
            ViewPager pager = mMain.findViewById(R.id.viewpager);
            pager.setCurrentItem(2);
            idle();
        }
        CreatePageView page = null;
        ViewPager pager = mMain.findViewById(R.id.viewpager);
        // Scans the pager's children for the Create page; page stays null if none exists, and the
        // click below then fails.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof CreatePageView) {
                page = (CreatePageView) pager.getChildAt(i);
            }
        }
        // Each type button is found by a tag equal to the enum name, e.g. "TEL".
        page.findViewWithTag(type.name()).performClick();
        ShadowActivity.IntentForResult started = shadowOf(mMain).getNextStartedActivityForResult();
        // 1003 is the request code MainActivity must use to start the create screen.
        assertEquals(1003, started.requestCode);
        mCreateIntent = started.intent;
        CreateQrcodeActivity act = Robolectric.buildActivity(CreateQrcodeActivity.class, started.intent).setup().get();
        idle();
        return act;
    }

    private static CreateQrcodeActivity start(ParsedResultType type) {
        // Carries only the type and QR_CODE format, with no MainActivity behind it, so confirm()
        // cannot be used on this activity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateQrcodeActivity.class)
                .putExtra("extra_type", type).putExtra("extra_format", BarcodeFormat.QR_CODE);
        CreateQrcodeActivity act = Robolectric.buildActivity(CreateQrcodeActivity.class, intent).setup().get();
        idle();
        return act;
    }

    /** Opens the create screen to edit a saved row holding {@code value}. */
    private static CreateQrcodeActivity edit(String value, ParsedResultType type) {
        Application app = RuntimeEnvironment.getApplication();
        // Only the new row's id goes in the intent, so the activity must load the type and value
        // from the table itself.
        int id = HistoryRows.insert(value, type, BarcodeFormat.QR_CODE);
        Intent intent = new Intent(app, CreateQrcodeActivity.class).putExtra("extra_history_id", id);
        CreateQrcodeActivity act = Robolectric.buildActivity(CreateQrcodeActivity.class, intent).setup().get();
        idle();
        return act;
    }

    /** The code the preview shows, parsed back as the app reads it. */
    private static ParsedResult preview(CreateQrcodeActivity act) {
        Bitmap preview = ((BitmapDrawable) ((ImageView) act.findViewById(R.id.barcode_imageview)).getDrawable()).getBitmap();
        // The Result has no raw bytes or points; ResultParser picks the type from the text alone.
        return ResultParser.parseResult(new Result(decode(preview), null, null, BarcodeFormat.QR_CODE));
    }

    private static ScanResult network(String ssid, String capabilities) {
        ScanResult network = new ScanResult();
        network.SSID = ssid;
        network.capabilities = capabilities;
        return network;
    }

    private static void text(Activity act, int id, String text) {
        ((EditRowView) act.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity act, int id) {
        // Reads the error of the TextInputLayout inside the EditRowView; null when the field has
        // none.
        return ((TextInputLayout) act.findViewById(id).findViewById(R.id.text_input_layout)).getError();
    }

    private static boolean confirmShown(Activity act) {
        Toolbar toolbar = act.findViewById(R.id.toolbar);
        // The done item's visibility is the form's confirm state: hidden until the input may be
        // saved.
        return toolbar.getMenu().findItem(R.id.menu_done).isVisible();
    }

    private static void refused(CreateQrcodeActivity act) {
        // Idles first so validation scheduled by the text changes has run before the done item is
        // checked.
        idle();
        assertTrue(confirmShown(act));
        shadowOf(act).clickMenuItem(R.id.menu_done);
        assertFalse(act.isFinishing());
    }

    /**
     * Presses confirm, hands the result to MainActivity (request 1003) and checks that it opens the
     * result screen (1002); returns the saved row, parsed back. The preview must show that value.
     */
    private ParsedResult confirm(CreateQrcodeActivity act) {
        idle();
        assertTrue(confirmShown(act));
        shadowOf(act).clickMenuItem(R.id.menu_done);
        assertTrue(act.isFinishing());
        // Replays the finished activity's result code and intent to MainActivity as if it had
        // returned normally.
        shadowOf(mMain).receiveResult(mCreateIntent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
        ShadowActivity.IntentForResult result = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(1002, result.requestCode);
        assertEquals(ScanResultActivity.class.getName(), result.intent.getComponent().getClassName());
        mResultIntent = result.intent;
        mRowId = result.intent.getIntExtra("extra_history_id", -1);
        ScanHistoryTable.ScanHistoryRow row = new ScanHistoryTable(RuntimeEnvironment.getApplication()).getRowById(mRowId);
        Bitmap preview = ((BitmapDrawable) ((ImageView) act.findViewById(R.id.barcode_imageview)).getDrawable()).getBitmap();
        // The preview bitmap must decode to exactly the saved value, so it cannot show stale or
        // different text.
        assertEquals(row.value, decode(preview));
        ParsedResult parsed = ResultParser.parseResult(new Result(row.value, null, null, row.format));
        // The type stored in the row must match what ResultParser derives from the saved value.
        assertEquals(row.type, parsed.getType());
        return parsed;
    }

    private static String decode(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            // Uses QRCodeReader alone, so only QR previews decode; any failure becomes an
            // AssertionError.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        // Runs main-looper tasks due within one simulated second, e.g. delayed validation or image
        // updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
