/* Stand-in for Play Billing (a billing service, not rebuilt here): it connects and answers unpaid. */
package com.android.billingclient.api;

/**
 * The store catalogue's answer for one product: its id and the price the store shows.
 */
public class ProductDetails {
    private final String mProductId;
    private final OneTimePurchaseOfferDetails mOneTimePurchaseOfferDetails;

    ProductDetails(String productId, String formattedPrice) {
        mProductId = productId;
        mOneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public String getProductId() {
        return mProductId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return mOneTimePurchaseOfferDetails;
    }

    public static class OneTimePurchaseOfferDetails {
        private final String mFormattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            mFormattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }
    }
}
