/*
 * Forwards start commands to a RapidStateManager that is created in onCreate and also handles
 * binding. Each start intent is filtered through RapidConfigUtil.wrapIntent, and only non-null
 * results reach parseCommand.
 */
package com.huawei.rapidcapture;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.camera2.utils.Log;

/**
 * Receives rapid capture commands and forwards the valid ones to the state manager.
 */
public class RapidCaptureService extends Service {

    private RapidStateManager mSM;

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("RapidCaptureService", "onBind");
        return mSM.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("RapidCaptureService", "onCreate");
        mSM = new RapidStateManager(this);
    }

    @Override
    public void onDestroy() {
        Log.i("RapidCaptureService", "onDestroy");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.i("RapidCaptureService", "startId:" + startId);
        Intent validIntent = RapidConfigUtil.wrapIntent(intent);
        if (validIntent != null) {
            mSM.parseCommand(validIntent);
        }

        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed unless a new start command arrives.
        return Service.START_NOT_STICKY;
    }
}
