/* Stand-in for Play Billing (a billing service, not rebuilt here): it connects and answers unpaid. */
package com.android.billingclient.api;

/**
 * Acknowledging answers OK whatever the purchase, so the token is not kept.
 */
public class AcknowledgePurchaseParams {
    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
