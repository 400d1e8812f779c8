package com.android.billingclient.api;

import org.json.JSONException;

/**
 * Test-only hook: makes the billing stand-in hold a purchase, as Play would for a paid user.
 * Nothing outside the tests can reach BillingClient.sPurchases.
 */
public class TestPurchases {
    public static void hold(String purchaseJson) throws JSONException {
        BillingClient.sPurchases.add(new Purchase(purchaseJson, "signature"));
    }

    public static void clear() {
        BillingClient.sPurchases.clear();
    }
}
