package com.draronix.qrcode.core;

import com.bellatia.libjee.utils.BDString;

import java.text.NumberFormat;

public class NumberUtils {

    /**
     * Returns defaultValue when text is null or not a whole number.
     */
    public static int parseInt(String text, int defaultValue) {
        return BDString.toInt(text, defaultValue);
    }

    /**
     * Groups the digits by the default locale, e.g. "1234567" gives "1,234,567" in English.
     */
    public static String getFormattedNumber(String number) {
        return NumberFormat.getInstance().format(Long.parseLong(number));
    }
}
