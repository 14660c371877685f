/*
 * Stand-in for the map search SDK's date helper (com.amap.api.services.core.d, an obfuscated class the served
 * com.amap.api:search jars do not hold): a writes a date as text, e reads that text back, so e(a(date)) equals date.
 */
package com.amap.api.services.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class d {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z";

    private d() {
    }

    /**
     * The date as text, or null for a null date.
     */
    public static String a(Date date) {
        return date == null ? null : new SimpleDateFormat(FORMAT, Locale.US).format(date);
    }

    /**
     * The date written by a, or null for null or text that is not such a date.
     */
    public static Date e(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
