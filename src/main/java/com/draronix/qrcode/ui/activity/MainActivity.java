/*
 * Hosts the app's four-page main screen: scan, history, create and settings pages in a ViewPager,
 * with a bottom TabLayout and a Toolbar whose title and icon follow the selected page. Pages are
 * built lazily by BottomNavigationViewAdapter into mPageViews, so every page getter can return
 * null until that page exists. Ad callbacks, page selection and page creation all attach ad views
 * to the history and create pages. Remote config, the no-ads ticket in SettingPref and billing
 * callbacks decide whether ads run, and back presses may pass through a rate-us popup or an exit
 * dialog with a native ad.
 */
package com.draronix.qrcode.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.prefs.SettingPref;
import com.draronix.qrcode.ui.activity.base.AdBannerBaseActivity;
import com.draronix.qrcode.ui.activity.base.BillingAdBannerBaseActivity;
import com.draronix.qrcode.ui.adapter.BottomNavigationViewAdapter;
import com.draronix.qrcode.ui.view.CreatePageView;
import com.draronix.qrcode.ui.view.HistoryPageView;
import com.draronix.qrcode.ui.view.ScanPageView;
import com.draronix.qrcode.ui.view.SettingsPageView;
import com.draronix.qrcode.ui.view.base.BasePageView;
import com.draronix.qrcode.utils.Application;
import com.draronix.qrcode.utils.CrashlyticsHelper;
import com.draronix.qrcode.utils.FeedbackPopupUtils;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.bellatia.libjee.ui.BDDialog;

public class MainActivity extends BillingAdBannerBaseActivity {
	private static final String TAG = "MainActivity";
	private Toolbar mToolbar;
	private TabLayout mNaviTabLayout;
	private ViewPager mViewPager;
	private SparseArray<View> mPageViews;
	private BottomNavigationViewAdapter mBottomNaviViewAdapter;
	/**
	 * One flag per ad index, set in onAdLoaded and read in onPageSelected, so a page shown after
	 * its ad loaded can still receive it.
	 */
	private final boolean[] mAdLoaded = new boolean[AD_COUNT];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// A restore bundle holding "state_saved" skips the run count, so only launches without
		// that key count as a new run.
		if (savedInstanceState == null || !savedInstanceState.containsKey("state_saved")) {
			SettingPref.increaseRunCount(getApplicationContext());
		}

		// An install time of 0 means none is stored yet, so it is written once, on the first
		// launch.
		if (SettingPref.getInstallTime(getApplicationContext()) == 0) {
			SettingPref.setInstallTime(getApplicationContext());
		}

		mToolbar = findViewById(R.id.toolbar);
		if (mToolbar == null) {
			throw new IllegalStateException("Layout is required to include a Toolbar with id " + "'toolbar'");
		}
		setSupportActionBar(mToolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Request code 1 is the one onRequestPermissionsResult checks for the camera result.
		int requestCode = 1;
		ActivityCompat.requestPermissions(this, new String[]{
				Manifest.permission.CAMERA
		}, requestCode);

		// Ad setup runs only without a no-ads ticket; the listener is registered before initAd()
		// is called.
		if (!SettingPref.hasNoAdsTicket(getApplicationContext())) {
			doUmp();

			setOnMyAdListener(new AdBannerBaseActivity.OnMyAdListener() {
				@Override
				public void onAdInitFinished() {
					BDLog.writeFileI(TAG, "[Ads] onAdInitFinished");
				}

				@Override
				public void onAdLoaded(int index) {
					BDLog.writeFileI(TAG, "[Ads] onAdLoaded: " + index
							+ ", mBannerAdViews[index]: " + mBannerAdViews[index]);
					mAdLoaded[index] = true;

					// The refresh flag is cleared only when ad index 1 loads while the scan page
					// (position 0) is showing.
					if (mViewPager.getCurrentItem() == 0
							&& index == 1) {
						mIsAdRefreshActive = false;
					}

					// Ad index i belongs to page i + 1: index 0 goes to history (1), index 1 to
					// create (2). A page not yet built is null and is skipped here; onPageSelected
					// attaches the ad once it exists.
					BasePageView pageView = getPageView(index + 1);
					if (pageView != null) {
						pageView.setAdView(Application.sUseNativeAd ? mNativeAdViews[index] :
								mBannerAdViews[index]);
					}
				}
			});

			initAd();
		}

		mViewPager = findViewById(R.id.viewpager);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Starts at 0 to match the scan page shown first; each branch below compares it with
			// the new position.
			private int mOldPosition = 0;

			@Override
			public void onPageScrollStateChanged(int state) {
				// Do nothing
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Do nothing
			}

			@Override
			public void onPageSelected(int position) {
				BDLog.writeFileI(TAG, "onPageSelected: " + position);

				// ViewPager calls this only on a change, so an old position of 0 means the scan
				// page is being left.
				if (mOldPosition == 0 && getScanPageView() != null) {
					getScanPageView().onPause();
				}

				if (mOldPosition != 0 && position == 0 && getScanPageView() != null) {
					getScanPageView().onResume();
				}

				// Leaving the history page ends any selection action mode so it does not stay open
				// on another page.
				if (mOldPosition == 1 && position != 1 && getHistoryPageView() != null) {
					getHistoryPageView().finishActionMode();
				}

				// Makes onCreateOptionsMenu run again, which inflates the menu for the new page.
				invalidateOptionsMenu();

				int titleResId;
				int iconResId;
				switch (position) {
					case 0:
						titleResId = R.string.menu_scan;
						iconResId = R.drawable.baseline_crop_free_white_24;
						break;
					case 1:
						titleResId = R.string.menu_history;
						iconResId = R.drawable.baseline_history_white_24;
						break;
					case 2:
						titleResId = R.string.menu_create;
						iconResId = R.drawable.outline_create_white_24;
						break;
					case 3:
					// Position 3 and any unexpected position fall back to the settings title and
					// icon.
					default:
						titleResId = R.string.menu_settings;
						iconResId = R.drawable.baseline_settings_white_24;
						break;
				}

				mToolbar.setTitle(titleResId);
				mToolbar.setNavigationIcon(iconResId);

				if (position == 0 && mOldPosition != 0) {
					doOnPause();
				} else if (mOldPosition == 0 && position != 0) {
					doOnResume();
				}

				// The native ad is preferred and the banner is the fallback. Position 2 uses index
				// 1. Until an ad of that index has loaded, the page keeps its house ad.
				if (position == 1 || position == 2) {
					// Page 1 maps to index 0 and page 2 to index 1, matching the mapping in
					// onAdLoaded.
					int index = position - 1;

					BasePageView pageView = getPageView(position);
					if (pageView != null && mAdLoaded[index]) {
						pageView.setAdView(mNativeAdViews[index] != null ? mNativeAdViews[index] :
								mBannerAdViews[index]);
					}
				}

				// Updated last, so every check above still sees the page being left.
				mOldPosition = position;
			}
		});

		// Keyed by page position and filled by the adapter as each page is created.
		mPageViews = new SparseArray<View>();
		mBottomNaviViewAdapter = new BottomNavigationViewAdapter(this, mPageViews);
		// A new scan page is resumed at once; new history and create pages get the backup ad view
		// until a loaded ad replaces it.
		mBottomNaviViewAdapter.setOnPageCreateListener((position, selfView) -> {
			BDLog.writeFileI(TAG, "onPageCreated: " + position);
			if (position == 0) {
				getScanPageView().onResume();
			} else if (position == 1 || position == 2) {
				BasePageView pageView = (BasePageView)selfView;
				pageView.setAdView(getBackupAdView());
			}
		});
		mViewPager.setAdapter(mBottomNaviViewAdapter);

		mNaviTabLayout = findViewById(R.id.navi_tab_layout);
		mNaviTabLayout.setupWithViewPager(mViewPager);
		// Each of the four tabs is fetched by position and given its text and icon, in the same
		// order as the toolbar titles in onPageSelected.
		mNaviTabLayout.getTabAt(0)
				.setText(R.string.menu_scan)
				.setIcon(R.drawable.baseline_crop_free_white_24);
		mNaviTabLayout.getTabAt(1)
				.setText(R.string.menu_history)
				.setIcon(R.drawable.baseline_history_white_24);
		mNaviTabLayout.getTabAt(2)
				.setText(R.string.menu_create)
				.setIcon(R.drawable.outline_create_white_24);
		mNaviTabLayout.getTabAt(3)
				.setText(R.string.menu_settings)
				.setIcon(R.drawable.baseline_settings_white_24);

		// Launch actions pick the first page; the SCAN action keeps the default page 0. Each
		// setCurrentItem call goes through onPageSelected, which updates the toolbar and menu.
		String action = getIntent().getAction();
		if (action != null) {
			BDLog.writeFileI(TAG, "onCreate, action: " + action);

			if (action.equals("com.draronix.qrcode.intent.action.SCAN")) {
				// nothing to do.
			} else if (action.equals("com.draronix.qrcode.intent.action.HISTORY")) {
				mViewPager.setCurrentItem(1);
			} else if (action.equals("com.draronix.qrcode.intent.action.CREATE")) {
				mViewPager.setCurrentItem(2);
			} else if (action.equals("com.draronix.qrcode.intent.action.SETTINGS")) {
				mViewPager.setCurrentItem(3);
			}
		}

		checkFirebaseRemoteConfig();
	}

	private void checkFirebaseRemoteConfig() {
		final FirebaseRemoteConfig frc = ((Application)getApplication()).getFirebaseRemoteConfig();
		// Passing the activity ties the listener to its lifecycle. Values are read even when the
		// fetch fails, so the last activated values or defaults still apply.
		frc.fetchAndActivate()
				.addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
					@Override
					public void onComplete(Task<Boolean> task) {
						if (task.isSuccessful()) {
							// True when newly fetched values were activated by this call.
							boolean updated = task.getResult();
							BDLog.i(TAG, "Config params updated: " + updated);
							BDLog.i(TAG, "Fetch and activate succeeded");
						} else {
							BDLog.i(TAG, "Fetch failed");
						}

						Application.sUseReward = frc.getBoolean("use_reward_qrcode_dek");
						// Stores the reward flag in preferences as well as the static field.
						SettingPref.setUseBanana(getApplicationContext(), Application.sUseReward);
						// The remote number is used as an ordinal into AdSdkType. One outside the
						// enum's range (e.g. a type added later) keeps the current type.
						Application.AdSdkType adSdkType = Application.AdSdkType.of(frc.getLong("ad_sdk_type_qrcode_dek_01"), Application.sAdSdkType);
						if (adSdkType == Application.AdSdkType.NONE) {
							Application.sAdSdkType = adSdkType;
						}

						Application.sUseNativeAd = frc.getBoolean("use_native_ad_qrcode_dek");
						Application.sUseAdOnExit = frc.getBoolean("use_ad_on_exit_qrcode_dek");

						// Records the chosen ad SDK name with the current time in milliseconds
						// under a Crashlytics key.
						CrashlyticsHelper.setStringWithTimeMils("ad_sdk_at_main",
								adSdkType.name() + ":"
								+ System.currentTimeMillis());

						BDLog.i(TAG, "FirebaseRemoteConfig sAdSdkType? " + adSdkType);
						BDLog.i(TAG, "FirebaseRemoteConfig sUseReward? " + Application.sUseReward);
						BDLog.i(TAG, "FirebaseRemoteConfig sUseNativeAd? " + Application.sUseNativeAd);
						BDLog.i(TAG, "FirebaseRemoteConfig sUseAdOnExit? " + Application.sUseAdOnExit);
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		BDLog.writeFileI(TAG, "onResume");

		// The flag is cleared before recreate(), so the next onResume does not recreate again.
		if (Application.sRecreateMainActivity) {
			Application.sRecreateMainActivity = false;
			BDLog.writeFileI(TAG, "recreate in onResume");
			recreate();
		}

		if (mViewPager.getCurrentItem() == 0) {
			ScanPageView pageView = (ScanPageView)mPageViews.get(0);
			if (pageView != null) {
				pageView.onResume();
			}
		}

		// Reloads the history list each time the activity resumes.
		updateHistoryList();

		// A no-ads ticket together with an existing index-0 ad view rebuilds the activity; the new
		// onCreate then skips ad setup because of the ticket check.
		if (SettingPref.hasNoAdsTicket(getApplicationContext())
				&& (mNativeAdViews[0] != null || mBannerAdViews[0] != null)) {
			recreate();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Mirrors onResume: only the scan page, and only when it is the current page and already
		// built, is paused.
		if (mViewPager.getCurrentItem() == 0) {
			ScanPageView pageView = (ScanPageView)mPageViews.get(0);
			if (pageView != null) {
				pageView.onPause();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int position = mViewPager.getCurrentItem();
		// Only the history (1) and settings (3) pages add menu items; scan and create show none.
		if (position == 1) {
			getMenuInflater().inflate(R.menu.menu_history, menu);
		} else if (position == 3) {
			getMenuInflater().inflate(R.menu.menu_settings, menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_app_share) {
			BDDialog.shareTextVia(MainActivity.this, getString(R.string.menu_share_app),
					"https://play.google.com/store/apps/details?id=com.draronix.qrcode");
		} else if (itemId == R.id.menu_select) {
			if (getHistoryPageView() != null) {
				getHistoryPageView().enableActionMode();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns null when the adapter has not yet built the page at that position.
	 */
	private BasePageView getPageView(int position) {
		return (BasePageView)mPageViews.get(position);
	}

	private ScanPageView getScanPageView() {
		return (ScanPageView)mPageViews.get(0);
	}

	private HistoryPageView getHistoryPageView() {
		return (HistoryPageView)mPageViews.get(1);
	}

	private CreatePageView getCreatePageView() {
		return (CreatePageView)mPageViews.get(2);
	}

	private SettingsPageView getSettingsPageView() {
		return (SettingsPageView)mPageViews.get(3);
	}

	public void moveToScanPage() {
		mViewPager.setCurrentItem(0);
	}

	/**
	 * Forwards true to updateList; it does nothing while the history page has not been built.
	 */
	public void updateHistoryList() {
		if (getHistoryPageView() != null) {
			getHistoryPageView().updateList(true);
		}
	}

	@Override
	public void onBackPressed() {
		// finishAction decides whether the default back handling runs; false means a popup now
		// owns closing the activity.
		if (finishAction()) {
			super.onBackPressed();
		}
	}

	/**
	 * Checks run in order: a no-ads user exits at once; a pending review popup is shown and
	 * finishes on dismiss; the exit ad is tried only when enabled remotely and off the scan page.
	 * With no popup ad loaded, the back press goes through.
	 */
	private boolean finishAction() {
		Context context = getApplicationContext();
		if (SettingPref.hasNoAdsTicket(context)) {
			BDLog.writeFileI(TAG, "finishAction: return for premium user");
			return true;
		}

		if (SettingPref.needReviewPopup(context)) {
			FeedbackPopupUtils.showRateUsPopup(MainActivity.this, new FeedbackPopupUtils.OnDismissListener() {
				@Override
				public void onDismiss() {
					finish();
				}
			});
			return false;
		}

		// Example: on the scan page (item 0) this takes the else branch, so back exits without an
		// ad.
		if (Application.sUseAdOnExit
				&& mViewPager.getCurrentItem() != 0) {
			CrashlyticsHelper.setStringWithTimeMils("ad_sdk_at_finish",
					Application.sAdSdkType.name() + ":" + System.currentTimeMillis());
		} else {
			return true;
		}

		if (mPopupNativeAd == null) {
			return true;
		}

		// The popup ad is inflated without a parent, since the dialog supplies the container.
		View view = LayoutInflater.from(this).inflate(R.layout.ad_native_popup, null);
		final NativeAdView nativeAdView = view.findViewById(R.id.adview);
		populatePopupNativeAdView(mPopupNativeAd, nativeAdView);

		BDDialog.showCustomDialog(MainActivity.this,
				null, null,
				view,
				getString(R.string.menu_exit), getString(android.R.string.cancel),
				true, false,
				true,
				new BDDialog.OnCustomListener() {
					@Override
					public void onClickPositiveButton(View v) {
						// Only the Exit button finishes; Cancel and dismiss leave the activity
						// open.
						finish();
					}

					@Override
					public void onClickNegativeButton() {
						// Do nothing
					}

					@Override
					public void onCancel() {
						// Do nothing
					}
				});

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		BDLog.writeFileI(TAG, "onActivityResult: " + requestCode + ", " + resultCode);

		switch (requestCode) {
			// The picked image URI reaches the scan page only if that page is current and already
			// built.
			case 1001:
				if (resultCode == RESULT_OK) {
					Uri uri = intent.getData();
					if (mViewPager.getCurrentItem() == 0) {
						ScanPageView pageView = (ScanPageView) mPageViews.get(0);
						if (pageView != null) {
							pageView.setImageUriFromImagePicker(MainActivity.this, uri);
						}
					}
				}
				break;
			case 1003:
				if (resultCode == RESULT_OK) {
					// The returned intent, with its extras, is redirected to ScanResultActivity,
					// whose result comes back as request 1002.
					intent.setClass(MainActivity.this, ScanResultActivity.class);
					startActivityForResult(intent, 1002);
				}
				break;
			case 1002:
				// For result code 3002, shows the returned "extra_msg" for 3000 ms with an Undo
				// action that reverts the history table and reloads the list.
				if (resultCode == 3002) {
					String msg = intent.getStringExtra("extra_msg");

					final int duration = 3000;
					Snackbar snackbar = Snackbar.make(mViewPager, msg, duration)
							.setAction(getString(R.string.menu_undo).toUpperCase(),
									new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											ScanHistoryTable.instance(MainActivity.this).undo(MainActivity.this);
											if (getHistoryPageView() != null) {
												getHistoryPageView().updateList(true);
											}
										}
									});
					snackbar.show();
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		// Only request code 1, the camera request from onCreate, is handled; an empty result array
		// counts as denied.
		if (requestCode == 1) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Do nothing.
			} else {
				Toast.makeText(this, "Permission denied to camera [debug]", Toast.LENGTH_SHORT).show();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onPurchaseResultAlreadyPremium() {
		// An already-owned purchase is stored as a no-ads ticket, which onResume acts on.
		SettingPref.setNoAdsTicket(getApplicationContext(), true);
	}

	@Override
	protected void onPurchaseResultOk(Purchase purchase) {
		// Do nothing
	}

	@Override
	protected void onResultIabAsyncInProgress() {
		// Do nothing
	}

	@Override
	protected void onQueryResult(boolean isPremium, Purchase purchase) {
		// Sets the ticket to the queried state, so a non-premium result also clears it.
		SettingPref.setNoAdsTicket(getApplicationContext(), isPremium);
	}
}
