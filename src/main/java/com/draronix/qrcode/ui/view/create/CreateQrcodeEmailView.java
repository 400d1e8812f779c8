/*
 * Lets the user compose an email QR code from address, subject and body fields and turns them into
 * a MAILTO string. Every text change, plus one delayed call after inflation, rebuilds that string
 * and hands it to mDataChangeListener when one is set. setData fills the fields from a stored scan
 * and records their values as the baseline that onBackPressed compares against before asking to
 * confirm closing.
 */
package com.draronix.qrcode.ui.view.create;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.draronix.qrcode.R;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.ui.view.base.CreateQrcodeBaseView;
import com.draronix.qrcode.ui.view.control.EditRowView;
import com.draronix.qrcode.utils.StringHelper;
import com.google.zxing.Result;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ResultParser;

public class CreateQrcodeEmailView extends CreateQrcodeBaseView {
    private static final String TAG = "CreateQrcodeEmailView";

    EditRowView mEmailEv;
    EditRowView mSubjectEv;
    EditRowView mBodyEv;

    /**
     * Baselines for onBackPressed; they stay empty unless setData loads a scan.
     */
    String mOldEmail = "";
    String mOldSubject = "";
    String mOldBody = "";

    public CreateQrcodeEmailView(Context context) {
        super(context);

        init();
    }

    public CreateQrcodeEmailView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CreateQrcodeEmailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_create_qrcode_email, this);

        mEmailEv = findViewById(R.id.address_editrowview);
        // Editing the address also clears any error left on it by isValidInputs.
        mEmailEv.setOnTextChangeListener(text -> {
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
            mEmailEv.setError(null);
        });

        mSubjectEv = findViewById(R.id.subject_editrowview);
        mSubjectEv.setOnTextChangeListener(text -> {
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
        });

        mBodyEv = findViewById(R.id.body_editrowview);
        mBodyEv.setOnTextChangeListener(text -> {
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
        });

        // After 500 ms the address field takes focus, and the listener, if set by then, gets the
        // text of the form as it stands, which is just MAILTO: when all fields are empty.
        mEmailEv.postDelayed(() -> {
            mEmailEv.requestFocusToEditText();

            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
        }, 500);
    }

    @Override
    protected String getQrcodeFormattedText() {
        String email = mEmailEv.getText();
        String subject = mSubjectEv.getText();
        String body = mBodyEv.getText();

        // The confirm menu is offered only while at least one field has text.
        showConfirmMenu((email.length() > 0 || subject.length() > 0 || body.length() > 0));

        // Each part is added only when non-empty, so subject Hi and body Yo with no address give
        // MAILTO:?subject=Hi&body=Yo.
        StringBuilder email_sb = new StringBuilder();
        email_sb.append("MAILTO:");
        if (email.length() > 0) {
            email_sb.append(email);
        }
        if (subject.length() > 0) {
            email_sb.append("?subject=").append(Uri.encode(subject));
        }
        // body joins with '&' when a subject already opened the query; both are percent-encoded
        if (body.length() > 0) {
            email_sb.append(subject.length() > 0 ? "&" : "?");
            email_sb.append("body=").append(Uri.encode(body));
        }
        return email_sb.toString();
    }

    @Override
    public void resetInputs() {
        mEmailEv.clear();
        mSubjectEv.clear();
        mBodyEv.clear();
    }

    @Override
    public boolean isValidInputs() {
        boolean ok = true;

        String email = mEmailEv.getText();

        // An empty address counts as valid; only a non-empty one that StringHelper.validateEmail
        // rejects marks the field with an error.
        if (email.length() != 0 && !StringHelper.validateEmail(email)) {
            ok = false;
        }

        if (!ok) {
            mEmailEv.setError(getContext().getString(R.string.msg_invalid_email));
        }

        return ok;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when all three fields match their baselines; otherwise it calls
        // confirmClose and returns false.
        if (mEmailEv.getText().equals(mOldEmail) &&
            mSubjectEv.getText().equals(mOldSubject) &&
            mBodyEv.getText().equals(mOldBody)) {
            return true;
        } else {
            confirmClose();
            return false;
        }
    }

    @Override
    public void setData(ScanHistoryTable.ScanHistoryRow data) {
        // The stored value and format are wrapped with no raw bytes or result points so
        // ResultParser can split them; the cast throws ClassCastException unless the value parses
        // as an email result.
        Result result = new Result(data.value, null, null, data.format);
        EmailAddressParsedResult emailAddressParsedResult = (EmailAddressParsedResult)ResultParser.parseResult(result);

        if (emailAddressParsedResult.getEmailAddress() != null && mEmailEv != null) {
            mEmailEv.setText(emailAddressParsedResult.getEmailAddress());
            // The baseline is read back from the field after setting it, so it matches exactly
            // what getText returns later in onBackPressed.
            mOldEmail = mEmailEv.getText();
        }
        if (emailAddressParsedResult.getSubject() != null && mSubjectEv != null) {
            mSubjectEv.setText(emailAddressParsedResult.getSubject());
            mOldSubject = mSubjectEv.getText();
        }
        if (emailAddressParsedResult.getBody() != null && mBodyEv != null) {
            mBodyEv.setText(emailAddressParsedResult.getBody());
            mOldBody = mBodyEv.getText();
        }
    }
}
