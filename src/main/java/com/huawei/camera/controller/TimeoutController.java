/*
 * Arms a wakeup alarm when the activity pauses and, if it fires before the activity resumes, runs
 * PreferencesUtil.restoreOnAwhileIfNeeded on the UI thread. onPause registers the
 * private-permission receiver and sets the alarm. onResume cancels both, and onDestroy does the
 * same before dropping the activity. The AlarmManager is looked up only on the first pause, so a
 * resume before any pause does nothing. No lifecycle call may follow onDestroy, because the others
 * dereference the nulled activity.
 */
package com.huawei.camera.controller;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;

/**
 * Timeout mechanism
 */
public class TimeoutController {
    private static final String TAG = "osgi NCAM_"
            + TimeoutController.class.getSimpleName();
    private Activity mActivity;
    private PendingIntent mPendingIntent;
    private UIController mUIController;
    private AlarmManager mAlarmManager;
    /**
     * Guards every unregister, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean isTimeoutReceiverRegistered = false;
    private TimeoutReceiver mTimeoutReceiver = new TimeoutReceiver();

    /**
     * Timeout mechanism's constructor
     *
     * @param activity activity
     * @param uiController user interface's controller
     */
    public TimeoutController(Activity activity, UIController uiController) {
        this.mActivity = activity;
        this.mUIController = uiController;

        // The action must match the filter built in startTimeoutDetect, and the same PendingIntent
        // is reused so that cancel finds the alarm set earlier.
        Intent intent = new Intent("com.huawei.camera.TIMEOUT_ACTION");
        intent.setPackage("com.huawei.camera");
        mPendingIntent = PendingIntent.getBroadcast(activity, 0, intent, 0);
    }

    public void onDestroy() {
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mPendingIntent);
        }
        if (isTimeoutReceiverRegistered) {
            mActivity.unregisterReceiver(mTimeoutReceiver);
            isTimeoutReceiverRegistered = false;
        }
        mPendingIntent = null;
        mActivity = null;
    }

    /**
     * Called when activity activity pause
     */
    public void onPause() {
        // Fetched lazily here, so stopTimeoutDetect skips all work until the first pause has
        // happened.
        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
        }
        startTimeoutDetect();
    }

    /**
     * Called when activity activity resume
     */
    public void onResume() {
        stopTimeoutDetect();
    }

    /**
     * Register AlarmManager to set an alarm 500ms before the 15 minutes pause timeout;
     * the receiver then restores the settings if needed
     */
    private void startTimeoutDetect() {
        Log.d(TAG, "startTimeoutDetect");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.huawei.camera.TIMEOUT_ACTION");

        mActivity.registerReceiver(
                mTimeoutReceiver,
                intentFilter,
                "com.huawei.camera.permission.PRIVATE", null);
        isTimeoutReceiverRegistered = true;

        // 900000 ms is fifteen minutes, less 500 ms; with elapsedRealtime at 1000000 the alarm is
        // due at 1899500.
        final long triggerTimeMs = 900000L + SystemClock.elapsedRealtime() - 500L;
        // The elapsed-realtime clock keeps counting during sleep, and the WAKEUP type wakes the
        // device to deliver the broadcast.
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTimeMs, mPendingIntent);
    }

    /**
     * Cancel the alarm
     */
    private void stopTimeoutDetect() {
        if (mAlarmManager != null) {
            Log.d(TAG, "stopTimeoutDetect");
            mAlarmManager.cancel(mPendingIntent);
            if (isTimeoutReceiverRegistered) {
                mActivity.unregisterReceiver(mTimeoutReceiver);
                isTimeoutReceiverRegistered = false;
            }
        }
    }

    private class TimeoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Timeout, onReceive");
            // The restore is posted to the UI thread because it receives the UI controller.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PreferencesUtil.restoreOnAwhileIfNeeded(mActivity, mUIController);
                }
            });
        }
    }
}
