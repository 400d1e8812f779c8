/*
 * Edits a URL payload in one field and validates it with StringHelper.validateUrl when asked. A
 * button opens an external check page for the entered address. Every edit passes the raw text to
 * mDataChangeListener, and setData loads the URI of a history row for the close check.
 */
package com.draronix.qrcode.ui.view.create;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.draronix.qrcode.R;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.ui.view.base.CreateQrcodeBaseView;
import com.draronix.qrcode.ui.view.control.EditRowView;
import com.draronix.qrcode.utils.StringHelper;
import com.draronix.qrcode.utils.UrlHelper;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;

public class CreateQrcodeUrlView extends CreateQrcodeBaseView
{
	private static final String TAG = "CreateQrcodeUrlView";
	EditRowView mUrlEv;

	public CreateQrcodeUrlView(Context context)
	{
		super(context);
		init();
	}

	public CreateQrcodeUrlView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public CreateQrcodeUrlView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_create_qrcode_url, this);

		mUrlEv = findViewById(R.id.url_editrowview);

		mUrlEv.setOnTextChangeListener(text -> {
			if (mDataChangeListener != null)
				mDataChangeListener.onDataChange(getQrcodeFormattedText());
			mUrlEv.setError(null);
		});

		View v = findViewById(R.id.check_website_button);
		// The page opens only for input that passes isValidInputs, which shows an error otherwise.
		// The address is URL-encoded and appended to a fixed query prefix.
		v.setOnClickListener(view -> {
			if (isValidInputs()) {
				UrlHelper.openUrl(getContext(), String.format("%s%s", "http://www.google.com/safebrowsing/diagnostic?site=", Uri.encode(mUrlEv.getText())));
			}
		});

		mUrlEv.postDelayed(() -> mUrlEv.requestFocusToEditText(), 500);
	}

	/**
	 * The URL goes out as typed, with no scheme added; the confirm menu shows only when it is
	 * non-empty.
	 */
	@Override
	protected String getQrcodeFormattedText()
	{
		String url = mUrlEv.getText();
		boolean has = url.length() > 0;
		showConfirmMenu(has);

		return url;
	}

	@Override
	public boolean isValidInputs()
	{
		boolean valid = StringHelper.validateUrl(mUrlEv.getText());
		if (valid == false) {
			mUrlEv.setError(getContext().getString(R.string.msg_invalid_url));
		}
		return valid;
	}

	@Override
	public void resetInputs()
	{
		mUrlEv.clear();
	}

	/**
	 * Closes without confirmation when the field is empty or still equals mOldUrl.
	 */
	@Override
	public boolean onBackPressed()
	{
		if (mUrlEv.getText().equals(mOldUrl) || mUrlEv.getText().length() == 0) {
			return true;
		}
		confirmClose();
		return false;
	}

	String mOldUrl = "http://";
	@Override
	public void setData(ScanHistoryTable.ScanHistoryRow history)
	{
		ParsedResult result = ResultParser.parseResult(new Result(history.value, null, null, history.format));
		URIParsedResult uriResult = (URIParsedResult) result;
		String uri = uriResult.getURI();

		if (uri != null && mUrlEv != null) {
			mUrlEv.setText(uri);
			mOldUrl = mUrlEv.getText();
		}
	}
}
