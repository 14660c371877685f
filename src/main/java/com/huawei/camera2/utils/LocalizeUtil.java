/*
 * Formats strings and numbers with the default locale's conventions. Every call builds its own
 * formatter, so no state is shared between calls.
 */
package com.huawei.camera2.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class LocalizeUtil {
    public static String getLocalizeString(String source, Object... args) {
        return String.format(Locale.getDefault(), source, args);
    }

    public static String getLocalizeNumber(int number) {
        return NumberFormat.getInstance().format(number);
    }

    public static String getLocalizeDecimal(float number) {
        return DecimalFormat.getInstance().format(number);
    }

    /**
     * Rounds half up within the given number of fraction digits, e.g. 0.125f with min 0 and max 2
     * gives "0.13", and 1.5f with min 2 and max 2 gives "1.50" in a locale that uses a period.
     */
    public static String getLocalizeDecimal(float number, int min, int max) {
        NumberFormat nf = DecimalFormat.getInstance();
        nf.setMinimumFractionDigits(min);
        nf.setMaximumFractionDigits(max);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        return nf.format(number);
    }

    /**
     * The percent formatter multiplies by 100, so 0.256 with 1 digit gives "25.6%" in English
     * locales.
     */
    public static String getPercentString(double value, int digits) {
        NumberFormat format = NumberFormat.getPercentInstance();
        format.setMaximumFractionDigits(digits);
        return format.format(value);
    }
}
