/*
 * Formats dates for display in the current locale and tests whole strings against Android's phone,
 * web URL and email patterns. Both ymdToFormatString overloads set a Calendar to year, 1-based
 * month and day at hour zero and format it with the date and year shown.
 */
package com.draronix.qrcode.utils;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Patterns;

import com.draronix.qrcode.common.BDLog;
import com.bellatia.libjee.utils.BDDate;
import com.bellatia.libjee.utils.BDString;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringHelper {
    private static final String TAG = "StringHelper";

    /**
     * Builds "<medium date> (<weekday>), <short time>" from epoch milliseconds, using the locale
     * from LocaleUtils for every part.
     */
    public static String timeStampToFormatString(long timeStamp) {
        BDDate date = new BDDate();
        date.setTimeInMillis(timeStamp);

        // Date string with weekday
        int dateFormat = DateFormat.MEDIUM;
        String dateString = BDDate.getSystemDate(date, dateFormat, LocaleUtils.getLocale());
        String weekString = BDDate.getSystemWeek(date, true, LocaleUtils.getLocale());
        String dateWeekString = dateString + " (" + weekString + ")";

        // Time string
        int timeFormat = DateFormat.SHORT;
        String timeString = BDDate.getSystemTime(date, timeFormat, LocaleUtils.getLocale());

        return (dateWeekString + ", " + timeString);
    }

    public static String ymdToFormatString(Context context, String ymd) {
        Calendar calendar = Calendar.getInstance();
        int c;

        // skip a separator after year and month if present
        int p = 0;
        // The year is the first four characters. After the year and after the month, a character
        // that BDString.toInt maps to -1 is taken as a separator and skipped. So the month starts
        // at index 5 and the day at 8 in a YYYY-MM-DD form, or at 4 and 6 in YYYYMMDD. A shorter
        // input throws from substring.
        String y = ymd.substring(p, p + 4);
        p += 4;
        c = BDString.toInt(ymd.substring(p, p + 1), -1);
        if (c == -1)
            p++;
        String m = ymd.substring(p, p + 2);
        p += 2;
        c = BDString.toInt(ymd.substring(p, p + 1), -1);
        if (c == -1)
            p++;
        String d = ymd.substring(p, p + 2);

        BDLog.i(TAG, "ymdToFormatString, ymd: " + ymd + ", y: " + y + ", m: " + m + ", d: " + d);
        // Calendar months start at 0, so the 1-based month is reduced by one.
        calendar.set(BDString.toInt(y), BDString.toInt(m) - 1, BDString.toInt(d), 0, 0, 0);
        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String ymdToFormatString(Context context, int y, int m, int d) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(y, m - 1, d, 0, 0, 0);
        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String htmlStringToPlainString(String htmlString) {
        return Html.fromHtml(htmlString).toString();
    }

    /**
     * matches() needs the whole string to fit the pattern, so a number inside other text returns
     * false.
     */
    public static boolean validatePhoneNumber(String number) {
        Pattern phone = Patterns.PHONE;
        Matcher matcher = phone.matcher(number);
        return matcher.matches();
    }

    public static boolean validateUrl(String url) {
        Pattern url_ = Patterns.WEB_URL;
        Matcher matcher = url_.matcher(url);
        return matcher.matches();
    }

    public static boolean validateEmail(String email) {
        Pattern email_ = Patterns.EMAIL_ADDRESS;
        Matcher matcher = email_.matcher(email);
        return matcher.matches();
    }
}
