/*
 * Applies the saved locale when an activity is constructed and the saved theme in onCreate, and
 * lets subclasses post toasts from any thread.
 */
package com.draronix.qrcode.ui.activity.base;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.draronix.qrcode.R;
import com.draronix.qrcode.prefs.SettingPref;
import com.draronix.qrcode.utils.LocaleUtils;
import com.bellatia.libjee.utils.Device;

import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity {

    public BaseActivity() {
        super();

        // Runs in the constructor, before any lifecycle callback.
        LocaleUtils.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme id is zero-padded to two ASCII digits, whatever the language; for example, 3
        // resolves to the style "Theme_03".
        setTheme(Device.getResId(String.format(Locale.US, "Theme_%02d", SettingPref.getThemeId(this)), R.style.class));
    }

    /**
     * runOnUiThread lets background callers show toasts; on the UI thread it runs at once.
     */
    protected void showToastMessage(final int resId, final int duration) {
        runOnUiThread(() -> {
            Toast.makeText(BaseActivity.this, resId, duration).show();
        });
    }

    protected void showToastMessage(final String message, final int duration) {
        runOnUiThread(() -> {
            Toast.makeText(BaseActivity.this, message, duration).show();
        });
    }

}
