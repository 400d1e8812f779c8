/*
 * Static helpers for unit conversions, BMI and body-fat formulas, converting between decimal
 * degrees and degree-minute-second text, and a random non-negative int. The DMS methods rely on
 * Android's Location.convert: degreeToDMS formats the parts that degreeToDMSArray splits out, and
 * DMSToDegree builds a colon-separated string for Location.convert to parse.
 */
package com.bellatia.libjee.utils;

import android.location.Location;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class BDMath {

    public static double convertCelsiusToFahrenheit(double celsius) {
        return celsius * 1.8 + 32;
    }

    public static double convertFahrenheitToCelsius(double fahrenheit) {
        return (fahrenheit - 32) / 1.8;
    }

    public static double meterToFt(double meter) {
        return meter * 3.2808399;
    }

    public static double ftInToMeter(double ft, double in) {
        return (ft * 12d + in) * 0.0254;
    }

    public static double getBmi(double weightKg, double heightM) {
        // heightM is squared, so 70 kg at 1.75 m gives 70 / 3.0625 ≈ 22.86; a zero height yields
        // Infinity or NaN, not an exception.
        return weightKg / (heightM * heightM);
    }

    public static double meterToIn(double meter) {
        return meter * 39.370079;
    }

    public static double[] meterToFtIn(double meter) {
        double in = meterToIn(meter);
        double inMax = 12;
        // The cast truncates, giving whole feet and the leftover inches: 1.8 m is about 70.87 in,
        // so ft = 5 and the remainder is about 10.87.
        int ft = (int)(in / inMax);
        return new double[] {ft, in - (inMax * ft)};
    }

    public static double inToMeter(double in) {
        return in * 0.0254;
    }

    public static double kgToLb(double kg) {
        return kg * 2.204623;
    }

    public static double lbToKg(double lb) {
        return lb * 0.453592;
    }

    public static double meterToYard(double meter) {
        return meter * 1.0936132669448853;
    }

    public static double meterToMile(double meter) {
        return meter * 0.000621371204033494;
    }

    public static float msToKmh(float ms) {
        return ms * 3.6f;
    }

    public static float msToMph(float ms) {
        return ms * 2.2369363f;
    }

    // format : ex) 37° 34′ 9.27″
    public static String degreeToDMS(double degree) {
        return degreeToDMS(degree, true, 2);
    }

    public static String degreeToDMS(double degree, boolean isTrail, int decimal) {
        String[] array = degreeToDMSArray(degree);
        double second = 0;
        try {
            // Location.convert writes the seconds with the device locale's decimal mark.
            second = Double.parseDouble(array[2].replace(",", "."));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        String decimalDigitStr = "0";
        // 0 and 1 give that many fraction digits; any other value, negative or above 2 included,
        // falls back to two.
        if (decimal == 0) {
            decimalDigitStr = "0";
        } else if (decimal == 1) {
            decimalDigitStr = "0.0";
        } else {
            decimalDigitStr = "0.00";
        }

        // The seconds use the default locale's symbols, so the output decimal mark follows the
        // device; isTrail only adds the spaces after the degree and minute marks.
        return array[0] + "\u00B0"
                + (isTrail ? " " : "")
                + array[1] + "\u2032"
                + (isTrail ? " " : "")
                + new DecimalFormat(decimalDigitStr).format(second) + "\u2033";
    }

    public static String[] degreeToDMSArray(double degree) {
        DecimalFormatSymbols osSymbols = new DecimalFormatSymbols(Locale.US);
        // Rounding to eight digits with US symbols keeps '.' as the decimal mark, so
        // Double.valueOf can read the text back.
        DecimalFormat decimalFormat = new DecimalFormat("#.########", osSymbols);
        String degreeStr = decimalFormat.format(degree);
        Double degreeD = Double.valueOf(degreeStr);
        // FORMAT_SECONDS yields "D:M:S.sssss", so 37.569242 splits into 37, 34 and about 9.27.
        String degreeDMS = Location.convert(degreeD, Location.FORMAT_SECONDS);
        return degreeDMS.split(":");
    }

    // Convert degree, minute, second to degree.
    public static double DMSToDegree(String deg, String min, String sec) {
        String decSepStr = "" + new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator();
        String secStr = sec.replace(",", ".").replace(" ", ".")
                .replace(decSepStr, ".");

        int degInt = Integer.parseInt(deg);
        int minInt = Integer.parseInt(min);
        // Minutes and seconds are clamped to 59, so 75 minutes becomes 59 and nothing carries into
        // the degrees.
        if (minInt > 59) {
            minInt = 59;
        }
        double secDouble = 0;
        // US symbols read the '.' that every mark was mapped to as the decimal point.
        final NumberFormat format = DecimalFormat.getInstance(Locale.US);
        try {
            secDouble = format.parse(secStr).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (secDouble > 59) {
            secDouble = 59;
        }
        // Locale.ENGLISH keeps the '.' that Location.convert expects: "37", "34", "9,27" becomes
        // "37:34:9.27000", about 37.5692.
        secStr = String.format(Locale.ENGLISH, "%d:%d:%.5f", degInt, minInt, secDouble);
        return Location.convert(secStr);
    }

    // Body fat percentage from height, waist, neck and hip circumferences.
    public static double getBfp(boolean isMale, double height, double waist, double neck, double hip) {
        // Math.log10 gives -Infinity at zero and NaN below it, so waist must exceed neck (women:
        // waist + hip must exceed neck) for a finite result.
        if (isMale) {
            return (86.01 * Math.log10(waist - neck)) - (70.041 * Math.log10(height)) + 30.3;
        } else {
            return (163.205 * Math.log10(waist + hip - neck)) - (97.684 * Math.log10(height)) - 104.912;
        }
    }

    // Integer random
    public static int randInt() {
        Random rand = new Random();
        Date date = new Date();
        // Seeding from the current millisecond makes calls within the same millisecond return the
        // same value.
        rand.setSeed(date.getTime());
        int randInt = rand.nextInt();
        if (randInt < 0) {
            randInt *= -1;
        }
        return randInt;
    }
}
