/* Stand-in for Play Billing (a billing service, not rebuilt here): it connects and answers unpaid. */
package com.android.billingclient.api;

import java.util.List;

/**
 * The stand-in's purchase history is always empty, so no record is ever built.
 */
public abstract class PurchaseHistoryRecord {
    public abstract List<String> getProducts();
}
