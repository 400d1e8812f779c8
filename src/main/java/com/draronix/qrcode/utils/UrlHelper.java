/*
 * Opens a web address, adding an http scheme when none is given. When the setting is on it uses a
 * Custom Tab tinted with the theme's primary colour; otherwise it uses whatever activity handles
 * ACTION_VIEW.
 */
package com.draronix.qrcode.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.prefs.SettingPref;

public class UrlHelper {
    private static final String TAG = "UrlHelper";

    public static void openUrl(Context context, String url) {
        BDLog.i(TAG, "openUrl: " + url);

        if (url == null)
            return;

        // check http protocol
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        if (SettingPref.isUseChromeCustomTabsOn(context)) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(ContextCompat.getColor(context, Application.getRefAttrId(context, R.attr.colorPrimary)));

            CustomTabsIntent customTabsIntent = builder.build();
            try {
                customTabsIntent.launchUrl(context, Uri.parse(url));
            } catch (Exception e) {
                // launch browser
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // If the tab cannot be launched, the same address goes to a plain ACTION_VIEW
                // intent; when no activity resolves it, nothing opens and no error is shown.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            }
        } else {
            // launch browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        }
    }

}
