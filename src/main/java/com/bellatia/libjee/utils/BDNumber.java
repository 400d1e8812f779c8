/*
 * Number helpers: a shortened display string for a double, and three-way int and long comparisons
 * whose branch depends on Device.GTE_KIT.
 */
package com.bellatia.libjee.utils;

import java.text.DecimalFormat;

public class BDNumber {
    private static final String TAG = "BDNumber";

    public static String gracefulDoubleFormat(double n, int cutSize) {
        String rounded = new DecimalFormat("#.##").format(n);

        // Example: 1234.567 rounds to "1234.57"; cutSize 5 cuts it to "1234.", and the trailing
        // '.' is dropped, giving "1234".
        if (rounded.length() > cutSize) {
            rounded = rounded.substring(0, cutSize);
            if (rounded.endsWith(".")) {
                rounded = rounded.substring(0, cutSize - 1);
            }
        }

        return rounded;
    }

    public static int compare(int v1, int v2) {
        if (Device.GTE_KIT) {
            return Integer.compare(v1, v2);
        } else {
            return (v1 < v2) ? -1 : ((v1 == v2) ? 0 : 1);
        }
    }

    public static int compare(long v1, long v2) {
        if (Device.GTE_KIT) {
            return Long.compare(v1, v2);
        } else {
            return (v1 < v2) ? -1 : ((v1 == v2) ? 0 : 1);
        }
    }
}
