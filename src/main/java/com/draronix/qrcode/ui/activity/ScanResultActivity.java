/*
 * Shows scan history rows as swipeable pages and opens at the row whose id arrives in the intent.
 * If the text, type or format extra is missing, it finishes at once. The pager adapter owns the
 * pages. The activity keeps mHistoryId matched to the page shown. It moves one shared map view and
 * the mid ad view onto whichever page is current: on page change, after delete or undo, and in
 * onStart. onStop takes both off again. Menu actions work on the current page. Lifecycle callbacks
 * are passed on to the map view, and finishing first shows an interstitial when one is available.
 */
package com.draronix.qrcode.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.print.PrintHelper;
import androidx.viewpager.widget.ViewPager;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.prefs.SettingPref;
import com.draronix.qrcode.ui.activity.base.AdMidBaseActivity;
import com.draronix.qrcode.ui.adapter.ScanResultPagerAdapter;
import com.draronix.qrcode.ui.view.ScanResultView;
import com.draronix.qrcode.ui.view.control.InterceptTouchMapView;
import com.draronix.qrcode.utils.Application;
import com.draronix.qrcode.utils.UrlHelper;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.ParsedResultType;
import com.bellatia.libjee.utils.Device;

public class ScanResultActivity extends AdMidBaseActivity {
    private static final String TAG = "ScanResultActivity";

    /**
     * These keys are read in onCreate. EXTRA_HISTORY_ID is also used again when doEdit launches
     * the create screen.
     */
    public static final String EXTRA_HISTORY_ID = "extra_history_id";
    public static final String EXTRA_TEXT = "extra_text";
    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_FORMAT = "extra_format";
    public static final String EXTRA_TIMESTAMP = "extra_timestamp";
    public static final String EXTRA_VIEWTYPE = "extra_viewtype";

    /**
     * Database id of the row on the current page, or -1 when no row is known. doEdit does nothing
     * while it is -1.
     */
    int mHistoryId;
    String mBarcodeValue;
    ParsedResultType mBarcodeType;

    boolean mIsFirstAdShowing = true; // 첫번째 표시되는 광고인지

    /**
     * Only AFTER_SCANNING starts the automatic open, copy and speak steps once the first page
     * exists.
     */
    public enum ViewType {
        AFTER_SCANNING,
        CREATED,
        MODIFIED,
        FROM_HISTORY
    }

    /**
     * Set to FROM_HISTORY in onCreate unless the intent carries a view type.
     */
    ViewType mViewType;

    ViewPager mViewPager;
    ScanResultPagerAdapter mPagerAdapter;
    /**
     * A single map view instance is shared by all pages, and the adapter hands it to the current
     * page. The lifecycle forwards below run only once it exists.
     */
    InterceptTouchMapView mMapView;
    /**
     * Page count recorded at the end of onCreate and of each onStart. onStart compares against it
     * to detect that history rows were added or removed while the screen was stopped.
     */
    int mPageCount = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_result);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar == null) {
            // The toolbar is used just below for the navigation icon and listener, so a layout
            // without it fails here with a clear message.
            throw new IllegalStateException("Layout is required to include a Toolbar with id " +
                    "'toolbar'");
        }
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_black_24);
        toolbar.setNavigationOnClickListener(v -> finish());

        // The ad listener is set and ads are initialised only when the no-ads ticket is absent.
        if (!SettingPref.hasNoAdsTicket(getApplicationContext())) {
            setOnMyAdListener(new OnMyAdListener() {
                @Override
                public void onAdInitFinished() {
                }

                @Override
                public void onAdLoaded() {
                    BDLog.i(TAG, "onAdLoaded");
                    // The loaded ad goes onto the current page. mIsFirstAdShowing is true only for
                    // the first load and is cleared right after, so every later call passes false.
                    mPagerAdapter.setAdViewOnCurrent(Application.sUseNativeAd ?
                                    mMidNativeAdView : mMidBannerAdView,
                            getBackupAdView(),
                            mIsFirstAdShowing);
                    mIsFirstAdShowing = false;
                }
            });
            initAd();
        }

        // With these defaults, an intent lacking the required extras ends in the finish check
        // below.
        mHistoryId = -1;
        mBarcodeValue = null;
        mBarcodeType = null;
        mViewType = ViewType.FROM_HISTORY;

        BarcodeFormat barcodeFormat = null;
        long timestamp = 0L;

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(EXTRA_HISTORY_ID)) {
                mHistoryId = intent.getIntExtra(EXTRA_HISTORY_ID, -1);
            }
            if (intent.hasExtra(EXTRA_TEXT)) {
                mBarcodeValue = intent.getStringExtra(EXTRA_TEXT);
            }
            if (intent.hasExtra(EXTRA_TYPE)) {
                mBarcodeType = (ParsedResultType) intent.getSerializableExtra(EXTRA_TYPE);
            }
            if (intent.hasExtra(EXTRA_FORMAT)) {
                barcodeFormat = (BarcodeFormat) intent.getSerializableExtra(EXTRA_FORMAT);
            }
            if (intent.hasExtra(EXTRA_TIMESTAMP)) {
                timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
            }
            if (intent.hasExtra(EXTRA_VIEWTYPE)) {
                mViewType = (ViewType) intent.getSerializableExtra(EXTRA_VIEWTYPE);
            }
            BDLog.i(TAG, "onCreate, historyId: " + mHistoryId
                    + ", type: " + mBarcodeType
                    + ", format: " + barcodeFormat
                    + ", timestamp: " + timestamp
                    + ", viewType: " + mViewType
                    + ", value: " + mBarcodeValue);
        }

        // Text, format and type are required. The history id is optional, and the timestamp is
        // only logged. Returning right after finish skips the pager and map setup.
        if (mBarcodeValue == null || barcodeFormat == null || mBarcodeType == null) {
            finish();
            return;
        }

        // set ViewPager and PagerAdapter
        mViewPager = findViewById(R.id.viewpager);
        mPagerAdapter = new ScanResultPagerAdapter(this);
        mViewPager.setAdapter(mPagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                BDLog.i(TAG, "onPageSelected: " + position);

                // The page being left is still the adapter's current one here.
                ScanResultView leftPagerItemView = mPagerAdapter.getCurrentPagerItemView();
                // 현재 페이지 어댑터에 저장
                mPagerAdapter.setCurrentItem(position);
                // The shared map view moves to the new page before mHistoryId is read from that
                // page's row.
                mPagerAdapter.setMapViewOnCurrent(mMapView);

                // 현재 페이지의 db id 저장
                mHistoryId = mPagerAdapter.getCurrentScanHistoryRow().id;

                // Speech from the page that was left is stopped so it does not continue after a
                // swipe.
                if (leftPagerItemView != null) {
                    leftPagerItemView.stopSpeakIfPlaying();
                }

                if (!SettingPref.hasNoAdsTicket(getApplicationContext())) {
                    // The ad view is removed from both neighbouring pages before it is set on the
                    // current one, so it is shown only on the page being viewed.
                    ScanResultView prevPagerItemView = mPagerAdapter.getPrevPagerItemView();
                    if (prevPagerItemView != null) {
                        prevPagerItemView.removeAdView();
                    }
                    ScanResultView nextPagerItemView = mPagerAdapter.getNextPagerItemView();
                    if (nextPagerItemView != null) {
                        nextPagerItemView.removeAdView();
                    }

                    mPagerAdapter.setAdViewOnCurrent(Application.sUseNativeAd ?
                                    mMidNativeAdView : mMidBannerAdView,
                            getBackupAdView(),
                            mIsFirstAdShowing);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A position of -1 leaves the pager and adapter on their initial page.
        int position = ScanHistoryTable.instance(getApplicationContext()).getPositionById(mHistoryId);
        if (position != -1) {
            // Both are set because the adapter keeps its own current index.
            // getCurrentPagerItemView and getCurrentScanHistoryRow answer from that index.
            mViewPager.setCurrentItem(position);
            mPagerAdapter.setCurrentItem(position);
        }
        mPageCount = mPagerAdapter.getCount();

        mMapView = new InterceptTouchMapView(this);
        // The map view receives the saved state here, and the later lifecycle callbacks are passed
        // on to it.
        mMapView.onCreate(savedInstanceState);

        // Runs once the adapter reports that its first page exists. Before then there is no
        // current page view to take the map or the ad.
        mPagerAdapter.setOnFirstPageCreateListener(() -> {
            // 첫 페이지 생성 후 지도/광고 뷰 설정 및 스캔 직후 동작 처리
            ScanResultView currentScanResultView = mPagerAdapter.getCurrentPagerItemView();
            if (currentScanResultView != null) {
                currentScanResultView.setMapView(mMapView);
                // The backup ad view is attached with false here, while the load listener passes
                // mIsFirstAdShowing.
                currentScanResultView.setAdView(getBackupAdView(), false);

                // Example: an AFTER_SCANNING URI result with auto-open, clipboard and speaking all
                // on opens the URL, then copies, then speaks. A FROM_HISTORY launch skips all
                // three.
                if (mViewType == ViewType.AFTER_SCANNING) {
                    if (mBarcodeType == ParsedResultType.URI
                            && SettingPref.isOpenUrlAuto(getApplicationContext())) {
                        UrlHelper.openUrl(this, mBarcodeValue);
                    }
                    if (SettingPref.isCopyClipboardOn(getApplicationContext())) {
                        doCopyToClipboard();
                    }
                    if (SettingPref.isSpeakResultOn(this)) {
                        currentScanResultView.speakText();
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scan_result, menu);

        // Hides the print entry where system printing is unavailable. doPrint itself does not
        // check this.
        if (!PrintHelper.systemSupportsPrint()) {
            menu.findItem(R.id.menu_print).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The title offers the opposite of the current setting: hide while raw data is shown, view
        // otherwise.
        menu.findItem(R.id.menu_show_raw_data).setTitle(SettingPref.shouldShowRawData(getApplicationContext()) ? R.string.menu_hide_code_value : R.string.menu_view_code_value);

        // password 처리
        MenuItem itemShowPassword = menu.findItem(R.id.menu_show_password);
        ScanHistoryTable.ScanHistoryRow scanHistoryRow = mPagerAdapter.getCurrentScanHistoryRow();
        // The password item shows only for a WIFI row and stays hidden when there is no current
        // row.
        if (scanHistoryRow != null && scanHistoryRow.type == ParsedResultType.WIFI) {
            itemShowPassword.setVisible(true);
            itemShowPassword.setTitle(SettingPref.shouldShowPassword(getApplicationContext()) ?
                    R.string.menu_hide_password : R.string.menu_view_password);
        } else {
            itemShowPassword.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_copy_to_clipboard: // clipboard 복사
                doCopyToClipboard();
                break;

            case R.id.menu_print:
                doPrint();
                break;

            case R.id.menu_show_raw_data:
                toggleShowRawData();
                break;

            case R.id.menu_show_password:
                toggleShowPassword();
                break;

            case R.id.menu_edit:
                doEdit();
                break;

            case R.id.menu_share: // 공유
                doShare();
                break;

            case R.id.menu_delete_from_history:
                deleteFromHistory();
                break;

            default:
                break;
        }
        // Each item, handled or not, is still passed to super, and super's return value is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    public void doCopyToClipboard() {
        // get text on screen
        String result = mPagerAdapter.getCurrentPagerItemView().getTextOnScreenForShare();
        Device.setClipboard(result);
        Toast.makeText(this, R.string.copy_to_clipboard_success, Toast.LENGTH_SHORT).show();
    }

    private void doShare() {
        ScanResultView currentView = mPagerAdapter.getCurrentPagerItemView();
        if (currentView != null) {
            currentView.showShareDialog();
        }
    }

    private void doPrint() {
        ScanResultView currentView = mPagerAdapter.getCurrentPagerItemView();
        if (currentView != null) {
            currentView.exportBarcodeImage();
        }
    }

    public void toggleShowRawData() {
        // The preference is flipped first, then applied to the previous, current and next page
        // views. Views that do not exist at the ends of the list come back null and are skipped.
        boolean flag = !SettingPref.shouldShowRawData(getApplicationContext());
        SettingPref.setShowRawData(getApplicationContext(), flag);
        ScanResultView prevPagerItemView = mPagerAdapter.getPrevPagerItemView();
        ScanResultView currentPagerItemView = mPagerAdapter.getCurrentPagerItemView();
        ScanResultView nextPagerItemView = mPagerAdapter.getNextPagerItemView();
        if (flag) {
            if (prevPagerItemView != null) {
                prevPagerItemView.showRawText();
            }
            if (currentPagerItemView != null) {
                currentPagerItemView.showRawText();
            }
            if (nextPagerItemView != null) {
                nextPagerItemView.showRawText();
            }
        } else {
            if (prevPagerItemView != null) {
                prevPagerItemView.hideRawText();
            }
            if (currentPagerItemView != null) {
                currentPagerItemView.hideRawText();
            }
            if (nextPagerItemView != null) {
                nextPagerItemView.hideRawText();
            }
        }
    }

    public void toggleShowPassword() {
        boolean flag = !SettingPref.shouldShowPassword(getApplicationContext());
        SettingPref.setShowPassword(getApplicationContext(), flag);

        ScanResultView currentPagerItemView = mPagerAdapter.getCurrentPagerItemView();
        if (currentPagerItemView != null) {
            // Only the current page is refreshed, since the password item is offered only for the
            // current WIFI row.
            currentPagerItemView.updateData();
        }
    }

    private void doEdit() {
        if (mHistoryId == -1) {
            return;
        }

        Intent intent = new Intent(this, CreateQrcodeActivity.class);
        // The row id goes to the create screen under the same extra key this activity reads.
        intent.putExtra(EXTRA_HISTORY_ID, mHistoryId);
        startActivity(intent);
    }

    private void deleteFromHistory() {
        ScanHistoryTable.ScanHistoryRow current = mPagerAdapter.getCurrentScanHistoryRow();

        // For a GEO row, the shared map view is taken off the current page before the list
        // changes.
        if (current.type == ParsedResultType.GEO) {
            mPagerAdapter.removeMapViewOnCurrent();
        }

        if (!SettingPref.hasNoAdsTicket(getApplicationContext())) {
            ScanResultView currentScanResultView = mPagerAdapter.getCurrentPagerItemView();
            if (currentScanResultView != null) {
                currentScanResultView.removeAdView();
            }
        }

        // The message is built before the delete, from the label held in current. Quantity 1
        // selects the singular form.
        String msg = getResources().getQuantityString(R.plurals.s_is_deleted, 1, current.label);
        ScanHistoryTable sht = ScanHistoryTable.instance(this);
        sht.delete(this, current.id);
        // The adapter reloads its list and is set back to the ViewPager's index, which now holds
        // the row that moved into that position. The map view and mHistoryId then follow that row.
        mPagerAdapter.updateAdapterList(this);
        mPagerAdapter.setCurrentItem(mViewPager.getCurrentItem());
        mPagerAdapter.setMapViewOnCurrent(mMapView);
        if (mPagerAdapter.getCurrentScanHistoryRow() == null) {
            mHistoryId = -1;
        } else {
            mHistoryId = mPagerAdapter.getCurrentScanHistoryRow().id;
        }

        // When the history is empty, the screen returns result code 3002 with the message under
        // extra_msg and finishes. No undo snackbar is shown in that case.
        if (sht.getCount(getApplicationContext()) == 0) {
            Intent intent = new Intent();
            intent.putExtra("extra_msg", msg);
            setResult(3002, intent);
            finish();
            return;
        }

        // Undo restores the row through the table, then repeats the reload and re-sync done after
        // the delete. The snackbar stays for 3000 ms.
        Snackbar.make(mViewPager, msg, 3000).setAction(getString(R.string.menu_undo).toUpperCase(), v -> {
            if (current.type == ParsedResultType.GEO) {
                mPagerAdapter.removeMapViewOnCurrent();
            }
            ScanHistoryTable.instance(this).undo(this);
            mPagerAdapter.updateAdapterList(this);
            mPagerAdapter.setCurrentItem(mViewPager.getCurrentItem());
            mPagerAdapter.setMapViewOnCurrent(mMapView);
            mHistoryId = mPagerAdapter.getCurrentScanHistoryRow().id;
        }).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null)
            mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMapView != null)
            mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null)
            mMapView.onPause();

        // Speech from the current page stops whenever the screen is paused.
        ScanResultView currentScanResultView = mPagerAdapter.getCurrentPagerItemView();
        if (currentScanResultView != null) {
            currentScanResultView.stopSpeakIfPlaying();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mMapView != null)
            mMapView.onStart();

        BDLog.i(TAG, "onStart, mPageCount: " + mPageCount + ", mPagerAdapter.getCount(): " + mPagerAdapter.getCount());
        // 리스트가 바뀐 경우 첫 페이지로 이동한다.
        mPagerAdapter.updateAdapterList(this);
        // A changed count means the saved position may now point at a different row, so the pager
        // restarts at page 0, and mHistoryId follows the row shown there.
        if (mPageCount != mPagerAdapter.getCount()) {
            BDLog.i(TAG, "onStart, move to the first page");
            mViewPager.setCurrentItem(0);
            mPagerAdapter.setCurrentItem(0);
            mHistoryId = mPagerAdapter.getCurrentScanHistoryRow() == null ? -1 : mPagerAdapter.getCurrentScanHistoryRow().id;
        }
        // The map and ad views are attached again on every start, because onStop removes them from
        // the current page.
        mPagerAdapter.setMapViewOnCurrent(mMapView);

        mPagerAdapter.setAdViewOnCurrent(Application.sUseNativeAd ?
                        mMidNativeAdView : mMidBannerAdView,
                getBackupAdView(),
                mIsFirstAdShowing);

        // Stores the new count as the baseline for the next onStart.
        mPageCount = mPagerAdapter.getCount();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mMapView != null)
            mMapView.onStop();

        BDLog.i(TAG, "onStop");
        // Both views are detached on stop, so onStart can attach them to whichever page is
        // current.
        mPagerAdapter.removeMapViewOnCurrent();
        mPagerAdapter.removeAdViewOnCurrent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMapView != null)
            mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null)
            mMapView.onLowMemory();
    }

    @Override
    public void finish() {
        // Runs for every finish path, including the toolbar arrow, back navigation, the early exit
        // in onCreate and the empty-history case after a delete.
        if (canShowInterstitialAd()) {
            showInterstitialAd();
        }

        super.finish();
    }
}
