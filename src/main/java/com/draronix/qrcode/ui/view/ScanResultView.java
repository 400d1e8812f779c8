/*
 * Shows one stored scan. It parses the stored barcode text again with ZXing's ResultParser, builds
 * a labelled summary, and adds a row of action buttons picked by the parsed type; each action is
 * passed to another app through an intent. setData is the entry point. It fills the shared fields
 * (barcodeText, barcodeType, barcodeFormat, parsedResult, displayText, plainText, playButton) that
 * sharing, printing, speech and the map read later, so those calls only work after it. Two text
 * forms are built side by side: an HTML string for the screen and a plain "label: value" string
 * for sharing and printing. Ad and map views are attached and detached by the caller so that one
 * instance of each can move between pages, and asynchronous answers come back through the view's
 * handler or the map callback.
 */
package com.draronix.qrcode.ui.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.print.PrintHelper;

import com.draronix.qrcode.R;
import com.draronix.qrcode.core.HttpApi;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.prefs.SettingPref;
import com.draronix.qrcode.ui.activity.PhotoViewActivity;
import com.draronix.qrcode.ui.fragment.ShareBarcodeBottomDialogFragment;
import com.draronix.qrcode.utils.BarcodeHelper;
import com.draronix.qrcode.utils.SoundHelper;
import com.draronix.qrcode.utils.StringHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ProductParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.TextParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.VINParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.bellatia.libjee.utils.Device;
import com.bellatia.libjee.utils.PApplication;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The view is its own click listener only for the barcode thumbnail. Every other button gets its
 * own anonymous listener, which captures the parsed values of the setData call that created it.
 */
public class ScanResultView extends FrameLayout implements View.OnClickListener {
    public static final int NO_FLAGS = 0;

    /**
     * Row id from the history table. It is turned into the shared-element name
     * "barcode_imageview_<id>", so a row with id 42 gets "barcode_imageview_42" and no two rows'
     * thumbnails share a name.
     */
    public int historyId;
    /**
     * Scan time from the row, shown through StringHelper.timeStampToFormatString. It stays zero
     * from construction until the first setData.
     */
    public long timestamp;
    public String barcodeText;
    /**
     * Starts as the stored type, but setData replaces it with the freshly parsed type when they
     * differ. After setData it therefore always matches the subclass of parsedResult, which the
     * casts in setData, setMapView and speakText depend on.
     */
    public ParsedResultType barcodeType;
    public BarcodeFormat barcodeFormat;
    public ScanHistoryTable.ScanHistoryRow historyRow;
    /**
     * Result of ResultParser.parseResult for the current text and format. The per-type branches
     * and setMapView cast it to the subclass that matches barcodeType.
     */
    public ParsedResult parsedResult;
    public TextView typeTextView;
    public TextView formatTextView;
    public TextView timestampTextView;
    public ImageView barcodeImageView;
    public TextView valueTextView;
    public TextView descTextView;
    public ViewGroup contentLayout;
    public ViewGroup buttonsLayout;
    /**
     * Non-null only while the raw-text block is in contentLayout. hideRawText uses null to mean
     * there is nothing to remove.
     */
    public LinearLayout rawTextLayout;
    public ViewGroup mapLayout;
    /**
     * Looked up lazily by setAdView, so it and adLineView stay null until the first ad is set.
     * removeAdView relies on that null to do nothing.
     */
    public ViewGroup adLayout;
    public View adLineView;
    /**
     * Holds the trimmed display result for simple types, or the HTML string from toHtmlLines for
     * types with several fields. In the ISBN branch it is still the trimmed text, which is why it
     * can serve as the search query there.
     */
    public String displayText;
    /**
     * One "label: value" line per field, without the final newline. getTextOnScreenForShare
     * returns it and exportBarcodeImage draws it on the print page.
     */
    public String plainText;
    /**
     * Set by addButtonWithSpeechAction on every setData, so it always points at the current speech
     * row. speakText and stopSpeakIfPlaying dereference it and need setData to have run.
     */
    public ImageButton playButton;

    public String formatName;
    /**
     * Assigned only inside the getMapAsync callback, so it stays null until a GEO page's map is
     * ready.
     */
    public GoogleMap map;
    /**
     * A Handler made with the no-argument constructor binds to the looper of the thread that
     * builds the view. Callbacks from the book lookup, the speech end and the delayed sheet
     * dismissal post through it to get back to that thread.
     */
    public final Handler handler = new Handler();

    /**
     * Used from code. Every constructor sets the timestamp to zero and then calls initViews, so
     * the child views are found whichever constructor runs.
     */
    public ScanResultView(Context context) {
        super(context);
        timestamp = 0;
        initViews();
    }

    /**
     * Used when the view is inflated from a layout file with attributes.
     */
    public ScanResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        timestamp = 0;
        initViews();
    }

    /**
     * Same as above, with a default style attribute as well.
     */
    public ScanResultView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        timestamp = 0;
        initViews();
    }

    /**
     * Inflates view_scan_result with this view as the root, so its children attach directly to
     * this FrameLayout. All the findViewById lookups below work only after that inflation. The ad
     * views are not looked up here; setAdView finds them on demand.
     */
    public final void initViews() {
        Context context = getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_scan_result, this);
        typeTextView = findViewById(R.id.barcode_type_textview);
        formatTextView = findViewById(R.id.barcode_format_textview);
        timestampTextView = findViewById(R.id.barcode_timestamp_textview);
        barcodeImageView = findViewById(R.id.barcode_imageview);
        valueTextView = findViewById(R.id.barcode_value_textview);
        descTextView = findViewById(R.id.barcode_desc_text_textview);
        contentLayout = findViewById(R.id.content_layout);
        buttonsLayout = findViewById(R.id.buttons_layout);
        mapLayout = findViewById(R.id.map_layout);
    }

    /**
     * Puts the given view into the ad slot and shows the divider above it. A null adView changes
     * nothing beyond the lazy lookups.
     */
    public void setAdView(final View adView, boolean forPrint) {
        if (adLayout == null) {
            // Lazy lookup. It runs on the first call, even when adView is null.
            adLayout = findViewById(R.id.ad_layout);
        }

        if (adLineView == null) {
            adLineView = findViewById(R.id.ad_line_view);
        }

        if (adView != null) {
            // Clears the slot first so that it holds at most one ad. The incoming view must not
            // still be attached elsewhere, because addView throws for a view that already has a
            // parent, so the previous page's removeAdView has to come first.
            if (adLayout.getChildCount() > 0) {
                adLayout.removeAllViews();
            }

            adLayout.addView(adView);
            // The divider is shown only when an ad was actually added. removeAdView hides it
            // again.
            adLineView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Detaches the ad set by setAdView, so it can go onto another page. Nothing happens before the
     * first setAdView.
     */
    public void removeAdView() {
        // A null adLayout means setAdView never ran, so there is neither an ad nor a divider to
        // hide.
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLineView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills every field from a history row. The buttons and raw-text block of an earlier call are
     * dropped first, so a later row replaces the one shown. setMapView, sharing, printing and
     * speech all read the fields set here.
     */
    public void setData(final ScanHistoryTable.ScanHistoryRow row) {
        // Without this, each call would append its buttons after those of the previous row.
        buttonsLayout.removeAllViews();
        // Drops the old raw-text block while rawTextLayout still refers to it. showRawText below
        // assigns a new block, and the old one could no longer be found after that.
        hideRawText();
        historyRow = row;
        historyId = row.id;
        barcodeText = row.value;
        barcodeType = row.type;
        barcodeFormat = row.format;
        // All later steps read these fields instead of the row, so the stored values must be
        // copied before anything else.
        timestamp = row.timestamp;

        // Set here as well as in onClick, so the thumbnail already carries its name when another
        // screen starts a transition back to it.
        String transitionName = "barcode_imageview_" + historyId;
        ViewCompat.setTransitionName(barcodeImageView, transitionName);

        // Only the text and the format are known from the history row, so the raw bytes and result
        // points are passed as null. ResultParser works from the text.
        Result barcodeResult = new Result(barcodeText, null, null, barcodeFormat);
        // The parser inspects the text content to choose the result type, which is why it can
        // disagree with the stored type.
        ParsedResult result = ResultParser.parseResult(barcodeResult);
        parsedResult = result;

        ParsedResultType pt = result.getType();
        // The freshly parsed type wins over the stored one, and the mismatch is only reported.
        // This keeps the type switches and casts below consistent with the actual ParsedResult
        // subclass.
        if (pt != barcodeType) {
            // The message carries both type names, the format and the value, so the report shows
            // which input produced the disagreement.
            String errMsg = String.format("[MyException] Barcode Type is different:: barcodeType: %s, mBarcodeType: %s, format: %s, value: %s",
                    pt.name(), barcodeType.name(), barcodeFormat.name(), barcodeText);
            Exception err = new Exception(errMsg);
            FirebaseCrashlytics.getInstance().recordException(err);

            barcodeType = pt;
        }

        // Trimmed so that stray whitespace around the content does not show up. plainText starts
        // as the same string; branches with several fields replace both of them later.
        displayText = result.getDisplayResult().trim();
        plainText = displayText;

        // A first value for the label. Structured types overwrite it with HTML below, and TEL
        // overwrites it with the bare number.
        valueTextView.setText(plainText);
        timestampTextView.setText(StringHelper.timeStampToFormatString(timestamp));

        // The thumbnail is rendered at a fixed dimension resource. Share and print render a
        // separate, larger bitmap.
        int size = getResources().getDimensionPixelSize(R.dimen.barcode_thumbnail_width);
        Bitmap bitmap = BarcodeHelper.createBarcode(barcodeText, barcodeFormat, size);
        barcodeImageView.setImageBitmap(bitmap);
        // A tap on the thumbnail goes to onClick, which opens the full-size image screen.
        barcodeImageView.setOnClickListener(this);

        // Uses the corrected barcodeType, so the label always matches the branch that runs below.
        typeTextView.setText(BarcodeHelper.getBarcodeTypeName(getContext(), barcodeType));

        // Type icon, chosen by the barcode type
        int leftIdRes;
        // PRODUCT, TEXT and ISBN fall through to the notes icon.
        switch (barcodeType) {
            case ADDRESSBOOK:
                leftIdRes = R.drawable.baseline_account_box_black_24;
                break;
            case EMAIL_ADDRESS:
                leftIdRes = R.drawable.outline_email_black_24;
                break;
            case URI:
                leftIdRes = R.drawable.baseline_www_black_24;
                break;
            case GEO:
                leftIdRes = R.drawable.outline_room_black_24;
                break;
            case TEL:
                leftIdRes = R.drawable.baseline_call_black_24;
                break;
            case SMS:
                leftIdRes = R.drawable.baseline_sms_black_24;
                break;
            case CALENDAR:
                leftIdRes = R.drawable.baseline_calendar_today_black_24;
                break;
            case WIFI:
                leftIdRes = R.drawable.baseline_wifi_black_24;
                break;
            case VIN:
                leftIdRes = R.drawable.baseline_directions_car_black_24;
                break;
            default:
                leftIdRes = R.drawable.baseline_notes_black_24;
                break;
        }

        // Relative placement puts the icon at the start edge, which is the left in left-to-right
        // layouts and the right in right-to-left ones.
        typeTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(leftIdRes, 0, 0, 0);

        String formatName;
        // Any other format yields null, and setText(null) shows an empty label.
        switch (barcodeFormat) {
            case AZTEC:
                formatName = "Aztec";
                break;
            case CODABAR:
                formatName = "Codabar";
                break;
            case CODE_39:
                formatName = "Code 39";
                break;
            case CODE_93:
                formatName = "Code 93";
                break;
            case CODE_128:
                formatName = "Code 128";
                break;
            case DATA_MATRIX:
                formatName = "Data Matrix";
                break;
            case EAN_8:
                formatName = "EAN-8";
                break;
            case EAN_13:
                formatName = "EAN-13";
                break;
            case ITF:
                formatName = "ITF";
                break;
            case MAXICODE:
                formatName = "MaxiCode";
                break;
            case PDF_417:
                formatName = "PDF417";
                break;
            case QR_CODE:
                formatName = "QR code";
                break;
            case RSS_14:
                formatName = "GS1 DataBar";
                break;
            case RSS_EXPANDED:
                formatName = "GS1 DataBar Expanded";
                break;
            case UPC_A:
                formatName = "UPC-A";
                break;
            case UPC_E:
                formatName = "UPC-E";
                break;
            case UPC_EAN_EXTENSION:
                formatName = "UPC/EAN extension";
                break;
            default:
                formatName = null;
                break;
        }
        formatTextView.setText(formatName);

        // Hidden on every call. Only the asynchronous ISBN lookup shows it again, and only when it
        // returns at least one field.
        descTextView.setVisibility(GONE);

        // The setting is read on each call, so toggling it and calling updateData adds or removes
        // the raw-text block.
        if (SettingPref.shouldShowRawData(getContext())) {
            showRawText();
        }

        // Each case casts parsedResult to the class that belongs to this type.
        switch (barcodeType) {
            case ADDRESSBOOK: {
                // Each field is appended to disp as HTML and to builder as a plain line, in the
                // same order, so the screen text and the share text list the same fields.
                final AddressBookParsedResult contactInfo = (AddressBookParsedResult) parsedResult;

                StringBuilder disp = new StringBuilder();
                StringBuilder builder = new StringBuilder();

                String[] arr;
                String[] types;

                // Only the first name is shown even when several are present. addContact likewise
                // passes only the first one.
                if (contactInfo.getNames() != null && contactInfo.getNames().length > 0) {
                    disp.append(htmlLabelByRes(R.string.text_name, contactInfo.getNames()[0]));
                    builder.append(labelLineByRes(R.string.text_name, contactInfo.getNames()[0]));
                }

                if (contactInfo.getPronunciation() != null) {
                    disp.append(htmlLabelByRes(R.string.text_phonetic_name, contactInfo.getPronunciation()));
                    builder.append(labelLineByRes(R.string.text_phonetic_name, contactInfo.getPronunciation()));
                }

                if (contactInfo.getNicknames() != null && contactInfo.getNicknames().length > 0) {
                    disp.append(htmlLabelByRes(R.string.text_nickname, contactInfo.getNicknames()[0]));
                    builder.append(labelLineByRes(R.string.text_nickname, contactInfo.getNicknames()[0]));
                }

                if (contactInfo.getTitle() != null) {
                    disp.append(htmlLabelByRes(R.string.text_job_title, contactInfo.getTitle()));
                    builder.append(labelLineByRes(R.string.text_job_title, contactInfo.getTitle()));
                }

                if (contactInfo.getOrg() != null) {
                    disp.append(htmlLabelByRes(R.string.text_company, contactInfo.getOrg()));
                    builder.append(labelLineByRes(R.string.text_company, contactInfo.getOrg()));
                }

                arr = contactInfo.getPhoneNumbers();
                types = contactInfo.getPhoneTypes();
                // The types array is matched to the numbers by index. If it is shorter, the
                // remaining numbers get no type. For example, numbers [a, b] with types ["CELL"]
                // label a with the formatted text_phone_inc_s label built from the localised
                // "cell", and b with the plain text_phone label.
                if (arr != null && arr.length > 0) {
                    for (int i = 0; i < arr.length; i++) {
                        String number = arr[i];
                        String type = null;
                        if (types != null && types.length > i) {
                            type = types[i];
                        }

                        if (type != null) {
                            // The type is first localised (cell, home or work map to string
                            // resources; any other value passes through) and then inserted into
                            // the label resource as its format argument.
                            String keyStr = resolveFormattedString(R.string.text_phone_inc_s,
                                    localizeContactType(type));
                            disp.append(formatHtmlLabel(keyStr, number));
                            builder.append(formatLabeledLine(keyStr, number));
                        } else {
                            disp.append(htmlLabelByRes(R.string.text_phone, number));
                            builder.append(labelLineByRes(R.string.text_phone, number));
                        }
                    }
                }

                arr = contactInfo.getEmails();
                types = contactInfo.getEmailTypes();
                if (arr != null && arr.length > 0) {
                    for (int i = 0; i < arr.length; i++) {
                        String email = arr[i];
                        String type = null;
                        if (types != null && types.length > i) {
                            type = types[i];
                        }

                        // "internet" is the generic vCard email type, so it is treated like no
                        // type and the plain email label is used.
                        if (type != null && type.equalsIgnoreCase("internet"))
                            type = null;

                        if (type != null) {
                            String keyStr = resolveFormattedString(R.string.text_email_inc_s,
                                    localizeContactType(type));
                            disp.append(formatHtmlLabel(keyStr, email));
                            builder.append(formatLabeledLine(keyStr, email));
                        } else {
                            disp.append(htmlLabelByRes(R.string.text_email, email));
                            builder.append(labelLineByRes(R.string.text_email, email));
                        }
                    }
                }

                // The HTML form keeps line breaks inside the address, because toHtmlLines later
                // turns each "\n" into <br>. The plain form joins the lines with spaces so the
                // address stays on one labelled line.
                if (contactInfo.getAddresses() != null && contactInfo.getAddresses().length > 0) {
                    disp.append(htmlLabelByRes(R.string.text_address, contactInfo.getAddresses()[0]));
                    builder.append(labelLineByRes(R.string.text_address, contactInfo.getAddresses()[0].replace("\n", " ")));
                }

                if (contactInfo.getBirthday() != null) {
                    // The birthday string goes through StringHelper.ymdToFormatString for both
                    // forms, so the screen and the share text show the same date text.
                    disp.append(htmlLabelByRes(R.string.text_birthday, StringHelper.ymdToFormatString(getContext(), contactInfo.getBirthday())));
                    builder.append(labelLineByRes(R.string.text_birthday, StringHelper.ymdToFormatString(getContext(), contactInfo.getBirthday())));
                }

                if (contactInfo.getURLs() != null && contactInfo.getURLs().length > 0) {
                    disp.append(htmlLabelByRes(R.string.text_website, contactInfo.getURLs()[0]));
                    builder.append(labelLineByRes(R.string.text_website, contactInfo.getURLs()[0]));
                }

                if (contactInfo.getNote() != null) {
                    disp.append(htmlLabelByRes(R.string.text_notes, contactInfo.getNote()));
                    builder.append(labelLineByRes(R.string.text_notes, contactInfo.getNote()));
                }

                // Converts the accumulated "\n" characters into <br> and drops the final one, so
                // no blank line appears under the last field.
                displayText = toHtmlLines(disp);
                valueTextView.setText(Html.fromHtml(displayText));
                // Removes only the last newline that the final labelled line added.
                plainText = trimTrailingNewline(builder);

                // Position -1 appends, so buttons appear in the order they are added here: add
                // contact, then dial buttons, email buttons, website buttons, and finally share
                // and speech.
                addActionButtonByRes(-1, R.string.menu_add_contact, R.drawable.baseline_account_box_black_24, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addContact(ScanResultView.this, contactInfo);
                    }
                });

                // A second pass over the same arrays, this time for the buttons. The type suffix
                // is added only when the type is non-empty; number "555-0100" with type "WORK"
                // gives "555-0100 (" + the text_work string + ")" as the format argument.
                arr = contactInfo.getPhoneNumbers();
                types = contactInfo.getPhoneTypes();
                if (arr != null && arr.length > 0) {
                    for (int i = 0; i < arr.length; i++) {
                        final String number = arr[i];
                        String type = null;
                        if (types != null && types.length > i) {
                            type = types[i];
                        }

                        String typeTxt = (type != null && type.length() > 0) ? " (" + localizeContactType(type) + ")" : "";

                        // The final copy of each number is captured so that every button dials its
                        // own entry rather than the last one in the loop.
                        addActionButton(-1, resolveFormattedString(R.string.menu_dial_to_s, number + typeTxt),
                                R.drawable.baseline_call_black_24, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialNumber(number);
                                    }
                                });
                    }
                }

                arr = contactInfo.getEmails();
                types = contactInfo.getEmailTypes();
                if (arr != null && arr.length > 0) {
                    for (int i = 0; i < arr.length; i++) {
                        final String email = arr[i];
                        String type = null;
                        if (types != null && types.length > i) {
                            type = types[i];
                        }

                        // The same "internet" rule as for the labels above, so the button text
                        // agrees with the summary.
                        if (type != null && type.equalsIgnoreCase("internet"))
                            type = null;

                        String typeTxt = (type != null && type.length() > 0) ? " (" + localizeContactType(type) + ")" : "";

                        addActionButton(-1, resolveFormattedString(R.string.menu_send_to_s, email + typeTxt),
                                R.drawable.outline_email_black_24, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Subject and body are empty strings here, because an
                                        // address-book entry carries only the address.
                                        sendEmail("", new String[]{email}, "");
                                    }
                                });
                    }
                }

                // A single website gets two generic buttons. Several websites get a safety-check
                // and open pair for each address, with the address written into the button text so
                // the pairs can be told apart.
                if (contactInfo.getURLs() != null && contactInfo.getURLs().length > 0) {
                    if (contactInfo.getURLs().length == 1) {
                        addActionButtonByRes(-1, R.string.text_check_safety, R.drawable.baseline_security_black_24, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The array is read again when the button is tapped. It is the
                                // same parsed object captured in contactInfo.
                                checkWebsiteSafety(contactInfo.getURLs()[0]);
                            }
                        });
                        addActionButtonByRes(-1, R.string.menu_open_website, R.drawable.baseline_open_in_browser_black_24, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openWebsite(contactInfo.getURLs()[0]);
                            }
                        });

                    } else {
                        String[] websites = contactInfo.getURLs();
                        for (int i = 0; i < websites.length; i++) {
                            final String website = websites[i];

                            // The default locale is used for this format, which only joins two
                            // strings.
                            addActionButton(-1, String.format("%s: %s", resolveString(R.string.text_check_safety), website),
                                    R.drawable.baseline_security_black_24, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            checkWebsiteSafety(website);
                                        }
                                    });

                            addActionButton(-1, resolveFormattedString(R.string.menu_open_s, website),
                                    R.drawable.baseline_open_in_browser_black_24, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            openWebsite(website);
                                        }
                                    });
                        }
                    }
                }

                break;
            }

            case EMAIL_ADDRESS: {
                final EmailAddressParsedResult emailInfo = (EmailAddressParsedResult) parsedResult;
                StringBuilder disp = new StringBuilder();
                StringBuilder builder = new StringBuilder();

                // All recipients go on one labelled line, joined with ", ".
                if (emailInfo.getTos() != null && emailInfo.getTos().length > 0) {
                    String text = TextUtils.join(", ", emailInfo.getTos());
                    disp.append(htmlLabelByRes(R.string.text_email, text));
                    builder.append(labelLineByRes(R.string.text_email, text));
                }

                if (emailInfo.getSubject() != null) {
                    disp.append(htmlLabelByRes(R.string.text_subject, emailInfo.getSubject()));
                    builder.append(labelLineByRes(R.string.text_subject, emailInfo.getSubject()));
                }

                if (emailInfo.getBody() != null) {
                    disp.append(htmlLabelByRes(R.string.text_body, emailInfo.getBody()));
                    builder.append(labelLineByRes(R.string.text_body, emailInfo.getBody()));
                }

                displayText = toHtmlLines(disp);
                valueTextView.setText(Html.fromHtml(displayText));
                plainText = trimTrailingNewline(builder);

                // The send button appears only when at least one recipient exists. Subject and
                // body may be null and are passed through as they are.
                if (emailInfo.getTos() != null && emailInfo.getTos().length > 0) {
                    addActionButtonByRes(-1, R.string.menu_send_email, R.drawable.outline_email_black_24, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendEmail(emailInfo.getSubject(), emailInfo.getTos(), emailInfo.getBody());
                        }
                    });
                }

                break;
            }

            case PRODUCT: {
                final ProductParsedResult productInfo = (ProductParsedResult) parsedResult;

                // Types whose summary is a single value get the larger text size. Multi-field
                // types keep the size from the layout.
                valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.xlarge_text));

                addActionButtonByRes(-1, R.string.menu_search_web, R.drawable.baseline_search_black_24, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The product's display result, usually the product code, is the search
                        // query.
                        webSearch(productInfo.getDisplayResult());
                    }
                });

                break;
            }

            case URI: {
                final URIParsedResult uriInfo = (URIParsedResult) parsedResult;

                valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.xlarge_text));

                // The display result of the URI is sent to the safety check without any change to
                // its scheme.
                addActionButtonByRes(-1, R.string.text_check_safety, R.drawable.baseline_security_black_24, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkWebsiteSafety(uriInfo.getDisplayResult());
                    }
                });

                String text = resolveString(R.string.menu_open_website);
                // Open website uses the accent-coloured button style, unlike the other action
                // buttons.
                addThemedActionButton(text, R.drawable.baseline_open_in_browser_black_24, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openWebsite(uriInfo.getDisplayResult());
                    }
                });

                break;
            }

            case TEXT: {
                final TextParsedResult textInfo = (TextParsedResult) parsedResult;

                valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.xlarge_text));

                addActionButtonByRes(-1, R.string.menu_search_web, R.drawable.baseline_search_black_24, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webSearch(textInfo.getDisplayResult());
                    }
                });

                break;
            }

            case GEO: {
                final GeoParsedResult geoInfo = (GeoParsedResult) parsedResult;
                // Read once and captured as finals for the labels and the map link.
                final double lat = geoInfo.getLatitude();
                final double lng = geoInfo.getLongitude();

                StringBuilder disp = new StringBuilder();
                StringBuilder builder = new StringBuilder();

                // Only strictly positive values are N or E, so a latitude of -33.87 shows "33.87
                // S" and a latitude of exactly 0 shows "0.0 S". The same rule applies to the
                // longitude below.
                String valueText = String.valueOf(Math.abs(lat)) + " " + (lat > 0 ? "N" : "S");
                disp.append(htmlLabelByRes(R.string.text_latitude, valueText));
                builder.append(labelLineByRes(R.string.text_latitude, valueText));

                valueText = String.valueOf(Math.abs(lng)) + " " + (lng > 0 ? "E" : "W");
                disp.append(htmlLabelByRes(R.string.text_longitude, valueText));
                builder.append(labelLineByRes(R.string.text_longitude, valueText));

                // Altitude is listed only when it is above zero. Zero, which ZXing also returns
                // when no altitude was given, and negative values are omitted.
                double alt = geoInfo.getAltitude();
                if (alt > 0) {
                    disp.append(htmlLabelByRes(R.string.text_altitude, alt + "m"));
                    builder.append(labelLineByRes(R.string.text_altitude, alt + "m"));
                }

                builder.append(formatLabeledLine("", String.format(Locale.US, "https://maps.google.com/?q=%f,%f", lat, lng)));

                displayText = toHtmlLines(disp);
                valueTextView.setText(Html.fromHtml(displayText));
                plainText = trimTrailingNewline(builder);

                addActionButtonByRes(-1, R.string.menu_open_map, R.drawable.baseline_map_black_24, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes this view so the static helper can reach the package manager and
                        // startIntent.
                        openGeoLocation(ScanResultView.this, geoInfo);
                    }
                });

                // Only reveals the container. The map itself arrives through setMapView, which the
                // caller must invoke after setData.
                mapLayout.setVisibility(View.VISIBLE);

                break;
            }
            case TEL: {
                final TelParsedResult telInfo = (TelParsedResult) parsedResult;

                // The bare number replaces the display result, so the screen shows the number
                // without the tel: prefix.
                valueTextView.setText(telInfo.getNumber());
                valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.xlarge_text));

                addActionButtonByRes(-1, R.string.menu_dial, R.drawable.baseline_call_black_24, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialNumber(telInfo.getNumber());
                    }
                });

                addActionButtonByRes(-1, R.string.menu_add_contact, R.drawable.baseline_account_box_black_24, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A one-element array puts the number in the first phone slot of the
                        // insert intent.
                        addPhoneContact(new String[]{telInfo.getNumber()});
                    }
                });

                addActionButtonByRes(-1, R.string.menu_search_web, R.drawable.baseline_search_black_24, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webSearch(telInfo.getNumber());
                    }
                });

                break;
            }
            case SMS: {
                final SMSParsedResult smsInfo = (SMSParsedResult) parsedResult;

                StringBuilder disp = new StringBuilder();
                StringBuilder builder = new StringBuilder();

                // The join can be empty if every number is empty, so the phone line is skipped in
                // that case as well.
                if (smsInfo.getNumbers() != null && smsInfo.getNumbers().length > 0) {
                    String text = TextUtils.join(", ", smsInfo.getNumbers());
                    if (text.length() > 0) {
                        disp.append(htmlLabelByRes(R.string.text_phone, text));
                        builder.append(labelLineByRes(R.string.text_phone, text));
                    }
                }

                if (smsInfo.getSubject() != null && smsInfo.getSubject().length() > 0) {
                    disp.append(htmlLabelByRes(R.string.text_subject, smsInfo.getSubject()));
                    builder.append(labelLineByRes(R.string.text_subject, smsInfo.getSubject()));
                }

                if (smsInfo.getBody() != null && smsInfo.getBody().length() > 0) {
                    disp.append(htmlLabelByRes(R.string.text_msg, smsInfo.getBody()));
                    builder.append(labelLineByRes(R.string.text_msg, smsInfo.getBody()));
                }

                displayText = toHtmlLines(disp);
                valueTextView.setText(Html.fromHtml(displayText));
                plainText = trimTrailingNewline(builder);

                if (smsInfo.getNumbers() != null && smsInfo.getNumbers().length > 0) {
                    // With one number, the SMS button is always added. Dial and add contact are
                    // added only when that number is non-empty, since an SMS result may carry only
                    // a body.
                    if (smsInfo.getNumbers().length == 1) {
                        final String number = smsInfo.getNumbers()[0];
                        addActionButtonByRes(-1, R.string.menu_send_sms, R.drawable.baseline_sms_black_24, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendSms(number, smsInfo.getSubject(), smsInfo.getBody());
                            }
                        });

                        if (number.length() > 0) {
                            addActionButtonByRes(-1, R.string.menu_dial, R.drawable.baseline_call_black_24, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialNumber(number);
                                }
                            });

                            addActionButtonByRes(-1, R.string.menu_add_contact, R.drawable.baseline_account_box_black_24, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    addPhoneContact(new String[]{number});
                                }
                            });
                        }

                    } else {
                        // With several numbers, the buttons come in three groups in this order:
                        // all send buttons, then all dial buttons, then all add-contact buttons.
                        // Only the send buttons name their number; the dial and add-contact
                        // buttons share the same label.
                        String[] numbers = smsInfo.getNumbers();
                        for (int i = 0; i < numbers.length; i++) {
                            final String number = numbers[i];
                            addActionButton(-1, resolveFormattedString(R.string.menu_send_to_s, number), R.drawable.baseline_sms_black_24, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    sendSms(number, smsInfo.getSubject(), smsInfo.getBody());
                                }
                            });
                        }

                        for (int i = 0; i < numbers.length; i++) {
                            final String number = numbers[i];
                            addActionButtonByRes(-1, R.string.menu_dial, R.drawable.baseline_call_black_24, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialNumber(number);
                                }
                            });
                        }

                        for (int i = 0; i < numbers.length; i++) {
                            final String number = numbers[i];
                            addActionButtonByRes(-1, R.string.menu_add_contact, R.drawable.baseline_account_box_black_24, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    addPhoneContact(new String[]{number});
                                }
                            });
                        }
                    }
                }

                break;
            }

            case CALENDAR: {
                final CalendarParsedResult calInfo = (CalendarParsedResult) parsedResult;

                StringBuilder disp = new StringBuilder();
                StringBuilder builder = new StringBuilder();

                // Empty summary, location and description strings are skipped as well as nulls, so
                // no label ever appears with nothing after it.
                if (calInfo.getSummary() != null && calInfo.getSummary().length() > 0) {
                    disp.append(htmlLabelByRes(R.string.text_subject, calInfo.getSummary()));
                    builder.append(labelLineByRes(R.string.text_subject, calInfo.getSummary()));
                }

                // -1 marks a missing time, so the row is skipped. Any other value is formatted as
                // a timestamp through StringHelper.
                if (calInfo.getStartTimestamp() != -1) {
                    String dateText = StringHelper.timeStampToFormatString(calInfo.getStartTimestamp());
                    disp.append(htmlLabelByRes(R.string.text_start, dateText));
                    builder.append(labelLineByRes(R.string.text_start, dateText));
                }

                if (calInfo.getEndTimestamp() != -1) {
                    String dateText = StringHelper.timeStampToFormatString(calInfo.getEndTimestamp());
                    disp.append(htmlLabelByRes(R.string.text_end, dateText));
                    builder.append(labelLineByRes(R.string.text_end, dateText));
                }

                if (calInfo.getLocation() != null && calInfo.getLocation().length() > 0) {
                    disp.append(htmlLabelByRes(R.string.text_location, calInfo.getLocation()));
                    builder.append(labelLineByRes(R.string.text_location, calInfo.getLocation()));
                }

                if (calInfo.getDescription() != null && calInfo.getDescription().length() > 0) {
                    disp.append(htmlLabelByRes(R.string.text_desc, calInfo.getDescription()));
                    builder.append(labelLineByRes(R.string.text_desc, calInfo.getDescription()));
                }

                displayText = toHtmlLines(disp);
                valueTextView.setText(Html.fromHtml(displayText));
                plainText = trimTrailingNewline(builder);

                // The whole parsed event is passed, so the calendar app receives the title, place,
                // times and description at once.
                addActionButtonByRes(-1, R.string.menu_add_calendar, R.drawable.baseline_calendar_today_black_24, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addCalendarEvent(ScanResultView.this, calInfo);
                    }
                });
                break;
            }
            case WIFI: {
                final WifiParsedResult wifiInfo = (WifiParsedResult) parsedResult;

                StringBuilder disp = new StringBuilder();
                StringBuilder builder = new StringBuilder();

                // The hidden flag adds a localised "(hidden)" suffix to the SSID on both the
                // screen and the share line.
                String netStr = wifiInfo.getSsid() + (wifiInfo.isHidden() ? (" (" + resolveString(R.string.text_hidden) + ")") : "");
                disp.append(htmlLabelByRes(R.string.text_network, netStr));
                builder.append(labelLineByRes(R.string.text_network, netStr));

                Context context = getContext();
                // Read on each setData, so updateData after a settings change switches between the
                // real password and "***".
                boolean showPassword = SettingPref.shouldShowPassword(context);
                // An open network has no password, so it shows none.
                if (!TextUtils.isEmpty(wifiInfo.getPassword())) {
                    disp.append(htmlLabelByRes(R.string.text_password, showPassword ? wifiInfo.getPassword() : "***"));
                    // The plain line always carries the real password regardless of the setting.
                    // Share and print read plainText, so their text contains it.
                    builder.append(labelLineByRes(R.string.text_password, wifiInfo.getPassword()));
                }

                final String encText;
                // WPA3 is checked before WPA because "WPA3" also contains "WPA". "WPA2" gives
                // WPA/WPA2, "WPA3" gives WPA/WPA3, and any other value, including "nopass", gives
                // None.
                if (wifiInfo.getNetworkEncryption().equals("WEP")) {
                    encText = "WEP";
                } else if (wifiInfo.getNetworkEncryption().contains("WPA3")) {
                    encText = "WPA/WPA3";
                } else if (wifiInfo.getNetworkEncryption().contains("WPA")) {
                    encText = "WPA/WPA2";
                } else {
                    encText = "None";
                }

                disp.append(htmlLabelByRes(R.string.text_encryption, encText));
                builder.append(labelLineByRes(R.string.text_encryption, encText));

                displayText = toHtmlLines(disp);
                valueTextView.setText(Html.fromHtml(displayText));
                plainText = trimTrailingNewline(builder);

                addActionButtonByRes(-1, R.string.menu_connect, R.drawable.baseline_wifi_black_24, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the system Wi-Fi settings screen. The network details themselves
                        // are offered through the two copy buttons below.
                        startIntent(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });

                addActionButtonByRes(-1, R.string.menu_copy_network, R.drawable.outline_copy_black_24, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        // The copied text is the bare SSID without the hidden suffix. The label
                        // "network" is only the clip description.
                        clipboard.setPrimaryClip(ClipData.newPlainText("network", wifiInfo.getSsid()));
                    }
                });

                addActionButtonByRes(-1, R.string.menu_copy_password, R.drawable.outline_copy_black_24, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the real password even when the summary masks it.
                        clipboard.setPrimaryClip(ClipData.newPlainText("password", wifiInfo.getPassword()));
                    }
                });
                break;
            }

            case ISBN: {
                // The ISBN branch has no typed cast. It works from displayText, which at this
                // point is the trimmed display result.
                valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.xlarge_text));

                addActionButtonByRes(-1, R.string.menu_search_web, R.drawable.baseline_search_black_24, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // displayText is read when the button is tapped, so a later setData on
                        // this view changes the query.
                        webSearch(displayText);
                    }
                });

                // Look up the book for this ISBN when a network is available
                Context context = getContext();
                // The callback may arrive after the user has moved on. It writes to descTextView
                // of this view whichever row is shown by then.
                HttpApi client = HttpApi.instance(context);
                String isbn = displayText;
                // The query uses the trimmed display text, encoded so that spaces or symbols
                // cannot alter the URL. The answer comes back off the UI thread, so the
                // description text is filled through the handler.
                client.searchGoogleBook(Uri.encode(isbn), (title, authors, publisher, publishedDate, pageCount, infoLink) -> handler.post(() -> {
                    StringBuilder disp = new StringBuilder();
                    // Only fields the lookup returned are listed. A page count of zero or less is
                    // treated as unknown.
                    if (title != null) disp.append(htmlLabelByRes(R.string.text_book_title, title));
                    if (authors != null) disp.append(htmlLabelByRes(R.string.text_authors, authors));
                    if (publisher != null) disp.append(htmlLabelByRes(R.string.text_publisher, publisher));
                    if (publishedDate != null) disp.append(htmlLabelByRes(R.string.text_published_date, publishedDate));
                    if (pageCount > 0) disp.append(htmlLabelByRes(R.string.text_page_count, String.valueOf(pageCount)));
                    if (infoLink != null) disp.append(htmlLabelByRes(R.string.text_website, infoLink));
                    // Runs on the handler's thread, since view methods must be called there.
                    descTextView.setText(Html.fromHtml(toHtmlLines(disp)));
                    // An empty answer keeps the description hidden instead of showing a blank box.
                    descTextView.setVisibility(disp.length() > 0 ? VISIBLE : GONE);
                }));
                break;
            }

            case VIN: {
                final VINParsedResult vehicleInfo = (VINParsedResult) parsedResult;

                StringBuilder disp = new StringBuilder();
                StringBuilder builder = new StringBuilder();

                // Every VIN field is listed unconditionally, in the same order in both forms.
                // Model year and plant code are converted with String.valueOf.
                disp.append(htmlLabelByRes(R.string.text_vin, vehicleInfo.getVIN()));
                disp.append(htmlLabelByRes(R.string.text_world_man_id, vehicleInfo.getWorldManufacturerID()));
                disp.append(htmlLabelByRes(R.string.text_vehicle_desc_sec, vehicleInfo.getVehicleDescriptorSection()));
                disp.append(htmlLabelByRes(R.string.text_vehicle_id_sec, vehicleInfo.getVehicleIdentifierSection()));
                disp.append(htmlLabelByRes(R.string.text_vehicle_attr, vehicleInfo.getVehicleAttributes()));
                disp.append(htmlLabelByRes(R.string.text_country_code, vehicleInfo.getCountryCode()));
                disp.append(htmlLabelByRes(R.string.text_model_year, String.valueOf(vehicleInfo.getModelYear())));
                disp.append(htmlLabelByRes(R.string.text_plant_code, String.valueOf(vehicleInfo.getPlantCode())));
                disp.append(htmlLabelByRes(R.string.text_production_num, vehicleInfo.getSequentialNumber()));

                builder.append(labelLineByRes(R.string.text_vin, vehicleInfo.getVIN()));
                builder.append(labelLineByRes(R.string.text_world_man_id, vehicleInfo.getWorldManufacturerID()));
                builder.append(labelLineByRes(R.string.text_vehicle_desc_sec, vehicleInfo.getVehicleDescriptorSection()));
                builder.append(labelLineByRes(R.string.text_vehicle_id_sec, vehicleInfo.getVehicleIdentifierSection()));
                builder.append(labelLineByRes(R.string.text_vehicle_attr, vehicleInfo.getVehicleAttributes()));
                builder.append(labelLineByRes(R.string.text_country_code, vehicleInfo.getCountryCode()));
                builder.append(labelLineByRes(R.string.text_model_year, String.valueOf(vehicleInfo.getModelYear())));
                builder.append(labelLineByRes(R.string.text_plant_code, String.valueOf(vehicleInfo.getPlantCode())));
                builder.append(labelLineByRes(R.string.text_production_num, vehicleInfo.getSequentialNumber()));

                displayText = toHtmlLines(disp);
                valueTextView.setText(Html.fromHtml(displayText));
                plainText = trimTrailingNewline(builder);

                addActionButtonByRes(-1, R.string.menu_search_web, R.drawable.baseline_search_black_24, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the VIN itself is searched, not the decoded parts.
                        webSearch(vehicleInfo.getVIN());
                    }
                });
                break;
            }

            // Any other parsed type keeps the trimmed display text and gets only the share and
            // speech buttons added below.
            default:
                break;
        }

        // Added last for every type, so share and speech always close the button row.
        addActionButtonByRes(-1, R.string.menu_share, R.drawable.baseline_share_black_24, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanResultView.this.showShareDialog();
            }
        });

        // The whole speech row is clickable, and so is its play button; both call speakText.
        addButtonWithSpeechAction(-1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speakText();
            }
        });
    }

    /**
     * Does nothing unless the current type is GEO. It must run after setData, because it casts
     * parsedResult to GeoParsedResult. The marker and camera are set asynchronously,
     * once the map is ready.
     */
    public void setMapView(MapView view) {
        // For any other type, the caller keeps the map view and this view stays untouched.
        if (barcodeType != ParsedResultType.GEO) {
            return;
        }

        // addView throws if the map view still has a parent, so the previous page's removeMapView
        // must run first.
        mapLayout.addView(view);
        // Taken now, as setData may show another row before the map is ready.
        GeoParsedResult geoInfo = (GeoParsedResult) parsedResult;
        view.getMapAsync(googleMap -> {
            map = googleMap;
            LatLng position = new LatLng(geoInfo.getLatitude(), geoInfo.getLongitude());
            // The one map view moves between pages, so the marker of the page before is cleared.
            map.clear();
            map.addMarker(new MarkerOptions().position(position));
            map.moveCamera(CameraUpdateFactory.newLatLng(position));
        });
    }

    /**
     * Lets a caller check whether this page currently holds the shared map view before moving it
     * elsewhere.
     */
    public boolean hasMapView() {
        return mapLayout.getChildCount() > 0;
    }

    /**
     * Detaches the map view given to setMapView, so it can go onto another page.
     */
    public void removeMapView() {
        // Also clears the state that hasMapView reports.
        mapLayout.removeAllViews();
    }

    /**
     * Fills the view again from the same row, e.g. after the password setting changed.
     */
    public void updateData() {
        // historyRow must already be set by an earlier setData, otherwise the null row fails on
        // its first field read.
        setData(historyRow);
    }

    /**
     * Static so that it can be called with any result view. The view supplies the package manager
     * check and the activity start.
     */
    public static void addCalendarEvent(ScanResultView view, CalendarParsedResult calInfo) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(CalendarContract.Events.CONTENT_URI);

        intent.putExtra(CalendarContract.Events.TITLE, calInfo.getSummary());
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, calInfo.getLocation());
        // ZXing gives these as epoch milliseconds, which is the unit the calendar insert extras
        // take. A missing end of -1 is passed as it is.
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calInfo.getStartTimestamp());
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calInfo.getEndTimestamp());
        intent.putExtra(CalendarContract.Events.DESCRIPTION, calInfo.getDescription());

        // If no app handles the intent, nothing happens and no error is shown. The other intent
        // helpers in this class follow the same rule.
        if (intent.resolveActivity(view.getPackageManager()) != null) {
            view.startIntent(intent);
        }
    }

    /**
     * Called from the share sheet's button. It reads the sheet's three choices and builds one
     * ACTION_SEND intent from them.
     */
    public static void shareBarcode(final ScanResultView view, final ShareBarcodeBottomDialogFragment options) {
        String barcodeText = view.barcodeText;
        BarcodeFormat barcodeFormat = view.barcodeFormat;

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) PApplication.appContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        // The shared image is rendered at the full screen width in pixels, much larger than the
        // thumbnail.
        int size = metrics.widthPixels;
        // The bitmap is built even when the image option is off. It is then simply not attached.
        Bitmap bitmap = BarcodeHelper.createBarcode(barcodeText, barcodeFormat, size);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");

        if (options.isImageChecked()) {
            Uri uri = BarcodeHelper.bitmapToUriForShare(view.getContext(), bitmap);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        // Both text options checked give plainText + "\n\n" + the raw barcode text. Only raw
        // checked gives the raw text alone. Neither checked leaves text empty, and no EXTRA_TEXT
        // is set.
        String text = options.isTextOnScreenChecked() ? view.getTextOnScreenForShare() : "";

        if (options.isRawTextChecked()) {
            if (text.length() > 0)
                text += "\n\n";

            text = text + view.barcodeText;
        }

        // An empty string is never attached as text.
        if (text.length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }

        if (intent.resolveActivity(view.getPackageManager()) != null) {
            // The chooser title is the localised share label. The chooser is started only when
            // some app accepts the send intent.
            Intent chooser = Intent.createChooser(intent, view.resolveString(R.string.menu_share));
            view.startIntent(chooser);
        }

        // The sheet is closed a moment after the chooser starts.
        view.handler.postDelayed(options::dismiss, 500L);
    }

    /**
     * Maps the parsed contact onto the ContactsContract insert intent. Fields with a dedicated
     * extra are set directly, while websites, birthday and nickname travel as data rows in the
     * DATA list.
     */
    public static void addContact(ScanResultView view, AddressBookParsedResult container) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

        String[] arr;

        String name;
        arr = container.getNames();
        // Only the first name is passed.
        if (arr != null && arr.length > 0) {
            name = arr[0];
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }

        String job = container.getTitle();
        // Title, company, notes and phonetic name are put even when null.
        intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, job);

        arr = container.getPhoneNumbers();
        String[] types = container.getPhoneTypes();
        // The index decides the slot. Entries 0, 1 and 2 fill the primary, secondary and tertiary
        // phone extras, and any further numbers are left out.
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                String number = arr[i];
                String type = null;
                if (types != null && types.length > i) {
                    type = types[i];
                }

                // -1 means no recognised type, in which case the type extra is not set. Recognised
                // values are cell, work, home, fax and car, compared case-insensitively; fax maps
                // to the home-fax type.
                int typeInt = -1;
                if (type != null) {
                    if (type.equalsIgnoreCase("cell"))
                        typeInt = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                    else if (type.equalsIgnoreCase("work"))
                        typeInt = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
                    else if (type.equalsIgnoreCase("home"))
                        typeInt = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                    else if (type.equalsIgnoreCase("fax"))
                        typeInt = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
                    else if (type.equalsIgnoreCase("car"))
                        typeInt = ContactsContract.CommonDataKinds.Phone.TYPE_CAR;
                }

                // A number with an unrecognised type still goes into its slot, just without a
                // type.
                if (i == 0) {
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                    if (typeInt != -1) {
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, typeInt);
                    }
                } else if (i == 1) {
                    intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, number);
                    if (typeInt != -1) {
                        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, typeInt);
                    }
                } else if (i == 2) {
                    intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, number);
                    if (typeInt != -1) {
                        intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, typeInt);
                    }
                }
            }
        }

        arr = container.getEmails();
        types = container.getEmailTypes();
        // Uses the same slot rule as phones. Only work and home are mapped; any other email type,
        // including "internet", adds no type extra.
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                String email = arr[i];
                String type = null;
                if (types != null && types.length > i) {
                    type = types[i];
                }

                int typeInt = -1;
                if (type != null) {
                    if (type.equalsIgnoreCase("work"))
                        typeInt = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
                    else if (type.equalsIgnoreCase("home"))
                        typeInt = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
                }

                if (i == 0) {
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
                    if (typeInt != -1) {
                        intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, typeInt);
                    }
                } else if (i == 1) {
                    intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, email);
                    if (typeInt != -1) {
                        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, typeInt);
                    }
                } else if (i == 2) {
                    intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL, email);
                    if (typeInt != -1) {
                        intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE, typeInt);
                    }
                }
            }
        }

        String address;
        arr = container.getAddresses();
        // Only the first address is passed, with its line breaks kept.
        if (arr != null && arr.length > 0) {
            address = arr[0];
            intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
        }

        String company = container.getOrg();
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);

        // Collects the data rows that have no dedicated insert extra. It is attached even when
        // empty.
        ArrayList<ContentValues> arrayList = new ArrayList<>();

        arr = container.getURLs();
        if (arr != null && arr.length > 0) {
            // Every website becomes its own row, unlike names and addresses, where only the first
            // is kept.
            for (int i = 0; i < arr.length; i++) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Website.URL, arr[i]);
                arrayList.add(values);
            }
        }

        String notes = container.getNote();
        intent.putExtra(ContactsContract.Intents.Insert.NOTES, notes);

        String phoneticName = container.getPronunciation();
        intent.putExtra(ContactsContract.Intents.Insert.PHONETIC_NAME, phoneticName);

        String birthday = container.getBirthday();
        // The birthday string is stored as given, as a birthday event row. Empty strings are
        // skipped.
        if (birthday != null && birthday.length() > 0) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Event.START_DATE, birthday);
            values.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
            arrayList.add(values);
        }

        arr = container.getNicknames();
        // Only the first nickname becomes a row, with the custom nickname type.
        if (arr != null && arr.length > 0) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Nickname.NAME, arr[0]);
            values.put(ContactsContract.CommonDataKinds.Nickname.TYPE, ContactsContract.CommonDataKinds.Nickname.TYPE_CUSTOM);
            arrayList.add(values);
        }

        intent.putExtra(ContactsContract.Intents.Insert.DATA, arrayList);

        if (intent.resolveActivity(view.getPackageManager()) != null) {
            view.startIntent(intent);
        }
    }

    /**
     * Uses a geo URI centred on 0,0 with the coordinates as the query, so a map app puts a pin on
     * the point.
     */
    public static void openGeoLocation(ScanResultView view, GeoParsedResult geoInfo) {
        double lat = geoInfo.getLatitude();
        double lng = geoInfo.getLongitude();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // %s prints a double as Double.toString, which always uses a dot, so 48.8584, 2.2945
        // becomes "geo:0,0?q=48.8584,2.2945" in any locale.
        intent.setData(Uri.parse(String.format("geo:0,0?q=%s,%s", lat, lng)));

        if (intent.resolveActivity(view.getPackageManager()) != null) {
            view.startIntent(intent);
        }
    }

    /**
     * A non-empty key gives "key: value\n". An empty key returns the value alone with no trailing
     * newline. A null key also takes the first path, and String.format prints it as "null".
     */
    public static String formatLabeledLine(String key, String value) {
        return (key == null || key.length() > 0) ? String.format("%s: %s\n", key, value) : value;
    }

    /**
     * Shorthand used by the instance helpers to check that an intent resolves before starting it.
     */
    private PackageManager getPackageManager() {
        return getContext().getPackageManager();
    }

    /**
     * Produces a small grey label above the value; both are escaped so that they show as written.
     * Every entry ends with <br>, and toHtmlLines later removes the final one.
     */
    public static String formatHtmlLabel(String key, String value) {
        return "<sub><small><font color=\"#666666\">" + TextUtils.htmlEncode(key) + "</font></small></sub>&nbsp;<br>" + TextUtils.htmlEncode(value) + "<br>";
    }

    /**
     * Removes just one trailing "\n": "a\nb\n" becomes "a\nb", while "a\n\n" keeps one newline.
     */
    public static String trimTrailingNewline(StringBuilder builder) {
        String text = builder.toString();
        return text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * Resolves the label from resources and then defers to addActionButton.
     */
    public final void addActionButtonByRes(int position, int stringId, int resId, View.OnClickListener listener) {
        addActionButton(position, resolveString(stringId), resId, listener);
    }

    /**
     * Inflated with a null root, so layout attributes on the button's root element are ignored and
     * addView applies the container's defaults.
     */
    public final void addActionButton(int position, String text, int resId, View.OnClickListener listener) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        TextView view = (TextView) inflater.inflate(R.layout.view_result_action_button, null);
        view.setText(text);
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(resId, 0, R.drawable.baseline_keyboard_arrow_right_black_24, 0);
        view.setOnClickListener(listener);

        // -1 appends at the end. Any other value inserts at that index and must lie between 0 and
        // the current child count.
        if (position == -1) {
            buttonsLayout.addView(view);
        } else {
            buttonsLayout.addView(view, position);
        }
    }

    /**
     * Resolves colorAccent from the current theme with references followed, then reads it through
     * the resulting resource id. This always appends.
     */
    private void addThemedActionButton(String text, int resId, View.OnClickListener listener) {
        Context context = getContext();
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue, true);
        // If the theme supplies the accent as a raw colour instead of a resource, resourceId is
        // zero and this lookup fails.
        int textColor = ContextCompat.getColor(context, typedValue.resourceId);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        TextView view = (TextView) inflater.inflate(R.layout.view_result_action_button, null);
        view.setText(text);
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(resId, 0, R.drawable.baseline_keyboard_arrow_right_black_24, 0);
        view.setBackgroundResource(R.drawable.bg_action_btn);
        // A white accent is not applied, and the layout's text colour is kept instead.
        if (textColor != Color.WHITE) {
            view.setTextColor(textColor);
        }

        view.setOnClickListener(listener);

        buttonsLayout.addView(view);
    }

    /**
     * Replaces every newline, including those inside values, with <br> and then drops one final
     * <br>. "A<br>B<br>" becomes "A<br>B", and 4 is the length of "<br>".
     */
    public static String toHtmlLines(StringBuilder builder) {
        String disp = builder.toString().replace("\n", "<br>");
        return disp.endsWith("<br>") ? disp.substring(0, disp.length() - 4) : disp;
    }

    public final String labelLineByRes(int stringId, String value) {
        return formatLabeledLine(resolveString(stringId), value);
    }

    public final String htmlLabelByRes(int stringId, String value) {
        return formatHtmlLabel(resolveString(stringId), value);
    }

    /**
     * Compared case-insensitively. Other types, such as "FAX", are returned unchanged and so
     * appear as written in the code.
     */
    public final String localizeContactType(String type) {
        if (type.equalsIgnoreCase("cell"))
            type = resolveString(R.string.text_mobile);
        else if (type.equalsIgnoreCase("home"))
            type = resolveString(R.string.text_home);
        else if (type.equalsIgnoreCase("work"))
            type = resolveString(R.string.text_work);

        return type;
    }

    public final String resolveString(int stringId) {
        return getContext().getString(stringId);
    }

    /**
     * The arguments go to the resource's format specifiers, so their number and order must match
     * the string resource.
     */
    public final String resolveFormattedString(int stringId, Object... formatArgs) {
        return getContext().getString(stringId, formatArgs);
    }

    /**
     * Fills up to three phone slots by index. Any further entries are left out, and an empty array
     * opens the editor with no number.
     */
    public final void addPhoneContact(String[] number) {
        Intent addContactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
        addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);

        for (int i = 0; i < number.length; i++) {
            String phone = number[i];
            if (i == 0) {
                addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
            } else if (i == 1) {
                addContactIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, phone);
            } else if (i == 2) {
                addContactIntent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, phone);
            }
        }

        if (addContactIntent.resolveActivity(getPackageManager()) != null) {
            startIntent(addContactIntent);
        }
    }

    public final void showRawText() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Each call inflates a new block, which is why setData removes the previous one first
        // through hideRawText.
        rawTextLayout = (LinearLayout) inflater.inflate(R.layout.view_raw_text, null);
        TextView textView = rawTextLayout.findViewById(R.id.textview);
        textView.setText(barcodeText);
        // Inserted as the fourth child of contentLayout, so the layout must already hold at least
        // three children or addView throws.
        contentLayout.addView(rawTextLayout, 3);
    }

    public final void hideRawText() {
        LinearLayout layout = rawTextLayout;
        if (layout == null) {
            return;
        }

        // removeView is a no-op if the block was already detached. The reference is cleared either
        // way.
        contentLayout.removeView(layout);
        rawTextLayout = null;
    }

    private void openWebsite(String website) {
        // A "http" prefix is prepended only when the text does not already begin with "http", in
        // any case. Text starting with "https" therefore passes through unchanged. The scheme is
        // lowered, since intent filters match it exactly.
        String url = website.toLowerCase().startsWith("http") ? website : "http://" + website;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url).normalizeScheme());

        if (intent.resolveActivity(getPackageManager()) != null) {
            startIntent(intent);
        }
    }

    private void checkWebsiteSafety(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The scanned URL is encoded so it becomes a single query value. Its own "&" or "?" cannot
        // add parameters to the safety-check address.
        intent.setData(Uri.parse("http://www.google.com/safebrowsing/diagnostic?site=" + Uri.encode(url)));

        if (intent.resolveActivity(getPackageManager()) != null) {
            startIntent(intent);
        }
    }

    /**
     * Recipients go in as an array, as EXTRA_EMAIL expects. Null subject or body values are put as
     * they are.
     */
    public final void sendEmail(String subject, String[] recipients, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        if (intent.resolveActivity(getPackageManager()) != null) {
            startIntent(intent);
        }
    }

    /**
     * ACTION_DIAL only fills in the dialler, and the user places the call. The number is added
     * after "tel:" without encoding.
     */
    public final void dialNumber(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));

        if (intent.resolveActivity(getPackageManager()) != null) {
            startIntent(intent);
        }
    }

    /**
     * The smsto: URI names the recipient. Subject and body travel in the "subject" and "sms_body"
     * extras read by messaging apps.
     */
    public final void sendSms(String number, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:" + number));
        intent.putExtra("subject", subject);
        intent.putExtra("sms_body", body);

        if (intent.resolveActivity(getPackageManager()) != null) {
            startIntent(intent);
        }
    }

    /**
     * The query goes in the "query" extra that ACTION_WEB_SEARCH reads.
     */
    public final void webSearch(String query) {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra("query", query);

        if (intent.resolveActivity(getPackageManager()) != null) {
            startIntent(intent);
        }
    }

    /**
     * Returns the plain form, so shared text never contains the HTML markup shown on screen.
     */
    public String getTextOnScreenForShare() {
        return plainText;
    }

    /**
     * Composes a print page: the barcode near the top, the type name under it, then the plain text
     * wrapped below, and passes the page to PrintHelper. Any exception is recorded and nothing is
     * printed.
     */
    public final void exportBarcodeImage() {
        try {
            String text = barcodeText;
            BarcodeFormat format = barcodeFormat;
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) PApplication.appContext.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(metrics);
            int size = metrics.widthPixels;
            // Rendered at screen width, the same as the shared image.
            Bitmap barcodeBitmap = BarcodeHelper.createBarcode(text, format, size);

            int xPadding = 600;
            int yPadding = 200;
            int typeTextSize = 110;
            int plainTextSize = 70;

            int w = barcodeBitmap.getWidth() + xPadding * 2;
            // The page is 1200 px wider than the barcode (600 px on each side) and 1200 px taller.
            // The barcode sits 200 px from the top, and the text area fills the space below it.
            int h = barcodeBitmap.getHeight() + 1200;
            Bitmap outBitmap = Bitmap.createBitmap(w, h, barcodeBitmap.getConfig());
            Canvas canvas = new Canvas(outBitmap);

            int x = xPadding;
            int y = yPadding;
            canvas.drawBitmap(barcodeBitmap, x, y, null);

            // The text starts one eighth of the barcode width to the right of the barcode's left
            // edge. With a 1080 px barcode, x = 600 + 135 = 735, and the wrap width is 2280 - 1470
            // = 810 px.
            x += barcodeBitmap.getWidth() / 8;
            // The baseline of the type name is 100 px below the barcode's bottom edge: 200 +
            // height + 100.
            y = barcodeBitmap.getHeight() + 300;
            Paint paint = new Paint();
            paint.setTextSize(typeTextSize);
            CharSequence typeText = typeTextView.getText();
            canvas.drawText(typeText.toString(), x, y, paint);

            // The wrapped plain text starts 160 px below the type name's baseline, leaving room
            // for its 110 px text.
            y += 160;
            TextPaint textPaint = new TextPaint();
            textPaint.setTextSize(plainTextSize);
            // Wrapped to the page less the left margin on both sides, so no line runs off it.
            StaticLayout layout = new StaticLayout(plainText, textPaint, canvas.getWidth() - 2 * x,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            // save/translate/restore draws the layout at (x, y) and then puts the canvas transform
            // back.
            canvas.save();
            canvas.translate(x, y);
            layout.draw(canvas);
            canvas.restore();

            PrintHelper printHelper = new PrintHelper(getContext());
            // Fit mode scales the whole page into the printable area, so the fixed pixel sizes
            // above only set proportions.
            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            // The print job title is the app name plus the barcode type name.
            String title = String.format("%s - %s", resolveString(R.string.app_name), BarcodeHelper.getBarcodeTypeName(getContext(), barcodeType));
            printHelper.printBitmap(title, outBitmap);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public final void startIntent(Intent intent) {
        // Starts on the view's own context. Callers check resolveActivity first where that
        // matters.
        getContext().startActivity(intent);
    }

    @Override
    public final void onClick(View v) {
        // Only the thumbnail registers this listener, so other ids fall through and do nothing.
        if (v.getId() == R.id.barcode_imageview) {
            String transitionName = "barcode_imageview_" + historyId;
            ViewCompat.setTransitionName(barcodeImageView, transitionName);

            Intent intent = new Intent(getContext(), PhotoViewActivity.class);

            // The viewer receives the text, format and type, so it can draw the barcode again
            // instead of receiving a bitmap.
            intent.putExtra("extra_text", barcodeText);
            intent.putExtra("extra_format", barcodeFormat);
            intent.putExtra("extra_type", barcodeType);

            if (transitionName != null) {
                intent.putExtra("barcode_image", transitionName);
            }

            // The scene transition needs the context to be an Activity. Without GTE_JEL, a plain
            // start is used.
            if (Device.GTE_JEL && transitionName != null) {
                // The scene transition needs the hosting Activity, and the cast assumes that the
                // view's context is one.
                Activity activity = (Activity) getContext();
                Bundle options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation(activity, ScanResultView.this.barcodeImageView, transitionName)
                        .toBundle();
                // Passing the options bundle animates the thumbnail, matched by its transition
                // name, into the new screen.
                getContext().startActivity(intent, options);
            } else {
                startIntent(intent);
            }
        }
    }

    public final void showShareDialog() {
        ShareBarcodeBottomDialogFragment dialog = new ShareBarcodeBottomDialogFragment();
        // Sets the sheet's three initial check states before it is shown. shareBarcode later reads
        // whatever the user leaves checked.
        dialog.setCheck(true, true, false);
        // shareBarcode runs only when the sheet's button is pressed, and it closes the sheet
        // itself afterwards.
        dialog.setOnButtonClickListener(() -> shareBarcode(this, dialog));

        // The cast needs the context to be an AppCompatActivity, because the sheet is shown
        // through its support fragment manager.
        AppCompatActivity appCompatActivity = (AppCompatActivity) getContext();
        dialog.show(appCompatActivity.getSupportFragmentManager(), "ShareBarcodeBottomDialogFragment");
    }

    private void addButtonWithSpeechAction(int position, View.OnClickListener listener) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.view_result_action_speak_button, null);

        playButton = view.findViewById(R.id.play_button);
        // The icon reflects whether speech is already playing when the row is built, so a page
        // rebuilt during playback shows stop.
        playButton.setImageResource(SoundHelper.isPlaying() ? R.drawable.outline_stop_circle_black_24 : R.drawable.baseline_play_circle_outline_black_24);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speakText();
            }
        });

        View settingsButton = view.findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system text-to-speech settings through its action string. This runs
                // without a resolve check.
                startIntent(new Intent("com.android.settings.TTS_SETTINGS"));
            }
        });

        // The row's own listener is the one passed in, so a tap anywhere on the row speaks as
        // well.
        view.setOnClickListener(listener);

        buttonsLayout.addView(view);
    }

    public final void speakText() {
        String text;
        // For address-book, calendar and geo QR codes, the on-screen text is read as it is. Every
        // other case goes through bodyToVoiceText so that digits are read one by one.
        if (barcodeFormat == BarcodeFormat.QR_CODE &&
                (barcodeType == ParsedResultType.ADDRESSBOOK ||
                        barcodeType == ParsedResultType.CALENDAR ||
                        barcodeType == ParsedResultType.GEO)) {
            // getText on the label returns the HTML-rendered text, so the labels and values are
            // read without markup.
            text = valueTextView.getText().toString();
        } else {
            text = bodyToVoiceText(valueTextView.getText().toString());
        }

        // Switches to the stop icon before speech starts. The completion callback switches it
        // back.
        playButton.setImageResource(R.drawable.outline_stop_circle_black_24);

        Context context = getContext();
        // SoundHelper's state is static and shared by every result view. The latest request is the
        // text that is kept. When it is done, the play icon comes back on the UI thread.
        SoundHelper.speak(context, text, "-1", false, () -> handler.post(() ->
                playButton.setImageResource(R.drawable.baseline_play_circle_outline_black_24)));
    }

    /**
     * Does nothing when nothing is playing, so it can be called freely, for example when the page
     * is left.
     */
    public final void stopSpeakIfPlaying() {
        if (SoundHelper.isPlaying()) {
            SoundHelper.stopSpeak();
            playButton.setImageResource(R.drawable.baseline_play_circle_outline_black_24);
        }
    }

    // Puts a ';' before every digit so that numbers are read digit by digit
    private static String bodyToVoiceText(String body) {
        // The output grows by one character for each digit in the input.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char ch = body.charAt(i);
            // Only ASCII digits are matched. "Tel 12" becomes "Tel ;1;2", and letters and other
            // scripts' digits pass through unchanged.
            if ('0' <= ch && ch <= '9') {
                builder.append(";");
            }
            builder.append(ch);
        }
        return builder.toString();
    }

}
