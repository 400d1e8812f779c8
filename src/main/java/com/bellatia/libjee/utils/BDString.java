package com.bellatia.libjee.utils;

public class BDString {
    /**
     * 0 when the text is not a number.
     */
    public static int toInt(String str) {
        return toInt(str, 0);
    }

    public static int toInt(String str, int defaultValue) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long toLong(String str) {
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static double toDouble(String str) {
        try {
            return Double.parseDouble(str);
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    /**
     * The index-th piece of str split at each delim (a plain string, not a pattern), e.g.
     * token("2024-05-01", "-", 1) gives "05". "" when there are fewer pieces.
     */
    public static String token(String str, String delim, int index) {
        int start = 0;
        for (int i = 0; i < index; i++) {
            int found = str.indexOf(delim, start);
            if (found < 0) {
                return "";
            }
            start = found + delim.length();
        }
        int end = str.indexOf(delim, start);
        return end < 0 ? str.substring(start) : str.substring(start, end);
    }

    /**
     * len characters from start, fewer if the text ends first.
     */
    public static String mid(String str, int start, int len) {
        return str.substring(start, Math.min(start + len, str.length()));
    }

    public static String left(String str, int len) {
        return str.substring(0, Math.min(len, str.length()));
    }

    public static String right(String str, int len) {
        return str.substring(Math.max(0, str.length() - len));
    }
}
