/*
 * Row with an icon and two Material text fields side by side, configured from the EditRowView
 * styleable plus its second-field attributes. Both fields report edits to one listener, and each
 * report carries the combined text of both fields rather than the text of the field that changed.
 * getText1 and getText2 read the fields separately, and most setters come in pairs: the plain one
 * for the first field and the 2 variant for the second. When the row is inflated from XML,
 * focusing an empty field fills in that field's default text.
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

public class EditDoubleRowView extends LinearLayout {

    public interface OnTextChangeListener {
        void onTextChanged(String text);
    }

    ImageView mImageView;
    private static final String TAG = "EditDoubleRowView";
    TextInputEditText mEditText, mEditText2;
    TextInputLayout mTextInputLayout, mTextInputLayout2;
    /**
     * One receiver serves both fields; while it is null, edits are not reported.
     */
    protected OnTextChangeListener mTextChangeListener;

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        mTextChangeListener = listener;
    }

    public EditDoubleRowView(Context context) {
        super(context);
        init(null);
    }

    public EditDoubleRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EditDoubleRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Runs from every constructor. The code-only constructor passes null, which skips all
     * attribute handling, so such a row keeps the layout's icon, hints, input types, focus
     * behaviour and weights.
     */
    private void init(AttributeSet attrs) {
        Context context = getContext();

        LayoutInflater.from(context).inflate(R.layout.view_edittext_double_row, this);

        mImageView = findViewById(R.id.imageview);
        mTextInputLayout = findViewById(R.id.text_input_layout);
        mTextInputLayout2 = findViewById(R.id.text_input_layout2);
        mEditText = findViewById(R.id.edittext);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Sends the joined text. For example, typing "John" here with "Smith" in the
                // second field reports "John Smith".
                if (mTextChangeListener != null) {
                    mTextChangeListener.onTextChanged(getText());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mEditText2 = findViewById(R.id.edittext2);
        mEditText2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Sends the same joined report from the second field, so one listener sees edits
                // in either field.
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
            // -1 marks an absent resource or input type, so each setter below runs only for
            // attributes that were given.
            int srcRes = typedArray.getResourceId(R.styleable.EditRowView_rowSrc, -1);
            int hintRes = typedArray.getResourceId(R.styleable.EditRowView_rowHint, -1);
            int hintRes2 = typedArray.getResourceId(R.styleable.EditRowView_rowHint2, -1);
            int inputType = typedArray.getInteger(R.styleable.EditRowView_rowInputType, -1);
            int inputType2 = typedArray.getInteger(R.styleable.EditRowView_rowInputType2, -1);
            boolean singleLine = typedArray.getBoolean(R.styleable.EditRowView_rowSingleLine, true);
            boolean singleLine2 = typedArray.getBoolean(R.styleable.EditRowView_rowSingleLine2, true);
            String defaultText = typedArray.getString(R.styleable.EditRowView_rowDefaultText);
            String defaultText2 = typedArray.getString(R.styleable.EditRowView_rowDefaultText2);
            // Weights default to 0, which under LinearLayout gives a field no share of the spare
            // width.
            int weight = typedArray.getInt(R.styleable.EditRowView_rowLayoutWeight, 0);
            int weight2 = typedArray.getInt(R.styleable.EditRowView_rowLayoutWeight2, 0);
            typedArray.recycle();

            if (srcRes != -1) {
                mImageView.setImageResource(srcRes);
            }

            if (hintRes != -1) {
                mTextInputLayout.setHint(context.getString(hintRes));
            }

            if (hintRes2 != -1) {
                mTextInputLayout2.setHint(context.getString(hintRes2));
            }

            if (inputType != -1) {
                mEditText.setInputType(inputType);
            }

            if (inputType2 != -1) {
                mEditText2.setInputType(inputType2);
            }

            mEditText.setSingleLine(singleLine);
            mEditText2.setSingleLine(singleLine2);

            // Fills in the default only when focus arrives on an empty field; if the attribute is
            // missing, the default is null and the field gets empty text. This listener is
            // replaced if setOnFocusChangeListener is called later.
            mEditText.setOnFocusChangeListener((view, b) -> {
                if (b && mEditText.getEditableText().length() == 0) {
                    mEditText.setText(defaultText);
                }
            });

            mEditText2.setOnFocusChangeListener((view, b) -> {
                if (b && mEditText2.getEditableText().length() == 0) {
                    mEditText2.setText(defaultText2);
                }
            });

            // The casts assume the inflated layout places both input layouts directly in a
            // LinearLayout. The weights decide how the two fields share the row's width.
            LayoutParams lp = (LinearLayout.LayoutParams) mTextInputLayout.getLayoutParams();
            lp.weight = weight;
            mTextInputLayout.setLayoutParams(lp);

            lp = (LinearLayout.LayoutParams) mTextInputLayout2.getLayoutParams();
            lp.weight = weight2;
            mTextInputLayout2.setLayoutParams(lp);
        }
    }

    /**
     * Always inserts one space, so two empty fields give " " and never an empty string; use
     * getText1 and getText2 to test for emptiness.
     */
    public String getText() {
        return mEditText.getText() + " " + mEditText2.getText();
    }

    public String getText1() {
        return mEditText.getText().toString();
    }

    public String getText2() {
        return mEditText2.getText().toString();
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    public void setText2(String text) {
        mEditText2.setText(text);
    }

    public void clear() {
        mEditText.getEditableText().clear();
        mEditText2.getEditableText().clear();
    }

    /**
     * Focusing first lets the default-text listener fill an empty field, and then the cursor moves
     * to the end of whatever text is present, so typing appends.
     */
    public void requestFocusToEditText() {
        mEditText.requestFocus();
        Device.showSoftKeyboard(mEditText);
        mEditText.setSelection(mEditText.getEditableText().length());
    }

    public void requestFocusToEditText2() {
        mEditText2.requestFocus();
        Device.showSoftKeyboard(mEditText2);
        mEditText2.setSelection(mEditText2.getEditableText().length());
    }

    public void setError(String text) {
        mTextInputLayout.setError(text);
    }

    public void setError2(String text) {
        mTextInputLayout2.setError(text);
    }

    /**
     * Makes the first field non-focusable, which also stops the default-text fill for it. A
     * listener set through setOnClickListener still receives taps.
     */
    public void setEditTextNoFocus() {
        mEditText.setFocusable(false);
    }

    public void setEditTextNoFocus2() {
        mEditText2.setFocusable(false);
    }

    /**
     * Overrides View.setOnClickListener: the listener goes to the first field, not the row, so
     * taps elsewhere on the row are not reported.
     */
    public void setOnClickListener(OnClickListener listener) {
        mEditText.setOnClickListener(listener);
    }

    public void setOnClickListener2(OnClickListener listener) {
        mEditText2.setOnClickListener(listener);
    }

    /**
     * Also overrides the View method, and it replaces the default-text listener that init
     * installed on the first field.
     */
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        mEditText.setOnFocusChangeListener(listener);
    }

    public void setOnFocusChangeListener2(OnFocusChangeListener listener) {
        mEditText2.setOnFocusChangeListener(listener);
    }
}
