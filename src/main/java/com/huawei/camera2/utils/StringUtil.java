/*
 * Null-tolerant string helpers. split cuts at a literal separator and feeds both the ratio parsing
 * here and SizeUtil's size parsing, and no helper throws on a null string.
 */
package com.huawei.camera2.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers for the settings and rule strings the app passes around.
 */
public class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmptyString(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Splits at every occurrence of separator, taken literally (so "|" is no regular expression).
     * "a|b" gives [a, b]; a null string gives an empty list.
     */
    public static List<String> split(String str, String separator) {
        List<String> list = new ArrayList<>();
        if (str == null) {
            return list;
        }
        int start = 0;
        int index = str.indexOf(separator);
        while (index >= 0) {
            list.add(str.substring(start, index));
            start = index + separator.length();
            index = str.indexOf(separator, start);
        }
        // The piece after the last separator is always added, so "" gives [""], "a|" gives [a,
        // ""], and "a||b" keeps an empty middle piece.
        list.add(str.substring(start));
        return list;
    }

    /**
     * Converts a "width:height" ratio such as "4:3" to width / height (1.333). Returns 0 when the
     * string is no such ratio.
     */
    public static double convertRatioStringToRatio(String ratio) {
        List<String> parts = split(ratio, ":");
        if (parts.size() != 2) {
            return 0;
        }
        try {
            double height = Double.parseDouble(parts.get(1).trim());
            // A zero height gives 0 instead of an infinite ratio, the same value as any other bad
            // string; "16:9" gives 1.778.
            if (height == 0) {
                return 0;
            }
            return Double.parseDouble(parts.get(0).trim()) / height;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
