/*
 * Base activity that holds a BillingClientLifecycle and turns its purchase callbacks into subclass
 * hooks. startIab builds the client on its first call and only re-queries purchases on later
 * calls. restorePremium and the ordinary query share one callback, onHandlePurchase, and the
 * mDoingRestore flag decides which hook gets the answer. buyPremium launches the billing flow only
 * once product details have been loaded. Failures go to onError with a numeric step code and are
 * only logged.
 */
package com.draronix.qrcode.ui.activity.base;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.draronix.qrcode.billing.BillingClientLifecycle;
import com.draronix.qrcode.common.BDLog;
import com.google.common.collect.ImmutableList;

import java.util.Map;

public abstract class BillingAdBaseActivity extends AdBaseActivity implements BillingClientLifecycle.OnHandlePurchaseListener {
	private static final String TAG = "BillingAdBaseActivity";

	protected BillingClientLifecycle billingClientLifecycle;

	/**
	 * Set by restorePremium and cleared by the next onHandlePurchase, so exactly one callback
	 * after a restore request goes to onRestoreResult instead of onQueryResult.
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
	 * The first call fetches the shared instance and passes this activity to create; later calls
	 * skip setup and just call queryPurchases.
	 */
	protected void startIab() {
		if (billingClientLifecycle == null) {
			billingClientLifecycle = BillingClientLifecycle.getInstance(getApplication());
			billingClientLifecycle.create(this);
		}
		else {
			queryPurchases();
		}
	}

	@Override
	public void onHandlePurchase(Purchase purchaseIn) {
		BDLog.writeFileI(TAG, "onHandlePurchase: " + purchaseIn + ", mDoingRestore: " + mDoingRestore);

		if (mDoingRestore) {
			mDoingRestore = false;
			// A null purchase counts as not purchased, so a restore with nothing found reports
			// false.
			boolean isPurchased = (purchaseIn != null && purchaseIn.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
			onRestoreResult(isPurchased);
		}
		else {
			// Outside a restore, a null purchase still reaches onQueryResult as (false, null), so
			// subclasses must accept a null purchase.
			if (purchaseIn != null) {
				boolean isPurchased = purchaseIn.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
				onQueryResult(isPurchased, purchaseIn);
			}
			else {
				onQueryResult(false, null);
			}

		}
	}

	protected abstract void onQueryResult(boolean isPurchased, Purchase purchase);

	protected void onRestoreResult(boolean isPurchased) {
		//Surcharger dans les classes filles si besoin
	}

	protected void onError(int activityStep, String errorDescription) {
		BDLog.writeFileE(TAG, "onError, errorCode: " + activityStep + ", message: " + errorDescription);
	}

	protected void queryPurchases() {
		if (billingClientLifecycle == null) {
			onError(7, "BillingClientLifecycle is null");
			return;
		}

		billingClientLifecycle.queryPurchases();
	}

	public void buyPremium() {
		if (billingClientLifecycle == null) {
			onError(10, "billingClientLifecycle is null");
			return;
		}

		BDLog.writeFileI(TAG, "buyPremium");

		// The details map is keyed by product id; a null map or a missing "qrcode_no_ads" entry
		// ends in onError code 10 and no flow is launched.
		Map<String, ProductDetails> skuDetailsMap = billingClientLifecycle.productsWithProductDetails.getValue();
		if (skuDetailsMap != null) {
			ProductDetails productDetails = skuDetailsMap.get("qrcode_no_ads");

			BDLog.writeFileI(TAG, "buyPreimum, productDetails: " + productDetails);

			if (productDetails != null) {
				// Build params
				ImmutableList productDetailsParamsList = ImmutableList.of(
						BillingFlowParams.ProductDetailsParams.newBuilder()
								.setProductDetails(productDetails)
								.build()
				);

				BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(productDetailsParamsList)
						.build();

				billingClientLifecycle.launchBillingFlow(this, billingFlowParams);
			}
			else {
				onError(10, "skuDetails is null");
			}
		}
		else {
			onError(10, "skuDetails map is null");
		}
	}

	public void restorePremium() {
		if (billingClientLifecycle == null) {
			onError(16, "billingClientLifecycle is null");
			return;
		}

		// The flag must be set before the query, because onHandlePurchase reads it when the result
		// comes back.
		mDoingRestore = true;
		billingClientLifecycle.queryPurchases();
	}

	public void consumePremium() {
		if (billingClientLifecycle == null) {
			onError(17, "billingClientLifecycle is null");
			return;
		}

		billingClientLifecycle.consumeAsync();
	}

	protected abstract void onPurchaseResultOk(Purchase purchase);

	protected abstract void onPurchaseResultAlreadyPremium();

	protected abstract void onResultIabAsyncInProgress();


	/**
	 * Returns an empty string when startIab has not yet created the billing client.
	 */
	public String getPrice() {
		if (billingClientLifecycle == null) {
			return "";
		}

		return billingClientLifecycle.getPrice();
	}
}
