/*
 * Shows the premium upgrade screen: a list of benefits, a purchase button labelled with a cached
 * price, a restore button, a purchase count and an optional rewarded-video offer. onCreate starts
 * billing through the base class. Its overridden callbacks then either refresh the price or, once
 * a purchase, restore or owned ticket is confirmed, store the no-ads ticket in SettingPref, set
 * Application.sRecreateMainActivity and finish. If the user taps the reward button before the
 * RewardedAd has loaded, mRewardAdPending records the tap so onAdLoaded shows the ad later. A
 * server reply replaces the cached purchase count.
 */
package com.draronix.qrcode.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;
import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.core.NumberUtils;
import com.draronix.qrcode.core.HttpApi;
import com.draronix.qrcode.prefs.SettingPref;
import com.draronix.qrcode.ui.activity.base.BillingAdBaseActivity;
import com.draronix.qrcode.utils.Application;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.bellatia.libjee.core.PremiumApi;
import com.bellatia.libjee.ui.BDDialog;
import com.bellatia.libjee.utils.Device;

public class MyIabActivity extends BillingAdBaseActivity implements View.OnClickListener {
    private static final String TAG = "MyIabActivity";

    private TextView mPremiumDescTv;
    private Button mPurchaseBtn;
    private ViewGroup mPurchaseCountLayout;
    private TextView mPurchaseCountTv;

    /**
     * Null until onAdLoaded delivers an ad, and set back to null when loading fails.
     * isRewardVideoLoaded tests only this null check.
     */
    private RewardedAd mRewardedVideoAd;
    private Handler mHandler = new Handler();
    /**
     * True while a reward tap waits for an ad that has not loaded yet. Cancelling the progress
     * dialog clears it, so an ad that finishes loading after the cancel is not shown.
     */
    private boolean mRewardAdPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BDLog.i(TAG, "onCreate");

        setContentView(R.layout.activity_my_iab);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Starts the base class billing. Its results arrive through the overridden callbacks
        // further down.
        startIab();

        mPremiumDescTv = (TextView) findViewById(R.id.premium_desc_textview);
        String premiumDesc = getString(R.string.premium_benefit_desc) + "\n\n"
                + "\u2022 " + getString(R.string.premium_benefit_adfree)
                + "\n" + "\u2022 " + getString(R.string.premium_benefit_more_space)
                + "\n" + "\u2022 " + getString(R.string.premium_benefit_support_us);
        mPremiumDescTv.setText(premiumDesc);

        mPurchaseBtn = (Button) findViewById(R.id.purchase_btn);
        String purchaseButtonLabel = getString(R.string.menu_purchase);
        // The price cached by an earlier onQueryResult lets the button show it at once. An empty
        // string leaves the plain menu_purchase label.
        String price = SettingPref.getApplePrice(getApplicationContext());
        if (price.length() > 0) {
            purchaseButtonLabel += " - " + price;
        }
        mPurchaseBtn.setText(purchaseButtonLabel);
        mPurchaseBtn.setOnClickListener(this);

        // A user who already holds the no-ads ticket has nothing to restore, so the restore row is
        // hidden and gets no listener.
        if (SettingPref.hasNoAdsTicket(getApplicationContext())) {
            findViewById(R.id.premium_restore_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.premium_restore_btn).setOnClickListener(this);
        }

        mPurchaseCountLayout = findViewById(R.id.purchase_count_layout);
        mPurchaseCountLayout.setVisibility(Application.sShowAppleCount ? View.VISIBLE : View.GONE);
        mPurchaseCountTv = findViewById(R.id.purchase_count_textview);
        // The count shown is the stored count plus 1000, e.g. a stored 234 shows as 1234. This
        // first text does not go through getFormattedNumber, unlike the server update below.
        mPurchaseCountTv.setText(String.valueOf(SettingPref.getAppleCount(getApplicationContext()) + 1000));

        findViewById(R.id.reward_btn).setOnClickListener(this);

        // The ad is loaded only when Application.sUseReward is on and the user has no ticket.
        // Otherwise the whole reward row is hidden.
        if (Application.sUseReward && !SettingPref.hasNoAdsTicket(getApplicationContext())) {
            loadRewardedVideoAd();
        } else {
            findViewById(R.id.reward_layout).setVisibility(View.GONE);
        }

        // The reply is parsed with 0 passed as the fallback, stored, and shown plus 1000 after
        // being posted to the UI thread.
        HttpApi.instance(this).getPurchaseCount(s -> runOnUiThread(() -> {
            int count = NumberUtils.parseInt(s, 0);
            SettingPref.setAppleCount(getApplicationContext(), count);
            mPurchaseCountTv.setText(NumberUtils.getFormattedNumber(String.valueOf(count + 1000)));
        }));
    }

    @Override
    protected void onDestroy() {
        BDLog.i(TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        BDLog.i(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        BDLog.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.purchase_btn:
                ((Application) getApplication()).sendAnalyticsEvent("my_iab", "button_purchse_premium", 0);
                buyPremium();
                break;
            case R.id.premium_restore_btn:
                ((Application) getApplication()).sendAnalyticsEvent("my_iab", "button_premium_restore", 0);
                restorePremium();
                break;
            case R.id.reward_btn:
                ((Application) getApplication()).sendAnalyticsEvent("my_iab", "button_reward", 0);
                // A loaded ad plays at once. Otherwise the tap is remembered and a cancellable
                // progress dialog waits for onAdLoaded.
                if (isRewardVideoLoaded()) {
                    showRewardedVideo();
                } else {
                    mRewardAdPending = true;
                    BDDialog.showProgressDialog(this, null, getString(R.string.reward_loading), true, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mRewardAdPending = false;
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called only from onCreate, so a failed load is not retried while the activity stays open.
     */
    private void loadRewardedVideoAd() {
        BDLog.i(TAG, "loadRewardedVideoAd");

        RewardedAd.load(this, "ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError e) {
                        super.onAdFailedToLoad(e);
                        BDLog.i(TAG, "onAdFailedToLoad: " + e);

                        mRewardedVideoAd = null;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        super.onAdLoaded(rewardedAd);
                        BDLog.i(TAG, "onAdLoaded");

                        mRewardedVideoAd = rewardedAd;
                        // Closes the waiting dialog and plays the ad for a tap that came in during
                        // loading. The flag is cleared before showing, so the ad plays only once.
                        if (mRewardAdPending) {
                            BDDialog.hideProgressDialog();
                            mRewardAdPending = false;
                            showRewardedVideo();
                        }
                    }
                });
    }

    private void showRewardedVideo() {
        BDLog.i(TAG, "showRewardedVideo, isLoaded: " + isRewardVideoLoaded());
        if (isRewardVideoLoaded()) {
            mRewardedVideoAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    BDLog.i(TAG, "onUserEarnedReward, type: " + rewardItem.getType() + ", amount: " + rewardItem.getAmount());
                    ((Application) getApplication()).sendAnalyticsEvent("my_iab", "get_reward", 0);

                    // The reward is written to SettingPref before finish closes the screen.
                    SettingPref.rewardOneDay(getApplicationContext());

                    finish();
                }
            });
        }
    }

    private boolean isRewardVideoLoaded() {
        return mRewardedVideoAd != null;
    }

    /**
     * Called by the base class with the ownership result. An owned ticket is handled like a
     * successful restore. Without one, the current price is cached for the next onCreate and the
     * label is rebuilt the same way as there.
     */
    @Override
    protected void onQueryResult(boolean hasNoAdsTicket, Purchase noAdsTicket) {
        if (hasNoAdsTicket) {
            showToastMessage(R.string.premium_restore_success_msg, Toast.LENGTH_LONG);
            SettingPref.setNoAdsTicket(getApplicationContext(), true);
            Application.sRecreateMainActivity = true;
            finish();
        } else {
            String price = getPrice();
            SettingPref.setApplePrice(getApplicationContext(), price);
            String purchaseButtonLabel = getString(R.string.menu_purchase);
            if (price.length() > 0) {
                purchaseButtonLabel += " - " + price;
            }
            mPurchaseBtn.setText(purchaseButtonLabel);
        }
    }

    @Override
    protected void onResultIabAsyncInProgress() {
        showToastMessage(R.string.retry_in_a_sec, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onRestoreResult(boolean isPremiumUser) {
        BDLog.i(TAG, "onRestoreResult, isPremiumUser: " + isPremiumUser);

        if (isPremiumUser) {
            showToastMessage(R.string.premium_restore_success_msg, Toast.LENGTH_LONG);
            SettingPref.setNoAdsTicket(getApplicationContext(), true);
            Application.sRecreateMainActivity = true;
            finish();
        } else {
            showToastMessage(R.string.premium_restore_fail_msg, Toast.LENGTH_LONG);
        }
    }

    @Override
    protected void onPurchaseResultAlreadyPremium() {
        // 사용자가 어디선가 구매하여 이미 프리미엄 사용자인 경우.
        showToastMessage(R.string.premium_restore_success_msg, Toast.LENGTH_LONG);
        SettingPref.setNoAdsTicket(getApplicationContext(), true);
        Application.sRecreateMainActivity = true;
        finish();
    }

    @Override
    protected void onPurchaseResultOk(com.android.billingclient.api.Purchase purchase) {
        HttpApi api = HttpApi.instance(getApplicationContext());
        if (api != null) {
            api.addPaidUser(Device.getDeviceId(getApplicationContext()),
                    purchase.getOrderId(), purchase.getPurchaseToken(), "purchaseToken",
                    purchase.getPurchaseTime() / 1000L, purchase.getPurchaseState(), new PremiumApi.OnAddPaidUser() {
                        @Override
                        public void onAddPaidUser(int resultCode) {
                            BDLog.i(TAG, "[Iab] onAddPaidUser, " + resultCode);
                        }
                    });
        }

        SettingPref.setNoAdsTicket(getApplicationContext(), true);
        Application.sRecreateMainActivity = true;
        ((Application) getApplication()).sendAnalyticsEvent("my_iab", "buy_no_ads_ticket", 2);
        finish();
    }

    @Override
    public void buyPremium() {
        super.buyPremium();
        ((Application) getApplication()).sendAnalyticsEvent("my_iab", "buy_no_ads_ticket", 1);
    }
}
