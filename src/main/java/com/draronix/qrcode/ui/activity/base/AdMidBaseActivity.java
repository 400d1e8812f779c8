/*
 * Sets up AdMob for a mid-screen ad slot and an interstitial ad, and builds a local house ad view
 * as a fallback. Subclasses call initAd, which waits for Application.sAdSdkType to leave NONE
 * (polling every 500 ms, up to ten tries), initializes MobileAds once, loads either a native ad or
 * a medium-rectangle banner depending on Application.sUseNativeAd, and starts an interstitial
 * load. Native ads are reloaded through one shared Handler: 45 s after a success, or with a
 * growing back-off after failures. A refresh that fires while the activity is paused is dropped.
 * Subclasses learn of loads through OnMyAdListener and place the protected ad view fields
 * themselves.
 */
package com.draronix.qrcode.ui.activity.base;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.bellatia.libjee.utils.BDMath;
import com.bellatia.libjee.utils.BDSystem;
import com.bellatia.libjee.utils.Device;

public abstract class AdMidBaseActivity extends BaseActivity {
    private static final String TAG = "AdMidBaseActivity";

    /**
     * Delay between a successful native ad load and the next refresh, 45,000 ms.
     */
    private static final int NATIVE_AD_REFRESH_MILS = 45 * 1000;

    /**
     * Bound to the looper of the thread that creates the activity. It runs the init retry, native
     * refresh and back-off runnables, and onDestroy clears every one of them.
     */
    private Handler mHandler = new Handler();
    private AdLoader mAdmobAdLoader;
    /**
     * Optional subscriber to init and load events; null checks guard every call.
     */
    private OnMyAdListener mMyAdListener;

    /**
     * This is an instance field, so the MobileAds setup below runs once per activity instance, not
     * once per process.
     */
    protected boolean mNativeAdInited = false;
    protected boolean mUseInterstitialAd = false;
    /**
     * Becomes true at the end of a successful initAd. It blocks a second init and gates the pause
     * and resume refresh logic.
     */
    private boolean mInited = false;

    /**
     * onAdInitFinished fires at the end of initAd; onAdLoaded fires after each banner or native ad
     * load.
     */
    public interface OnMyAdListener {
        void onAdLoaded();
        void onAdInitFinished();
    }

    /**
     * Set this before initAd, since onAdInitFinished only reaches the listener present when initAd
     * completes.
     */
    public void setOnMyAdListener(OnMyAdListener listener) {
        BDLog.i(TAG, "setOnMyAdListener");
        mMyAdListener = listener;
    }

    // ads
    protected AdView mMidBannerAdView;
    /**
     * Replaced by a newly inflated view on each native ad load and cleared in onDestroy.
     */
    protected NativeAdView mMidNativeAdView;
    /**
     * Kept so the current native ad can be destroyed when a newer one replaces it or the activity
     * ends.
     */
    private NativeAd mMidNativeAd;
    /**
     * Checked by mLoadNativeRunnable; after init, onPause clears it and doOnResume sets it again.
     */
    private boolean mIsAdRefreshActive = true;

    // admob interstitial ad
    protected InterstitialAd mAdmobInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recomputes the shared component sizes in Constants on every activity creation.
        Constants.updateComponentSize(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Drops pending runnables first, so no reload or init retry runs against a destroyed
        // activity.
        mHandler.removeCallbacksAndMessages(null);
        if (mMidBannerAdView != null) {
            mMidBannerAdView.destroy();
        }
        if (mMidNativeAd != null) {
            mMidNativeAd.destroy();
        }
        mMidNativeAdView = null;
        super.onDestroy();
    }

    /**
     * Restarts native refresh after a resume, or right after a delayed init. It reloads after 10
     * s, or at once when mFailCount is above 5, because the failure back-off has stopped
     * scheduling retries by then. Removing the runnable first leaves one pending refresh.
     */
    private void doOnResume() {
        if (mInited == true) {
            mIsAdRefreshActive = true;
            if (Application.sUseNativeAd == true) {
                mHandler.removeCallbacks(mLoadNativeRunnable);
                mHandler.postDelayed(mLoadNativeRunnable, (mFailCount > 5) ? 0 : 10 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        doOnResume();
    }

    @Override
    protected void onPause() {
        // Before init nothing is scheduled, so the flag is left untouched.
        if (mInited == true) {
            mIsAdRefreshActive = false;
        }
        super.onPause();
    }

    private boolean mIsInitAdRunnableFinished = false;
    /**
     * Counts the 500 ms waits for the ad SDK type; both initAd and the retry runnable increment
     * it.
     */
    private int mInitFailCount = 0;
    /**
     * Re-posts itself every 500 ms while the SDK type is NONE. Example: initAd sees NONE and sets
     * the count to 1. Runs one to nine each re-post and raise it, reaching 10. Run ten falls
     * through and forces ADMOB, about 5 s in total, so initAd cannot hand off again.
     */
    private Runnable mInitAdRunnable = new Runnable() {
        @Override
        public void run() {
            BDLog.i(TAG, "mInitAdRunnable, run, Application.sAdSdkType: " + Application.sAdSdkType);
            if (Application.sAdSdkType == Application.AdSdkType.NONE) {
                if (mInitFailCount < 10) {
                    mHandler.postDelayed(this, 500);
                    mInitFailCount++;
                    return;
                }
            }

            // Reached with a count of 10 only when the wait ran out; a type set earlier leaves the
            // count below 10 and is kept.
            if (mInitFailCount >= 10) {
                BDLog.i(TAG, "mInitAdRunnable, run, mInitFailCount: " + mInitFailCount + ", admob is sdk type");
                Application.sAdSdkType = Application.AdSdkType.ADMOB;
            }

            initAd();
            // Init may finish only after onResume has already passed, so the resume step is
            // replayed here to start native refresh.
            doOnResume();

            mIsInitAdRunnableFinished = true;

        }
    };

    /**
     * When the SDK type is still unknown, this hands off to the retry runnable, which calls initAd
     * again later. Calls made after a successful init return early.
     */
    protected void initAd() {
        if (Application.sAdSdkType == Application.AdSdkType.NONE) {
            mHandler.postDelayed(mInitAdRunnable, 500);
            mInitFailCount++;
            return;
        }

        if (mInited == true) {
            BDLog.i(TAG, "[Ads] initAd: already initialized!!");
            return;
        }

        BDLog.i(TAG, "[Ads] initAd, mNativeAdInited: " + mNativeAdInited);

        // MobileAds setup runs once per instance: test device ids from Device are registered
        // first, then the SDK is initialized and ad audio volume is halved.
        if (mNativeAdInited == false) {
            mNativeAdInited = true;

            BDLog.writeFileI(TAG, "[Ads] initAd, MobileAds.initialize");

            RequestConfiguration configuration =
                    new RequestConfiguration.Builder()
                            .setTestDeviceIds(Device.getTestDevIds())
                            .build();
            MobileAds.setRequestConfiguration(configuration);

            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    BDLog.i(TAG, "onInitializationComplete, status: " + initializationStatus);
                }
            });

            MobileAds.setAppVolume(0.5f);
        }

        // The mid slot uses a single format: native when Application.sUseNativeAd is set,
        // otherwise a 300x250 banner.
        if (Application.sUseNativeAd == true) {
            loadNativeAdForBanner();
        } else {
            loadBannerAd();
        }

        initInterstitialAd();

        if (mMyAdListener != null) {
            mMyAdListener.onAdInitFinished();
        }

        // Set last, so OnMyAdListener.onAdInitFinished still sees mInited as false.
        mInited = true;
    }

    /**
     * Creates a new medium-rectangle AdView and starts its load. A success only forwards to
     * OnMyAdListener; the subclass takes mMidBannerAdView and places it.
     */
    private void loadBannerAd() {
        BDLog.i(TAG, "[Ads] loadBannerAd");

        mMidBannerAdView = new AdView(this);
        mMidBannerAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        mMidBannerAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

        AdRequest adRequest = new AdRequest.Builder().build();
        mMidBannerAdView.loadAd(adRequest);
        mMidBannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                if (mMyAdListener != null) {
                    mMyAdListener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                BDLog.i(TAG, "[Ads][Admob] onAdFailedToLoad, banner, loadAdError: " + loadAdError);
                // An unfilled banner is not handed out, so the screen keeps its house ad.
                mMidBannerAdView = null;
            }
        });
    }

    /**
     * A refresh that fires while mIsAdRefreshActive is false ends the chain, so doOnResume has to
     * restart it.
     */
    private Runnable mLoadNativeRunnable = () -> {
        if (mIsAdRefreshActive == false) {
            return;
        }

        loadNativeAdForBanner();
    };

    /**
     * Consecutive native load failures; any successful load resets it to 0.
     */
    private int mFailCount = 0;
    /**
     * Builds a new AdLoader on each call. Every delivered ad destroys the previous one, renders
     * into a fresh ad_native_scan_result view and schedules a refresh in 45 s. A failure retries
     * after mFailCount * 2 s: 2 s after the first and 10 s after the fifth. The sixth failure
     * stops retrying until doOnResume reloads at once.
     */
    private void loadNativeAdForBanner() {
        BDLog.i(TAG, "[Ads] loadNativeAdForBanner");

        mAdmobAdLoader = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(final NativeAd unifiedNativeAd) {
                        BDLog.i(TAG, "[Ads] onAppInstallAdLoaded");
                        mFailCount = 0;
                        if (mMidNativeAd != null) {
                            mMidNativeAd.destroy();
                        }
                        mMidNativeAd = unifiedNativeAd;

                        LayoutInflater inflater = LayoutInflater.from(AdMidBaseActivity.this);
                        // Inflated without a parent; the subclass attaches it to its layout.
                        mMidNativeAdView = (NativeAdView)inflater.inflate(R.layout.ad_native_scan_result, null);
                        populateNativeAdView(unifiedNativeAd, mMidNativeAdView);

                        // Removed first, so a pending back-off retry and this refresh don't run as
                        // two chains.
                        mHandler.removeCallbacks(mLoadNativeRunnable);
                        mHandler.postDelayed(mLoadNativeRunnable, NATIVE_AD_REFRESH_MILS);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        BDLog.i(TAG, "[Ads][Admob] onAdFailedToLoad, loadAdError: " + loadAdError);
                        BDLog.writeFileE(TAG, "[Ads][Admob] The previous native ad failed to load. Attempting to load another.");
                        mFailCount++;
                        if (mFailCount > 5) {
                            return;
                        }
                        mHandler.postDelayed(mLoadNativeRunnable, (mFailCount * 2000));
                    }

                    @Override
                    public void onAdLoaded() {
                        BDLog.i(TAG, "[Ads][Admob] onAdLoaded");
                        mFailCount = 0;
                        super.onAdLoaded();

                        if (mMyAdListener != null) {
                            mMyAdListener.onAdLoaded();
                        }
                    }
                })
                .build();

        // Up to three ads may arrive, and each passes through onNativeAdLoaded and replaces the
        // last.
        int maxLoadCount = 3;
        mAdmobAdLoader.loadAds(new AdRequest.Builder().build(), maxLoadCount);

    }

    /**
     * Binds the ad's assets into the ad_native_scan_result views and hides views for assets the ad
     * lacks. It then calls setNativeAd, which also fills the media view. The layout must contain
     * every id looked up here.
     */
    protected void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        // Image media keeps its aspect ratio by letting the ImageView adjust its bounds.
        mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

            @Override
            public void onChildViewRemoved(View parent, View child) {

            }

            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof ImageView) {
                    ImageView imageView = (ImageView)child;
                    imageView.setAdjustViewBounds(true);
                }
            }
        });

        // Set the media view. Media content will be automatically populated in the media view once
        // adView.setNativeAd() is called.
        adView.setMediaView(mediaView);

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));

        ViewGroup priceStoreLayout = adView.findViewById(R.id.ad_price_store_layout);

        // The headline is guaranteed to be in every NativeAd.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.
        if (adView.getBodyView() != null) {
            // A missing body uses INVISIBLE and keeps its space, while missing icon, stars, price
            // and store use GONE.
            if (nativeAd.getBody() == null) {
                adView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            }
        }

        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.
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

        Double starRating = nativeAd.getStarRating();
        boolean bShowedStar = false;
        // A zero rating is treated the same as a missing one.
        if (starRating == null || starRating == 0.0) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(starRating.floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
            bShowedStar = true;
        }

        boolean bShowedPrice = false;
        String price = nativeAd.getPrice();
        if (price == null || price.length() == 0) {
            adView.getPriceView().setVisibility(View.GONE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(price);
            bShowedPrice = true;
        }

        boolean bShowedStore = false;
        String store = nativeAd.getStore();
        if (store == null || store.length() == 0) {
            adView.getStoreView().setVisibility(View.GONE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            // Any store value containing play.google.com is shown as the plain label Google Play.
            if (store.contains("play.google.com") == true) {
                store = "Google Play";
            }
            ((TextView) adView.getStoreView()).setText(store);
            bShowedStore = true;
        }

        // The whole price and store row goes when both are missing, and the separator dot shows
        // only when both have text.
        if (bShowedStore == false && bShowedPrice == false) {
            priceStoreLayout.setVisibility(View.GONE);
        } else {
            if (price != null && store != null && price.length() != 0 && store.length() != 0) {
                adView.findViewById(R.id.ad_price_store_dot).setVisibility(View.VISIBLE);
            } else {
                adView.findViewById(R.id.ad_price_store_dot).setVisibility(View.GONE);
            }
        }

        // The advertiser line appears when the stars or the whole price and store row are missing.
        // Example: a rated ad with no price and no store still shows its advertiser.
        if (nativeAd.getAdvertiser() != null) {
            if (bShowedStar == false || (bShowedStore == false && bShowedPrice == false)) {
                TextView fbSubtitleTextView = adView.findViewById(R.id.ad_fb_subtitle);
                fbSubtitleTextView.setVisibility(View.VISIBLE);
                fbSubtitleTextView.setText(nativeAd.getAdvertiser());
                BDLog.i(TAG, "populateNativeAdView, getAdvertiser: " + nativeAd.getAdvertiser());
            }
        }

        adView.setNativeAd(nativeAd);
    }

    /**
     * Returns a house ad view in the same layout as the native ad, or null when
     * SettingPref.hasNoAdsTicket is true; callers must handle null.
     */
    protected View getBackupAdView() {
        BDLog.i(TAG, "getBackupAdView");

        if (SettingPref.hasNoAdsTicket(AdMidBaseActivity.this) == true) {
            return null;
        }

        LayoutInflater inflater = LayoutInflater.from(AdMidBaseActivity.this);
        View backupAdView = inflater.inflate(R.layout.ad_native_scan_result, null);
        populateBackupAdView(backupAdView);

        return backupAdView;
    }

    /**
     * Promotes one of three sibling apps: a random one when none is installed, otherwise the first
     * not installed in the order calc, music, voice. When all three are installed it falls back to
     * voice. The suffix builds names such as backup_ad_calc, backup_ad_calc_desc and ico_calc, so
     * each suffix needs those resources.
     */
    private void populateBackupAdView(View v) {
        boolean isCalcInstalled = BDSystem.isAppInstalled(AdMidBaseActivity.this, "com.bellatia.calc");
        boolean isMusicInstalled = BDSystem.isAppInstalled(AdMidBaseActivity.this, "com.draronix.music");
        boolean isVoiceInstalled = BDSystem.isAppInstalled(AdMidBaseActivity.this, "com.draronix.voice");
        String packageStrPostfix = "";

        if (isCalcInstalled == false && isMusicInstalled == false && isVoiceInstalled == false) {
            switch (BDMath.randInt() % 3) {
                case 0: packageStrPostfix = "calc"; break;
                case 1: packageStrPostfix = "music"; break;
                default: packageStrPostfix = "voice"; break;
            }
        } else {
            if (isCalcInstalled == false) {
                packageStrPostfix = "calc";
            } else if (isMusicInstalled == false) {
                packageStrPostfix = "music";
            } else {
                packageStrPostfix = "voice";
            }
        }

        // Final copy of the suffix for the click lambdas.
        final String pkgStrPostfix = packageStrPostfix;

        int titleStrId = Device.getResId("backup_ad_" + packageStrPostfix, R.string.class);
        int descStrId = Device.getResId("backup_ad_" + packageStrPostfix + "_desc", R.string.class);
        int iconId = Device.getResId("ico_" + packageStrPostfix, R.drawable.class);

        ImageView appIconView = v.findViewById(R.id.ad_app_icon);
        TextView headlineView = v.findViewById(R.id.ad_headline);
        RatingBar starsView = v.findViewById(R.id.ad_stars);
        TextView priceView = v.findViewById(R.id.ad_price);
        TextView storeView = v.findViewById(R.id.ad_store);
        Button ctaView = v.findViewById(R.id.ad_call_to_action);
        TextView bodyView = v.findViewById(R.id.ad_body);

        // Rating, price and store text are fixed values, not read from any ad.
        appIconView.setImageResource(iconId);
        headlineView.setText(titleStrId);
        starsView.setRating(4.5f);
        priceView.setText(R.string.backup_ad_free);
        storeView.setText(R.string.backup_ad_googleplay);
        ctaView.setText(R.string.backup_ad_action);
        bodyView.setText(descStrId);

        // Only the icon and the call-to-action button open the promoted app's page.
        appIconView.setOnClickListener((v1) -> Application.gotoAppPage(AdMidBaseActivity.this, pkgStrPostfix));
        ctaView.setOnClickListener((v1) -> Application.gotoAppPage(AdMidBaseActivity.this, pkgStrPostfix));
    }

    /**
     * Keeps the listener from the first initInterstitialAd call that passed one; later calls with
     * null keep it.
     */
    private AdListener mInterstitialAdListener = null;

    protected void setUseInterstitialAd(boolean use) {
        mUseInterstitialAd = use;
    }

    protected void initInterstitialAd() {
        initInterstitialAd(null);
    }

    /**
     * Starts one interstitial load unless an ad is already held. On failure the field stays null,
     * so the next showInterstitialAdIfOK retries the load.
     */
    protected void initInterstitialAd(AdListener adListener) {
        if (mAdmobInterstitialAd != null) {
            BDLog.w(TAG, "[Ads] initInterstitialAd: failed due to already initialized!!");
            return;
        }

        if (adListener != null) {
            mInterstitialAdListener = adListener;
        }

        BDLog.i(TAG, "[Ads] initInterstitialAd");

        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                BDLog.i(TAG, "[Ads][Admob] onAdLoaded, interstitial");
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
     * Records the show time in SettingPref, which feeds the pacing check. Returns false when no ad
     * is loaded yet.
     */
    protected boolean showInterstitialAd() {
        boolean isShown = false;
        if (mAdmobInterstitialAd != null) {
            BDLog.i(TAG, "[Ads] showInterstitialAd show");
            mAdmobInterstitialAd.show(AdMidBaseActivity.this);
            // A shown ad is used up, so the next initInterstitialAd loads a new one.
            mAdmobInterstitialAd = null;
            SettingPref.setLastIntAdShowTime(getApplicationContext());

            isShown = true;
        }

        return isShown;
    }

    /**
     * When no ad is loaded, this call only starts a load and shows nothing, so a later call can
     * show it.
     */
    protected void showInterstitialAdIfOK() {
        if (canShowInterstitialAd() == false) {
            return;
        }

        boolean isShown = showInterstitialAd();
        if (isShown == false) {
            BDLog.i(TAG, "[Ads] showInterstitialAdIfOK: showInterstitialAd: ad is not loaded");
            initInterstitialAd();
        }
    }

    /**
     * Both the no-ads flag and SettingPref.isTimeToShowIntAd must allow it.
     */
    protected boolean canShowInterstitialAd() {
        if (SettingPref.hasNoAdsTicket(getApplicationContext()) == true) {
            return false;
        }

        if (SettingPref.isTimeToShowIntAd(getApplicationContext()) == false) {
            return false;
        }

        return true;
    }

    /**
     * Hides only the native view; a banner in mMidBannerAdView is left as it is.
     */
    protected void hideAds() {
        BDLog.i(TAG, "[Ads] hideAds");

        if (mMidNativeAdView != null) {
            mMidNativeAdView.setVisibility(View.GONE);
        }
    }
}
