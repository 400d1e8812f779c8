/*
 * Builds a vCard 2.1 text for a QR code from ten input rows, and loads a stored vCard back into
 * those rows. init inflates the layout and wires each row so that any edit rebuilds the text
 * through getQrcodeFormattedText and hands it to mDataChangeListener. The birthday row opens a
 * date picker instead of taking typed text, and keeps the chosen day in mBdayDate. setData parses
 * a stored scan with ZXing's ResultParser, fills the rows and copies each filled value into the
 * matching mOld field, which onBackPressed compares against to decide whether to ask before
 * closing. isValidInputs checks the phone, email and website rows and marks each failing row with
 * an error.
 */
package com.draronix.qrcode.ui.view.create;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.DatePicker;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.core.NumberUtils;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.ui.view.base.CreateQrcodeBaseView;
import com.draronix.qrcode.ui.view.control.EditRowView;
import com.draronix.qrcode.utils.StringHelper;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ResultParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CreateQrcodeVCardView extends CreateQrcodeBaseView {
    private static final String TAG = "CreateQrcodeVCardView";
    EditRowView mFirstNameEv;
    EditRowView mLastNameEv;
    EditRowView mCompanyEv;
    EditRowView mJobTitleEv;
    EditRowView mPhoneEv;
    EditRowView mEmailEv;
    EditRowView mAddressEv;
    EditRowView mBirthdayEv;
    EditRowView mWebsiteEv;
    EditRowView mNotesEv;
    /**
     * Birthday picked in the dialog or loaded by setData. The month is 0-based and the year is
     * offset by 1900. It seeds the picker's initial date and supplies the BDAY digits; the
     * birthday row's text is only for display.
     */
    Date mBdayDate;

    /**
     * Snapshot of each row's text as last loaded by setData. Every snapshot starts empty, so on a
     * fresh form onBackPressed sees no change only while every row is still empty.
     */
    String mOldFirstName = "";
    String mOldLastName = "";
    String mOldCompany = "";
    String mOldJobTitle = "";
    String mOldPhone = "";
    String mOldEmail = "";
    String mOldAddress = "";
    String mOldBirthday = "";
    String mOldWebsite = "";
    String mOldNotes = "";

    public CreateQrcodeVCardView(Context context) {
        super(context);
        init();
    }

    public CreateQrcodeVCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CreateQrcodeVCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from every constructor, after super. Every text listener calls getQrcodeFormattedText,
     * which also toggles the confirm menu, so each keystroke updates both the payload and the
     * menu.
     */
    private void init() {
        final Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.view_create_qrcode_vcard, this);

        mFirstNameEv = findViewById(R.id.first_name_editrowview);
        mFirstNameEv.setOnTextChangeListener((text) -> {
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
        });

        mLastNameEv = findViewById(R.id.last_name_editrowview);
        mLastNameEv.setOnTextChangeListener((text) -> {
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
        });

        mCompanyEv = findViewById(R.id.company_editrowview);
        mCompanyEv.setOnTextChangeListener((text) -> {
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
        });

        mJobTitleEv = findViewById(R.id.job_title_editrowview);
        mJobTitleEv.setOnTextChangeListener((text) -> {
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
        });

        mPhoneEv = findViewById(R.id.phone_editrowview);
        mPhoneEv.setOnTextChangeListener((text) -> {
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
            // Typing clears any error that isValidInputs set on this row, so a stale message does
            // not stay after the user corrects it.
            mPhoneEv.setError(null);
        });

        mEmailEv = findViewById(R.id.email_editrowview);
        mEmailEv.setOnTextChangeListener((text) -> {
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
            mEmailEv.setError(null);
        });

        mAddressEv = findViewById(R.id.address_editrowview);
        mAddressEv.setOnTextChangeListener((text) -> {
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
        });

        mBirthdayEv = findViewById(R.id.birthday_editrowview);
        // The birthday text is set only from the picker callback below, not by typing.
        mBirthdayEv.setEditTextNoFocus();
        mBirthdayEv.setOnClickListener((v) -> {
            // The picker opens on the day held in mBdayDate. Picking 4 July 1985 delivers month 6,
            // so the row shows ymdToFormatString(context, 1985, 7, 4), and mBdayDate is built from
            // 85, 6 and 4.
            new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    BDLog.i(TAG, "onDateSet: " + year + "-" + (month+1) + "-" + day);
                    mBirthdayEv.setText(StringHelper.ymdToFormatString(context, year, month+1, day));

                    // The deprecated Date constructor adds 1900 to the year, so 1900 is taken off
                    // here and added back to getYear(); the date is then a real day of that year
                    // (29 February 2000 stays itself). Only getYear/getMonth/getDate may be read
                    // from mBdayDate, never its instant. The month stays 0-based here, as the
                    // picker delivers it.
                    mBdayDate = new Date(year - 1900, month, day, 0, 0, 0);
                    if (mDataChangeListener != null) {
                        mDataChangeListener.onDataChange(getQrcodeFormattedText());
                    }
                }
            }, mBdayDate.getYear() + 1900, mBdayDate.getMonth(), mBdayDate.getDate()).show();
        });
        // Default of 1 January 2000. It is assigned after the click listener is attached, but a
        // click can only run after init returns, so mBdayDate is already set when the picker reads
        // it.
        mBdayDate = new Date(2000 - 1900, 1 - 1, 1, 0, 0, 0);

        mWebsiteEv = findViewById(R.id.website_editrowview);
        mWebsiteEv.setOnTextChangeListener((text) -> {
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
            mWebsiteEv.setError(null);
        });

        mNotesEv = findViewById(R.id.notes_editrowview);
        mNotesEv.setOnTextChangeListener((text) -> {
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
        });

        // Sends one payload 500 ms after construction. A listener attached during that window
        // therefore receives the empty-form text and the confirm menu state without waiting for an
        // edit.
        mFirstNameEv.postDelayed(() -> {
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
        }, 500);
    }

    /**
     * Reads all ten rows, updates the confirm menu, then writes one line per non-empty field in a
     * fixed order. Lines are joined by "\n", and there is no newline after END:VCARD. Because REV
     * holds the current time, two calls can return different text even when no field changed.
     */
    @Override
    protected String getQrcodeFormattedText() {
        String firstName = mFirstNameEv.getText();
        String lastName = mLastNameEv.getText();
        String company = mCompanyEv.getText();
        String jobTitle = mJobTitleEv.getText();
        String phone = mPhoneEv.getText();
        String email = mEmailEv.getText();
        String address = mAddressEv.getText();
        String birthday = mBirthdayEv.getText();
        String website = mWebsiteEv.getText();
        String notes = mNotesEv.getText();

        // True if at least one row has text; showConfirmMenu receives this flag on every call.
        boolean hasData = firstName.length() > 0
                || lastName.length() > 0
                || company.length() > 0
                || jobTitle.length() > 0
                || phone.length() > 0
                || email.length() > 0
                || address.length() > 0
                || birthday.length() > 0
                || website.length() > 0
                || notes.length() > 0;
        showConfirmMenu(hasData);

        StringBuilder sb = new StringBuilder();

        sb.append("BEGIN:VCARD\n");
        sb.append("VERSION:2.1\n");

        boolean hasFirstName = (firstName.length() > 0);
        boolean hasLastName = (lastName.length() > 0);

        if (hasFirstName || hasLastName) {
            // --------- [[name]] ------------------
            // all fields are optional;
            // properties with multiple values are separated by commas:
            // N:<Last Name>;<First Name>;<Middle Names>;<Prefixes>;<Suffixes>
            sb.append("N:");
            // The last name (empty or not) comes first, then a non-empty first name, each followed
            // by ';'. With both names filled, "John" and "Doe" give N:Doe;John; and "John" alone
            // gives N:;John;
            if (hasLastName) {
                sb.append(lastName);
            }
            sb.append(";");
            if (hasFirstName) {
                sb.append(firstName);
                sb.append(";");
            }

            // --------- [[FN]] --------------------
            sb.append("\n");
            // FN puts a single space between the names only when both are present: "John" and
            // "Doe" give "John Doe", and either name alone is written by itself.
            sb.append("FN:");
            if (hasFirstName) {
                sb.append(firstName);
            }
            if (hasLastName) {
                if (hasFirstName) {
                    sb.append(" ");
                }
                sb.append(lastName);
            }
            sb.append("\n");
        }

        // --------- [[ORG]] -----------------------
        if (company.length() > 0) {
            sb.append("ORG:");
            sb.append(company);
            sb.append("\n");
        }

        // --------- [[TITLE]] ---------------------
        if (jobTitle.length() > 0) {
            sb.append("TITLE:");
            sb.append(jobTitle);
            sb.append("\n");
        }

        // --------- [[TEL]] -----------------------
        if (phone.length() > 0) {
            sb.append("TEL:");
            sb.append(phone);
            sb.append("\n");
        }

        // --------- [[EMAIL]] ---------------------
        if (email.length() > 0) {
            sb.append("EMAIL:");
            sb.append(email);
            sb.append("\n");
        }

        // --------- [[ADR]] -----------------------
        // The structured type value corresponds, in
        // sequence, to the post office box; the extended address;
        // the street address; the locality (e.g., city);
        // the region (e.g., state or province); the postal code;
        // the country name
        // ADR:;;<Street>;<City>;<Region>;<ZIP>;<Country>
        if (address.length() > 0) {
            // The address row's text is written as-is after ADR:; this code adds no ';'
            // components.
            sb.append("ADR:");
            sb.append(address);
            sb.append("\n");
        }

        // --------- [[BDAY]] ----------------------
        if (birthday.length() > 0) {
            sb.append("BDAY:");
            // The digits come from mBdayDate; the row's text only decides whether the line is
            // written. A stored 85, 6, 4 becomes 1985, 07 and 04, which gives BDAY:19850704.
            sb.append(String.format("%04d%02d%02d", mBdayDate.getYear() + 1900, mBdayDate.getMonth() + 1, mBdayDate.getDate()));
            sb.append("\n");
        }

        // --------- [[URL]] -----------------------
        if (website.length() > 0) {
            sb.append("URL:");
            sb.append(website);
            sb.append("\n");
        }

        // --------- [[NOTE]] ----------------------
        // line breaks are escaped so the note stays on one line
        if (notes.length() > 0) {
            sb.append("NOTE:");
            // A note typed as "Line one", a line break, then "Line two" becomes NOTE:Line
            // one\nLine two, with a literal backslash and n, on a single line.
            sb.append(notes.replace("\n", "\\n"));
            sb.append("\n");
        }

        // --------- [[REV]] -----------------------
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date(System.currentTimeMillis());
        sb.append("REV:").append(dateFormat.format(now));
        sb.append("\n");


        sb.append("END:VCARD");

        return sb.toString();
    }

    @Override
    public void resetInputs() {
        // Only the row texts are cleared. mBdayDate and the mOld snapshots keep their values, so
        // the picker reopens on the last chosen day.
        mFirstNameEv.clear();
        mLastNameEv.clear();
        mCompanyEv.clear();
        mJobTitleEv.clear();
        mPhoneEv.clear();
        mEmailEv.clear();
        mAddressEv.clear();
        mBirthdayEv.clear();
        mWebsiteEv.clear();
        mNotesEv.clear();
    }

    @Override
    public boolean isValidInputs() {
        // Each check runs before its result is combined with ret, so all three failing rows can
        // show an error at once. An empty row passes its check.
        boolean ret = true;

        String phoneStr = mPhoneEv.getText();
        boolean phonePassed = phoneStr.length() == 0 || StringHelper.validatePhoneNumber(phoneStr);
        if (!phonePassed) {
            mPhoneEv.setError(getContext().getString(R.string.msg_invalid_phone));
        }
        ret = ret && phonePassed;

        String email = mEmailEv.getText();
        boolean emailPassed = email.length() == 0 || StringHelper.validateEmail(email);
        if (!emailPassed) {
            mEmailEv.setError(getContext().getString(R.string.msg_invalid_email));
        }
        ret = ret && emailPassed;

        String website = mWebsiteEv.getText();
        boolean websitePassed = website.length() == 0 || StringHelper.validateUrl(website);
        if (!websitePassed) {
            mWebsiteEv.setError(getContext().getString(R.string.msg_invalid_url));
        }
        ret = ret && websitePassed;

        return ret;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when every row equals its snapshot. Otherwise it calls confirmClose
        // and returns false.
        if (mFirstNameEv.getText().equals(mOldFirstName)
                && mLastNameEv.getText().equals(mOldLastName)
                && mCompanyEv.getText().equals(mOldCompany)
                && mJobTitleEv.getText().equals(mOldJobTitle)
                && mPhoneEv.getText().equals(mOldPhone)
                && mEmailEv.getText().equals(mOldEmail)
                && mAddressEv.getText().equals(mOldAddress)
                && mBirthdayEv.getText().equals(mOldBirthday)
                && mWebsiteEv.getText().equals(mOldWebsite)
                && mNotesEv.getText().equals(mOldNotes)
        ) {
            return true;
        } else {
            confirmClose();
            return false;
        }
    }

    @Override
    public void setData(ScanHistoryTable.ScanHistoryRow rowData) {
        // Wraps the stored text in a ZXing Result with no raw bytes or result points. The cast
        // throws ClassCastException if the parser returns any result type other than an address
        // book result.
        Result result = new Result(rowData.value, null, null, rowData.format);
        AddressBookParsedResult addressBookResult = (AddressBookParsedResult) ResultParser.parseResult(result);

        if (addressBookResult.getNames() != null) {
            String names[] = null;
            if (mFirstNameEv != null) {
                // Names are taken from the raw N line, not from the parser's names, so last and
                // first come out in the same order this view writes them. If the text has no
                // "\nN:" line, the parser's names are used instead.
                int nameStartIndex = rowData.value.indexOf("\nN:");
                if (nameStartIndex > 0) {
                    int nameEndIndex = rowData.value.indexOf('\n', nameStartIndex + 1);
                    // trim drops the '\r' that ends a line in a CRLF vCard.
                    names = rowData.value.substring(nameStartIndex + 3, nameEndIndex).trim().split(";");
                } else {
                    names = addressBookResult.getNames();
                }

                // String.split drops trailing empty strings, so "Doe;John;" gives ["Doe", "John"],
                // and ";John;" gives ["", "John"] with an empty last name. A single value such as
                // "Doe" gives one entry, which goes into the first-name row.
                if (names.length == 1) {
                    mFirstNameEv.setText(names[0]);
                    mOldFirstName = mFirstNameEv.getText();
                } else if (names.length > 1) { // an N value of separators only gives no entry
                    mFirstNameEv.setText(names[1]);
                    mOldFirstName = mFirstNameEv.getText();
                    if (mLastNameEv != null) {
                        mLastNameEv.setText(names[0]);
                        mOldLastName = mLastNameEv.getText();
                    }
                }
            }
        }

        if (addressBookResult.getOrg() != null && mCompanyEv != null) {
            mCompanyEv.setText(addressBookResult.getOrg());
            mOldCompany = mCompanyEv.getText();
        }

        if (addressBookResult.getTitle() != null && mJobTitleEv != null) {
            mJobTitleEv.setText(addressBookResult.getTitle());
            mOldJobTitle = mJobTitleEv.getText();
        }

        if (addressBookResult.getPhoneNumbers() != null &&
                addressBookResult.getPhoneNumbers().length > 0 && mPhoneEv != null) {
            // Only the first phone number is loaded; any further numbers in the card are dropped.
            // The email, address and website rows below follow the same rule.
            mPhoneEv.setText(addressBookResult.getPhoneNumbers()[0]);
            mOldPhone = mPhoneEv.getText();
        }

        if (addressBookResult.getEmails() != null &&
                addressBookResult.getEmails().length > 0 && mEmailEv != null) {
            mEmailEv.setText(addressBookResult.getEmails()[0]);
            mOldEmail = mEmailEv.getText();
        }

        if (addressBookResult.getAddresses() != null &&
                addressBookResult.getAddresses().length > 0 && mAddressEv != null) {
            mAddressEv.setText(addressBookResult.getAddresses()[0]);
            mOldAddress = mAddressEv.getText();
        }

        if (addressBookResult.getBirthday() != null && mBirthdayEv != null) {
            String bday = addressBookResult.getBirthday().replace("-", "");
            // Expects the birthday to begin with yyyyMMdd once dashes are dropped, so "19850704"
            // and "1985-07-04" give 1985, 7 and 4.
            int year = NumberUtils.parseInt(bday.substring(0, 4), 0);
            int month = NumberUtils.parseInt(bday.substring(4, 6), 0);
            int day = NumberUtils.parseInt(bday.substring(6, 8), 0);
            // The month is shifted back to 0-based so mBdayDate has the same form the picker
            // callback stores. BDAY output then adds 1 again, which gives the same digits.
            mBdayDate = new Date(year - 1900, month - 1, day, 0, 0, 0);

            // The display text is built with the 1-based month, as in the picker path. The
            // snapshot therefore matches what picking that same day would write.
            mBirthdayEv.setText(StringHelper.ymdToFormatString(getContext(), year, month, day));
            mOldBirthday = mBirthdayEv.getText();
        }

        if (addressBookResult.getURLs() != null &&
                addressBookResult.getURLs().length > 0 && mWebsiteEv != null) {
            mWebsiteEv.setText(addressBookResult.getURLs()[0]);
            mOldWebsite = mWebsiteEv.getText();
        }

        if (addressBookResult.getNote() != null && mNotesEv != null) {
            mNotesEv.setText(addressBookResult.getNote());
            mOldNotes = mNotesEv.getText();
        }
    }
}
