/*
 * Shows a premium status report that merges two independent checks: an in-app billing query
 * answered through the base class callbacks, and a server verification through HttpApi.
 * startCheckPremium resets both done flags and starts both checks after a short delay. Each
 * callback stores its result in shared fields and calls updatePremiumStatus, which rebuilds the
 * whole report and pushes it to the views on the UI thread. Billing errors are also appended to a
 * separate message area.
 */
package com.draronix.qrcode.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;
import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.core.HttpApi;
import com.draronix.qrcode.prefs.SettingPref;
import com.draronix.qrcode.ui.activity.base.BillingAdBaseActivity;
import com.draronix.qrcode.utils.CrashlyticsHelper;
import com.bellatia.libjee.core.PremiumApi;
import com.bellatia.libjee.utils.Device;

import java.util.Date;

public class CheckPremiumActivity extends BillingAdBaseActivity implements View.OnClickListener {

    private static final String TAG = "CheckPremiumActivity";

    private Handler mHandler = new Handler();
    private TextView mPremiumStatusTv;
    private ProgressBar mCheckProgressBar;
    private TextView mMsgTv;
    private ViewGroup mMsgLayout;

    private Button mConsumeBtnTv;

    /**
     * Set by the billing and server callbacks and reset by startCheckPremium; either one being
     * true hides the progress bar.
     */
    private boolean mDoneIab;
    private boolean mDoneServer;
    private Purchase mIabPurchase;
    /**
     * -1 until the server replies, so the no-record line reads "(-1)" if billing finishes first.
     */
    private int mPurchaseState = -1;
    private String mPurchaseMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BDLog.i(TAG, "onCreate");
        setContentView(R.layout.activity_check_premium);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(view -> finish());

        hideAds();

        mCheckProgressBar = (ProgressBar) findViewById(R.id.check_progress_bar);
        mPremiumStatusTv = (TextView) findViewById(R.id.premium_status_textview);
        mMsgLayout = (ViewGroup) findViewById(R.id.msg_layout);
        mMsgLayout.setVisibility(View.GONE);
        mMsgTv = (TextView) findViewById(R.id.msg_textview);
        mConsumeBtnTv = (Button) findViewById(R.id.consume_btn);
        mConsumeBtnTv.setOnClickListener(this);

        mConsumeBtnTv.setVisibility(View.GONE);

        startCheckPremium();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrashlyticsHelper.setStringWithTimeMils("last_activity", this.getClass().getSimpleName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.consume_btn:
                consumePremium();
                break;
        }
    }

    private void startCheckPremium() {
        mPremiumStatusTv.setText("Checking…");
        mCheckProgressBar.setVisibility(View.VISIBLE);
        mDoneIab = false;
        mDoneServer = false;

        // Both checks start together 1000 ms after the screen opens, and their results may arrive
        // in either order.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startIab();

                // The server callback may arrive off the main thread, which is why
                // updatePremiumStatus routes view changes through runOnUiThread.
                HttpApi.instance(getApplicationContext()).verifyPaidUser(new PremiumApi.OnVerifyPaidUser() {
                    @Override
                    public void onVerifyPaidUser(int resultCode, boolean isPaidUser, int purchaseState) {
                        BDLog.i(TAG, "onVerifyPaidUser, isPaidUser: " + isPaidUser);
                        mDoneServer = true;
                        mPurchaseState = purchaseState;
                        updatePremiumStatus();
                    }
                });
            }
        }, 1000);
    }

    private void updatePremiumStatus() {
        // ID
        mPurchaseMsg = "Device ID: " + Device.getDeviceId(getApplicationContext()) + "\n\n";

        mPurchaseMsg += "Google Payment History\n";
        // The server state is printed only when billing returned no purchase; otherwise the
        // billing purchase details are shown instead.
        if (mIabPurchase != null) {
            // iab product (premium)
            mPurchaseMsg += "- Product: Premium version";

            // order id
            mPurchaseMsg += "\n- ID: " + mIabPurchase.getOrderId();

            // purchase state
            mPurchaseMsg += "\n- State: " + getIabPurchaseText(mIabPurchase.getPurchaseState());

            // purchase time
            mPurchaseMsg += "\n- Time: " + new Date(mIabPurchase.getPurchaseTime());
        } else {
            // no purchase record
            mPurchaseMsg += "- No purchase record (" + mPurchaseState + ")\n";
        }

        if (SettingPref.hasReward(getApplicationContext())) {
            mPurchaseMsg += "- Reward: 1 Day Free";
        }

        runOnUiThread(() -> {
            mPremiumStatusTv.setText(mPurchaseMsg);

            // progressbar
            if (mDoneIab || mDoneServer) {
                mCheckProgressBar.setVisibility(View.GONE);
            }

            if (mIabPurchase != null) {
                mIabPurchase.getPurchaseState();
            }
        });
    }

    /**
     * Maps the billing library's purchase states to labels; any other value falls back to
     * "Purchase state: N".
     */
    private static String getIabPurchaseText(int purchaseState) {
        switch (purchaseState) {
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                return "Not purchased";
            case Purchase.PurchaseState.PURCHASED:
                return "Purchased";
            case Purchase.PurchaseState.PENDING:
                return "Pending";
        }
        return "Purchase state: " + purchaseState;
    }

    @Override
    protected void onQueryResult(boolean success, Purchase purchase) {
        // A null purchase is accepted here and leads to the no-record branch in
        // updatePremiumStatus.
        mIabPurchase = purchase;
        mDoneIab = true;
        updatePremiumStatus();

        // The history query is started only after the result has been recorded, and only when the
        // base class holds a billing client.
        if (billingClientLifecycle != null) {
            billingClientLifecycle.queryPurchaseHistoryAsync();
        }
    }

    @Override
    protected void onError(int errorCode, final String msg) {
        super.onError(errorCode, msg);
        // A billing error still counts as a finished billing check, so the report and progress bar
        // update as if no purchase was found.
        mDoneIab = true;
        updatePremiumStatus();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMsgLayout.setVisibility(View.VISIBLE);
                // Messages are appended with a trailing newline, so repeated errors stack up one
                // per line.
                mMsgTv.append(msg);
                mMsgTv.append("\n");
            }
        });
    }

    /**
     * The purchase-flow callbacks do nothing, because this screen only reports state.
     */
    @Override
    protected void onPurchaseResultOk(Purchase purchase) {
    }

    @Override
    protected void onResultIabAsyncInProgress() {
    }

    @Override
    protected void onPurchaseResultAlreadyPremium() {
    }

    /**
     * Server codes 0 to 3 map to labels; anything else, including the initial -1, reads "No
     * purchase record".
     */
    private static String getServerPurchaseText(int purchaseState) {
        switch (purchaseState) {
            case 0:
                return "Purchased";
            case 1:
                return "Purchase cancelled";
            case 2:
                return "Purchase refunded";
            case 3:
                return "Purchased (promo)";
            default:
                return "No purchase record";
        }
    }

}
