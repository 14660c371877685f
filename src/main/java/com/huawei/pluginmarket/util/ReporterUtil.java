/*
 * Sends the plugin market's usage events through the Reporter class. Each public at* method picks
 * a fixed event id and, for events about one mode, builds a small brace-wrapped text from the mode
 * name and the type. Events without a message go through the two-argument report and events with
 * one through the three-argument report, which also passes REPORT_LEVEL. Both overloads log the
 * event at verbose level before sending it.
 */
package com.huawei.pluginmarket.util;

import android.content.Context;
import android.util.Log;

import com.huawei.bd.Reporter;

import java.util.Locale;

/**
 * Usage reports of the plugin market, sent like the camera's own (ReporterWrap): an event id,
 * with a message for events about one mode.
 */
public class ReporterUtil {
    private static final String TAG = "ReporterUtil";

    private static final int EVENT_MORE_MODE_BACK = 1081;

    private static final int EVENT_LOOK_MORE_MODE_DETAIL_CONTENT = 1082;

    private static final int EVENT_MORE_MODE_DETAIL_DOWNLOAD = 1083;

    private static final int EVENT_MORE_MODE_DETAIL_CONTENT_DOWNLOAD = 1084;

    private static final int REPORT_LEVEL = 20;

    private ReporterUtil() {
    }

    private static void report(Context context, int eventId) {
        Log.v(TAG, "report eventID:" + eventId);
        Reporter.c(context, eventId);
    }

    private static void report(Context context, int eventId, String eventMsg) {
        Log.v(TAG, "report eventID:" + eventId + " eventMsg:" + eventMsg);
        Reporter.e(context, eventId, eventMsg, REPORT_LEVEL);
    }

    /**
     * The user left the plugin list with the up button.
     *
     * @param context context
     */
    public static void atMoreModeBack(Context context) {
        report(context, EVENT_MORE_MODE_BACK);
    }

    /**
     * The user opened a plugin's detail page from the list.
     *
     * @param context context
     * @param modeName plugin mode name
     */
    public static void atLookMoreModeDetailContent(Context context, String modeName) {
        // Locale.US keeps the message the same whatever the user's language, so mode name "night"
        // gives "{modeName:night}".
        report(context, EVENT_LOOK_MORE_MODE_DETAIL_CONTENT, String.format(Locale.US, "{modeName:%s}", modeName));
    }

    /**
     * The user tapped a plugin's button in the list.
     *
     * @param context context
     * @param modeName plugin mode name
     * @param type 0 download, 1 add
     */
    public static void atMoreModeDetailDownload(Context context, String modeName, int type) {
        // With mode "night" and type 1 the message is "{modeName:night,type:1}". Locale.US keeps
        // %d in ASCII digits even when the user's locale writes numbers with other digits.
        report(context, EVENT_MORE_MODE_DETAIL_DOWNLOAD,
                String.format(Locale.US, "{modeName:%s,type:%d}", modeName, type));
    }

    /**
     * The user tapped the button on a plugin's detail page.
     *
     * @param context context
     * @param modeName plugin mode name
     * @param type 0 download, 1 add
     */
    public static void atMoreModeDetailContentDownload(Context context, String modeName, int type) {
        report(context, EVENT_MORE_MODE_DETAIL_CONTENT_DOWNLOAD,
                String.format(Locale.US, "{modeName:%s,type:%d}", modeName, type));
    }
}
