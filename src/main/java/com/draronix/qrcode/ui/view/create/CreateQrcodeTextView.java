/*
 * Edits a free-text QR-code payload. The field's text goes to mDataChangeListener unchanged on
 * every edit, and any text counts as valid. setData loads the display text of a history row and
 * keeps it for the close check.
 */
package com.draronix.qrcode.ui.view.create;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.ui.view.base.CreateQrcodeBaseView;
import com.draronix.qrcode.ui.view.control.EditRowView;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

public class CreateQrcodeTextView extends CreateQrcodeBaseView
{
	private static final String TAG = "CreateQrcodeTextView";
	EditRowView mTextEv;

	public CreateQrcodeTextView(Context context)
	{
		super(context);
		init();
	}

	public CreateQrcodeTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public CreateQrcodeTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_create_qrcode_text, this);

		mTextEv = findViewById(R.id.text_editrowview);
		// Logs each change, then reports the text as the payload.
		mTextEv.setOnTextChangeListener(text -> {
			BDLog.i(TAG, "onTextChange: " + text);

			if (mDataChangeListener != null)
				mDataChangeListener.onDataChange(getQrcodeFormattedText());
		});

		mTextEv.postDelayed(() -> mTextEv.requestFocusToEditText(), 500);
	}

	/**
	 * No prefix is added; the confirm menu shows only when the text is non-empty.
	 */
	@Override
	protected String getQrcodeFormattedText()
	{
		String text = mTextEv.getText();
		boolean has = text.length() > 0;
		showConfirmMenu(has);

		return text;
	}

	/**
	 * Free text has no format rule, so every input is accepted, including empty.
	 */
	@Override
	public boolean isValidInputs()
	{
		return true;
	}

	@Override
	public void resetInputs()
	{
		mTextEv.clear();
	}

	/**
	 * Returns true when the text matches what setData loaded, or is empty if nothing was loaded.
	 */
	@Override
	public boolean onBackPressed()
	{
		if (mTextEv.getText().equals(mOldText)) {
			return true;
		}
		confirmClose();
		return false;
	}

	String mOldText = "";
	/**
	 * No cast is made, so any parsed result type works, and its display form becomes the text.
	 */
	@Override
	public void setData(ScanHistoryTable.ScanHistoryRow history)
	{
		ParsedResult result = ResultParser.parseResult(new Result(history.value, null, null, history.format));
		String text = result.getDisplayResult();

		if (text != null && mTextEv != null) {
			mTextEv.setText(text);
			mOldText = mTextEv.getText();
		}
	}
}
