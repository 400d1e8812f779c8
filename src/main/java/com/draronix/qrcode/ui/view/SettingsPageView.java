/*
 * Inflates the settings layout and puts the settings fragment into its content container through
 * the host activity's fragment manager. The context must be an AppCompatActivity, or the cast
 * throws.
 */
package com.draronix.qrcode.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.draronix.qrcode.R;
import com.draronix.qrcode.ui.fragment.SettingsFragment;
import com.draronix.qrcode.ui.view.base.BasePageView;

public class SettingsPageView extends BasePageView {
    private static final String TAG = "SettingsPageView";

    public SettingsPageView(Context context) {
        super(context);
        init();
    }

    public SettingsPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SettingsPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.view_settings_page, this);

        // settings
        AppCompatActivity activity = (AppCompatActivity) getContext();
        FragmentManager fm = activity.getSupportFragmentManager();
        // A fragment already registered under this tag is reused, and otherwise a new one is made.
        Fragment settingsFragment = fm.findFragmentByTag("SettingsFragment");
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
        }
        // commit schedules the transaction, so the fragment attaches after init returns.
        fm.beginTransaction().replace(R.id.settings_content_layout, settingsFragment).commit();
    }
}
