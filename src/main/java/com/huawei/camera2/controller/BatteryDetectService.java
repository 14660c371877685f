/*
 * IntentService that handles one request per intent. onHandleIntent runs on the service's worker
 * thread, reads the sticky battery intent, and folds status and plug state into one flag it
 * broadcasts. The incoming intent's content is never read. The service stops itself once no
 * intents remain.
 */
package com.huawei.camera2.controller;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.huawei.camera2.utils.Log;

/**
 * Started by LowBatteryController when the battery turns low. It reads the current battery state
 * and answers with the private "com.huawei.camera.BatteryCharged" broadcast, whose boolean extra
 * "BatteryCharged" tells whether a charger is plugged in.
 */
public class BatteryDetectService extends IntentService {
    private static final String TAG = "osgi NCAM_" + BatteryDetectService.class.getSimpleName();

    public BatteryDetectService() {
        super("BatteryDetectService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // ACTION_BATTERY_CHANGED is sticky, so registering without a receiver returns the latest
        // battery state at once.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Stays false when no battery intent is returned.
        boolean isCharged = false;
        if (batteryStatus != null) {
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Charging counts when the status says charging or full, or when any plug type is
            // reported. For example, FULL on an unplugged phone gives true, and so does a
            // discharging status with EXTRA_PLUGGED set.
            isCharged = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL
                    || batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        }
        Log.d(TAG, "battery charged: " + isCharged);
        Intent chargedIntent = new Intent("com.huawei.camera.BatteryCharged");
        chargedIntent.putExtra("BatteryCharged", isCharged);
        // Only receivers holding the given permission receive the result.
        sendBroadcast(chargedIntent, "com.huawei.camera.permission.PRIVATE");
    }
}
