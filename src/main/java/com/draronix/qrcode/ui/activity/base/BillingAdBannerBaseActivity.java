/*
 * Adds Play Billing handling on top of the banner ad base. startIab creates the shared
 * BillingClientLifecycle with this activity as the purchase listener. Purchase lookups answer
 * through onHandlePurchase, which sends the result to onRestoreResult when restorePremium started
 * the query, and to onQueryResult otherwise. Calls made before the client exists report through
 * onError with codes 7, 16 or 17.
 */
package com.draronix.qrcode.ui.activity.base;

import com.android.billingclient.api.Purchase;
import com.draronix.qrcode.billing.BillingClientLifecycle;
import com.draronix.qrcode.common.BDLog;

public abstract class BillingAdBannerBaseActivity extends AdBannerBaseActivity
        implements BillingClientLifecycle.OnHandlePurchaseListener {
    private static final String TAG = "BillingAdBaseActivity";

    protected BillingClientLifecycle billingClientLifecycle;
    /**
     * Marks that the next onHandlePurchase answers restorePremium; it is cleared when that answer
     * arrives.
     */
    private boolean mDoingRestore = false;

    @Override
    protected void onDestroy() {
        if (billingClientLifecycle != null) {
            billingClientLifecycle.destroy();
        }
        super.onDestroy();
    }

    /**
     * The first call creates the client and registers this activity; later calls only query
     * purchases again.
     */
    protected void startIab() {
        if (billingClientLifecycle == null) {
            billingClientLifecycle = BillingClientLifecycle.getInstance(getApplication());
            billingClientLifecycle.create(this);
        } else {
            queryPurchases();
        }
    }

    protected abstract void onPurchaseResultAlreadyPremium();
    protected abstract void onPurchaseResultOk(Purchase purchase);
    protected abstract void onResultIabAsyncInProgress();
    protected abstract void onQueryResult(boolean success, Purchase purchase);
    protected void onRestoreResult(boolean success) {}

    @Override
    public void onHandlePurchase(Purchase purchase) {
        BDLog.writeFileI(TAG, "onHandlePurchase: " + purchase);

        // A restore succeeds only for a PURCHASED purchase; a null purchase or any other state
        // reports false.
        if (mDoingRestore == true) {
            mDoingRestore = false;
            onRestoreResult(purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
        } else {
            if (purchase != null) {
                onQueryResult(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED, purchase);
            } else {
                onQueryResult(false, null);
            }
        }
    }

    /**
     * Only logs; subclasses can override it to react.
     */
    protected void onError(int resultCode, String message) {
        BDLog.writeFileE(TAG, "onError, errorCode: " + resultCode + ", message: " + message);
    }

    protected void queryPurchases() {
        if (billingClientLifecycle == null) {
            String msg = "BillingClientLifecycle is null";
            onError(7, msg);
        } else {
            billingClientLifecycle.queryPurchases();
        }
    }

    public void restorePremium() {
        if (billingClientLifecycle == null) {
            String msg = "billingClientLifecycle is null";
            onError(16, msg);
        } else {
            mDoingRestore = true;
            billingClientLifecycle.queryPurchases();
        }
    }

    public void consumePremium() {
        if (billingClientLifecycle == null) {
            String msg = "billingClientLifecycle is null";
            onError(17, msg);
        } else {
            billingClientLifecycle.consumeAsync();
        }
    }

    /**
     * Returns an empty string before startIab has created the client.
     */
    public String getPrice() {
        if (billingClientLifecycle == null) {
            return "";
        }
        return billingClientLifecycle.getPrice();
    }

}
