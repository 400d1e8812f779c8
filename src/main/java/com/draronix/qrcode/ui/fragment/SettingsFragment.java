/*
 * Builds the settings screen from a preference XML and routes most entries through one click
 * handler keyed by preference key. Language and theme choices are saved to SettingPref and applied
 * by recreating the activity. Backup and restore run in steps: step 1 launches a document picker
 * with a request code, onActivityResult hands the returned Uri to step 2, and restore waits for a
 * confirm dialog before step 3 overwrites the app database. Promo codes are checked through
 * HttpApi, and its callbacks come back to the screen through mHandler.
 */
package com.draronix.qrcode.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.core.HttpApi;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.prefs.SettingPref;
import com.draronix.qrcode.ui.activity.CheckPremiumActivity;
import com.draronix.qrcode.ui.activity.DevSupportActivity;
import com.draronix.qrcode.ui.activity.MainActivity;
import com.draronix.qrcode.ui.activity.MyIabActivity;
import com.draronix.qrcode.ui.activity.TranslateActivity;
import com.draronix.qrcode.ui.view.control.ThemeColorPickerView;
import com.draronix.qrcode.utils.Application;
import com.draronix.qrcode.utils.CrashlyticsHelper;
import com.draronix.qrcode.utils.LocaleUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bellatia.libjee.core.PremiumApi;
import com.bellatia.libjee.ui.BDDialog;
import com.bellatia.libjee.utils.BDDate;
import com.bellatia.libjee.utils.BDFile;
import com.bellatia.libjee.utils.BDSystem;
import com.bellatia.libjee.utils.Device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class SettingsFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceClickListener {
    public static final String TAG = "SettingsFragment";

    /**
     * The hosting activity, read once in onCreatePreferences; it is used for dialogs and intents,
     * while mApplContext serves most preference reads.
     */
    private Context mContext;
    private Context mApplContext;
    /**
     * Current language code as stored in the list value, with "_" and the country appended for
     * Chinese; new values are compared against it so that reselecting the current language is
     * ignored.
     */
    private String mCurrentLanguage;

    /**
     * Kept so the theme dialog can refresh this summary after a choice.
     */
    private Preference mThemePref;

    private static final String PREF_THEME = "settings_theme";
    private static final String PREF_BACKUP = "settings_backup";
    private static final String PREF_RESTORE = "settings_restore";
    private static final String PREF_PREMIUM_UPGRADE = "settings_premium_upgrade";
    private static final String PREF_PROMO = "settings_promo";
    private static final String PREF_CHECK_PREMIUM = "settings_check_premium";
    private static final String PREF_RATE = "settings_rate";
    private static final String PREF_MORE_APPS = "settings_more_apps";
    private static final String PREF_SEND_FEEDBACK = "settings_send_feedback";
    private static final String PREF_TRANSLATION = "settings_translation";
    private static final String PREF_OPEN_SOURCE_LICENSES = "settings_open_source_licenses";
    private static final String PREF_VERSION = "settings_version";
    private static final String CATEGORY_APP_INFO = "app_info_category";

    /**
     * Created with the default constructor, so it posts to the looper of the thread that built the
     * fragment; the promo callbacks use it to run their dialog and preference work.
     */
    private Handler mHandler = new Handler();
    /**
     * Counts taps on the version entry; it starts at zero for each fragment instance.
     */
    private int mHiddenCount = 0;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        mContext = getActivity();
        mApplContext = mContext.getApplicationContext();

        setPreferencesFromResource(R.xml.pref_settings, rootKey);

        mThemePref = findPreference(PREF_THEME);
        if (mThemePref != null) {
            mThemePref.setOnPreferenceClickListener(this);
            // Theme ids are zero-based and shown one-based with two digits: id 0 gives "Theme 01",
            // and id 11 gives "Theme 12".
            mThemePref.setSummary(String.format("Theme %02d", SettingPref.getThemeId(mApplContext) + 1));
        }

        // The findPreference results are used without a null check, so these keys must exist in
        // pref_settings.
        findPreference(PREF_BACKUP).setOnPreferenceClickListener(this);
        findPreference(PREF_RESTORE).setOnPreferenceClickListener(this);

        //-----------------------------------------------------------------
        // language
        Resources res = getResources();
        final ListPreference languagePref = findPreference("settings_language");

        // Labels and values pair by index, so entries[i] labels entryValues[i]; the languages
        // array must list its labels in the order en, ko.
        final CharSequence[] entries = res.getStringArray(R.array.languages);
        final CharSequence[] entryValues = {"en", "ko"};
        languagePref.setEntries(entries);
        languagePref.setEntryValues(entryValues);

        mCurrentLanguage = SettingPref.getLocale(getActivity()).getLanguage();
        // For Chinese the country is appended: language "zh" with country "TW" gives "zh_TW", the
        // same form the change listener tests with contains("zh") and contains("CN").
        if (mCurrentLanguage.equals("zh")) {
            mCurrentLanguage = mCurrentLanguage + "_" + SettingPref.getLocale(getActivity()).getCountry();
        }
        BDLog.i(TAG, "mCurrentLanguage: " + mCurrentLanguage);
        languagePref.setValue(mCurrentLanguage);

        // Finds the label for the current value; a value not in entryValues, such as any zh_ form,
        // falls back to index 0 and shows the first label.
        int currentIndex = 0;
        for (int i = 0; i < entryValues.length; i++) {
            if (mCurrentLanguage.equals(entryValues[i])) {
                currentIndex = i;
                break;
            }
        }
        languagePref.setSummary(entries[currentIndex]);

        // Returning false rejects the change, so choosing the language already in use leaves
        // everything as it is.
        languagePref.setOnPreferenceChangeListener((preference, newValue) -> {
            String lang = (String)newValue;
            if (lang.equals(mCurrentLanguage)) {
                return false;
            }

            int newIndex = 0;
            for (int i = 0; i < entryValues.length; i++) {
                if (lang.equals(entryValues[i])) {
                    newIndex = i;
                    break;
                }
            }

            preference.setSummary(entries[newIndex]);

            Locale locale;
            // Chinese values pick a fixed locale by the CN marker. Other languages keep the system
            // country, so "ko" on a system whose country is US becomes ko_US.
            if (lang.contains("zh")) {
                if (lang.contains("CN")) {
                    locale = Locale.SIMPLIFIED_CHINESE;
                } else {
                    locale = Locale.TRADITIONAL_CHINESE;
                }
            } else {
                locale = new Locale(lang, LocaleUtils.getSystemLocale().getCountry());
            }

            BDLog.i(TAG, "onPreferenceChange, locale: " + locale + ", language: " + lang);
            // The code is saved and the locale applied before the activity is recreated, so the
            // rebuilt screen comes up in the new language.
            SettingPref.setLocale(getActivity(), lang);
            LocaleUtils.setLocale(locale);
            getActivity().recreate();
            return true;
        });

        //-----------------------------------------------------------------
        // premium
        if (SettingPref.hasNoAdsTicket(mApplContext)) {
            getPreferenceScreen().removePreference(findPreference(PREF_PREMIUM_UPGRADE));
            ((PreferenceCategory) findPreference(CATEGORY_APP_INFO)).removePreference(findPreference(PREF_PROMO));
            ((PreferenceCategory) findPreference(CATEGORY_APP_INFO)).removePreference(findPreference(PREF_CHECK_PREMIUM));
        } else {
            findPreference(PREF_PREMIUM_UPGRADE).setOnPreferenceClickListener(this);
            findPreference(PREF_PROMO).setOnPreferenceClickListener(this);
            findPreference(PREF_CHECK_PREMIUM).setOnPreferenceClickListener(this);
        }
        //-----------------------------------------------------------------
        // rate/feedback
        findPreference(PREF_RATE).setOnPreferenceClickListener(this);
        findPreference(PREF_MORE_APPS).setOnPreferenceClickListener(this);
        findPreference(PREF_SEND_FEEDBACK).setOnPreferenceClickListener(this);
        findPreference(PREF_TRANSLATION).setOnPreferenceClickListener(this);
        //-----------------------------------------------------------------
        // info
        findPreference(PREF_OPEN_SOURCE_LICENSES).setOnPreferenceClickListener(this);
        // The version summary comes from BDSystem.getVersion, and the same entry also counts taps
        // for the hidden screen.
        findPreference(PREF_VERSION).setSummary(BDSystem.getVersion(mApplContext));
        findPreference(PREF_VERSION).setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Dispatches on the preference key and returns false for every key.
        switch (preference.getKey()) {
            case PREF_THEME:
                showThemeColorPicker();
                break;
            case PREF_BACKUP:
                backupStep1();
                break;
            case PREF_RESTORE:
                restoreStep1();
                break;
            case PREF_PREMIUM_UPGRADE:
                startActivity(new Intent(mContext, MyIabActivity.class));
                break;
            case PREF_PROMO:
                BDDialog.showInputDialog(mContext, getString(R.string.input_promo_code), null, null, getString(R.string.menu_promocode), 20,
                        getString(android.R.string.ok), getString(android.R.string.cancel), true, new BDDialog.OnInputListener() {
                            @Override
                            public void onInput(String input) {
                                // Only a non-empty input is sent on to verifyPromoCode; an empty
                                // or null input does nothing.
                                if (input != null && input.length() != 0) {
                                    verifyPromoCode(mContext, input);
                                }
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                break;
            case PREF_CHECK_PREMIUM:
                startActivity(new Intent(getActivity(), CheckPremiumActivity.class));
                break;
            case PREF_RATE:
                SettingPref.finishReviewPopup(mApplContext);
                Application.gotoMarketPage(mContext);
                break;
            case PREF_MORE_APPS:
                // Cast to Activity, which holds because mContext was taken from getActivity().
                Application.gotoDeveloperPage((Activity) mContext);
                break;
            case PREF_SEND_FEEDBACK: {
                String appName = getString(R.string.app_name);
                String version = BDSystem.getVersion(mApplContext);
                String model   = Build.MODEL;
                String osVersion = Build.VERSION.RELEASE;
                String language  = BDSystem.getCurrentLang();
                String displayLanguage = Locale.getDefault().getDisplayLanguage();
                String userCountry  = BDSystem.getUserCountry(mApplContext);
                String deviceId  = Device.getDeviceId(mApplContext);

                // The title and body gather the app, device and locale details so the email opens
                // with them filled in; the user's own text goes after the last line.
                String title = "[User feedback] My QRcode(" + appName + "), " + language;
                String message =
                        "App name: " + appName + "(My QRcode)" + "\n" +
                                "App version: " + version + "\n" +
                                "Language: "  + language + ", " + displayLanguage + "\n" +
                                "Country: " + userCountry + "\n" +
                                "Model: " + model + "\n" +
                                "OS version: " + osVersion + "\n" +
                                "Device ID: " + deviceId + "\n\n" +
                                "Leave your message in here:" + "\n"
                                ;
                BDDialog.sendEmailVia(mContext, null, "feedback@app-support.example", title, message);
                break;
            }
            case PREF_TRANSLATION:
                SettingPref.finishTranslationPopup(mApplContext);
                startActivity(new Intent(mContext, TranslateActivity.class));
                break;
            case PREF_OPEN_SOURCE_LICENSES:
                showOpenSourceLicense();
                break;
            case PREF_VERSION:
                // hidden entry: tapping the version 10 times opens the developer support screen
                mHiddenCount++;
                // On the tenth tap the counter resets and the screen starts with request code
                // 1102, which onActivityResult hands only to super.
                if (mHiddenCount >= 10) {
                    mHiddenCount = 0;
                    startActivityForResult(new Intent(mContext, DevSupportActivity.class), 1102);
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void showThemeColorPicker() {
        // The picker opens on the saved theme. Only OK stores the selection, updates the summary
        // and recreates the activity to apply it; negative and cancel change nothing.
        final ThemeColorPickerView v = new ThemeColorPickerView(mContext);
        v.setDefaultColor(SettingPref.getThemeId(mContext));
        BDDialog.showCustomDialog(mContext, getString(R.string.text_theme), v, getString(android.R.string.ok), getString(android.R.string.cancel),
                true, new BDDialog.OnCustomListener() {
                    @Override
                    public void onClickPositiveButton(View view) {
                        int themeId = v.getSelectedId();
                        BDLog.i(TAG, "chooosed color theme id: " + themeId);

                        SettingPref.setThemeId(mContext, themeId);
                        mThemePref.setSummary(String.format("Theme %02d", themeId + 1));

                        // The dialog can outlive the fragment's attachment, so recreation runs
                        // only while an activity is present.
                        if (getActivity() != null) {
                            getActivity().recreate();
                        }
                    }

                    @Override
                    public void onClickNegativeButton() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    private void backupStep1() {
        // Asks a document-creating app for a destination. The result returns to onActivityResult
        // with request code 1004, which passes the Uri to backupStep2.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("application/octet-stream");
        // Names the file from the current time in yyyyMMdd_HHmmss form, so backups made in
        // different seconds get distinct default names.
        final String filename = String.format("myqrcode_%s.db", new BDDate().format("yyyyMMdd_HHmmss"));
        BDLog.i(TAG, "backupStep1, backup filename: " + filename);

        intent.putExtra(Intent.EXTRA_TITLE, filename);

        // Verify that the intent will resolve to an activity
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivityForResult(intent, 1004);
        }
    }

    private void backupStep2(Uri backupUri) {
        BDLog.i(TAG, "backupStep2: " + backupUri);
        // A null Uri ends the backup without a message.
        if (backupUri == null)
            return;

        // The source is the app's qrcode.db, copied byte for byte to the chosen document.
        String dbPath = getContext().getDatabasePath("qrcode.db").getPath();
        BDLog.i(TAG, "backupStep2, dbPath: " + dbPath);

        // The streams are closed here on success, and by the try on any failure.
        try (InputStream srcInputStream = new FileInputStream(dbPath);
             OutputStream os = getContext().getContentResolver().openOutputStream(backupUri)) {
            boolean copyResult = BDFile.copy(srcInputStream, os);
            if (os != null)
                os.close();
            srcInputStream.close();
            BDLog.i(TAG, "backupStep2, backup done, copyResult: " + copyResult);
            // The success toast appears only when every step above succeeded; a failed copy or an
            // IOException shows the failure toast.
            Toast.makeText(getContext(), copyResult ? R.string.msg_backup_successfully : R.string.msg_backup_failed, Toast.LENGTH_LONG).show();

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.msg_backup_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void restoreStep1() {
        // Request code 1005 routes the picked document back through onActivityResult to
        // restoreStep2.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("application/octet-stream");

        // Verify that the intent will resolve to an activity
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivityForResult(intent, 1005);
        }
    }

    private void restoreStep2(final Uri inputUri) {
        BDLog.i(TAG, "restoreStep2: " + inputUri);

        if (inputUri == null)
            return;

        boolean isMyQR = false;
        try {
            // The picked document is copied to a temp file because SQLiteDatabase.openDatabase
            // opens a file by path, not by Uri.
            InputStream inputStream = getContext().getContentResolver().openInputStream(inputUri);
            File tempFile = File.createTempFile("restore.db", "");
            FileOutputStream outputStream = new FileOutputStream(tempFile);
            BDFile.copy(inputStream, outputStream);
            outputStream.close();
            if (inputStream != null) {
                inputStream.close();
            }

            // the file is accepted only if it contains the scan history table
            SQLiteDatabase db = SQLiteDatabase.openDatabase(tempFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            // A count above zero means sqlite_master lists a table named ScanHistory.
            Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name='ScanHistory'", null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    isMyQR = true;
                }
                cursor.close();
            }
            db.close();
            tempFile.delete();

        } catch (IOException e) {
            // On an IOException or a corrupt file, isMyQR stays false and the rejection dialog
            // below is shown.
            e.printStackTrace();
        } catch (SQLiteDatabaseCorruptException e) {
            // A corrupt file is reported to Crashlytics, with the document path stored under a
            // custom key before the exception is recorded.
            CrashlyticsHelper.setStringWithTimeMils("restore_file_uri", inputUri.getPath());
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (!isMyQR) {
            BDDialog.showOneButtonConfirmDialog(getContext(), getString(R.string.settings_restore),
                    getString(R.string.settings_restore_not_my_db), getString(android.R.string.ok),
                    true, null);
            return;
        }


        // Reads the document's display name to title the confirm dialog. If the cursor is null or
        // empty, no dialog appears and nothing is restored.
        Cursor cursor = getContext().getContentResolver().query(inputUri, null, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                @SuppressLint("Range") String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                BDDialog.showTwoButtonConfirmDialog(getContext(), displayName,
                        getString(R.string.settings_restore_ask),
                        getString(R.string.settings_restore), getString(android.R.string.cancel), true,
                        new BDDialog.OnTwoConfirmListener() {
                            @Override
                            public void onClickPositiveButton() {
                                // Only the positive button leads on to the overwrite.
                                restoreStep3(inputUri);
                            }

                            @Override
                            public void onClickNegativeButton() {
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void restoreStep3(Uri restoreUri) {
        // Overwrites qrcode.db with the picked document, then reloads the ScanHistoryTable rows
        // and asks MainActivity to refresh its list so the screen matches the new file.
        String dbPath = getContext().getDatabasePath("qrcode.db").getPath();
        try (InputStream srcInputStream = getContext().getContentResolver().openInputStream(restoreUri)) {
            boolean copyResult = BDFile.copy(srcInputStream, dbPath);
            BDLog.i(TAG, "restoreStep3, copyResult: " + copyResult);
            if (getActivity() != null) {
                // The host must be MainActivity for this cast. The reload, refresh and toast run
                // only while an activity is attached.
                ScanHistoryTable.instance(getContext()).loadRows(getContext());
                ((MainActivity) getActivity()).updateHistoryList();
                Toast.makeText(getContext(), copyResult ? R.string.msg_restored_successfully : R.string.msg_restore_failed, Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.msg_restore_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        BDLog.i(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        // Other request codes, a non-OK result or null data are skipped here; super is called in
        // every case.
        switch (requestCode) {
            case 1004:
                if (resultCode == Activity.RESULT_OK) {
                    if (resultData != null) {
                        backupStep2(resultData.getData());
                    }
                }
                break;
            case 1005:
                if (resultCode == Activity.RESULT_OK) {
                    if (resultData != null) {
                        restoreStep2(resultData.getData());
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private void showOpenSourceLicense() {
        try {
            // The license page is loaded from the web into a full-size WebView that becomes the
            // dialog's content; if any exception is thrown, it is printed and no dialog appears.
            WebView wv = new WebView(getActivity());
            wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            wv.loadUrl("http://www.app-host.example/app/popup/qrcode_open_source_licenses.html");

            BDDialog.showCustomDialog(getActivity(),
                    Device.GTE_M ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert : null,
                    getString(R.string.open_source_licenses), wv, getString(android.R.string.ok),
                    null, true, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void verifyPromoCode(final Context context, final String promoCode) {
        // Shows a progress dialog and sends the code through HttpApi. The answer is handled on
        // mHandler after a 1000 ms delay, which also hides the progress dialog.
        BDDialog.showProgressDialog(context, null, context.getString(R.string.msg_verify_promocode), true, true, null);

        HttpApi.instance(context).verifyPromoCode(promoCode, new PremiumApi.OnVerifyPromoCode() {
            @Override
            public void onVerifyPromoCode(final int extraStatusCode, final boolean isValid, final String campaignName, final String promoMsg) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BDDialog.hideProgressDialog();

                        if (isValid) {
                            // A valid code registers this device as a paid user tagged "promo_"
                            // plus the campaign name, so campaign "spring" gives "promo_spring".
                            HttpApi.instance(context).addPaidUser(Device.getDeviceId(context), null, null,
                                    "promo_" + campaignName, BDDate.getGmtTimeInMils(), 3, new PremiumApi.OnAddPaidUser() {
                                @Override
                                public void onAddPaidUser(final int statusCode2) {
                                    // statusCode2 is not checked, so every answer from addPaidUser
                                    // leads to the steps below.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Skipped when the screen was left before the answer.
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            // Sets result code 3001 on the host activity, removes
                                            // the promo entry, stores the no-ads ticket and shows
                                            // the server message or the default text. It then
                                            // recreates the activity, so onCreatePreferences drops
                                            // the premium entries.
                                            getActivity().setResult(3001);

                                            ((PreferenceCategory) findPreference(CATEGORY_APP_INFO)).removePreference(findPreference(PREF_PROMO));

                                            SettingPref.setNoAdsTicket(context, true);
                                            String msg = promoMsg != null && promoMsg.length() > 0 ? promoMsg : context.getString(R.string.msg_promocode_valid);
                                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

                                            if (getActivity() != null) {
                                                getActivity().recreate();
                                            }
                                        }
                                    });
                                }
                            });

                        } else {
                            // Codes 40000, 40001 and 40002 map to the not-valid, already-used and
                            // promotion-ended messages; any other code leaves the dialog message
                            // empty.
                            String errorString = "";
                            if (extraStatusCode == 40000) {
                                errorString = context.getString(R.string.msg_promocode_not_valid);
                            } else if (extraStatusCode == 40001) {
                                errorString = context.getString(R.string.msg_promocode_already_used);
                            } else if (extraStatusCode == 40002) {
                                errorString = context.getString(R.string.msg_promocode_promo_end);
                            }

                            BDDialog.showOneButtonConfirmDialog(context, context.getString(R.string.buy_no_ads_title),
                                    errorString, context.getString(android.R.string.ok), true, null);
                        }
                    }
                }, 1000);
            }
        });
    }
}
