/*
 * Builds an SMSTO: QR-code payload from a recipient number and a message body. Both fields push
 * the formatted text to mDataChangeListener on each edit. A call delayed by 500 ms focuses the
 * number field and sends the first payload, by which time a listener set after construction is in
 * place. setData fills the fields from a scan-history row and records them for the change check in
 * onBackPressed.
 */
package com.draronix.qrcode.ui.view.create;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.draronix.qrcode.R;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.ui.view.base.CreateQrcodeBaseView;
import com.draronix.qrcode.ui.view.control.EditRowView;
import com.draronix.qrcode.utils.StringHelper;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;

public class CreateQrcodeSmsView extends CreateQrcodeBaseView
{
	private static final String TAG = "CreateQrcodeSmsView";
	EditRowView mNumberEv, mMsgEv;

	public CreateQrcodeSmsView(Context context)
	{
		super(context);
		init();
	}

	public CreateQrcodeSmsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public CreateQrcodeSmsView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_create_qrcode_sms, this);

		mNumberEv = findViewById(R.id.number_editrowview);
		mNumberEv.setOnTextChangeListener(text -> {
			if (mDataChangeListener != null)
				mDataChangeListener.onDataChange(getQrcodeFormattedText());
			// Only the number field carries a validation error, so only this listener clears one.
			mNumberEv.setError(null);
		});

		mMsgEv = findViewById(R.id.msg_editrowview);
		mMsgEv.setOnTextChangeListener(text -> {
			if (mDataChangeListener != null)
				mDataChangeListener.onDataChange(getQrcodeFormattedText());
		});

		// call for first time
		mNumberEv.postDelayed(() -> {
			mNumberEv.requestFocusToEditText();

			if (mDataChangeListener != null)
				mDataChangeListener.onDataChange(getQrcodeFormattedText());
		}, 500);
	}

	/**
	 * The format is SMSTO:number:message with empty parts left blank. E.g. number 5551234 and
	 * message hi give SMSTO:5551234:hi, and two empty fields give SMSTO::. The confirm menu shows
	 * when either field has text.
	 */
	@Override
	protected String getQrcodeFormattedText()
	{
		String number = mNumberEv.getText();
		String msg = mMsgEv.getText();

		boolean has = number.length() > 0 || msg.length() > 0;
		showConfirmMenu(has);

		StringBuilder sb = new StringBuilder();
		sb.append("SMSTO:");
		if (number.length() > 0) {
			sb.append(number);
		}
		sb.append(":");
		if (msg.length() > 0) {
			sb.append(msg);
		}
		return sb.toString();
	}

	@Override
	public void resetInputs()
	{
		mNumberEv.clear();
		mMsgEv.clear();
	}

	@Override
	public boolean isValidInputs()
	{
		// An empty number passes and the message is never checked; only a non-empty number must
		// satisfy validatePhoneNumber.
		boolean valid = (mNumberEv.getText().length() == 0 || StringHelper.validatePhoneNumber(mNumberEv.getText()));
		if (valid == false) {
			mNumberEv.setError(getContext().getString(R.string.msg_invalid_phone));
		}
		return valid;
	}

	@Override
	public boolean onBackPressed()
	{
		// Both fields must match their loaded values for the view to close without confirmation.
		if (mNumberEv.getText().equals(mOldNumber) && mMsgEv.getText().equals(mOldMsg)) {
			return true;
		}
		confirmClose();
		return false;
	}

	String mOldNumber = "", mOldMsg = "";
	/**
	 * The row must parse as an SMS result for the cast. A missing number list or body leaves that
	 * field and its snapshot untouched.
	 */
	@Override
	public void setData(ScanHistoryTable.ScanHistoryRow history)
	{
		ParsedResult result = ResultParser.parseResult(new Result(history.value, null, null, history.format));
		SMSParsedResult smsResult = (SMSParsedResult) result;

		// Only the first recipient is used when the parsed result lists several.
		if (smsResult.getNumbers() != null && smsResult.getNumbers().length > 0 && mNumberEv != null) {
			mNumberEv.setText(smsResult.getNumbers()[0]);
			mOldNumber = mNumberEv.getText();
		}

		if (smsResult.getBody() != null && mMsgEv != null) {
			mMsgEv.setText(smsResult.getBody());
			mOldMsg = mMsgEv.getText();
		}
	}
}
