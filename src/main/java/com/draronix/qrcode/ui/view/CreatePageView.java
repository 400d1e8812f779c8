/*
 * Builds the create page. It inflates its layout, hides the ad area when the no-ads setting holds,
 * and adds one button per content type in a fixed order. Each button carries its ParsedResultType
 * name as its view tag. The shared click handler turns that tag back into the type and opens
 * CreateQrcodeActivity for a QR code of that type. The hosting context must be a MainActivity,
 * because the result is requested through it.
 */
package com.draronix.qrcode.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.prefs.SettingPref;
import com.draronix.qrcode.ui.activity.CreateQrcodeActivity;
import com.draronix.qrcode.ui.activity.MainActivity;
import com.draronix.qrcode.ui.view.base.BasePageView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.ParsedResultType;

public class CreatePageView extends BasePageView implements View.OnClickListener {
    private static final String TAG = "CreatePageView";

    public CreatePageView(Context context) {
        super(context);
        init();
    }

    public CreatePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CreatePageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor ends here, so the same content is built however the view is created.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_create_page, this);

        mAdLayout = findViewById(R.id.ad_layout);
        if (SettingPref.hasNoAdsTicket(getContext())) {
            mAdLayout.setVisibility(GONE);
        }

        ViewGroup contentLayout = findViewById(R.id.content_layout);
        // Buttons appear in the order of these calls. Each passes this view as its listener, so
        // every click reaches onClick.
        addButton(contentLayout, ParsedResultType.TEXT, R.drawable.baseline_notes_black_24, R.string.text_text, this);
        addButton(contentLayout, ParsedResultType.URI, R.drawable.baseline_www_black_24, R.string.text_website, this);
        addButton(contentLayout, ParsedResultType.TEL, R.drawable.baseline_call_black_24, R.string.text_phone, this);
        addButton(contentLayout, ParsedResultType.ADDRESSBOOK, R.drawable.baseline_account_box_black_24, R.string.text_contact, this);
        addButton(contentLayout, ParsedResultType.EMAIL_ADDRESS, R.drawable.outline_email_black_24, R.string.text_email, this);
        addButton(contentLayout, ParsedResultType.SMS, R.drawable.baseline_sms_black_24, R.string.text_sms, this);
        addButton(contentLayout, ParsedResultType.GEO, R.drawable.outline_room_black_24, R.string.text_geo, this);
        addButton(contentLayout, ParsedResultType.CALENDAR, R.drawable.baseline_calendar_today_black_24, R.string.text_calendar_event, this);
        addButton(contentLayout, ParsedResultType.WIFI, R.drawable.baseline_wifi_black_24, R.string.text_wifi, this);
    }

    private void addButton(ViewGroup contentLayout, ParsedResultType type, int resId, int stringResId, View.OnClickListener listener) {
        // Inflated with no parent, so the root's layout_* attributes are not applied; addView
        // gives it the content layout's default parameters instead.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_create_action_button, null);
        // The enum's name rather than the enum is stored, and onClick rebuilds it with valueOf;
        // for example, ParsedResultType.WIFI is stored as "WIFI".
        view.setTag(type.name());
        view.setOnClickListener(listener);

        TextView textView = view.findViewById(R.id.textview);
        // The icon goes at the start side of the text, which is left or right depending on layout
        // direction.
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(resId, 0, 0, 0);
        textView.setText(stringResId);

        contentLayout.addView(view);
    }

    @Override
    public void onClick(View view) {
        // For buttons built by addButton, the tag is always a valid constant name, so valueOf
        // finds a match.
        ParsedResultType type = ParsedResultType.valueOf(view.getTag().toString());
        BDLog.i(TAG, "onClick type: " + type);
        Intent intent = new Intent(getContext(), CreateQrcodeActivity.class);
        // The type and a fixed QR_CODE format travel as serializable extras under "extra_type" and
        // "extra_format". The launch below casts the context to MainActivity, so any other host
        // throws ClassCastException.
        intent.putExtra("extra_type", type);
        intent.putExtra("extra_format", BarcodeFormat.QR_CODE);
        ((MainActivity) getContext()).startActivityForResult(intent, 1003);
    }
}
