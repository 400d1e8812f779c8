/* Stand-in for Google Mobile Ads (not served here): an ad service that is not rebuilt; initialisation completes and nothing ever fills. */
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
