/*
 * Robolectric tests of the premium screens: the upgrade screen MyIabActivity, the status screen
 * CheckPremiumActivity, and how MainActivity reacts once a purchase exists. Billing answers come
 * from TestPurchases: a test calls hold to put in a purchase, and tearDown clears it so it cannot
 * reach the next test. Remote config, the purchase count and the status checks all finish
 * asynchronously. waitFor therefore polls them, sleeping and running the main looper in between,
 * before the final assert.
 */
package com.draronix.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.TestPurchases;
import com.bellatia.libjee.utils.Device;
import com.draronix.qrcode.prefs.SettingPref;
import com.draronix.qrcode.ui.activity.CheckPremiumActivity;
import com.draronix.qrcode.ui.activity.MainActivity;
import com.draronix.qrcode.ui.activity.MyIabActivity;
import com.draronix.qrcode.utils.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The premium screens over the billing stand-in (unpaid unless a test holds a purchase) and
 * the premium server stand-in (always refuses).
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /**
     * The application context, used to build intents and to read the stored preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, so a purchase held by one test never turns premium on in another.
     */
    @After
    public void tearDown() {
        TestPurchases.clear();
    }

    /** Price, description and count; purchase ends unpaid; restore finds nothing. */
    @Test
    public void upgradeScreenShowsPriceAndStaysUnpaid() throws Exception {
        // the app's start reads remote config (its defaults here): no reward offered
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        // The "use_banana" key appears only once the app start has stored the config value.
        // Waiting for the key keeps the check below from reading the default before that happens.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("use_banana"));
        assertFalse(SettingPref.useBanana(app));

        // The activity is built and set up, then idled so that its queued billing and layout work
        // can run.
        MyIabActivity activity = Robolectric.buildActivity(MyIabActivity.class,
                new Intent(app, MyIabActivity.class)).setup().get();
        idle();

        // The button's text is built from the price that billing returns, and that price is also
        // saved in the settings.
        assertEquals("Purchase - $0.99", text(activity, R.id.purchase_btn));
        assertEquals("$0.99", SettingPref.getApplePrice(app));
        // The description lists the premium benefits as bullet lines.
        assertTrue(text(activity, R.id.premium_desc_textview).contains("\u2022 No ads"));
        // the server's count 0 comes back formatted, plus 1000
        waitFor(() -> text(activity, R.id.purchase_count_textview).equals("1,000"));
        // The reward section stays hidden because no reward is offered.
        assertEquals(View.GONE, activity.findViewById(R.id.reward_layout).getVisibility());

        // The purchase flow ends with no purchase: the screen stays open and no ticket is set.
        activity.findViewById(R.id.purchase_btn).performClick();
        idle();
        assertFalse(activity.isFinishing());
        assertFalse(SettingPref.hasNoAdsTicket(app));

        // Restore finds no purchase and says so in a toast.
        activity.findViewById(R.id.premium_restore_btn).performClick();
        idle();
        assertEquals("No purchase was found.", ShadowToast.getTextOfLatestToast());
        assertFalse(SettingPref.hasNoAdsTicket(app));
    }

    /** With rewards allowed, the reward ad never fills, so the tap waits for it. */
    @Test
    public void rewardButtonWaitsForAdThatNeverFills() {
        // The static flag is set before the activity is built, so the screen shows the reward
        // section.
        Application.sUseReward = true;
        MyIabActivity activity = Robolectric.buildActivity(MyIabActivity.class,
                new Intent(app, MyIabActivity.class)).setup().get();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reward_layout).getVisibility());

        // A tap on the reward button asks for an ad that never loads.
        activity.findViewById(R.id.reward_btn).performClick();
        idle();
        // While it waits, the screen shows a progress dialog.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading the ad…", shadowOf(dialog).getMessage().toString());
        // No reward is granted while the ad has not been shown, and the screen stays open.
        assertFalse(SettingPref.hasReward(app));
        assertFalse(activity.isFinishing());
    }

    /** The check screen shows the device id, billing's and the server's answers. */
    @Test
    public void checkPremiumShowsBothAnswers() throws Exception {
        // Before any answer arrives, the status reads "Checking…".
        CheckPremiumActivity activity = Robolectric.buildActivity(CheckPremiumActivity.class,
                new Intent(app, CheckPremiumActivity.class)).setup().get();
        assertEquals("Checking…", text(activity, R.id.premium_status_textview));

        // Advancing the clock by one second lets delayed work start; waitFor then polls until the
        // billing answer shows up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> text(activity, R.id.premium_status_textview).contains("No purchase record (-1)"));
        String status = text(activity, R.id.premium_status_textview);
        // The status text starts with the device id line and then the payment history heading.
        assertTrue(status.startsWith("Device ID: " + Device.getDeviceId(app) + "\n\nGoogle Payment History\n"));
        // The progress bar is hidden once the answers have been shown.
        assertEquals(View.GONE, activity.findViewById(R.id.check_progress_bar).getVisibility());
    }

    /** Only a purchase that a test puts into billing turns the ticket on. */
    @Test
    public void heldPurchaseGivesTicketAndMainRecreatesWithoutAds() throws Exception {
        // The controller is kept so the test can pause and resume this same MainActivity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        MainActivity unpaid = main.get();
        idle();

        // Holds an unacknowledged purchase of the product "qrcode_no_ads" with order id GPA.1234;
        // billing now reports it as paid.
        TestPurchases.hold("{\"orderId\":\"GPA.1234\",\"productId\":\"qrcode_no_ads\","
                + "\"purchaseTime\":1700000000000,\"purchaseToken\":\"token\",\"acknowledged\":false}");
        // MainActivity is paused, as it would be when the upgrade screen opens on top of it.
        main.pause();
        // On setup, the upgrade screen finds the held purchase and grants the ticket.
        MyIabActivity iab = Robolectric.buildActivity(MyIabActivity.class,
                new Intent(app, MyIabActivity.class)).setup().get();
        idle();
        // The screen thanks the user, stores the ticket and finishes by itself.
        assertEquals("Premium is active. Thank you!", ShadowToast.getTextOfLatestToast());
        assertTrue(SettingPref.hasNoAdsTicket(app));
        assertTrue(iab.isFinishing());

        // On resume MainActivity notices the ticket, and main.get() then returns a recreated
        // activity.
        main.resume();
        idle();
        MainActivity premium = main.get();
        // A different instance proves that the activity was recreated rather than merely resumed.
        assertNotSame(unpaid, premium);
        ViewPager pager = premium.findViewById(R.id.viewpager);
        // Page 1's ad area is hidden for premium users.
        pager.setCurrentItem(1);
        idle();
        assertEquals(View.GONE, premium.findViewById(R.id.ad_layout).getVisibility());
        // On the settings page, page 3, the upgrade entry has been removed.
        pager.setCurrentItem(3);
        idle();
        // The settings fragment is looked up in its container so its preferences can be searched.
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) premium.getSupportFragmentManager()
                .findFragmentById(R.id.settings_content_layout);
        assertNull(settings.findPreference("settings_premium_upgrade"));

        // With a purchase held, the status screen lists its order id and its state.
        CheckPremiumActivity check = Robolectric.buildActivity(CheckPremiumActivity.class,
                new Intent(app, CheckPremiumActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The same one-second step and polling are used as in checkPremiumShowsBothAnswers.
        waitFor(() -> text(check, R.id.premium_status_textview).contains("- ID: GPA.1234\n- State: Purchased"));
    }

    /**
     * Reads the text of a TextView by its id.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs only the tasks already due on the main looper; the clock does not move.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 50 times with a 100 ms sleep and a looper idle each time, so the wait lasts at
     * most about 5 seconds. If the condition is true on the third check, two sleeps have passed.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so a condition that is already true costs no
        // sleep.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        // One last check after the loop makes a timeout fail the test.
        assertTrue(condition.getAsBoolean());
    }
}
