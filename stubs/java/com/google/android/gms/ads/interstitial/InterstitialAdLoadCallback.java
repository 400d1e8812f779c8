/* Stand-in for Google Mobile Ads (not served here): an ad service that is not rebuilt; initialisation completes and nothing ever fills. */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
