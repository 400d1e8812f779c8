/*
 * Adds Google Mobile Ads to an activity: a refreshing native banner shown inside mAdLayout, and an
 * interstitial that is loaded ahead of time and shown when preferences allow. A subclass calls
 * initAd. If Application has not yet picked an ad SDK type, initAd polls every 500 ms through
 * mInitAdRunnable and falls back to AdMob after ten tries. It then sets up MobileAds once,
 * requests a native banner and an interstitial, and notifies OnMyAdListener. The banner
 * reschedules itself every 45 seconds through a runnable posted on the ad view. onPause stops
 * pending refreshes through a flag and onResume reschedules them. mAdLayout must be set before a
 * native ad arrives.
 */
package com.draronix.qrcode.ui.activity.base;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.prefs.SettingPref;
import com.draronix.qrcode.utils.Application;
import com.draronix.qrcode.utils.Constants;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.bellatia.libjee.utils.Device;

public abstract class AdBaseActivity extends BaseActivity {
    private static final String TAG = "AdBaseActivity";

    /**
     * Fired at the end of initAd after the banner and interstitial loads have been requested, not
     * when they finish loading.
     */
    public interface OnMyAdListener {
        void onAdInitFinished();
    }

    public void setOnMyAdListener(OnMyAdListener listener) {
        BDLog.i(TAG, "setOnMyAdListener");
        mMyAdListener = listener;
    }

    /**
     * Only read at the end of initAd, so a listener set after initialization has finished is never
     * called.
     */
    private OnMyAdListener mMyAdListener;

    /**
     * Created during instance setup, so it uses the looper of the thread constructing the
     * activity; carries init polling and native-ad failure retries.
     */
    private Handler mHandler = new Handler();
    /**
     * Per-instance guard, so each new activity instance repeats the MobileAds setup once.
     */
    protected boolean mNativeAdInited = false;
    protected boolean mUseInterstitialAd = false;
    /**
     * Set only after initAd completes; doOnResume and onPause do nothing until then.
     */
    private boolean mInited = false;
    /**
     * Cleared in onPause so a refresh that fires while paused returns without loading.
     */
    private boolean mIsAdRefreshActive = true;
    private boolean mIsInitAdRunnableFinished = false;
    /**
     * Counts 500 ms polls; the first poll comes from initAd itself.
     */
    private int mInitFailCount = 0;

    /**
     * Example: if the SDK type stays NONE, initAd posts with the count at 1 and runs at counts 1
     * to 9 each post again, giving ten 500 ms waits (about 5 s). The run that sees the count at 10
     * forces ADMOB.
     */
    private Runnable mInitAdRunnable = new Runnable() {
        @Override
        public void run() {
            BDLog.i(TAG, "mInitAdRunnable, run, Application.sAdSdkType: " + Application.sAdSdkType);
            if (Application.sAdSdkType == Application.AdSdkType.NONE && mInitFailCount < 10) {
                mHandler.postDelayed(mInitAdRunnable, 500);
                mInitFailCount++;
            } else {
                if (mInitFailCount >= 10) {
                    BDLog.i(TAG, "mInitAdRunnable, run, mInitFailCount: " + mInitFailCount + ", admob is sdk type");
                    Application.sAdSdkType = Application.AdSdkType.ADMOB;
                }
                // doOnResume follows because an onResume that ran before initialization returned
                // early and scheduled no refresh.
                initAd();
                doOnResume();
                mIsInitAdRunnableFinished = true;
            }
        }
    };

    protected ViewGroup mAdLayout;

    protected NativeAdView mNativeAdView;
    private NativeAd mNativeAd;
    /**
     * Delay between a successful native load and the next refresh.
     */
    private static final int NATIVE_AD_REFRESH_MILS = 45 * 1000;

    /**
     * Posted both on mNativeAdView (periodic refresh) and on mHandler (failure retries), so
     * onDestroy removes it from both.
     */
    private Runnable mLoadNativeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsAdRefreshActive == false) {
                return;
            }
            loadNativeAdForBanner();
        }
    };

    // admob
    protected InterstitialAd mAdmobInterstitialAd;
    private AdLoader mAdmobAdLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Constants.updateComponentSize(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Drops pending init polls and failure retries queued on mHandler.
        mHandler.removeCallbacksAndMessages(null);
        if (mNativeAdView != null) {
            // The periodic refresh is queued on the view, not mHandler, so it must be removed
            // separately.
            mNativeAdView.removeCallbacks(mLoadNativeRunnable);
        }
        if (mNativeAd != null) {
            mNativeAd.destroy();
        }
        mNativeAdView = null;
        super.onDestroy();
    }

    private void doOnResume() {
        if (mInited == false) {
            return;
        }
        mIsAdRefreshActive = true;

        // mNativeAdView exists only after a successful load, so an activity that never got an ad
        // schedules nothing here.
        if (mNativeAdView != null) {
            mNativeAdView.removeCallbacks(mLoadNativeRunnable);
            // Once more than five consecutive failures have stopped the retries, resuming reloads
            // at once; otherwise it waits 10 s.
            mNativeAdView.postDelayed(mLoadNativeRunnable, (mFailCount > 5) ? 0 : 10 * 1000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        doOnResume();
    }

    @Override
    protected void onPause() {
        if (mInited) {
            mIsAdRefreshActive = false;
        }
        super.onPause();
    }

    protected void initAd() {
        // Defers to mInitAdRunnable, which calls back into initAd once a type is set or the poll
        // limit is reached.
        if (Application.sAdSdkType == Application.AdSdkType.NONE) {
            mHandler.postDelayed(mInitAdRunnable, 500);
            mInitFailCount++;
            return;
        }

        if (mInited) {
            BDLog.i(TAG, "[Ads] initAd: already initialized!!");
            return;
        }

        BDLog.i(TAG, "[Ads] initAd, mNativeAdInited: " + mNativeAdInited);
        if (mNativeAdInited == false) { // initialize once
            mNativeAdInited = true;
            BDLog.writeFileI(TAG, "[Ads] initAd, MobileAds.initialize");
            RequestConfiguration configuration = new RequestConfiguration.Builder()
                    .setTestDeviceIds(Device.getTestDevIds())
                    .build();
            MobileAds.setRequestConfiguration(configuration);
            // Initialization runs asynchronously and its callback only logs; the loads below are
            // requested without waiting for it.
            MobileAds.initialize(this, initializationStatus -> {
                BDLog.i(TAG, "onInitializationComplete, status: " + initializationStatus);
            });
            MobileAds.setAppVolume(0.5f);
        }

        loadNativeAdForBanner();
        initInterstitialAd();

        if (mMyAdListener != null) {
            mMyAdListener.onAdInitFinished();
        }

        mInited = true;
    }

    /**
     * Consecutive native load failures; reset to zero by any successful load.
     */
    private int mFailCount = 0;

    private void loadNativeAdForBanner() {
        BDLog.i(TAG, "[Ads] loadNativeAdForBanner");
        // Builds a fresh AdLoader on every call, replacing the previous one.
        mAdmobAdLoader = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID")
                .forNativeAd(nativeAd -> {
                    BDLog.i(TAG, "[Ads] onAppInstallAdLoaded");
                    mFailCount = 0;
                    // Destroys the ad being replaced so only the latest one is held.
                    if (mNativeAd != null) {
                        mNativeAd.destroy();
                    }
                    mNativeAd = nativeAd;

                    // Clears the previous banner so mAdLayout holds one ad view at a time.
                    if (mAdLayout.getChildCount() > 0) {
                        mAdLayout.removeAllViews();
                    }
                    mNativeAdView = (NativeAdView) LayoutInflater.from(this).inflate(R.layout.ad_native_banner, null);
                    populateNativeAdViewForBanner(nativeAd, mNativeAdView);

                    mAdLayout.addView(mNativeAdView);
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ad_show);
                    mNativeAdView.startAnimation(animation);

                    // Removing first keeps one pending refresh on this view, so the next load
                    // comes 45 s after this ad arrived.
                    mNativeAdView.removeCallbacks(mLoadNativeRunnable);
                    mNativeAdView.postDelayed(mLoadNativeRunnable, NATIVE_AD_REFRESH_MILS);
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the failure by logging, altering the UI, and so on.
                        BDLog.i(TAG, "[Ads][Admob] onAdFailedToLoad, loadAdError: " + loadAdError);
                        BDLog.writeFileE(TAG, "[Ads][Admob] The previous native ad failed to load. Attempting to load another.");

                        // Backoff: failures 1 to 5 retry after 2, 4, 6, 8 and 10 s; the sixth
                        // stops retrying until the next resume.
                        mFailCount++;
                        if (mFailCount > 5) {
                            return;
                        }
                        mHandler.postDelayed(mLoadNativeRunnable, mFailCount * 2 * 1000);
                    }

                    @Override
                    public void onAdLoaded() {
                        BDLog.i(TAG, "[Ads][Admob] onAdLoaded");
                        mFailCount = 0;
                        super.onAdLoaded();
                    }
                })
                .build();

        // Asks for up to three ads; each one that arrives goes through the forNativeAd callback
        // and replaces the one before.
        mAdmobAdLoader.loadAds(new AdRequest.Builder().build(), 3);
    }

    /**
     * The inflated layout must contain the headline, call-to-action, icon and stars ids, since
     * those views are cast and used without null checks.
     */
    protected void populateNativeAdViewForBanner(NativeAd nativeAd, NativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));

        // Set other ad assets.

        // The headline is guaranteed to be in every NativeAd.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.

        if (adView.getBodyView() != null) {
            // Runs only when a body view is registered on adView; none is registered above.
            if (nativeAd.getBody() == null) {
                adView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            }
        }

        // Missing call-to-action text uses INVISIBLE so the button keeps its space, while a
        // missing icon or rating below uses GONE.
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        nativeAd.getExtras();

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        // The advertiser line is shown only when text exists; otherwise it keeps its layout
        // default.
        if (nativeAd.getAdvertiser() != null) {
            TextView adAdvertiser = adView.findViewById(R.id.ad_fb_subtitle);
            adAdvertiser.setVisibility(View.VISIBLE);
            adAdvertiser.setText(nativeAd.getAdvertiser());
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    protected void setUseInterstitialAd(boolean use) {
        mUseInterstitialAd = use;
    }

    protected void initInterstitialAd() {
        initInterstitialAd(null);
    }

    /**
     * Does nothing while an interstitial is held. A null listener keeps any listener stored
     * earlier.
     */
    protected void initInterstitialAd(AdListener interstitialAdListener) {
        if (mAdmobInterstitialAd != null) {
            BDLog.w(TAG, "[Ads] initInterstitialAd: failed due to already initialized!!");
            return;
        }

        if (interstitialAdListener != null) {
            mInterstitialAdListener = interstitialAdListener;
        }

        BDLog.i(TAG, "[Ads] initInterstitialAd");

        // admob
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                BDLog.i(TAG, "[Ads][Admob] onAdLoaded, interstitial");

                // Stored so showInterstitialAd can use it; the optional listener is told
                // afterwards.
                mAdmobInterstitialAd = interstitialAd;
                if (mInterstitialAdListener != null) {
                    mInterstitialAdListener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                BDLog.i(TAG, "[Ads][Admob] onAdFailedToLoad, interstitial, loadAdError: " + loadAdError);
                super.onAdFailedToLoad(loadAdError);
                mAdmobInterstitialAd = null;
                if (mInterstitialAdListener != null) {
                    mInterstitialAdListener.onAdFailedToLoad(loadAdError);
                }
            }
        });
    }

    /**
     * Returns false when no interstitial is loaded. On success it records the show time that
     * isTimeToShowIntAd later checks.
     */
    protected boolean showInterstitialAd() {
        boolean result = false;
        if (mAdmobInterstitialAd != null) {
            BDLog.i(TAG, "[Ads] showInterstitialAd show");
            mAdmobInterstitialAd.show(this);
            // A shown ad is used up, so the next initInterstitialAd loads a new one.
            mAdmobInterstitialAd = null;
            SettingPref.setLastIntAdShowTime(getApplicationContext());
            result = true;
        }
        return result;
    }

    /**
     * When allowed but nothing is loaded, starts a load so a later call can show an ad.
     */
    protected void showInterstitialAdIfOK() {
        if (canShowInterstitialAd() == false) {
            return;
        }

        if (showInterstitialAd() == false) {
            BDLog.i(TAG, "[Ads] showInterstitialAdIfOK: showInterstitialAd: ad is not loaded");
            initInterstitialAd();
        }
    }

    private boolean canShowInterstitialAd() {
        // Requires both no ads ticket and the preference timing check to pass.
        return SettingPref.hasNoAdsTicket(getApplicationContext()) == false &&
                SettingPref.isTimeToShowIntAd(getApplicationContext());
    }

    /**
     * Only hides views; mAdLayout stays GONE, so banners added by later refreshes remain hidden.
     */
    protected void hideAds() {
        BDLog.i(TAG, "[Ads] hideAds");

        if (mNativeAdView != null) {
            mNativeAdView.setVisibility(View.GONE);
        }
        if (mAdLayout != null) {
            mAdLayout.setVisibility(View.GONE);
        }
    }

    public NativeAdView getNativeAdView() {
        return mNativeAdView;
    }

    /**
     * Shared by both interstitial load callbacks; set only through initInterstitialAd(AdListener).
     */
    private AdListener mInterstitialAdListener = null;
}
