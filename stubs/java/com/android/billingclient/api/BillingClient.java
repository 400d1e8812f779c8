/*
 * Stand-in for Play Billing (a billing service, not rebuilt here): it connects and answers unpaid:
 * no purchases, no purchase history, a purchase flow that ends without a purchase (USER_CANCELED).
 * Nothing here makes it paid: only test code, in this package among the tests, may put purchases
 * into sPurchases.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    /**
     * The price the store's catalogue shows for every product asked for.
     */
    private static final String FORMATTED_PRICE = "$0.99";

    /**
     * The purchases the store holds: none, unless a test set some.
     */
    static List<Purchase> sPurchases = new ArrayList<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private boolean mReady = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        mPurchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * Every answer below comes on the main thread, as the store's do.
     */
    public void startConnection(BillingClientStateListener listener) {
        mHandler.post(() -> {
            mReady = true;
            listener.onBillingSetupFinished(ok());
        });
    }

    public void endConnection() {
        mReady = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> productDetailsList = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            productDetailsList.add(new ProductDetails(product.productId, FORMATTED_PRICE));
        }
        mHandler.post(() -> listener.onProductDetailsResponse(ok(), productDetailsList));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>(sPurchases);
        mHandler.post(() -> listener.onQueryPurchasesResponse(ok(), purchases));
    }

    public void queryPurchaseHistoryAsync(String productType, PurchaseHistoryResponseListener listener) {
        mHandler.post(() -> listener.onPurchaseHistoryResponse(ok(), new ArrayList<>()));
    }

    /**
     * The flow opens (OK) and then ends: cancelled without a purchase, or, when a test set
     * purchases, OK with those.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> purchases = new ArrayList<>(sPurchases);
        mHandler.post(() -> {
            if (purchases.isEmpty()) {
                mPurchasesUpdatedListener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled."), null);
            } else {
                mPurchasesUpdatedListener.onPurchasesUpdated(ok(), purchases);
            }
        });
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        mHandler.post(() -> listener.onAcknowledgePurchaseResponse(ok()));
    }

    /**
     * A consumed purchase is no longer held.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Iterator<Purchase> iterator = sPurchases.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getPurchaseToken().equals(params.purchaseToken)) {
                iterator.remove();
            }
        }
        mHandler.post(() -> listener.onConsumeResponse(ok(), params.purchaseToken));
    }
}
