/*
 * Stand-in for Google Play services (com.google.android.gms.wearable.WearableListenerService): the service the
 * wearable network delivers messages and peer events to. While it is created, WearableNetwork delivers to it.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        WearableNetwork.INSTANCE.addService(this);
    }

    @Override
    public void onDestroy() {
        WearableNetwork.INSTANCE.removeService(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Play services' binder interface is not reproduced: WearableNetwork calls the service directly.
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    /**
     * There is no onPeerDisconnected here, and removeNode tells only the NodeListeners.
     */
    public void onPeerConnected(Node peer) {
    }
}
