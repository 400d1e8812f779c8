/*
 * Builds a barcode from user input of one chosen content type, shows a live preview of it, and
 * saves it to scan history before handing the result back. onCreate takes the type and format from
 * the intent extras, or from a stored history row when a history id is given, and closes at once
 * if either is missing. It then creates one input view for the type. That view's data-change
 * callback redraws the preview and records the current value in mBarcodeValue. The done menu item
 * validates the input, asks whether to overwrite or save as new when a history row was loaded,
 * writes the row, and returns its fields as the activity result. Location permission is requested
 * for the geo and wifi input views, and ads are set up only when SettingPref.hasNoAdsTicket
 * reports false.
 */
package com.draronix.qrcode.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.db.ScanHistoryTable.ScanHistoryRow;
import com.draronix.qrcode.prefs.SettingPref;
import com.draronix.qrcode.ui.activity.base.AdMidBaseActivity;
import com.draronix.qrcode.ui.view.base.CreateQrcodeBaseView;
import com.draronix.qrcode.ui.view.create.CreateQrcodeEmailView;
import com.draronix.qrcode.ui.view.create.CreateQrcodeEventView;
import com.draronix.qrcode.ui.view.create.CreateQrcodeGeoView;
import com.draronix.qrcode.ui.view.create.CreateQrcodePhoneView;
import com.draronix.qrcode.ui.view.create.CreateQrcodeSmsView;
import com.draronix.qrcode.ui.view.create.CreateQrcodeTextView;
import com.draronix.qrcode.ui.view.create.CreateQrcodeUrlView;
import com.draronix.qrcode.ui.view.create.CreateQrcodeVCardView;
import com.draronix.qrcode.ui.view.create.CreateQrcodeWifiView;
import com.draronix.qrcode.utils.Application;
import com.draronix.qrcode.utils.BarcodeHelper;
import com.draronix.qrcode.utils.PermissionUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.bellatia.libjee.ui.BDDialog;
import com.bellatia.libjee.utils.BDSystem;
import com.bellatia.libjee.utils.Device;

public class CreateQrcodeActivity extends AdMidBaseActivity implements View.OnClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "CreateQrcodeActivity";
    private static final int REQUEST_LOCATION = 0;
    /**
     * Both fine and coarse location are requested together; isLocationAccessAllowed treats access
     * as allowed when either one of them is granted.
     */
    private static String[] PERMISSION_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    }; // 권한 요청을 할 때 이 배열을 사용함.

    private Toolbar mToolbar; // xml에서 include 함.
    private ImageView mBarcodeIv;
    private ViewGroup mContentLayout;
    private CreateQrcodeBaseView mCreateQrcodeBaseView;
    private ViewGroup mAdLayout;

    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_FORMAT = "extra_format";
    /**
     * mBarcodeType and mBarcodeFormat are fixed in onCreate and are non-null everywhere after its
     * early return.
     */
    private ParsedResultType mBarcodeType;
    private BarcodeFormat mBarcodeFormat;
    /**
     * Set only by setBarcodeToImageView, so it stays null until the input view first reports data;
     * done saves this value and the preview screen opens it.
     */
    private String mBarcodeValue;
    private View mAdLineView;
    /**
     * Non-null only when a valid history id led to a stored row. It decides whether done offers an
     * overwrite choice, and which flag the geo view is built with.
     */
    private ScanHistoryRow mHistoryRow;

    private Handler mHandler = new Handler();

    /**
     * Read by onPrepareOptionsMenu and changed only through showConfirmMenu, so the done item
     * starts hidden.
     */
    private boolean mIsShowConfirmMenu = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_qrcode);
        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar == null) {
            throw new IllegalStateException("Layout is required to include a Toolbar with id 'toolbar'");
        }
        setSupportActionBar(mToolbar);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // The toolbar's up button follows the same rule as onBackPressed: the input view is asked
        // first, and a false return keeps the activity open.
        mToolbar.setNavigationOnClickListener((view) -> {
            boolean ret = mCreateQrcodeBaseView.onBackPressed();
            if (!ret) {
                return;
            }
            finish();
        });

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(EXTRA_TYPE))
                mBarcodeType = (ParsedResultType) intent.getSerializableExtra(EXTRA_TYPE);
            if (intent.hasExtra(EXTRA_FORMAT))
                mBarcodeFormat = (BarcodeFormat) intent.getSerializableExtra(EXTRA_FORMAT);
            // -1 is both the default and the "no row" marker. A found row overrides any type and
            // format passed as extras; if the lookup returns null, the extras stay in effect.
            if (intent.hasExtra("extra_history_id")) {
                int historyId = intent.getIntExtra("extra_history_id", -1);
                if (historyId != -1) {
                    mHistoryRow = ScanHistoryTable.instance(this).getRowById(historyId);
                    BDLog.i(TAG, "onCreate, historyRow: " + mHistoryRow);

                    if (mHistoryRow != null) {
                        mBarcodeType = mHistoryRow.type;
                        mBarcodeFormat = mHistoryRow.format;
                    }
                }
            }
        }

        BDLog.i(TAG, "onCreate, format: " + mBarcodeFormat + ", type: " + mBarcodeType);
        // Without both values no input view or encoding can be chosen, so the activity closes;
        // this finish goes through the override below and may show an interstitial ad.
        if (mBarcodeFormat == null || mBarcodeType == null) {
            finish();
            return;
        }

        if (!SettingPref.hasNoAdsTicket(getApplicationContext())) {
            setOnMyAdListener(new OnMyAdListener() {
                @Override
                public void onAdLoaded() {
                    BDLog.i(TAG, "onAdLoaded");
                    setAdView(Application.sUseNativeAd ? mMidNativeAdView : mMidBannerAdView);
                }

                @Override
                public void onAdInitFinished() {
                }
            });

            // The backup view fills the ad area before initAd starts loading; onAdLoaded later
            // swaps it for the native or banner view, depending on Application.sUseNativeAd.
            setAdView(getBackupAdView());
            initAd();
        }

        setTitle(BarcodeHelper.getBarcodeTypeName(this, mBarcodeType));
        mBarcodeIv = findViewById(R.id.barcode_imageview);
        mBarcodeIv.setOnClickListener(this);
        mContentLayout = findViewById(R.id.content_layout);
        // Each case creates exactly one input view and adds it to mContentLayout. Any type not
        // listed, such as PRODUCT or ISBN, falls back to the text input view.
        switch (mBarcodeType) {
            case TEXT:
                setLayoutForText();
                break;

            case URI:
                setLayoutForUrl();
                break;

            case TEL:
                setLayoutForPhone();
                break;

            case ADDRESSBOOK:
                setLayoutForContact();
                break;

            case EMAIL_ADDRESS:
                setLayoutForEmail();
                break;

            case SMS:
                setLayoutForSms();
                break;

            case GEO:
                setLayoutForGeo();
                break;

            case CALENDAR:
                setLayoutForCalendar();
                break;

            case WIFI:
                setLayoutForWifi();
                break;

            default:
                setLayoutForText();
                break;
        }

        // setData runs only after the view's data-change listener is attached, so any data change
        // it reports while filling the stored fields reaches setBarcodeToImageView and the
        // preview.
        if (mHistoryRow != null) {
            mCreateQrcodeBaseView.setData(mHistoryRow);
        }

        BDLog.i(TAG, "onCreate");
    }

    /**
     * The bitmap is encoded with the format fixed in onCreate, at the width given by the
     * barcode_thumbnail_width dimension resource.
     */
    private void setBarcodeToImageView(String value) {
        mBarcodeValue = value;

        Bitmap bitmap = BarcodeHelper.createBarcode(value, mBarcodeFormat,
                getResources().getDimensionPixelSize(R.dimen.barcode_thumbnail_width));
        mBarcodeIv.setImageBitmap(bitmap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_create_qrcode, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem doneItem = menu.findItem(R.id.menu_done);
        // menu_create_qrcode must contain menu_done, since findItem's result is used without a
        // null check.
        doneItem.setVisible(mIsShowConfirmMenu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_done:
                done();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A false return means the input view handled the back press itself; only a true return
        // lets the activity close.
        boolean ret = mCreateQrcodeBaseView.onBackPressed();
        if (!ret) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * invalidateOptionsMenu makes the system call onPrepareOptionsMenu again, which applies the
     * new flag to the done item.
     */
    public void showConfirmMenu(boolean show) {
        mIsShowConfirmMenu = show;
        invalidateOptionsMenu();
    }

    @Deprecated
    private void resetInput() {
        if (mCreateQrcodeBaseView != null) {
            mCreateQrcodeBaseView.resetInputs();
        }
    }

    private void done() {
        // Invalid input stops here: nothing is saved and no dialog is shown.
        boolean ret = mCreateQrcodeBaseView.isValidInputs();
        if (!ret) {
            return;
        }

        if (mHistoryRow != null) { // 히스토리에 의해 왔을 때, 선택받음.
            CharSequence[] items = {
                    getString(R.string.menu_save_as_overwrite),
                    getString(R.string.menu_save_as_new),
            };
            // Item 0 is overwrite and item 1 is save as new, so which == 0 becomes isOverwrite
            // true. Cancelling the dialog saves nothing and keeps the activity open.
            BDDialog.showListSingleChoiceDialog(this, getString(R.string.menu_choose_save),
                    null, items, true,
                    new BDDialog.OnListSingleChoiceListener() {
                        @Override
                        public void onListSingleChoice(int which) {
                            _done(which == 0);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        } else { // 바로 생성에 의해 왔을 때, 덮어쓰기 저장 개념이 없으므로, 바로 실행.
            // Only the dialog above passes true, and only when mHistoryRow is non-null.
            _done(false);
        }
    }

    private void _done(boolean isOverwrite) {
        ScanHistoryRow resultHistoryRow;
        // Overwrite reuses the loaded row object, keeping its id and timestamp, and marks
        // historyType 2. Otherwise a fresh row gets the current time and historyType 1. The null
        // check keeps a true flag from ever reaching a missing row.
        if (isOverwrite && mHistoryRow != null) { // 덮어쓰기 저장일 때
            resultHistoryRow = mHistoryRow;
            resultHistoryRow.historyType = 2;
        } else { // 바로 실행일 때, 또는 덮어쓰기 선택하여 덮어쓸 히스트로우가 없을 때.
            resultHistoryRow = new ScanHistoryRow();
            resultHistoryRow.timestamp = System.currentTimeMillis();
            resultHistoryRow.historyType = 1;
        }

        // 바코드 값이 바뀌었을 수도 있으므로, 갱신해 준다.
        resultHistoryRow.value = mBarcodeValue;
        resultHistoryRow.type = mBarcodeType;
        resultHistoryRow.format = mBarcodeFormat;
        // getDisplayResult를 사용하여 편하게 라벨 설정을 한다.
        ParsedResult parsedResult = ResultParser.parseResult(new Result(resultHistoryRow.value,
                null, null, resultHistoryRow.format));
        // Trimming before the newline search keeps a leading line break from producing an empty
        // label.
        String displayResult = parsedResult.getDisplayResult().trim();

        // 라벨은 보여줄 수 있는 최초 한줄로 제한.
        int enterIndex = displayResult.indexOf("\n");
        // For a display result of "Line one\nLine two" the index is 8 and the label becomes "Line
        // one"; a single-line result is kept whole.
        if (enterIndex != -1) {
            displayResult = displayResult.substring(0, enterIndex);
        }
        resultHistoryRow.label = displayResult;

        // 히스토리는 저장 시, ID 설정을 해주기 때문에, id값을 넘겨 줄 수 있다.
        if (isOverwrite) {
            // update relies on the id carried over from the loaded row, while insert starts from a
            // new row, so the id read below comes from the table in that case.
            ScanHistoryTable.instance(getApplicationContext()).update(getApplicationContext(), resultHistoryRow);
        } else {
            ScanHistoryTable.instance(getApplicationContext()).insert(getApplicationContext(), resultHistoryRow);
        }

        BDLog.i(TAG, "done [startScanResultActivity]"
                + ", EXTRA_HISTORY_ID: " + resultHistoryRow.id
                + "\nEXTRA_TEXT: " + resultHistoryRow.value
                + "\nEXTRA_TYPE: " + resultHistoryRow.type
                + "\nEXTRA_FORMAT: " + resultHistoryRow.format
                + "\nEXTRA_TIMESTAMP: " + resultHistoryRow.timestamp);

        // The result uses the same extra keys this activity reads, plus the CREATED view type. The
        // caller receives it with RESULT_OK, and finish may then show an interstitial ad.
        Intent intent = new Intent(this, ScanResultActivity.class);
        intent.putExtra("extra_history_id", resultHistoryRow.id);
        intent.putExtra("extra_text", resultHistoryRow.value);
        intent.putExtra(EXTRA_TYPE, resultHistoryRow.type);
        intent.putExtra(EXTRA_FORMAT, resultHistoryRow.format);
        intent.putExtra("extra_timestamp", resultHistoryRow.timestamp);
        intent.putExtra("extra_viewtype", ScanResultActivity.ViewType.CREATED);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Every setLayoutFor method follows one pattern: build the input view, route its data-change
     * callback to setBarcodeToImageView, and add it to mContentLayout.
     */
    private void setLayoutForText() {
        mCreateQrcodeBaseView = new CreateQrcodeTextView(this);
        mCreateQrcodeBaseView.setOnDataChangeListener((value) -> setBarcodeToImageView(value));
        mContentLayout.addView(mCreateQrcodeBaseView);
    }

    private void setLayoutForUrl() {
        mCreateQrcodeBaseView = new CreateQrcodeUrlView(this);
        mCreateQrcodeBaseView.setOnDataChangeListener((value) -> setBarcodeToImageView(value));
        mContentLayout.addView(mCreateQrcodeBaseView);
    }

    private void setLayoutForPhone() {
        mCreateQrcodeBaseView = new CreateQrcodePhoneView(this);
        mCreateQrcodeBaseView.setOnDataChangeListener((value) -> setBarcodeToImageView(value));
        mContentLayout.addView(mCreateQrcodeBaseView);
    }

    private void setLayoutForContact() {
        mCreateQrcodeBaseView = new CreateQrcodeVCardView(this);
        mCreateQrcodeBaseView.setOnDataChangeListener((value) -> setBarcodeToImageView(value));
        mContentLayout.addView(mCreateQrcodeBaseView);
    }

    private void setLayoutForEmail() {
        mCreateQrcodeBaseView = new CreateQrcodeEmailView(this);
        mCreateQrcodeBaseView.setOnDataChangeListener((value) -> setBarcodeToImageView(value));
        mContentLayout.addView(mCreateQrcodeBaseView);
    }

    private void setLayoutForSms() {
        mCreateQrcodeBaseView = new CreateQrcodeSmsView(this);
        mCreateQrcodeBaseView.setOnDataChangeListener((value) -> setBarcodeToImageView(value));
        mContentLayout.addView(mCreateQrcodeBaseView);
    }

    private void setLayoutForGeo() {
        // The flag is true only when no history row was loaded. Unlike wifi, geo also checks
        // location permission right away, not only when its view asks through the listener.
        mCreateQrcodeBaseView = new CreateQrcodeGeoView(this, mHistoryRow == null);
        mCreateQrcodeBaseView.setOnDataChangeListener((value) -> setBarcodeToImageView(value));
        mCreateQrcodeBaseView.setOnLocationPermissionRequestListener(() -> checkLocationPermission());
        mContentLayout.addView(mCreateQrcodeBaseView);
        checkLocationPermission();
    }

    private void setLayoutForCalendar() {
        mCreateQrcodeBaseView = new CreateQrcodeEventView(this);
        mCreateQrcodeBaseView.setOnDataChangeListener((value) -> setBarcodeToImageView(value));
        mContentLayout.addView(mCreateQrcodeBaseView);
    }

    private void setLayoutForWifi() {
        mCreateQrcodeBaseView = new CreateQrcodeWifiView(this);
        mCreateQrcodeBaseView.setOnDataChangeListener((value) -> setBarcodeToImageView(value));
        mCreateQrcodeBaseView.setOnLocationPermissionRequestListener(() -> checkLocationPermission());
        mContentLayout.addView(mCreateQrcodeBaseView);
    }

    /**
     * ad_layout is looked up once and then cached. A null view leaves the layout untouched.
     * Otherwise any earlier child is removed first, so at most one ad view is shown.
     */
    private void setAdView(View adView) {
        BDLog.i(TAG, "setAdView: " + adView);
        if (mAdLayout == null) {
            mAdLayout = findViewById(R.id.ad_layout);
        }

        if (adView != null) {
            mAdLayout.setVisibility(View.VISIBLE);
            if (mAdLayout.getChildCount() > 0) {
                mAdLayout.removeAllViews();
            }
            mAdLayout.addView(adView);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.barcode_imageview:
                // Opens a full view of the current value, format and type. The scene transition is
                // used only when Device.GTE_JEL is true and the image has a transition name;
                // otherwise a plain start is used.
                String transitionName = ViewCompat.getTransitionName(mBarcodeIv);
                Intent intent = new Intent(CreateQrcodeActivity.this, PhotoViewActivity.class);
                intent.putExtra("extra_text", mBarcodeValue);
                intent.putExtra(EXTRA_FORMAT, mBarcodeFormat);
                intent.putExtra(EXTRA_TYPE, mBarcodeType);

                if (transitionName != null) {
                    intent.putExtra("barcode_image", transitionName);
                }

                if (Device.GTE_JEL == true && transitionName != null) {
                    startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                            mBarcodeIv, transitionName).toBundle());
                } else {
                    startActivity(intent);
                }
                break;
        }

    }

    public void checkLocationPermission() {
        // If either location permission is already granted, nothing is requested. Otherwise the
        // request runs 500 ms later on the main-thread handler created with the activity.
        if (isLocationAccessAllowed()) {
            return;
        }
        mHandler.postDelayed(() ->
                requestLocationAccess(), 500);
    }

    private boolean isLocationAccessAllowed() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationAccess() {
        // In Korean, an explanation dialog comes first. Its message depends on the type: the GEO
        // text for geo, the nearby-wifi text for any other type. Only the positive button sends
        // the system request; cancel and negative leave the permission unrequested until
        // checkLocationPermission runs again.
        if (BDSystem.isKorean()) {
            BDDialog.destroyAlertDialog();
            BDDialog.showTwoButtonConfirmDialog(this, "위치정보 권한요청",
                    (mBarcodeType == ParsedResultType.GEO ?
                            "현재위치의 위도, 경도를 표시하려합니다.\n허용하시겠습니까?"
                            : "주변 와이파이 네트워크를 스캔하려합니다.\n허용하시겠습니까?"),
                    "승인", getString(android.R.string.cancel), true,
                    new BDDialog.OnTwoConfirmListener() {
                        @Override
                        public void onClickPositiveButton() {
                            ActivityCompat.requestPermissions(CreateQrcodeActivity.this,
                                    PERMISSION_LOCATION, REQUEST_LOCATION);
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onClickNegativeButton() {
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_LOCATION, REQUEST_LOCATION);
        }
    }

    /**
     * 액티비티를 종료할 때, 인터스티셜(전면) 광고를 띄우기 좋은 타이밍이다.
     */
    @Override
    public void finish() {
        // Every exit path passes through here, including the early return in onCreate and the
        // finish after saving.
        if (canShowInterstitialAd()) {
            showInterstitialAd();
        }
        super.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION) {
            // Only REQUEST_LOCATION results are handled, and PermissionUtil.verifyPermissions
            // decides from grantResults. On a grant, the current input view is told through
            // grantPermission; a denial is only logged.
            boolean permissionGranted = PermissionUtil.verifyPermissions(grantResults);
            if (permissionGranted) {
                BDLog.i(TAG, "location permission granted!!!");
                mCreateQrcodeBaseView.grantPermission();
            } else {
                BDLog.i(TAG, "location permission denied!!!");
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
