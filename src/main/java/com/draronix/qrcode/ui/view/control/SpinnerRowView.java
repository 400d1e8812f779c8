/*
 * Row pairing an icon with a spinner whose entries come from a string-array resource named in XML.
 * Selections are forwarded to the registered listener as bare positions, and getText returns the
 * selected entry's string. A row built in code gets no adapter from this class.
 */
package com.draronix.qrcode.ui.view.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;

import com.draronix.qrcode.R;

public class SpinnerRowView extends LinearLayout {
    private static final String TAG = "SpinnerRowView";

    ImageView mImageView;
    AppCompatSpinner mSpinner;
    protected OnItemSelectListener mItemSelectListener;

    public interface OnItemSelectListener {
        void onItemSelected(int position);
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        mItemSelectListener = listener;
    }

    public SpinnerRowView(Context context) {
        super(context);
        init(null);
    }

    public SpinnerRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SpinnerRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        Context context = getContext();

        LayoutInflater.from(context).inflate(R.layout.view_spinner_row, this);

        mImageView = findViewById(R.id.imageview);
        mSpinner = findViewById(R.id.spinner);

        if (attrs != null) {
            // Attribute indices within R.styleable.SpinnerRowView
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SpinnerRowView);
            int src = typedArray.getResourceId(R.styleable.SpinnerRowView_spinnerIcon, -1);
            // -1 leaves the spinner without an adapter from this view.
            int entries = typedArray.getResourceId(R.styleable.SpinnerRowView_spinnerItems, -1);
            typedArray.recycle();

            if (src != -1) {
                mImageView.setImageResource(src);
            }

            if (entries != -1) {
                // createFromResource wraps each string of the array. The closed spinner uses the
                // platform item layout, and the open list uses the support dropdown layout.
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, entries, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                mSpinner.setAdapter(adapter);
            }
        }

        // Registered whether or not attributes were given, so a listener set later through
        // setOnItemSelectListener still receives selections; onNothingSelected is ignored.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (mItemSelectListener != null) {
                    mItemSelectListener.onItemSelected(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Returns the selected item's toString, which for this array adapter is the entry string
     * itself. It requires an adapter with at least one entry.
     */
    public String getText() {
        return mSpinner.getSelectedItem().toString();
    }

    /**
     * The position indexes the entries in array order, the same index that the listener receives.
     */
    public void selectItem(int position) {
        mSpinner.setSelection(position);
    }

    public int getSelectedItemPosition() {
        return mSpinner.getSelectedItemPosition();
    }

    /**
     * Returns the spinner to the first entry in the array.
     */
    public void reset() {
        selectItem(0);
    }
}
