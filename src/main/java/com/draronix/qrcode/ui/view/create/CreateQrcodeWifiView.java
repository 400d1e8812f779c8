/*
 * Builds the text of a Wi-Fi QR code from a network name, a password and an encryption choice, and
 * hands it to mDataChangeListener whenever any input changes. init inflates the layout and wires
 * every input to getQrcodeFormattedText, which also switches the confirm menu on or off through
 * showConfirmMenu. The scan button first asks for location permission if needed, then runs a Wi-Fi
 * scan whose results fill a popup list; picking an entry fills in the name and encryption. setData
 * loads an earlier result and records the loaded values in the mOld fields, which onBackPressed
 * compares against before closing.
 */
package com.draronix.qrcode.ui.view.create;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.ui.view.base.CreateQrcodeBaseView;
import com.draronix.qrcode.ui.view.control.EditRowView;
import com.draronix.qrcode.ui.view.control.SpinnerRowView;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.WifiParsedResult;
import com.bellatia.libjee.utils.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CreateQrcodeWifiView extends CreateQrcodeBaseView {
    private static final String TAG = "CreateQrcodeWifiView";

    EditRowView mNetworkEv;
    ViewGroup mNetworkScanBtnLayout;
    ProgressBar mNetworkScanProgressBar;
    EditRowView mPasswordEv;
    SpinnerRowView mEncryptionSv;

    /**
     * Rebuilt on every scan result; onBackPressed dismisses it first while it is showing.
     */
    ListPopupWindow mNetworkListPopupWindow;
    /**
     * Filled by getScanResult and read by position in the popup's item click listener.
     */
    List<ScanResult> mScanResultList;

    /**
     * Baseline for onBackPressed: while the inputs still equal these, back closes without asking.
     * Without a setData call they stay empty and 0 (WPA), so a fresh view closes directly until
     * the user types.
     */
    String mOldNetwork = "";
    String mOldPassword = "";
    int mOldEncryption = 0;


    /**
     * Each constructor runs init, so the layout is inflated and wired the same way whichever one
     * is used.
     */
    public CreateQrcodeWifiView(Context context) {
        super(context);
        init();
    }

    public CreateQrcodeWifiView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CreateQrcodeWifiView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_create_qrcode_wifi, this);

        mNetworkEv = findViewById(R.id.network_editrowview);
        mNetworkEv.setOnTextChangeListener(value -> {
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
        });

        mNetworkScanBtnLayout = findViewById(R.id.network_scan_button_layout);
        mNetworkScanBtnLayout.setOnClickListener(v -> scanWifi());

        mNetworkScanProgressBar = findViewById(R.id.network_scan_progressbar);
        // The spinner is visible only during a scan; scanWifi shows it and getScanResult hides it
        // again.
        mNetworkScanProgressBar.setVisibility(GONE);

        mPasswordEv = findViewById(R.id.password_editrowview);
        mPasswordEv.setOnTextChangeListener(value -> {
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
        });

        mEncryptionSv = findViewById(R.id.encryption_spinnerrowview);
        // Choosing NONE (2) hides the password row but keeps its text; that text is then left out
        // of both the output and the validity check.
        mEncryptionSv.setOnItemSelectListener(position -> {
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }

            // 0 WPA, 1 WEP, 2 NONE
            mPasswordEv.setVisibility(position == 2 ? GONE : VISIBLE);
        });

        // 500ms 뒤에 초기 데이터를 전달한다.
        mNetworkEv.postDelayed(() -> {
            // The listener is read when the delayed call runs, so one set after construction but
            // within the 500 ms still gets the first text.
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
        }, 500);
    }

    /**
     * Besides returning the text, this enables the confirm menu only when the inputs are complete,
     * so each call also refreshes that menu. Example: WPA, network my;net, password p:1 gives
     * WIFI:T:WPA;S:my\;net;P:p\:1;;
     */
    @Override
    protected String getQrcodeFormattedText() {
        String network = mNetworkEv.getText();
        String password = mPasswordEv.getText();
        int encryption = mEncryptionSv.getSelectedItemPosition();

        // 0 WPA, 1 WEP, 2 NONE
        boolean checked = false;
        // Same rule as isValidInputs: an open network needs only a name, the others need a name
        // and a password.
        if (encryption == 2) { // NONE
            if (network.length() > 0) { // network에 ssid만 적혀 있어도 됨
                checked = true;
            }
        } else {
            if (network.length() > 0 && password.length() > 0) {
                checked = true;
            }
        }
        showConfirmMenu(checked);

        StringBuilder sb = new StringBuilder();
        sb.append("WIFI:");
        sb.append("T:");
        switch (encryption) {
            case 0:
                sb.append("WPA");
                break;
            case 1:
                sb.append("WEP");
                break;
            // Any index other than 0 or 1 writes nopass, matching the NONE choice.
            default:
                sb.append("nopass");
                break;
        }
        sb.append(";");

        // \ ; , and : inside a value are escaped with a backslash, so a reader keeps them.
        if (network.length() > 0) {
            // An empty network leaves out the S field entirely, so an open network with no name
            // gives WIFI:T:nopass;;
            sb.append("S:").append(network.replaceAll("([\\\\;,:])", "\\\\$1")).append(";");
        }

        // An open network carries no password, even if the hidden field still holds one.
        if (encryption != 2 && password.length() > 0) {
            sb.append("P:").append(password.replaceAll("([\\\\;,:])", "\\\\$1")).append(";");
        }

        // 마지막에 ";"를 하나 더 붙여 ";;"로 끝낸다.
        sb.append(";");

        return sb.toString();
    }

    @Override
    public void resetInputs() {
        // Only the inputs are cleared; the mOld baseline fields keep their values.
        mNetworkEv.clear();
        mPasswordEv.clear();
        mEncryptionSv.reset();
    }

    /**
     * Reads the inputs directly and applies the same rule as the checked flag in
     * getQrcodeFormattedText, without building the text.
     */
    @Override
    public boolean isValidInputs() {
        String network = mNetworkEv.getText();
        String password = mPasswordEv.getText();

        // 0 WPA, 1 WEP, 2 NONE
        if (mEncryptionSv.getSelectedItemPosition() == 2) { // NONE
            return network.length() > 0;
        } else {
            return network.length() > 0 && password.length() > 0;
        }
    }

    // 위치 권한이 있어야 Wi-Fi 스캔을 진행한다.
    private boolean isLocationAccessAllowed() {
        // Either fine or coarse location is enough to allow the scan.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Without location permission it asks mLocationPermRequestListener and stops; grantPermission
     * calls this again afterwards. Otherwise it registers a receiver on the application context
     * for scan results, then starts the scan. If startScan returns false, the receiver is removed
     * at once and the results WifiManager already holds are shown instead.
     */
    private void scanWifi() {
        if (!isLocationAccessAllowed()) {
            if (mLocationPermRequestListener != null) {
                mLocationPermRequestListener.onRequestPermission();
            }
            return;
        }
        Device.hideSoftKeyboard(mNetworkEv);

        BDLog.i(TAG, "scanWifi");

        mNetworkScanProgressBar.setVisibility(VISIBLE);

        final WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }

        // The receiver unregisters itself after its first broadcast, so each scan shows the popup
        // once.
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BDLog.i(TAG, "scanWifi, onReceive, success: " + intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false));

                getScanResult(wifiManager);
                getContext().getApplicationContext().unregisterReceiver(this);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered before startScan so that a result broadcast arriving right after the scan
        // starts is still received.
        getContext().getApplicationContext().registerReceiver(receiver, intentFilter);

        boolean scanSuccess = wifiManager.startScan();
        if (!scanSuccess) {
            BDLog.i(TAG, "scanWifi, wifiManager startScan is failed");

            getScanResult(wifiManager);
            getContext().getApplicationContext().unregisterReceiver(receiver);
        }
    }

    /**
     * Expects the view's context to be an Activity and shows nothing once it is finishing. Each
     * remaining result becomes one popup row with a lock icon or a plain icon, in the same order
     * as mScanResultList.
     */
    private void getScanResult(WifiManager wifiManager) {
        if (((Activity) getContext()).isFinishing()) {
            return;
        }

        mScanResultList = wifiManager.getScanResults();

        // Walking backward means a removal never shifts an index that is still to be visited; a
        // forward loop would skip the entry after each removed one.
        for (int i = mScanResultList.size() - 1; i >= 0; i--) {
            ScanResult scanResult = mScanResultList.get(i);
            if (scanResult.SSID == null || scanResult.SSID.length() == 0) {
                mScanResultList.remove(i);
            }
        }

        BDLog.i(TAG, "getScanResult, count: " + mScanResultList.size());
        List<Map<String, Object>> list = new ArrayList<>();
        for (ScanResult result : mScanResultList) {
            BDLog.i(TAG, "result, ssid: " + result.SSID + ", enc: " + result.capabilities);
            Map<String, Object> map = new HashMap<>();
            // Only WPA is checked here, so a WEP-only network gets the plain icon although the
            // click handler treats it as encrypted.
            map.put("image", ((result.capabilities.contains("WPA")) ? R.drawable.baseline_wifi_lock_black_24 : R.drawable.baseline_wifi_black_24));
            map.put("text", result.SSID);
            list.add(map);
        }

        SimpleAdapter adapter = new SimpleAdapter(getContext(),
                list,
                R.layout.list_item_network,
                new String[] {"image", "text"},
                new int[] {R.id.imageview, R.id.textview});

        mNetworkListPopupWindow = new ListPopupWindow(getContext());
        mNetworkListPopupWindow.setAnchorView(mNetworkScanBtnLayout);
        mNetworkListPopupWindow.setAdapter(adapter);
        mNetworkListPopupWindow.setWidth((int) Device.dpToPixel(400));
        mNetworkListPopupWindow.setVerticalOffset((int) Device.dpToPixel(8));
        mNetworkListPopupWindow.setOnItemClickListener((parent, view, position, id) -> {
            BDLog.i(TAG, "onItemClick: " + position);
            mNetworkListPopupWindow.dismiss();

            // position indexes mScanResultList directly. This works only because the adapter rows
            // were built from this filtered list in the same order.
            ScanResult result = mScanResultList.get(position);
            mNetworkEv.setText(result.SSID);

            // 0 WPA, 1 WEP, 2 NONE
            int encryption = 0;
            // WPA is tested before WEP, so capabilities naming both select WPA (0).
            if (result.capabilities.contains("WPA")) {
                encryption = 0;
            } else if (result.capabilities.contains("WEP")) {
                encryption = 1;
            } else { // 암호화 없인 경우
                encryption = 2;
            }
            mEncryptionSv.selectItem(encryption);

            if (encryption != 2) {
                // The password field gets focus 200 ms later, and only when the chosen network
                // needs a password.
                mPasswordEv.postDelayed(() -> mPasswordEv.requestFocusToEditText(), 200);
            }
        });
        mNetworkListPopupWindow.show();

        mNetworkScanProgressBar.setVisibility(GONE);
    }

    /**
     * Runs the scan again once permission is granted; scanWifi rechecks the permission itself.
     */
    @Override
    public void grantPermission() {
        scanWifi();
    }

    /**
     * Returns true when the view may close now. An open network popup is dismissed and uses up the
     * press. Inputs equal to the mOld values close directly; otherwise confirmClose takes over and
     * false is returned.
     */
    @Override
    public boolean onBackPressed() {
        if (mNetworkListPopupWindow != null && mNetworkListPopupWindow.isShowing()) {
            mNetworkListPopupWindow.dismiss();
            return false;
        }

        if (mNetworkEv.getText().equals(mOldNetwork) && mPasswordEv.getText().equals(mOldPassword)
                && mEncryptionSv.getSelectedItemPosition() == mOldEncryption) {
            return true;
        }

        confirmClose();

        return false;
    }

    /**
     * The stored value and format go through ZXing's ResultParser and the result is cast to
     * WifiParsedResult, so the row must hold Wi-Fi text. Each field is written only when parsed as
     * non-null, and the mOld fields copy what the inputs read back, so onBackPressed sees no
     * change right after loading.
     */
    @Override
    public void setData(final ScanHistoryTable.ScanHistoryRow row) {
        com.google.zxing.Result scanResult = new com.google.zxing.Result(row.value, null, null, row.format);
        WifiParsedResult parsedResult = (WifiParsedResult) ResultParser.parseResult(scanResult);

        if (parsedResult.getSsid() != null && mNetworkEv != null) {
            mNetworkEv.setText(parsedResult.getSsid());
            mOldNetwork = mNetworkEv.getText();
        }

        if (parsedResult.getPassword() != null && mPasswordEv != null) {
            mPasswordEv.setText(parsedResult.getPassword());
            mOldPassword = mPasswordEv.getText();
        }

        if (parsedResult.getNetworkEncryption() != null && mEncryptionSv != null) {
            String encryption = parsedResult.getNetworkEncryption().toUpperCase(Locale.ROOT);
            // 0 WPA, 1 WEP, 2 NONE
            int encIdx = 2;
            // Any value containing "WPA" (WPA2, wpa, ...) maps to 0, any value containing "WEP"
            // maps to 1, in any case, and every other non-null value maps to NONE.
            if (encryption.contains("WPA")) {
                encIdx = 0;
            } else if (encryption.contains("WEP")) {
                encIdx = 1;
            }
            mEncryptionSv.selectItem(encIdx);
            mOldEncryption = mEncryptionSv.getSelectedItemPosition();
        }
    }
}
