/*
 * Stand-in for the vendor usage-report service client (com.huawei.bd.Reporter, not served by any registry):
 * each event is written to the log and kept among the last events, and is answered as taken by the service.
 */
package com.huawei.bd;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps at most the last 100 events in one static synchronized list shared across the JVM, and c
 * and e always answer true.
 */
public final class Reporter {
    private static final String TAG = "Reporter";
    private static final int MAX_EVENTS = 100;
    private static final LinkedList<String> EVENTS = new LinkedList<>();

    private Reporter() {
    }

    /**
     * Reports the event eventId.
     */
    public static boolean c(Context context, int eventId) {
        return record("eventId:" + eventId);
    }

    /**
     * Reports the event eventId with its message at the given level.
     */
    public static boolean e(Context context, int eventId, String eventMsg, int level) {
        return record("eventId:" + eventId + " eventMsg:" + eventMsg + " level:" + level);
    }

    /**
     * The last events reported, oldest first.
     */
    public static synchronized List<String> getEvents() {
        return new ArrayList<>(EVENTS);
    }

    private static synchronized boolean record(String event) {
        Log.i(TAG, "report " + event);
        EVENTS.add(event);
        if (EVENTS.size() > MAX_EVENTS) {
            EVENTS.removeFirst();
        }
        return true;
    }
}
