/*
 * Moves business-monitor reporting onto a background thread. A caller packs the event map and id
 * into an intent with startActionReportEvent. IntentService queues these intents and runs
 * onHandleIntent for each on its worker thread, one at a time and in arrival order. onHandleIntent
 * unpacks the intent and hands the map and id to CameraBusinessMonitor.reportEvent.
 */
package com.huawei.camera2.radarservice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.radar.CameraBusinessMonitor;

import java.util.HashMap;

/**
 * Sends the business monitor events off the caller's thread: each report is queued as an intent
 * and handed to CameraBusinessMonitor.reportEvent on the service's worker thread.
 */
public class CameraBusinessMonitorService extends IntentService {
    private static final String TAG = "osgi NCAM_" + CameraBusinessMonitorService.class.getSimpleName();
    private static final String ACTION_REPORT_EVENT = "com.huawei.camera2.radarservice.action.REPORT_EVENT";
    private static final String EXTRA_EVENT_MAP = "event_map";
    private static final String EXTRA_EVENT_ID = "event_id";

    public CameraBusinessMonitorService() {
        super("CameraBusinessMonitorService");
    }

    /**
     * Queues one event report.
     *
     * @param context any context of the app
     * @param map the event parameters, keyed by slot
     * @param eventId the event id
     */
    public static void startActionReportEvent(Context context, HashMap<Short, Object> map, int eventId) {
        Intent intent = new Intent(context, CameraBusinessMonitorService.class);
        intent.setAction(ACTION_REPORT_EVENT);
        // The HashMap travels as a Serializable extra, so its values must themselves be
        // serializable for the extra to be written.
        intent.putExtra(EXTRA_EVENT_MAP, map);
        intent.putExtra(EXTRA_EVENT_ID, eventId);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one carrying any other action, is dropped without reporting.
        if (intent == null || !ACTION_REPORT_EVENT.equals(intent.getAction())) {
            return;
        }
        @SuppressWarnings("unchecked")
        HashMap<Short, Object> map = (HashMap<Short, Object>) intent.getSerializableExtra(EXTRA_EVENT_MAP);
        // An intent without an id reports as event -1.
        int eventId = intent.getIntExtra(EXTRA_EVENT_ID, -1);
        Log.d(TAG, "report event " + eventId);
        CameraBusinessMonitor.reportEvent(map, eventId);
    }
}
