/*
 * Builds a TEL: QR-code payload from a single phone-number field. Every edit is reported to
 * mDataChangeListener, and the number is checked only when isValidInputs is asked. setData
 * preloads a number from a scan-history row and remembers it, so onBackPressed can tell whether
 * anything changed.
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
import com.google.zxing.client.result.TelParsedResult;

public class CreateQrcodePhoneView extends CreateQrcodeBaseView
{
	private static final String TAG = "CreateQrcodePhoneView";
	EditRowView mPhoneEv;

	public CreateQrcodePhoneView(Context context)
	{
		super(context);
		init();
	}

	public CreateQrcodePhoneView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public CreateQrcodePhoneView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_create_qrcode_phone, this);

		mPhoneEv = findViewById(R.id.phone_editrowview);
		// Each edit reports the new payload and clears any error that is showing.
		mPhoneEv.setOnTextChangeListener(text -> {
			if (mDataChangeListener != null)
				mDataChangeListener.onDataChange(getQrcodeFormattedText());
			mPhoneEv.setError(null);
		});

		// Focus is requested 500 ms later rather than during construction.
		mPhoneEv.postDelayed(() -> mPhoneEv.requestFocusToEditText(), 500);
	}

	/**
	 * Shows the confirm menu only when the field has text; an empty field still yields TEL:.
	 */
	@Override
	protected String getQrcodeFormattedText()
	{
		String telNum = mPhoneEv.getText();
		boolean has = telNum.length() > 0;
		showConfirmMenu(has);

		return "TEL:" + telNum;
	}

	@Override
	public boolean isValidInputs()
	{
		boolean valid = StringHelper.validatePhoneNumber(mPhoneEv.getText());
		if (valid == false) {
			mPhoneEv.setError(getContext().getString(R.string.msg_invalid_phone));
		}
		return valid;
	}

	@Override
	public void resetInputs()
	{
		mPhoneEv.clear();
	}

	/**
	 * Returns true when the field still matches the loaded number, or is empty if nothing was
	 * loaded. Otherwise it runs confirmClose and returns false.
	 */
	@Override
	public boolean onBackPressed()
	{
		if (mPhoneEv.getText().equals(mOldPhone)) {
			return true;
		}
		confirmClose();
		return false;
	}

	String mOldPhone = "";
	/**
	 * The row must parse as a telephone result for the cast. When the result has no number, the
	 * field and mOldPhone stay as they were.
	 */
	@Override
	public void setData(ScanHistoryTable.ScanHistoryRow history)
	{
		ParsedResult result = ResultParser.parseResult(new Result(history.value, null, null, history.format));
		TelParsedResult telResult = (TelParsedResult) result;
		String number = telResult.getNumber();

		if (number != null && mPhoneEv != null) {
			mPhoneEv.setText(telResult.getNumber());
			mOldPhone = mPhoneEv.getText();
		}
	}
}
