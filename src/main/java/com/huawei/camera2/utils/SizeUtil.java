/*
 * Converts between android.util.Size values and the strings that camera settings use. Sizes are
 * parsed through StringUtil.split, ratios are width over height, and megapixels are the pixel
 * count over one million, rounded. Bad strings never throw out of here; they are logged and give
 * null or false.
 */
package com.huawei.camera2.utils;

import android.util.Size;

import java.util.List;
import java.util.Locale;

/**
 * Helpers between camera sizes, their "WxH" strings, aspect ratios and megapixel counts.
 */
public class SizeUtil {
    private static final String TAG = "osgi NCAM_" + SizeUtil.class.getSimpleName();
    private static final double PIXELS_PER_MEGAPIXEL = 1000000.0;

    private SizeUtil() {
    }

    /**
     * Width over height, so 1920x1080 gives 1.778.
     */
    public static double convertSizeToRatio(Size size) {
        return ((double) size.getWidth()) / size.getHeight();
    }

    /**
     * Parses "1920x1080" into a Size. A video size's frame rate after it, as in "1920x1080_60",
     * is no part of the size. Returns null when the string is no such size.
     */
    public static Size convertSizeStringToSize(String sizeString) {
        // For example, "1920x1080_60" splits into "1920" and "1080_60", and the height keeps only
        // the part before "_"; a string with no "x", or with a second one, fails the count check.
        List<String> parts = StringUtil.split(sizeString, "x");
        if (parts.size() != 2) {
            Log.w(TAG, "not a size: " + sizeString);
            return null;
        }
        try {
            return new Size(Integer.parseInt(parts.get(0).trim()),
                    Integer.parseInt(StringUtil.split(parts.get(1), "_").get(0).trim()));
        } catch (NumberFormatException e) {
            Log.w(TAG, "not a size: " + sizeString);
            return null;
        }
    }

    /**
     * True when the size has the given number of megapixels, rounded: 3968x2976 matches "12".
     */
    public static boolean isSizeMatched(Size size, String megapixels) {
        try {
            // The expected count is rounded too, so "11.6" and "12.4" both match a 12-megapixel
            // size, while "12.5" asks for 13.
            return getMegapixels(size) == Math.round(Double.parseDouble(megapixels.trim()));
        } catch (NumberFormatException e) {
            Log.w(TAG, "not a megapixel count: " + megapixels);
            return false;
        }
    }

    /**
     * Fills the size's rounded megapixel count into the title format, e.g. "%s MP" gives "12 MP".
     */
    public static String getCaptureResolutionTitle(Size size, String titleFormat) {
        // The count is passed as a String, so the format needs %s; a %d would make String.format
        // throw IllegalFormatConversionException.
        return String.format(Locale.getDefault(), titleFormat, String.valueOf(getMegapixels(size)));
    }

    private static long getMegapixels(Size size) {
        // Multiplying as doubles keeps large sizes from overflowing int; 4000x3000 gives 12.0, and
        // 4608x3456 gives about 15.9, which rounds to 16.
        return Math.round(((double) size.getWidth()) * size.getHeight() / PIXELS_PER_MEGAPIXEL);
    }
}
