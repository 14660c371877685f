/*
 * Listens for Wearable data-layer events and uses them to control EMUIWearLocalService. A message
 * on path "start" starts that service with a start_from extra set to start_from_watch, and
 * destroying this listener stops it. Data changes are ignored, and peer connections are only
 * logged.
 */
package com.huawei.camera2.function.hwwearable;

import android.content.Intent;

import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.huawei.camera2.utils.Log;

public class DataLayerListenerService extends WearableListenerService {
    private static final String TAG = "DataLayerListenerService";
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Stopping the local service here ties its lifetime to this listener's.
        Intent localService = new Intent(this, EMUIWearLocalService.class);
        stopService(localService);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Comparing from the constant side avoids a NullPointerException on a null path, and any
        // other path is ignored.
        if ("start".equals(messageEvent.getPath())) {
            // If Wear Client come
            Intent startIntent = new Intent(this, EMUIWearLocalService.class);
            startIntent.putExtra("start_from", "start_from_watch");
            startService(startIntent);
            Log.d(TAG, "onMessageReceived : start camera...");
        }
    }

    @Override
    public void onPeerConnected(Node p) {
        super.onPeerConnected(p);
        Log.d(TAG, "onPeerConnected : name = " + p.getDisplayName() + ", id = "
                + p.getId());
    }
}
