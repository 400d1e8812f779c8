/*
 * Lets the user compose a calendar event QR code from title, location, description and start and
 * end date-time rows, and turns them into a VEVENT text block. The chosen moments live in
 * mStartDate and mEndDate. Date and time pickers update those objects and the matching row text,
 * and every change rebuilds the block and hands it to mDataChangeListener when one is set. init
 * and resetInputs set the start to the current time with roundUpMinutes(30) applied and the end to
 * one hour later. setData loads a stored scan and records the field texts as baselines that
 * onBackPressed compares against before asking to confirm closing.
 */
package com.draronix.qrcode.ui.view.create;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.ui.view.base.CreateQrcodeBaseView;
import com.draronix.qrcode.ui.view.control.EditDoubleRowView;
import com.draronix.qrcode.ui.view.control.EditRowView;
import com.google.zxing.Result;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.bellatia.libjee.utils.BDDate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CreateQrcodeEventView extends CreateQrcodeBaseView {
    private static final String TAG = "CreateQrcodeEventView";

    EditRowView mTitleEv;
    EditRowView mLocationEv;
    EditDoubleRowView mStartDateTimeEv;
    EditDoubleRowView mEndDateTimeEv;
    EditRowView mDescEv;

    /**
     * Baselines for onBackPressed; the date-time ones are filled in init because those rows start
     * pre-filled, and the others stay empty unless setData loads a scan.
     */
    String mOldTitle = "";
    String mOldStartDateTime = "";
    String mOldEndDateTime = "";
    String mOldLocation = "";
    String mOldDesc = "";

    /**
     * Hold the selected start and end as full date-times; the row texts only display them, and the
     * DTSTART and DTEND values are formatted from these objects.
     */
    BDDate mStartDate;
    BDDate mEndDate;

    public CreateQrcodeEventView(Context context) {
        super(context);

        init();
    }

    public CreateQrcodeEventView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CreateQrcodeEventView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        Context context = getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_create_qrcode_event, this);

        mTitleEv = findViewById(R.id.title_editrowview);
        mTitleEv.setOnTextChangeListener(text -> {
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
        });

        mLocationEv = findViewById(R.id.location_editrowview);
        mLocationEv.setOnTextChangeListener(text -> {
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
        });

        mDescEv = findViewById(R.id.desc_editrowview);
        mDescEv.setOnTextChangeListener(text -> {
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
        });

        mStartDateTimeEv = findViewById(R.id.start_datetime_editrowview);
        mStartDateTimeEv.setEditTextNoFocus();
        // The picker listeners are registered before mStartDate exists, which works because the
        // lambdas read mStartDate only when the row is clicked, after init has assigned it.
        mStartDateTimeEv.setOnClickListener(view -> new DatePickerDialog(
            context,
            (datePicker, year, month, dayOfMonth) -> {
                // DatePickerDialog months run from 0, so the log adds 1 and the initial value
                // passed below subtracts 1 from getMonth.
                BDLog.i(TAG, "onDateSet: " + year + "-" + (month + 1) + "-" + dayOfMonth);

                mStartDate.setDate(year, month, dayOfMonth);

                // The date half of the row shows the long system date followed by the weekday in
                // parentheses; the time half is set separately with setText2.
                mStartDateTimeEv.setText(BDDate.getSystemDate(mStartDate, DateFormat.LONG) + " (" + BDDate.getSystemWeek(mStartDate, true) + ")");

                if (mDataChangeListener != null) {
                    mDataChangeListener.onDataChange(getQrcodeFormattedText());
                }
            },
            mStartDate.getYear(), mStartDate.getMonth() - 1, mStartDate.getDayOfMonth()
        ).show());

        mStartDateTimeEv.setEditTextNoFocus2();
        // The second half of the row opens a time picker in the 12 or 24 hour style that
        // BDDate.is24HourFormat reports for the device.
        mStartDateTimeEv.setOnClickListener2(view -> new TimePickerDialog(
            context,
            (timePicker, hourOfDay, minute) -> {
                BDLog.i(TAG, "onTimeSet: " + hourOfDay + ":" + minute);

                mStartDate.setTime(hourOfDay, minute, 0);

                mStartDateTimeEv.setText2(BDDate.getSystemTime(mStartDate, DateFormat.SHORT));

                if (mDataChangeListener != null) {
                    mDataChangeListener.onDataChange(getQrcodeFormattedText());
                }
            },
            mStartDate.getHourOfDay(), mStartDate.getMinute(), BDDate.is24HourFormat(context)
        ).show());

        // Default start: now with seconds cleared and roundUpMinutes(30) applied; resetInputs
        // repeats these steps.
        mStartDate = new BDDate();
        mStartDate.setTimeInMillis(System.currentTimeMillis());
        mStartDate.setSecond(0);
        mStartDate.roundUpMinutes(30);
        mStartDateTimeEv.setText(BDDate.getSystemDate(mStartDate, DateFormat.LONG) + " (" + BDDate.getSystemWeek(mStartDate, true) + ")");
        mStartDateTimeEv.setText2(BDDate.getSystemTime(mStartDate, DateFormat.SHORT));
        // getText() joins the date and the time lines, so onBackPressed also sees a change to the
        // time alone.
        mOldStartDateTime = mStartDateTimeEv.getText();

        mEndDateTimeEv = findViewById(R.id.end_datetime_editrowview);
        mEndDateTimeEv.setEditTextNoFocus();
        // Same pattern as the start row, acting on mEndDate and mEndDateTimeEv.
        mEndDateTimeEv.setOnClickListener(view -> new DatePickerDialog(
            context,
            (datePicker, year, month, dayOfMonth) -> {
                BDLog.i(TAG, "onDateSet: " + year + "-" + (month + 1) + "-" + dayOfMonth);

                mEndDate.setDate(year, month, dayOfMonth);
                mEndDateTimeEv.setText(BDDate.getSystemDate(mEndDate, DateFormat.LONG) + " (" + BDDate.getSystemWeek(mEndDate, true) + ")");

                if (mDataChangeListener != null) {
                    mDataChangeListener.onDataChange(getQrcodeFormattedText());
                }
            },
            mEndDate.getYear(), mEndDate.getMonth() - 1, mEndDate.getDayOfMonth()
        ).show());

        mEndDateTimeEv.setEditTextNoFocus2();
        mEndDateTimeEv.setOnClickListener2(view -> new TimePickerDialog(
            context,
            (timePicker, hourOfDay, minute) -> {
                BDLog.i(TAG, "onTimeSet: " + hourOfDay + ":" + minute);

                mEndDate.setTime(hourOfDay, minute, 0);
                mEndDateTimeEv.setText2(BDDate.getSystemTime(mEndDate, DateFormat.SHORT));

                if (mDataChangeListener != null) {
                    mDataChangeListener.onDataChange(getQrcodeFormattedText());
                }
            },
            mEndDate.getHourOfDay(), mEndDate.getMinute(), BDDate.is24HourFormat(context)
        ).show());

        // The end is built from the start's time and moved one hour later, so mStartDate must
        // already be set at this point.
        mEndDate = new BDDate(mStartDate.getTime());
        mEndDate.setSecond(0);
        mEndDate.addHours(1);
        mEndDateTimeEv.setText(BDDate.getSystemDate(mEndDate, DateFormat.LONG) + " (" + BDDate.getSystemWeek(mEndDate, true) + ")");
        mEndDateTimeEv.setText2(BDDate.getSystemTime(mEndDate, DateFormat.SHORT));
        mOldEndDateTime = mEndDateTimeEv.getText();

        // After 500 ms the listener, if set by then, receives the block for the pre-filled dates;
        // no field is focused here.
        mTitleEv.postDelayed(() -> {
            if (mDataChangeListener != null) {
                mDataChangeListener.onDataChange(getQrcodeFormattedText());
            }
        }, 500);
    }

    @Override
    protected String getQrcodeFormattedText() {
        // The confirm menu is always offered, since the date rows already hold values.
        showConfirmMenu(true);

        // With title Lunch, filled date rows and no location or description, the result is the
        // lines BEGIN:VEVENT, SUMMARY:Lunch, DTSTART, DTEND and END:VEVENT joined by \n, with no
        // newline after the last line.
        StringBuilder event_sb = new StringBuilder();

        event_sb.append("BEGIN:VEVENT").append("\n");

        if (mTitleEv.getText().length() > 0) {
            event_sb.append("SUMMARY:").append(mTitleEv.getText()).append("\n");
        }
        // shift local time to UTC for the 'Z' timestamps
        if (mStartDateTimeEv.getText().length() > 0) {
            // Shifting a clone leaves mStartDate unshifted, so repeated calls never pile up the
            // offset.
            BDDate tmpDate = mStartDate.clone();
            // SimpleDateFormat prints in the device time zone, so moving the instant back by the
            // zone offset on that date (daylight saving included) makes the printed wall time
            // equal UTC. With an offset of 32400 s, 10:30 local prints as T013000Z.
            tmpDate.add(Calendar.SECOND, -TimeZone.getDefault().getOffset(mStartDate.getTimeInMillis()) / 1000);
            event_sb.append("DTSTART:").append(new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'").format(tmpDate.getTime())).append("\n");
        }
        if (mEndDateTimeEv.getText().length() > 0) {
            BDDate tmpDate = mEndDate.clone();
            // Same UTC shift as for the start, using the zone offset at the end's own instant.
            tmpDate.add(Calendar.SECOND, -TimeZone.getDefault().getOffset(mEndDate.getTimeInMillis()) / 1000);
            event_sb.append("DTEND:").append(new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'").format(tmpDate.getTime())).append("\n");
        }

        if (mLocationEv.getText().length() > 0) {
            event_sb.append("LOCATION:").append(mLocationEv.getText()).append("\n");
        }
        if (mDescEv.getText().length() > 0) {
            // Line breaks in the description become the two characters backslash and n, keeping
            // the property on one line.
            event_sb.append("DESCRIPTION:").append(mDescEv.getText().replace("\n", "\\n")).append("\n");
        }

        event_sb.append("END:VEVENT");

        return event_sb.toString();
    }

    @Override
    public void resetInputs() {
        mTitleEv.clear();
        // Restores the defaults from init; the mOld baselines are left as they were, so
        // onBackPressed still compares against the values from init or setData.
        mStartDate = new BDDate();
        mStartDate.setTimeInMillis(System.currentTimeMillis());
        mStartDate.setSecond(0);
        mStartDate.roundUpMinutes(30);
        mStartDateTimeEv.setText(BDDate.getSystemDate(mStartDate, DateFormat.LONG) + " (" + BDDate.getSystemWeek(mStartDate, true) + ")");
        mStartDateTimeEv.setText2(BDDate.getSystemTime(mStartDate, DateFormat.SHORT));
        mEndDate = new BDDate(mStartDate.getTime());
        mEndDate.setSecond(0);
        mEndDate.addHours(1);
        mEndDateTimeEv.setText(BDDate.getSystemDate(mEndDate, DateFormat.LONG) + " (" + BDDate.getSystemWeek(mEndDate, true) + ")");
        mEndDateTimeEv.setText2(BDDate.getSystemTime(mEndDate, DateFormat.SHORT));
        mLocationEv.clear();
        mDescEv.clear();
    }

    @Override
    public boolean isValidInputs() {
        // No input combination is rejected here.
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when all five fields match their baselines; otherwise it calls
        // confirmClose and returns false.
        if (mTitleEv.getText().equals(mOldTitle) &&
            mStartDateTimeEv.getText().equals(mOldStartDateTime) &&
            mEndDateTimeEv.getText().equals(mOldEndDateTime) &&
            mLocationEv.getText().equals(mOldLocation) &&
            mDescEv.getText().equals(mOldDesc)) {
            return true;
        } else {
            confirmClose();
            return false;
        }
    }

    @Override
    public void setData(ScanHistoryTable.ScanHistoryRow data) {
        Result result = new Result(data.value, null, null, data.format);
        // The cast throws ClassCastException unless the stored value parses as a calendar result.
        CalendarParsedResult calendarParsedResult = (CalendarParsedResult)ResultParser.parseResult(result);

        if (calendarParsedResult.getSummary() != null && mTitleEv != null) {
            mTitleEv.setText(calendarParsedResult.getSummary());
            mOldTitle = mTitleEv.getText();
        }
        if (mStartDateTimeEv != null) {
            // The start is replaced from the parsed timestamp whenever the row exists. Title,
            // location and description keep their current text and baseline when the scan has
            // none.
            mStartDate = new BDDate(new Date(calendarParsedResult.getStartTimestamp()));
            mStartDateTimeEv.setText(BDDate.getSystemDate(mStartDate, DateFormat.LONG) + " (" + BDDate.getSystemWeek(mStartDate, true) + ")");
            mStartDateTimeEv.setText2(BDDate.getSystemTime(mStartDate, DateFormat.SHORT));
            mOldStartDateTime = mStartDateTimeEv.getText();
        }
        if (mEndDateTimeEv != null) {
            // An event without an end (-1) gets the default end, one hour after its start.
            long end = calendarParsedResult.getEndTimestamp();
            // For example, a start timestamp of 1000000 with an end of -1 gives an end of 4600000,
            // adding 3600000 ms.
            mEndDate = new BDDate(new Date(end != -1 ? end : calendarParsedResult.getStartTimestamp() + 60 * 60 * 1000));
            mEndDateTimeEv.setText(BDDate.getSystemDate(mEndDate, DateFormat.LONG) + " (" + BDDate.getSystemWeek(mEndDate, true) + ")");
            mEndDateTimeEv.setText2(BDDate.getSystemTime(mEndDate, DateFormat.SHORT));
            mOldEndDateTime = mEndDateTimeEv.getText();
        }
        if (calendarParsedResult.getLocation() != null && mLocationEv != null) {
            mLocationEv.setText(calendarParsedResult.getLocation());
            mOldLocation = mLocationEv.getText();
        }
        if (calendarParsedResult.getDescription() != null && mDescEv != null) {
            mDescEv.setText(calendarParsedResult.getDescription());
            mOldDesc = mDescEv.getText();
        }
    }
}
