/*
 * Provides a developer screen that shows the app version and device, controls a debug log file,
 * and lets a tester drop premium status or switch off saving scans. onCreate wires each row to
 * onClick, which sends the tap to a private helper for that action. Logging state is kept in two
 * places at once, the persisted SettingPref flag and the static Application.sDevLogging, and
 * startLog and stopLog always change both. A delayed message loop on mHandler keeps the size label
 * current while the screen is visible, started by startLog or onStart and cleared by onStop.
 */
package com.draronix.qrcode.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.core.HttpApi;
import com.draronix.qrcode.prefs.SettingPref;
import com.draronix.qrcode.ui.activity.base.BaseActivity;
import com.draronix.qrcode.utils.Application;
import com.draronix.qrcode.utils.CrashlyticsHelper;
import com.draronix.qrcode.utils.LocaleUtils;
import com.bellatia.libjee.core.PremiumApi;
import com.bellatia.libjee.ui.BDDialog;
import com.bellatia.libjee.utils.BDFile;
import com.bellatia.libjee.utils.BDSystem;
import com.bellatia.libjee.utils.Device;

import java.io.File;
import java.text.NumberFormat;

/**
 * Handles every clickable row itself through the View.OnClickListener interface, so each row is
 * told apart by its view id in onClick.
 */
public class DevSupportActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DevSupportActivity";

    /**
     * Only message code the handler reacts to; onStop removes pending messages by this code.
     */
    private static final int MSG_LOG_UPDATE = 1001;

    /**
     * Application context kept for toasts and preference writes so those calls do not depend on
     * this activity instance.
     */
    private Context mApplContext;

    private TextView mLoggingTv;
    /**
     * Label of the no-scan row; it names the action the next tap will take, not the current state.
     */
    private TextView mNoScanBtnTv;

    // Refreshes the log state every 3 seconds while logging is on
    private Handler mHandler = new Handler() {
        // Reschedules itself only while sDevLogging is true, so after stopLog clears the flag the
        // next pending message updates nothing and ends the loop.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOG_UPDATE:
                    if (Application.sDevLogging) {
                        updateLogState();
                        mHandler.sendEmptyMessageDelayed(MSG_LOG_UPDATE, 3000);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dev_support);

        mApplContext = getApplicationContext();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView textView = findViewById(R.id.version_textview);
        textView.setText(BDSystem.getVersion(this));

        textView = findViewById(R.id.device_textview);
        // Shows the model and device id joined by an underscore, the same id that sendLogToServer
        // puts in the mail body.
        textView.setText(Build.MODEL + "_" + Device.getDeviceId(this));

        View btnView = findViewById(R.id.delete_premium_layout);
        // The delete-premium row stays visible and clickable only when a no-ads ticket or a reward
        // is stored; otherwise it is removed from the layout.
        if (SettingPref.hasNoAdsTicket(this) || SettingPref.hasReward(this)) {
            btnView.setOnClickListener(this);
        } else {
            btnView.setVisibility(View.GONE);
        }

        mLoggingTv = findViewById(R.id.logging_textview);
        // Called once here so the label is right even before the first loop tick, or when logging
        // is off and no loop runs.
        updateLogState();

        btnView = findViewById(R.id.start_log_layout);
        btnView.setOnClickListener(this);

        btnView = findViewById(R.id.stop_log_layout);
        btnView.setOnClickListener(this);

        btnView = findViewById(R.id.view_log_layout);
        btnView.setOnClickListener(this);

        btnView = findViewById(R.id.log_to_server_layout);
        btnView.setOnClickListener(this);

        btnView = findViewById(R.id.remove_log_layout);
        btnView.setOnClickListener(this);

        // The row switches the dev no-scan setting, which the scanner reads before saving a scan.
        btnView = findViewById(R.id.no_scan_layout);
        btnView.setOnClickListener(this);
        mNoScanBtnTv = findViewById(R.id.no_scan_textview);
        // The label is set from the saved preference at startup, so it matches the state that
        // toggleNoScan later flips.
        mNoScanBtnTv.setText(SettingPref.isDevNoScan(this) ? "Enable scan" : "Disable scan");
    }

    @Override
    protected void onStart() {
        BDLog.i(TAG, "onStart");
        if (Application.sDevLogging) {
            // Restarts the refresh loop when the screen becomes visible again, since onStop
            // removed any pending message.
            mHandler.sendEmptyMessageDelayed(MSG_LOG_UPDATE, 3000);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        BDLog.i(TAG, "onStop");
        // Stops label updates while the screen is not visible, so no message stays queued against
        // a hidden activity.
        mHandler.removeMessages(MSG_LOG_UPDATE);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records this screen's class name, with a time, as the last activity in crash reports.
        CrashlyticsHelper.setStringWithTimeMils("last_activity", getClass().getSimpleName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_premium_layout:
                BDDialog.showTwoButtonConfirmDialog(this, "Developer menu", "Delete premium version?",
                        getString(android.R.string.ok), getString(android.R.string.cancel), false,
                        new BDDialog.OnTwoConfirmListener() {
                            @Override
                            public void onClickPositiveButton() {
                                // Asks the server to update the paid record for this device id,
                                // passing null and -1 as the request values, and acts on the reply
                                // in the callback.
                                HttpApi wnApi = HttpApi.instance(getApplicationContext());
                                wnApi.updatePaidUser(Device.getDeviceId(getApplicationContext()),
                                        null, -1, new PremiumApi.OnUpdatePaidUser() {
                                            @Override
                                            public void onUpdatePaidUser(int extraStatusCode) {
                                                // The reply callback is posted to mHandler, which
                                                // was built on the UI thread with the activity, so
                                                // the preference writes, toast and setResult run
                                                // there.
                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        SettingPref.removeReward(getApplicationContext());
                                                        SettingPref.setNoAdsTicket(getApplicationContext(), false);
                                                        // Result code returned to the screen that opened
                                                        // this one once premium data is cleared.
                                                        setResult(3001);

                                                        Toast.makeText(getApplicationContext(), "response: " + extraStatusCode, Toast.LENGTH_SHORT).show();
                                                        // Tells the main activity through a static flag that
                                                        // it must rebuild, so it stops showing premium
                                                        // state.
                                                        Application.sRecreateMainActivity = true;
                                                    }
                                                });
                                            }
                                        });
                            }

                            @Override
                            public void onClickNegativeButton() {
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                break;

            case R.id.start_log_layout:
                startLog();
                break;

            case R.id.stop_log_layout:
                stopLog();
                break;

            case R.id.view_log_layout:
                viewLog();
                break;

            case R.id.log_to_server_layout:
                sendLogToServer();
                break;

            case R.id.remove_log_layout:
                removeLogFile();
                break;

            case R.id.no_scan_layout:
                toggleNoScan();
                break;

            default:
                break;
        }
    }

    private void updateLogState() {
        // Turns the log file size in bytes into kilobytes with the default locale's format, for
        // example 1536 bytes becomes 1.5 and gives "Logging started: 1.5 (KB)".
        String size = NumberFormat.getInstance().format(((double) BDFile.filesize(BDLog.getLogPath())) / 1024.0);
        String logStatus = Application.sDevLogging ? "Logging started" : "Logging stopped";
        logStatus += ": " + size + " (KB)";
        mLoggingTv.setText(logStatus);
        // The text color follows the same flag as the status word, so started and stopped look
        // different.
        if (Application.sDevLogging) {
            mLoggingTv.setTextColor(Color.rgb(0x45, 0xaa, 0x35));
        } else {
            mLoggingTv.setTextColor(Color.rgb(0xd7, 0x3a, 0x3a));
        }
    }

    private void startLog() {
        // The persisted flag keeps logging on across restarts, while the static flag is what the
        // handler loop and this screen read.
        SettingPref.startDevLogging(mApplContext);
        Application.sDevLogging = true;

        // Marks the start of a logging session in the file before the label reads its size.
        BDLog.writeLogStart(mApplContext);
        updateLogState();

        // Starts the refresh loop, which keeps running until the flag is cleared or onStop removes
        // the message.
        mHandler.sendEmptyMessageDelayed(MSG_LOG_UPDATE, 3000);
    }

    private void stopLog() {
        SettingPref.stopDevLogging(mApplContext);
        Application.sDevLogging = false;

        // No message is removed here; the queued loop ends by itself on its next tick because
        // sDevLogging is now false.
        updateLogState();
    }

    private void viewLog() {
        final String logPath = BDLog.getLogPath();

        // Checks the file first so the viewer is never opened on a missing path.
        if (BDFile.isFile(logPath) == false) {
            Toast.makeText(mApplContext, "The log file does not exist!", Toast.LENGTH_SHORT).show();
            return;
        }

        File file = new File(logPath);
        Uri uri;
        try {
            // Builds a content Uri through the app's FileProvider authority; if the log path is
            // not covered by the provider, the catch falls back to a plain file Uri.
            uri = FileProvider.getUriForFile(this, "com.draronix.qrcode.fileprovider", file);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            uri = Uri.fromFile(file);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "text/plain");
        // The provider is not exported, so the viewer may read the Uri only by this grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    private void sendLogToServer() {
        final String logPath = BDLog.getLogPath();

        if (BDFile.isFile(logPath) == false) {
            Toast.makeText(mApplContext, "The log file does not exist!", Toast.LENGTH_SHORT).show();
            return;
        }

        File file = new File(logPath);
        // Unlike viewLog there is no fallback here, so the log path must be covered by the
        // provider for the attachment Uri to be built.
        Uri uri = FileProvider.getUriForFile(this, "com.draronix.qrcode.fileprovider", file);

        String model = Build.MODEL;
        String os_version = Build.VERSION.RELEASE;
        // Both the language code and its display name go in the mail, so the body shows two forms
        // of the user's language.
        String sysLang = BDSystem.getCurrentLang();
        String lang = LocaleUtils.getSystemLocale().getDisplayLanguage();
        String country = BDSystem.getUserCountry(getApplicationContext());
        String deviceId = Device.getDeviceId(getApplicationContext());

        // Opens a mail chooser with the log attached through the Uri, and a body listing app,
        // language, country, model, OS version and device id above the space left for the user's
        // message.
        BDDialog.sendEmailVia(this, "Send log file", "support@mail.example",
                "[Log file] My QRcode(" + getString(R.string.app_name) + "), " + sysLang,
                "App name: " + getString(R.string.app_name) + "(My QRcode)"
                        + "\nApp version: " + BDSystem.getVersion(this)
                        + "\nLanguage: " + sysLang + ", " + lang
                        + "\nCountry: " + country
                        + "\nModel: " + model
                        + "\nOS version: " + os_version
                        + "\nDevice ID: " + deviceId
                        + "\n\nLeave your message in here:\n",
                uri);
    }

    private void removeLogFile() {
        final String logPath = BDLog.getLogPath();

        // Checks the file before asking, so the confirm dialog appears only when there is
        // something to delete.
        if (BDFile.isFile(logPath) == false) {
            Toast.makeText(mApplContext, "The log file does not exist!", Toast.LENGTH_SHORT).show();
            return;
        }

        BDDialog.showTwoButtonConfirmDialog(this, null, "Remove log file?",
                getString(android.R.string.ok), getString(android.R.string.cancel), true,
                new BDDialog.OnTwoConfirmListener() {
                    @Override
                    public void onClickPositiveButton() {
                        // Shows success or failure from the delete result, then refreshes the
                        // label so the shown size matches what is left on disk.
                        if (BDFile.delete(logPath)) {
                            Toast.makeText(mApplContext, "Delete complete!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mApplContext, "Delete failed!", Toast.LENGTH_SHORT).show();
                        }
                        updateLogState();
                    }

                    @Override
                    public void onClickNegativeButton() {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    private void toggleNoScan() {
        // Flips the stored setting and sets the label to the opposite action, so turning no-scan
        // on shows "Enable scan".
        if (SettingPref.isDevNoScan(this)) {
            SettingPref.setDevNoScan(this, false);
            mNoScanBtnTv.setText("Disable scan");
        } else {
            SettingPref.setDevNoScan(this, true);
            mNoScanBtnTv.setText("Enable scan");
        }
    }
}
