/*
 * Shows a page that invites users to help translate the app. The message is picked by whether the
 * current language code contains "en". The participate button opens an email compose with a fixed
 * recipient, a subject built from the app name, language code, display language and country, and a
 * body naming the locale's language in English.
 */
package com.draronix.qrcode.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.draronix.qrcode.R;
import com.draronix.qrcode.ui.activity.base.BaseActivity;
import com.draronix.qrcode.utils.CrashlyticsHelper;
import com.bellatia.libjee.ui.BDDialog;
import com.bellatia.libjee.utils.BDSystem;

import java.util.Locale;

public class TranslateActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "TranslateActivity";

    private String mAppName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_translate);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        // Read once here and used in the email subject.
        mAppName = getApplicationContext().getString(R.string.app_name);

        findViewById(R.id.participate_button).setOnClickListener(this);

        // contains matches any language string with "en" anywhere in it, not only an exact code.
        String string = BDSystem.getCurrentLang().contains("en")
                ? getApplicationContext().getString(R.string.join_translation_popup_msg_en)
                : getApplicationContext().getString(R.string.join_translation_popup_msg);
        TextView tv = findViewById(R.id.translation_desc_textview);
        tv.setText(string);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On each resume, stores this class's simple name under the last_activity key through the
        // helper.
        CrashlyticsHelper.setStringWithTimeMils("last_activity", getClass().getSimpleName());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.participate_button:
                String lang = BDSystem.getCurrentLang();
                // language holds the display name of the default locale's language, and country
                // holds the value from getUserCountry.
                String language = Locale.getDefault().getDisplayLanguage();
                String country = BDSystem.getUserCountry(getApplicationContext());
                // The subject is the bracketed prefix and app name, then the code, display
                // language and country, separated by commas.
                String subject = "[My QRcode Translation][" + mAppName + "] "
                        + lang + ", "
                        + language + ", "
                        + country;
                String body = "I want to participate in the volunteer translation program.\n"
                        + "I am familiar with English and "
                        + BDSystem.getCurrentLocale().getDisplayLanguage(Locale.ENGLISH)
                        + ".\n";
                BDDialog.sendEmailVia(this, null,
                        "translate@mail.example", subject, body);
                break;
            default:
                break;
        }
    }
}
