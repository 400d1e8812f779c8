package com.draronix.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.prefs.SettingPref;
import com.draronix.qrcode.ui.activity.CheckPremiumActivity;
import com.draronix.qrcode.ui.activity.MainActivity;
import com.draronix.qrcode.ui.activity.ScanResultActivity;
import com.draronix.qrcode.ui.activity.base.AdBannerBaseActivity;
import com.draronix.qrcode.ui.activity.base.AdBaseActivity;
import com.draronix.qrcode.ui.activity.base.AdMidBaseActivity;
import com.draronix.qrcode.ui.view.CreatePageView;
import com.draronix.qrcode.ui.view.HistoryPageView;
import com.draronix.qrcode.utils.Application;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The ad base activities over the ad stand-in, where nothing fills, so the house ads show;
 * and the exit flow of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** History, Create and the result screen keep a house ad after every load fails. */
    @Test
    public void houseAdsFillTheSlotsAndOpenTheStore() {
        // the calculator is installed, so the house ad is for the music app
        PackageInfo calc = new PackageInfo();
        calc.packageName = "com.bellatia.calc";
        shadowOf(app.getPackageManager()).installPackage(calc);

        MainActivity main = start(new Intent(app, MainActivity.class));
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        settle();
        ViewGroup historyAd = page(pager, HistoryPageView.class).findViewById(R.id.ad_layout);
        assertHouseAd(historyAd, "Music Player", "Play your music in a clean, light player.");
        historyAd.findViewById(R.id.ad_call_to_action).performClick();
        assertEquals("market://details?id=com.draronix.music&referrer=utm_source%3Dqrcode",
                shadowOf(main).getNextStartedActivity().getDataString());
        pager.setCurrentItem(2);
        settle();
        assertHouseAd(page(pager, CreatePageView.class).findViewById(R.id.ad_layout), "Music Player",
                "Play your music in a clean, light player.");

        // the result screen, also after moving to another page
        int first = HistoryRows.insertText("first");
        HistoryRows.insertText("second");
        ScanResultActivity result = Robolectric.buildActivity(ScanResultActivity.class, resultIntent(first)).setup().get();
        settle();
        ViewPager resultPager = result.findViewById(R.id.viewpager);
        assertHouseAd(filledSlot(resultPager), "Music Player", "Play your music in a clean, light player.");
        resultPager.setCurrentItem(0);
        settle();
        assertHouseAd(filledSlot(resultPager), "Music Player", "Play your music in a clean, light player.");
    }

    /** The no-ads ticket: no ad set-up, no ad slot, and back closes at once. */
    @Test
    public void noAdsTicketShowsNoAdsAndExitsAtOnce() throws Exception {
        SettingPref.setNoAdsTicket(app, true);
        SettingPref.increaseRunCount(app); // the rate-us popup would be due
        MainActivity main = start(new Intent(app, MainActivity.class));
        assertNull(((Object[]) adField("mBannerAdViews").get(main))[0]);
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        settle();
        assertEquals(View.GONE, page(pager, HistoryPageView.class).findViewById(R.id.ad_layout).getVisibility());
        assertEquals(0, ((ViewGroup) page(pager, HistoryPageView.class).findViewById(R.id.ad_layout)).getChildCount());

        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Back shows the rate-us popup while due, else the exit dialog with a popup ad, else closes. */
    @Test
    public void backShowsRatePopupThenExitDialogElseCloses() throws Exception {
        // first run: no popup, and no popup ad ever fills, so back closes
        MainActivity first = start(new Intent(app, MainActivity.class));
        ((ViewPager) first.findViewById(R.id.viewpager)).setCurrentItem(1);
        settle();
        first.onBackPressed();
        assertTrue(first.isFinishing());

        // second run: the rate-us popup; declining it ends it for good and closes the app
        MainActivity second = start(new Intent(app, MainActivity.class));
        second.onBackPressed();
        settle();
        androidx.appcompat.app.AlertDialog rate = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you like the app? Please rate it in the store. It only takes a moment.",
                ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        assertFalse(second.isFinishing());
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(second.isFinishing());
        assertFalse(SettingPref.needReviewPopup(app));

        // with a popup ad loaded, back off the scan page asks in the exit dialog
        MainActivity third = start(new Intent(app, MainActivity.class));
        ((ViewPager) third.findViewById(R.id.viewpager)).setCurrentItem(1);
        settle();
        adField("mPopupNativeAd").set(third, new TestNativeAd());
        third.onBackPressed();
        settle();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Popup headline", ((TextView) exit.findViewById(R.id.ad_headline)).getText().toString());
        assertFalse(third.isFinishing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(third.isFinishing());
    }

    /** An interstitial is used up by its show: a later show finds none and does not show it again. */
    @Test
    public void shownInterstitialIsNotShownAgain() throws Exception {
        assertShownOnce(start(new Intent(app, MainActivity.class)), AdBannerBaseActivity.class);
        assertShownOnce(Robolectric.buildActivity(CheckPremiumActivity.class).setup().get(), AdBaseActivity.class);
        assertShownOnce(Robolectric.buildActivity(ScanResultActivity.class, resultIntent(HistoryRows.insertText("x"))).setup().get(),
                AdMidBaseActivity.class);
    }

    /** A result screen closed before the ad SDK type is known sets up no ads afterwards. */
    @Test
    public void closedResultScreenSetsUpNoAds() {
        Application.sAdSdkType = Application.AdSdkType.NONE;
        Robolectric.buildActivity(ScanResultActivity.class, resultIntent(HistoryRows.insertText("x"))).setup().destroy();
        settle();
        assertEquals(Application.AdSdkType.NONE, Application.sAdSdkType);
    }

    private static void assertShownOnce(Activity activity, Class<?> base) throws Exception {
        TestInterstitialAd ad = new TestInterstitialAd();
        Field f = base.getDeclaredField("mAdmobInterstitialAd");
        f.setAccessible(true);
        f.set(activity, ad);
        Method show = base.getDeclaredMethod("showInterstitialAd");
        show.setAccessible(true);
        assertTrue((Boolean) show.invoke(activity));
        assertFalse((Boolean) show.invoke(activity));
        assertEquals(1, ad.shows);
    }

    private static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Runs what is due within 6 s: the ad set-up waits up to 5 s for remote config's ad SDK type.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    private static View page(ViewPager pager, Class<?> type) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError(type);
    }

    /** The one result page that holds the ad. */
    private static View filledSlot(ViewPager pager) {
        View slot = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup adLayout = pager.getChildAt(i).findViewById(R.id.ad_layout);
            if (adLayout.getChildCount() > 0) {
                assertNull(slot);
                slot = adLayout;
            }
        }
        return slot;
    }

    private static void assertHouseAd(View slot, String headline, String body) {
        assertTrue(slot.isShown());
        assertEquals(headline, ((TextView) slot.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals(body, ((TextView) slot.findViewById(R.id.ad_body)).getText().toString());
        assertEquals("Install", ((TextView) slot.findViewById(R.id.ad_call_to_action)).getText().toString());
    }

    private Intent resultIntent(int id) {
        ScanHistoryTable.ScanHistoryRow row = ScanHistoryTable.instance(app).getRowById(id);
        return new Intent(app, ScanResultActivity.class)
                .putExtra(ScanResultActivity.EXTRA_HISTORY_ID, row.id)
                .putExtra(ScanResultActivity.EXTRA_TEXT, row.value)
                .putExtra(ScanResultActivity.EXTRA_TYPE, row.type)
                .putExtra(ScanResultActivity.EXTRA_FORMAT, row.format);
    }

    private static Field adField(String name) throws Exception {
        Field f = AdBannerBaseActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A popup ad as the ad service would deliver one. */
    private static class TestNativeAd extends NativeAd {
        @Override public String getHeadline() { return "Popup headline"; }
        @Override public String getBody() { return null; }
        @Override public String getCallToAction() { return null; }
        @Override public Image getIcon() { return null; }
        @Override public Double getStarRating() { return null; }
        @Override public String getPrice() { return null; }
        @Override public String getStore() { return null; }
        @Override public String getAdvertiser() { return null; }
        @Override public Bundle getExtras() { return null; }
        @Override public void destroy() { }
    }

    /** An interstitial as the ad service would deliver one; counts its shows. */
    private static class TestInterstitialAd extends InterstitialAd {
        int shows;
        @Override public void show(Activity activity) { shows++; }
    }
}
