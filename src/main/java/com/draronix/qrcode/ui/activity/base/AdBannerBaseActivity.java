/*
 * Runs an activity base that starts the mobile ads SDK once consent allows, fills two banner slots
 * plus one popup native ad, and keeps refreshing them through mHandler while the activity is
 * resumed. initAd sets up the SDK and starts the first slot load and an interstitial load. Each
 * native load callback advances mAdCurrentIndex through slot 0, slot 1 and then the popup, and
 * posts mLoadBannerAdRunnable to fetch the next. After the popup it resets to 0 and waits 45
 * seconds. onPause stops the cycle, onResume restarts it, and onDestroy cancels pending work and
 * destroys the held ads.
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

import androidx.core.content.ContextCompat;

import com.draronix.qrcode.R;
import com.draronix.qrcode.ads.GoogleMobileAdsConsentManager;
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
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.bellatia.libjee.utils.BDMath;
import com.bellatia.libjee.utils.BDSystem;
import com.bellatia.libjee.utils.Device;

public abstract class AdBannerBaseActivity extends BaseActivity {
    private static final String TAG = "AdBannerBaseActivity";
    /**
     * Every delayed load, retry and init poll below is posted on this one handler, so onDestroy
     * can cancel them all with a single call.
     */
    private Handler mHandler = new Handler();
    private OnMyAdListener mMyAdListener;

    public void setOnMyAdListener(OnMyAdListener listener) {
        BDLog.i(TAG, "setOnMyAdListener");
        mMyAdListener = listener;
    }

    /**
     * Lets a subclass react to ads. onAdLoaded gets the slot index, 0 or 1, of a newly filled
     * banner slot. onAdInitFinished is called from initAd after the first loads have been started.
     */
    public interface OnMyAdListener {
        void onAdLoaded(int index);
        void onAdInitFinished();
    }

    /**
     * Pause of 45 seconds after a full cycle (two banner slots plus the popup) before the next
     * cycle starts.
     */
    private static final int NATIVE_AD_REFRESH_MILS = 45000;
    /**
     * Number of banner slots. When mAdCurrentIndex reaches this value, the popup ad is the one
     * being loaded.
     */
    public static final int AD_COUNT = 2;
    private AdLoader mAdmobAdLoader;
    protected InterstitialAd mAdmobInterstitialAd;
    /**
     * Makes the SDK configuration and MobileAds.initialize run at most once for each activity
     * instance, even if initAd is entered again.
     */
    protected boolean mNativeAdInited = false;
    protected NativeAd mPopupNativeAd;
    protected NativeAdView[] mNativeAdViews = new NativeAdView[AD_COUNT];
    private NativeAd[] mNativeAds = new NativeAd[AD_COUNT];
    protected boolean mUseInterstitialAd = false;
    /**
     * Set only at the end of an initAd pass that got past the SDK-type and consent checks. Until
     * then doOnResume and doOnPause do nothing.
     */
    private boolean mInited = false;
    /**
     * Starts true, so the first onResume after init does not restart the cycle. Only a pause
     * followed by a resume restarts it.
     */
    protected boolean mIsAdRefreshActive = true;
    /**
     * Position in the refresh cycle: 0 and 1 are banner slots, 2 is the popup ad, and 3 makes the
     * native callback wrap back to 0.
     */
    protected int mAdCurrentIndex;
    protected AdView[] mBannerAdViews = new AdView[AD_COUNT];

    private boolean mIsInitAdRunnableFinished = false;
    private int mInitFailCount = 0;
    /**
     * Polls until the Application sets an ad SDK type, then runs initAd and doOnResume once.
     * initAd posts this runnable itself when the type is still NONE.
     */
    private Runnable mInitAdRunnable = new Runnable() {
        @Override
        public void run() {
            BDLog.writeFileI(TAG, "[Ads] mInitAdRunnable, run, Application.sAdSdkType: " + Application.sAdSdkType);

            // Retries every 500 ms while the type is NONE. For example, ten tries take about 5
            // seconds before the fallback below is used.
            if (Application.sAdSdkType == Application.AdSdkType.NONE && mInitFailCount < 10) {
                mHandler.postDelayed(mInitAdRunnable, 500);
                ++mInitFailCount;
                return;
            }

            // After ten tries the type is forced to ADMOB, so initAd no longer reposts this
            // runnable.
            if (mInitFailCount >= 10) {
                BDLog.i(TAG, "[Ads] mInitAdRunnable, run, mInitFailCount: " + mInitFailCount + ", admob is sdk type");
                Application.sAdSdkType = Application.AdSdkType.ADMOB;
            }

            initAd();
            // Restarts the refresh cycle only if the activity was paused while init was pending.
            doOnResume();

            mIsInitAdRunnableFinished = true;
        }
    };

    /**
     * One refresh step. It is posted after each native load, after each failure as a retry, and
     * after a resume.
     */
    private Runnable mLoadBannerAdRunnable = () -> {
        if (mIsAdRefreshActive) {
            if (Application.sUseNativeAd) {
                loadNativeAdForBanner();
            } else {
                // The banner views already exist at this point, so loadBannerAd takes its
                // popup-only branch.
                mAdCurrentIndex = 0;
                loadBannerAd();
            }
        }
    };

    /**
     * Counts consecutive native load failures. A success resets it. Above 5, retries stop and
     * doOnResume reloads at once.
     */
    private int mFailCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Constants.updateComponentSize(getApplicationContext());
        // Fetched here so the consent check in initAd and the calls in doUmp have a manager to
        // use.
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Pending refresh runnables are removed before the ads are destroyed, so no scheduled load
        // runs on a finishing activity.
        mHandler.removeCallbacksAndMessages(null);
        for (int i = 0; i < AD_COUNT; ++i) {
            if (mBannerAdViews[i] != null) {
                mBannerAdViews[i].destroy();
            }
            if (mNativeAds[i] != null) {
                mNativeAds[i].destroy();
            }
        }
        if (mPopupNativeAd != null) {
            mPopupNativeAd.destroy();
        }
        super.onDestroy();
    }

    public void doOnResume() {
        BDLog.i(TAG, "[Ads] doOnResume for ad, mInited: " + mInited
                + ", mIsAdRefreshActive: " + mIsAdRefreshActive);
        // Acts only after init and only when a pause cleared the flag, so it does not start a
        // second chain beside one that is already running.
        if (mInited && !mIsAdRefreshActive) {
            mIsAdRefreshActive = true;
            mAdCurrentIndex = 0;
            mHandler.removeCallbacks(mLoadBannerAdRunnable);
            // The cycle restarts at slot 0 after 10 seconds. If more than five failures ended the
            // retry chain (for example mFailCount is 6), it restarts at once.
            mHandler.postDelayed(mLoadBannerAdRunnable, (mFailCount > 5 ? 0 : 10000));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        doOnResume();
    }

    public void doOnPause() {
        BDLog.i(TAG, "[Ads] doOnPause for ad");
        if (mInited) {
            mIsAdRefreshActive = false;
            mHandler.removeCallbacks(mLoadBannerAdRunnable);
        }
    }

    @Override
    protected void onPause() {
        // The flag is cleared before super.onPause, so callbacks that arrive during the pause do
        // not schedule new loads.
        doOnPause();
        super.onPause();
    }

    /**
     * Entry point that starts the SDK. The SDK-type and consent checks return early without
     * setting mInited, so a later call can still complete init.
     */
    protected void initAd() {
        // No SDK chosen yet, so it polls through mInitAdRunnable instead of loading.
        if (Application.sAdSdkType == Application.AdSdkType.NONE) {
            mHandler.postDelayed(mInitAdRunnable, 500);
            ++mInitFailCount;
            return;
        }

        if (mInited) {
            BDLog.writeFileI(TAG, "[Ads] initAd: already initialized!!");
            return;
        }

        if (googleMobileAdsConsentManager != null) {
            // When consent does not allow requests, it returns before mInited is set, so the
            // consent callback in doUmp can call initAd again.
            if (!googleMobileAdsConsentManager.canRequestAds()) {
                BDLog.writeFileI(TAG, "[Ads] initAds: ump consent is not allowed!!");
                return;
            }
        }

        BDLog.writeFileI(TAG, "[Ads] initAd, mNativeAdInited: " + mNativeAdInited);
        if (!mNativeAdInited) {
            mNativeAdInited = true;

            BDLog.writeFileI(TAG, "[Ads] initAd, MobileAds.initialize");

            RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                    .setTestDeviceIds(Device.getTestDevIds())
                    .build();
            // The test-device configuration is applied before initialize and before any load in
            // this class.
            MobileAds.setRequestConfiguration(requestConfiguration);
            MobileAds.initialize(this, status -> BDLog.writeFileI(TAG, "onInitializationComplete, status: " + status));
            MobileAds.setAppVolume(0.5f);
        }

        // The first fill starts with mAdCurrentIndex at 0, either as native slots or as classic
        // banner views.
        if (Application.sUseNativeAd) {
            loadNativeAdForBanner();
        } else {
            loadBannerAd();
        }

        initInterstitialAd();

        // The listener is told before mInited becomes true, while the loads above may still be in
        // flight.
        if (mMyAdListener != null) {
            mMyAdListener.onAdInitFinished();
        }

        // Init is marked finished only after loads were started, which enables pause and resume
        // handling.
        mInited = true;
    }

    private void loadBannerAd() {
        // A missing second view means the banner views were never built, so both are created and
        // loaded.
        if (mBannerAdViews[1] == null) {
            BDLog.writeFileI(TAG, "[Ads][Banner] loadBannerAd, load all");
            for (int i = 0; i < mBannerAdViews.length; ++i) {
                mBannerAdViews[i] = new AdView(this);

                mBannerAdViews[i].setAdSize(AdSize.SMART_BANNER);
                mBannerAdViews[i].setAdUnitId("ca-app-pub-0000000000000000/BANNER_AD_UNIT_ID");

                mBannerAdViews[i].setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));

                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                mBannerAdViews[i].loadAd(adRequest);

                // Both views share mAdCurrentIndex. The reported slot follows the order in which
                // the loads complete, not the view's array position.
                mBannerAdViews[i].setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();

                        if (mMyAdListener != null) {
                            mMyAdListener.onAdLoaded(mAdCurrentIndex);
                        }

                        mAdCurrentIndex++;

                        // Once both banners have loaded (the index reaches 2), the popup native ad
                        // is fetched next, but only while refresh is active.
                        if (mAdCurrentIndex == AD_COUNT) {
                            if (mIsAdRefreshActive) {
                                loadNativeAdForBanner();
                            }
                        }
                    }
                });
            }
        } else {
            // The views already exist, so the index jumps to the popup position and only the popup
            // native ad is reloaded.
            BDLog.writeFileI(TAG, "[Ads][Banner] loadBannerAd, load native only");
            if (mIsAdRefreshActive) {
                mAdCurrentIndex = AD_COUNT;
                loadNativeAdForBanner();
            }
        }
    }

    private void loadNativeAdForBanner() {
        BDLog.writeFileI(TAG, "[Ads][Native] loadNativeAdForBanner");

        String adUnitId;
        // Indexes 0 and 1 use the banner-style native unit. The popup position uses the popup
        // unit.
        if (mAdCurrentIndex < AD_COUNT) {
            adUnitId = "ca-app-pub-0000000000000000/NATIVE_BANNER_AD_UNIT_ID";
        } else {
            adUnitId = "ca-app-pub-0000000000000000/NATIVE_POPUP_AD_UNIT_ID";
        }

        mAdmobAdLoader = new AdLoader.Builder(AdBannerBaseActivity.this, adUnitId)
                .forNativeAd(nativeAd -> {
                    BDLog.writeFileI(TAG, "[Ads][Native] onUnifiedNativeAdLoaded, mAdCurrentIndex: " + mAdCurrentIndex);
                    // Any delivered ad ends the failure streak.
                    mFailCount = 0;

                    if (mAdCurrentIndex < AD_COUNT) {
                        if (mNativeAds[mAdCurrentIndex] != null) {
                            mNativeAds[mAdCurrentIndex].destroy();
                        }
                        // The previous ad in this slot is destroyed before being replaced, and a
                        // fresh view is inflated for the new one.
                        mNativeAds[mAdCurrentIndex] = nativeAd;
                        mNativeAdViews[mAdCurrentIndex] = (NativeAdView) LayoutInflater.from(AdBannerBaseActivity.this)
                                .inflate(R.layout.ad_native_banner, null);
                        populateNativeAdView(nativeAd, mNativeAdViews[mAdCurrentIndex]);

                        if (mMyAdListener != null) {
                            mMyAdListener.onAdLoaded(mAdCurrentIndex);
                        }
                    } else {
                        // The popup ad is only held here. A subclass shows it through
                        // populatePopupNativeAdView.
                        mPopupNativeAd = nativeAd;
                    }

                    // Example: 0 becomes 1 and 1 becomes 2, and both post the next load at once. 2
                    // becomes 3, which wraps to 0 and waits NATIVE_AD_REFRESH_MILS.
                    mAdCurrentIndex++;

                    // Any pending step is removed first, so only one refresh chain stays
                    // scheduled.
                    mHandler.removeCallbacks(mLoadBannerAdRunnable);
                    if (mAdCurrentIndex > AD_COUNT) {
                        mAdCurrentIndex = 0;
                        mHandler.postDelayed(mLoadBannerAdRunnable, NATIVE_AD_REFRESH_MILS);
                    } else {
                        mHandler.postDelayed(mLoadBannerAdRunnable, 0);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(final LoadAdError loadAdError) {
                        BDLog.i(TAG, "[Ads][Admob] onAdFailedToLoad, loadAdError: " + loadAdError);
                        BDLog.writeFileE(TAG, "[Ads][Admob] The previous native ad failed to load. Attempting to load another.");

                        // Linear backoff on the same index: waits of 2, 4, 6, 8 and 10 seconds,
                        // then the sixth failure stops retrying.
                        ++mFailCount;
                        if (mFailCount > 5) {
                            return;
                        }
                        mHandler.postDelayed(mLoadBannerAdRunnable, mFailCount * 2000);
                    }

                    @Override
                    public void onAdLoaded() {
                        BDLog.i(TAG, "[Ads][Admob] onAdLoaded");
                        mFailCount = 0;
                        super.onAdLoaded();
                    }
                })
                .build();

        // Up to three ads are requested. The forNativeAd callback runs once per delivered ad, so
        // one request can advance the index more than once.
        mAdmobAdLoader.loadAds(new AdRequest.Builder().build(), 3);
    }

    /**
     * Binds a native ad to an inflated banner layout. Asset views are registered first, then
     * filled, and setNativeAd is called last so the SDK binds them.
     */
    protected void populateNativeAdView(NativeAd nativeAd, NativeAdView nativeAdView) {
        nativeAdView.setMediaView(nativeAdView.findViewById(R.id.ad_media));
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
        nativeAdView.setBodyView(nativeAdView.findViewById(R.id.ad_body));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_app_icon));

        ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());

        // A missing body becomes INVISIBLE, which keeps its layout space. A missing icon below
        // becomes GONE and frees its space.
        if (nativeAdView.getBodyView() != null) {
            if (nativeAd.getBody() == null) {
                nativeAdView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                nativeAdView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) nativeAdView.getBodyView()).setText(nativeAd.getBody());
            }
        }

        if (nativeAd.getCallToAction() == null) {
            nativeAdView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        if (nativeAd.getIcon() == null) {
            nativeAdView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) nativeAdView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            nativeAdView.getIconView().setVisibility(View.VISIBLE);
        }

        nativeAd.getExtras();

        BDLog.i(TAG, "nativeAd.getAdvertiser(): " + nativeAd.getAdvertiser());
            // The advertiser subtitle is only ever shown here, never hidden. This holds because
            // each slot gets a freshly inflated view.
            if (nativeAd.getAdvertiser() != null) {
                TextView subtitle = nativeAdView.findViewById(R.id.ad_fb_subtitle);
                subtitle.setVisibility(View.VISIBLE);
                subtitle.setText(nativeAd.getAdvertiser());
                BDLog.i(TAG, "populateNativeAdView, getAdvertiser: " + nativeAd.getAdvertiser());
            }

        nativeAdView.setNativeAd(nativeAd);
    }

    /**
     * Builds a house ad in the native banner layout, for use where no network ad is available. It
     * returns null when the user holds a no-ads ticket.
     */
    protected View getBackupAdView() {
        BDLog.i(TAG, "getBackupAdView");
        if (SettingPref.hasNoAdsTicket(this)) {
            return null;
        }
        View adView = LayoutInflater.from(this)
                .inflate(R.layout.ad_native_banner, null);
        populateBackupAdView(adView);

        return adView;
    }

    /**
     * Picks one of three app names and fills the layout with matching string and drawable
     * resources. Taps on the icon or the button open that app's page.
     */
    private void populateBackupAdView(final View view) {
        String appname;
        boolean isInstalledCalc = BDSystem.isAppInstalled(this, "com.bellatia.calc");
        boolean isInstalledMusic = BDSystem.isAppInstalled(this, "com.draronix.music");
        boolean isInstalledVoice = BDSystem.isAppInstalled(this, "com.draronix.voice");

        // When none of the three packages is installed, the name is chosen at random. Any value
        // other than 0 or 1, including a negative remainder, falls to "voice".
        if (!isInstalledCalc && !isInstalledMusic && !isInstalledVoice) {
            final int rand = BDMath.randInt() % 3;
            switch (rand) {
                case 0:
                    appname = "calc";
                    break;
                case 1:
                    appname = "music";
                    break;
                case 2:
                default:
                    appname = "voice";
                    break;
            }
        } else {
            // Otherwise the first name not installed is used, in the order calc, music, voice. If
            // all three are installed, "voice" is used.
            if (!isInstalledCalc) {
                appname = "calc";
            } else if (!isInstalledMusic) {
                appname = "music";
            } else {
                appname = "voice";
            }
        }

        // Resource ids are looked up by name. For example, appname "music" resolves
        // backup_ad_music, backup_ad_music_desc and ico_music.
        int resId = Device.getResId("backup_ad_" + appname, R.string.class);
        int bodyResId = Device.getResId("backup_ad_" + appname + "_desc", R.string.class);

        int drawableResId = Device.getResId("ico_" + appname, R.drawable.class);

        final ImageView iconView = view.findViewById(R.id.ad_app_icon);

        TextView headlineTextView = view.findViewById(R.id.ad_headline);
        TextView bodyTextView = view.findViewById(R.id.ad_body);
        final Button callToActionButton = view.findViewById(R.id.ad_call_to_action);

        bodyTextView.setVisibility(View.VISIBLE);

        iconView.setImageResource(drawableResId);
        headlineTextView.setText(resId);

        bodyTextView.setText(bodyResId);

        callToActionButton.setText(R.string.backup_ad_action);

        // The name is copied into a final local so the click lambdas can capture it.
        final String finalAppname = appname;
        iconView.setOnClickListener(v -> Application.gotoAppPage(AdBannerBaseActivity.this, finalAppname));

        callToActionButton.setOnClickListener(v -> Application.gotoAppPage(AdBannerBaseActivity.this, finalAppname));
    }

    /**
     * Fills the popup layout the same way as populateNativeAdView, and adds star rating, price and
     * store fields plus the row that groups price and store.
     */
    protected void populatePopupNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        // These views are registered before setNativeAd at the end, so the SDK binds them with the
        // other assets.
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));

        final ViewGroup priceStoreLayout = adView.findViewById(R.id.ad_price_store_layout);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        if (adView.getBodyView() != null) {
            if (nativeAd.getBody() == null) {
                adView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            }
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        nativeAd.getExtras();

        boolean hasStar = false;
        boolean hasPriceOrStore = false;
        Double rating = nativeAd.getStarRating();

        // A null rating or a rating of 0 hides the stars. hasStar records whether they are shown,
        // for the subtitle rule below.
        if (rating == null || rating == 0) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(rating.floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
            hasStar = true;
        }

        String price = nativeAd.getPrice();
        if (price == null || price.length() == 0) {
            adView.getPriceView().setVisibility(View.GONE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(price);
            hasPriceOrStore = true;
        }

        String store = nativeAd.getStore();
        if (store == null || store.length() == 0) {
            adView.getStoreView().setVisibility(View.GONE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            // A store value that contains the Play Store host is shown as the label "Google Play".
            // Other values are shown as given.
            if (store.contains("play.google.com")) {
                store = "Google Play";
            }
            ((TextView) adView.getStoreView()).setText(store);
            hasPriceOrStore = true;
        }

        // The whole price and store row is hidden when both are empty.
        if (!hasPriceOrStore) {
            priceStoreLayout.setVisibility(View.GONE);
        } else {
            // The separator dot appears only when both price and store are non-empty. For example,
            // price "$0.99" with no store hides the dot.
            if (price == null || store == null || price.length() == 0 || store.length() == 0) {
                adView.findViewById(R.id.ad_price_store_dot).setVisibility(View.GONE);
            } else {
                adView.findViewById(R.id.ad_price_store_dot).setVisibility(View.VISIBLE);
            }
        }

        if (nativeAd.getAdvertiser() != null) {
            // The advertiser fills the gap when stars or the price and store row are missing. For
            // example, a rating of 4.5 with no price or store shows the subtitle.
            if (!hasStar || !hasPriceOrStore) {
                TextView subtitle = adView.findViewById(R.id.ad_fb_subtitle);
                subtitle.setVisibility(View.VISIBLE);
                subtitle.setText(nativeAd.getAdvertiser());
                BDLog.i(TAG, "populatePopupNativeAdView, getAdvertiser: " + nativeAd.getAdvertiser());
            }
        }

        // setNativeAd comes after every asset view has been registered and filled.
        adView.setNativeAd(nativeAd);
    }

    protected void setUseInterstitialAd(boolean value) {
        mUseInterstitialAd = value;
    }

    /**
     * Keeps any listener passed earlier, because the overload below replaces it only with a
     * non-null value.
     */
    protected void initInterstitialAd() {
        initInterstitialAd(null);
    }

    protected void initInterstitialAd(AdListener adListener) {
        // A loaded ad is kept. A new load starts only after a failure or a show left this null.
        if (mAdmobInterstitialAd != null) {
            BDLog.w(TAG, "[Ads][Interstitial] initInterstitialAd: failed due to already initialized!!");
            return;
        }

        // A null argument leaves the stored listener in place, so repeated loads keep reporting to
        // the same caller.
        if (adListener != null) {
            mInterstitialAdListener = adListener;
        }

        BDLog.writeFileI(TAG, "[Ads][Interstitial] initInterstitialAd");

        String adUnitId = "ca-app-pub-0000000000000000/INTERSTITIAL_AD_UNIT_ID";

        InterstitialAd.load(this, adUnitId, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        BDLog.i(TAG, "[Ads][Admob] onAdLoaded, interstitial");

                        // The loaded ad is stored for showInterstitialAd and the stored listener
                        // is notified.
                        mAdmobInterstitialAd = interstitialAd;
                        if (mInterstitialAdListener != null) {
                            mInterstitialAdListener.onAdLoaded();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        BDLog.i(TAG, "[Ads][Admob] onAdFailedToLoad, interstitial, loadAdError: " + loadAdError);
                        super.onAdFailedToLoad(loadAdError);
                        // After a failure the field stays null, so a later initInterstitialAd
                        // starts a new load.
                        mAdmobInterstitialAd = null;
                        if (mInterstitialAdListener != null) {
                            mInterstitialAdListener.onAdFailedToLoad(loadAdError);
                        }
                    }
                });
    }

    /**
     * Receives load results from every interstitial load started by initInterstitialAd.
     */
    private AdListener mInterstitialAdListener = null;

    /**
     * Returns true only when a loaded ad was shown. It records the show time, which
     * canShowInterstitialAd checks later.
     */
    protected boolean showInterstitialAd() {
        boolean shown = false;

        if (mAdmobInterstitialAd != null) {
            BDLog.writeFileI(TAG, "[Ads][Interstitial] showInterstitialAd show");
            mAdmobInterstitialAd.show(this);
            // A shown ad is used up, so the next initInterstitialAd loads a new one.
            mAdmobInterstitialAd = null;
            shown = true;
            SettingPref.setLastIntAdShowTime(getApplicationContext());
        }

        return shown;
    }

    /**
     * Shows an interstitial only when canShowInterstitialAd allows it. If none is loaded, it
     * starts a load so a later call can show one.
     */
    protected void showInterstitialAdIfOK() {
        boolean okToTry = canShowInterstitialAd();
        if (!okToTry) {
            return;
        }

        boolean adIsLoaded = showInterstitialAd();
        if (!adIsLoaded) {
            BDLog.writeFileI(TAG, "[Ads][Interstitial] showInterstitialAdIfOK: showInterstitialAd: ad is not loaded");
            initInterstitialAd();
        }
    }

    /**
     * Requires both that no no-ads ticket is held and that SettingPref reports enough time has
     * passed since the last show.
     */
    private boolean canShowInterstitialAd() {
        return  (!SettingPref.hasNoAdsTicket(getApplicationContext()) &&
                SettingPref.isTimeToShowIntAd(getApplicationContext()));
    }

    protected GoogleMobileAdsConsentManager googleMobileAdsConsentManager = null;

    /**
     * Requests consent asynchronously and also tries initAd right away. Once mInited is set, the
     * second of the two initAd calls returns early.
     */
    protected void doUmp() {
        googleMobileAdsConsentManager.gatherConsent(
                AdBannerBaseActivity.this,
                consentError -> {
                    if (consentError != null) {
                        // Consent not obtained in current session.
                        BDLog.w(TAG, String.format("gatherConsent, %s: %s", consentError.getErrorCode(), consentError.getMessage()));
                    }

                    // Init runs from the callback only when consent now allows requests. Otherwise
                    // ads stay uninitialized.
                    if (googleMobileAdsConsentManager.canRequestAds()) {
                        initAd();
                    }
                });

        // Try loading ads with consent obtained in a previous session.
        if (googleMobileAdsConsentManager.canRequestAds()) {
            initAd();
        }
    }
}
