/* Stand-in for Play Billing (a billing service, not rebuilt here): it connects and answers unpaid. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A purchase read from the store's JSON (keys orderId, productId, purchaseTime, purchaseState,
 * purchaseToken, acknowledged). Only tests build one: the stand-in never sells anything.
 */
public class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final JSONObject mJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        if (mJson.has("productId")) {
            products.add(mJson.optString("productId"));
        }
        return products;
    }

    /**
     * As in the store's JSON, purchaseState 4 is pending and every other value purchased.
     */
    public int getPurchaseState() {
        return mJson.optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return mJson.optBoolean("acknowledged", true);
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    public String getOrderId() {
        return mJson.optString("orderId");
    }

    public long getPurchaseTime() {
        return mJson.optLong("purchaseTime");
    }
}
