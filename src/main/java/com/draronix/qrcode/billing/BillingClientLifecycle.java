/*
 * Wraps the Play Billing client in a process-wide singleton that connects in create and, once
 * setup succeeds, queries the details of one in-app product and the user's owned in-app purchases.
 * Results reach other code through public LiveData fields and a listener. Purchases from the
 * owned-purchases query and from the purchase flow both pass through processPurchases, which posts
 * the list and then acknowledges each unacknowledged PURCHASED purchase. It also calls the
 * listener once per purchase, or once with null for an empty list. create must run before any
 * other method that touches billingClient, because the client is built there.
 */
package com.draronix.qrcode.billing;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.draronix.qrcode.common.BDLog;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the purchase, setup and product-details listener, so every callback from the client
 * lands on this one object.
 */
public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener,
        BillingClientStateListener, ProductDetailsResponseListener {
    private static final String TAG = "BillingClientLifecycle";

    /**
     * volatile so that getInstance's double-checked locking never hands another thread a partly
     * built instance.
     */
    private static volatile BillingClientLifecycle INSTANCE;

    /**
     * Null until create runs; a later create replaces it with a fresh client.
     */
    private BillingClient billingClient;
    private Application app;

    /**
     * Single-fire event posted whenever the purchase list is processed.
     */
    public SingleLiveEvent<List<Purchase>> purchaseUpdateEvent = new SingleLiveEvent<>();

    /**
     * Purchases are observable. This list will be updated when the Billing Library
     * detects new or existing purchases.
     */
    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();

    /**
     * ProductDetails for the queried products, keyed by product id.
     */
    public MutableLiveData<Map<String, ProductDetails>> productsWithProductDetails = new MutableLiveData<>();

    /**
     * The app argument is used only by the first call that builds the instance; later calls ignore
     * it and return the existing object.
     */
    public static BillingClientLifecycle getInstance(Application app) {
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(app);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private BillingClientLifecycle(Application app) {
        this.app = app;
    }

    /**
     * Set by create and may be null before that; handlePurchase checks for null before calling it.
     */
    private OnHandlePurchaseListener mOnHandlePurchaseListener;

    /**
     * Creates the BillingClient and starts connecting it.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create(OnHandlePurchaseListener listener) {
        BDLog.writeFileI(TAG, "ON_CREATE");
        this.mOnHandlePurchaseListener = listener;
        // Each call builds a new client, replacing any earlier one, with this object receiving
        // purchase updates in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build();
        // A newly built client is not ready yet, so the connection normally starts here and its
        // outcome arrives in onBillingSetupFinished.
        if (!billingClient.isReady()) {
            BDLog.writeFileI(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        BDLog.writeFileI(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // Both queries run only after a successful setup; on any other code nothing is queried
        // here.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // The billing client is ready.
            queryProductDetails();
            queryPurchases();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only logs; a new connection is started only by create.
        BDLog.writeFileI(TAG, "onBillingServiceDisconnected");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        BDLog.writeFileI(TAG, "ON_DESTROY");
        // The field still points at the closed client afterwards, so calls made before the next
        // create go to it.
        if (billingClient.isReady()) {
            BDLog.writeFileI(TAG, "BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            billingClient.endConnection();
        }
    }

    public void queryPurchases() {
        // Only logs when the client is not ready and still sends the query.
        if (!billingClient.isReady()) {
            BDLog.writeFileE(TAG, "queryPurchases: BillingClient is not ready");
        }
        BDLog.writeFileI(TAG, "queryPurchases: INAPP");
        // The response code is not checked; the list goes straight to processPurchases, so an
        // empty list ends in handlePurchase(null).
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, list) -> processPurchases(list));
    }

    /**
     * Acknowledges only a PURCHASED purchase that is not acknowledged yet; pending or other states
     * are just logged. The listener is called in every case, including null.
     */
    private void handlePurchase(Purchase purchase) {
        // Used only in log text when the purchase lists no product ids.
        String sku = "none";
        if (purchase != null) {
            BDLog.writeFileI(TAG, "handlePurchase, sku: "
                    + (purchase.getProducts().size() > 0 ? purchase.getProducts().get(0) : sku)
                    + ", purchase state: " + purchase.getPurchaseState());
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                BDLog.writeFileI(TAG, "handlePurchase, purchased: "
                        + (purchase.getProducts().size() > 0 ? purchase.getProducts().get(0) : sku));
                // The acknowledgement is asynchronous, and its answer is only logged.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            BDLog.writeFileI(TAG,
                                    "onAcknowledgePurchaseResponse: " + billingResult.getResponseCode());
                        }
                    });
                }
            }
        }

        // Notify the listener, also when there is no purchase.
        if (mOnHandlePurchaseListener != null) {
            // Runs at once, without waiting for the acknowledgement above, so a purchase passed
            // here can still report isAcknowledged() as false.
            mOnHandlePurchaseListener.onHandlePurchase(purchase);
        }
    }

    private boolean isUnchangedPurchaseList(List<Purchase> purchasesList) {
        // Every list is treated as changed.
        return false;
    }

    private void processPurchases(List<Purchase> purchasesList) {
        if (null != purchasesList) {
            BDLog.writeFileI(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");
        } else {
            BDLog.writeFileI(TAG, "processPurchases: with no purchases");
        }
        // isUnchangedPurchaseList always returns false, so this early return never runs.
        if (isUnchangedPurchaseList(purchasesList)) {
            BDLog.writeFileI(TAG, "processPurchases: Purchase list has not changed");
            return;
        }
        // Both fields use postValue, so observers get the list, null included, on a later
        // main-thread pass, and purchases.getValue() can still hold the old list until then.
        purchaseUpdateEvent.postValue(purchasesList);
        purchases.postValue(purchasesList);
        // A null list skips the loop, so the listener is not called at all, unlike an empty list,
        // which reaches handlePurchase(null).
        if (null != purchasesList) {
            logAcknowledgementStatus(purchasesList);
        }
    }

    /**
     * Counts and also hands each purchase to handlePurchase. Two purchases, one acknowledged, give
     * ack_yes=1 and ack_no=1 and two handlePurchase calls. An empty list gives 0 and 0 and one
     * handlePurchase(null). The counts reflect the state before any acknowledgement here takes
     * effect.
     */
    private void logAcknowledgementStatus(List<Purchase> purchasesList) {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchasesList) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
            handlePurchase(purchase);
        }
        BDLog.writeFileI(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes
                + " unacknowledged=" + ack_no);
        if (ack_yes == 0 && ack_no == 0) {
            handlePurchase(null);
        }
    }

    /**
     * Asks for the one in-app product "qrcode_no_ads"; the answer goes to onProductDetailsResponse
     * because this object is the listener.
     */
    public void queryProductDetails() {
        BDLog.writeFileI(TAG, "queryProductDetails");
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(
                        ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId("qrcode_no_ads")
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()
                        )
                )
                .build();
        BDLog.writeFileI(TAG, "queryProductDetailsAsync");
        billingClient.queryProductDetailsAsync(params, this);
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        // Only OK changes the map; every other code is logged and leaves the earlier map, or null,
        // in place.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                BDLog.writeFileI(TAG, "onProductDetailsResponse, code: " + responseCode + ", debugMsg: " + debugMessage);
                // Each OK answer builds a new map that replaces the old one whole, so a product
                // missing from this answer is dropped, and a repeated id keeps its last entry.
                Map<String, ProductDetails> newSkusDetailList = new HashMap<>();
                for (ProductDetails productDetails : skuDetailsList) {
                    newSkusDetailList.put(productDetails.getProductId(), productDetails);
                    BDLog.writeFileI(TAG, "onProductDetailsResponse, productDetails: " + productDetails);
                }
                // Set at once, not posted: the answer comes on the main thread, and the purchases
                // answer queued right after it reads the price from this map.
                productsWithProductDetails.setValue(newSkusDetailList);
                BDLog.writeFileI(TAG, "onProductDetailsResponse: count " + newSkusDetailList.size());
                break;
            // These codes and the group below differ only in log level; none retries.
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                BDLog.writeFileE(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            default:
                BDLog.writeFileI(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    /**
     * Returns the cached ProductDetails for a product id, or null if none are known yet.
     */
    public ProductDetails getProductDetails(String sku) {
        // Null until the first OK product-details answer has set the map.
        Map<String, ProductDetails> productsWithProductDetailsCopy = productsWithProductDetails.getValue();
        if (productsWithProductDetailsCopy == null) {
            return null;
        }

        return productsWithProductDetailsCopy.get(sku);
    }

    public String getPrice() {
        // Takes the one-time offer's formatted price, or an empty string when the product has no
        // such offer.
        ProductDetails.OneTimePurchaseOfferDetails details = getProductDetails("qrcode_no_ads").getOneTimePurchaseOfferDetails();
        String price = (details != null) ? details.getFormattedPrice() : "";
        // For a price starting with ₩, every ₩ is removed and 원 is appended, e.g. "₩1,200" becomes
        // "1,200원"; other currencies pass through unchanged.
        if (price.startsWith("₩")) {
            price = price.replace("₩", "") + "원";
        }
        return price;
    }

    /**
     * Launch the billing flow.
     *
     * @param activity the active Activity
     * @param params   the parameters to configure the flow
     * @return the billing response code
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only logs when not ready, then still calls launchBillingFlow.
        if (!billingClient.isReady()) {
            BDLog.writeFileE(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        // The returned code reports only whether the flow started; the purchase itself arrives
        // later in onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        BDLog.writeFileI(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return responseCode;
    }

    /**
     * Called by the Billing Library when new purchases are detected.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Returns before reading a response code, so a null result changes no LiveData.
        if (null == billingResult) {
            BDLog.writeFileE(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        BDLog.writeFileI(TAG, "onPurchasesUpdated: " + responseCode + " " + debugMessage);
        switch (responseCode) {
            // Both branches call processPurchases; the null branch only adds a log line, and a
            // null list then posts null without calling the listener.
            case BillingClient.BillingResponseCode.OK:
                if (null == list) {
                    BDLog.writeFileI(TAG, "onPurchasesUpdated: null purchase list");
                    processPurchases(null);
                } else {
                    processPurchases(list);
                }
                break;
            // Neither this case nor the others below touch the LiveData fields; codes not listed
            // are only logged by the line above the switch.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                BDLog.writeFileI(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                BDLog.writeFileI(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                BDLog.writeFileE(TAG, "onPurchasesUpdated: Developer error means that Google Play" +
                        " does not recognize the configuration. If you are just getting started," +
                        " make sure you have configured the application correctly in the" +
                        " Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }
    }

    // Acknowledges a purchase by its token.
    public void acknowledgePurchase(String purchaseToken) {
        BDLog.writeFileI(TAG, "acknowledgePurchase");
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        // The answer is only logged; purchases is not refreshed, so a caller that needs the new
        // state must call queryPurchases again.
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                BDLog.writeFileI(TAG, "acknowledgePurchase: " + billingResult.getResponseCode()
                        + " " + billingResult.getDebugMessage());
            }
        });
    }

    // Consumes every purchase currently held in purchases.
    public void consumeAsync() {
        BDLog.writeFileI(TAG, "consumeAsync");
        // Reads the last value applied to purchases; a list just posted by processPurchases may
        // not be visible yet.
        List<Purchase> purchases = this.purchases.getValue();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Each purchase is consumed in its own request, and each answer is only logged;
                // purchases is not updated afterwards.
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult,
                                                  String purchaseToken) {
                        BDLog.writeFileI(TAG, "consumeAsync: "
                                + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    }
                });
            }
        }
    }

    public void queryPurchaseHistoryAsync() {
        // Queries in-app history; records are only logged and not stored in any field.
        billingClient.queryPurchaseHistoryAsync(BillingClient.ProductType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                BDLog.writeFileI(TAG, "billingResult.getResponseCode(): " + billingResult.getResponseCode());
                // A null list or a non-OK code logs nothing beyond the response code.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (list != null) {
                        for (PurchaseHistoryRecord purchase : list) {
                            // Only product ids are logged; the record also holds the purchase token and signature.
                            BDLog.writeFileI(TAG, "purchase history: " + purchase.getProducts());
                        }
                    }
                }
            }
        });
    }

    /**
     * Called from handlePurchase with one purchase at a time, or with null when the processed list
     * was empty.
     */
    public interface OnHandlePurchaseListener {
        void onHandlePurchase(Purchase purchase);
    }
}
