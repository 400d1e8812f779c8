/*
 * Single-field version of the same row: an icon beside one Material text field, configured from
 * the EditRowView styleable, with an optional end icon. Each edit sends the field's full text to
 * the registered listener. When the row is created from XML, focusing the empty field fills in the
 * default-text attribute.
 */
package com.draronix.qrcode.ui.view.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.draronix.qrcode.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.bellatia.libjee.utils.Device;

public class EditRowView extends LinearLayout {

    public interface OnTextChangeListener {
        void onTextChanged(String text);
    }

    ImageView mImageView;
    private static final String TAG = "CreateEditRowView";
    TextInputLayout mTextInputLayout;
    TextInputEditText mEditText;
    protected OnTextChangeListener mTextChangeListener;

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        mTextChangeListener = listener;
    }

    public EditRowView(Context context) {
        super(context);
        init(null);
    }

    public EditRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EditRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Only XML-inflated rows read attributes. A null set leaves the inflated layout as it is and
     * installs no default-text focus listener.
     */
    private void init(AttributeSet attrs) {
        Context context = getContext();

        LayoutInflater.from(context).inflate(R.layout.view_edittext_row, this);

        mImageView = findViewById(R.id.imageview);
        mTextInputLayout = findViewById(R.id.text_input_layout);
        mEditText = findViewById(R.id.edittext);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reports the whole current text on every change, including changes made by
                // setText and clear.
                if (mTextChangeListener != null) {
                    mTextChangeListener.onTextChanged(getText());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        if (attrs != null) {
            // Attribute indices within R.styleable.EditRowView
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EditRowView);
            // -1 means the attribute was absent, and the matching setter below is skipped.
            int srcRes = typedArray.getResourceId(R.styleable.EditRowView_rowSrc, -1);
            int hintRes = typedArray.getResourceId(R.styleable.EditRowView_rowHint, -1);
            int inputType = typedArray.getInteger(R.styleable.EditRowView_rowInputType, -1);
            boolean singleLine = typedArray.getBoolean(R.styleable.EditRowView_rowSingleLine, true);
            String defaultText = typedArray.getString(R.styleable.EditRowView_rowDefaultText);
            // The end icon mode defaults to none. A drawable given through rowEndIcon replaces the
            // icon that the chosen mode would show.
            int endIconMode = typedArray.getInt(R.styleable.EditRowView_rowEndIconMode, TextInputLayout.END_ICON_NONE);
            int endIcon = typedArray.getResourceId(R.styleable.EditRowView_rowEndIcon, -1);
            typedArray.recycle();

            if (srcRes != -1) {
                mImageView.setImageResource(srcRes);
            }

            if (hintRes != -1) {
                mTextInputLayout.setHint(context.getString(hintRes));
            }

            if (inputType != -1) {
                mEditText.setInputType(inputType);
            }

            mEditText.setSingleLine(singleLine);

            // The mode is set before the drawable, because setting a mode installs that mode's own
            // icon and would overwrite a custom drawable set earlier.
            mTextInputLayout.setEndIconMode(endIconMode);

            if (endIcon != -1) {
                mTextInputLayout.setEndIconDrawable(endIcon);
            }

            // Fires only when focus arrives and the field is empty; a missing default sets empty
            // text. Calling setOnFocusChangeListener later replaces this behaviour.
            mEditText.setOnFocusChangeListener((view, b) -> {
                if (b && mEditText.getEditableText().length() == 0) {
                    mEditText.setText(defaultText);
                }
            });
        }
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    public void clear() {
        mEditText.getEditableText().clear();
    }

    /**
     * Focusing may trigger the default-text fill first; the cursor is then placed at the end of
     * the text so typing appends.
     */
    public void requestFocusToEditText() {
        mEditText.requestFocus();
        Device.showSoftKeyboard(mEditText);
        mEditText.setSelection(mEditText.getEditableText().length());
    }

    public void setError(String text) {
        mTextInputLayout.setError(text);
    }

    /**
     * Once non-focusable, the field no longer takes focus or keyboard input and the default-text
     * listener never fires, but taps still reach a listener set through setOnClickListener.
     */
    public void setEditTextNoFocus() {
        mEditText.setFocusable(false);
    }

    /**
     * Attaches the listener to the field, not the row, overriding the inherited View behaviour.
     */
    public void setOnClickListener(OnClickListener listener) {
        mEditText.setOnClickListener(listener);
    }

    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        mEditText.setOnFocusChangeListener(listener);
    }
}
