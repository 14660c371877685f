/*
 * Formats a KB count as megabytes with two decimals, taking the number style from the first locale
 * of the context's configuration. For example, 1000 KB is 0.9765625 MB and shows as "0.98 MB", or
 * as "0,98 MB" in a German locale.
 */
package com.huawei.pluginmarket.util;

import android.content.Context;

/**
 * File size texts of the plugin market.
 */
public class FileUtils {
    private FileUtils() {
    }

    /**
     * Size in KB shown in MB with two decimals in the user's locale, for example 2560 gives
     * "2.50 MB".
     *
     * @param size size in KB
     * @param context context whose locale formats the number
     * @return size text
     */
    public static String convertKBToMB(long size, Context context) {
        return String.format(context.getResources().getConfiguration().getLocales().get(0), "%.2f MB",
                size / 1024.0);
    }
}
