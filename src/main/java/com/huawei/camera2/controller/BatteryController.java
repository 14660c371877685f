/*
 * Reports the battery level as a percentage to registered listeners. onResume registers a receiver
 * for battery-change broadcasts on the Activity and onPause unregisters it, so the calls must
 * alternate. Each broadcast turns level over scale into a percentage and passes it to every
 * listener.
 */
package com.huawei.camera2.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks the battery level and notifies registered listeners.
 */
public class BatteryController {
    private Activity mActivity;
    private List<BatteryListener> mBatteryListener;

    /**
     * Callbacks for battery level changes.
     */
    public interface BatteryListener {
        /**
         * Called when the battery level changed.
         *
         * @param battery the battery level in percent.
         */
        public void onBatteryChanged(int battery);
    }

    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int current = bundle.getInt(BatteryManager.EXTRA_LEVEL);
                int total = bundle.getInt(BatteryManager.EXTRA_SCALE);
                // Integer division truncates. For example, level 45 with scale 50 gives 90, and
                // level 1 with scale 3 gives 33.
                int percent = current * 100 / total;
                notifyBatteryChanged(percent);
            }
        }
    };

    public BatteryController(Activity activity) {
        mActivity = activity;
        // The copy-on-write list lets a listener add or remove listeners during notification,
        // because iteration runs over a snapshot.
        mBatteryListener = new CopyOnWriteArrayList<BatteryController.BatteryListener>();
    }

    /**
     * Notify listeners that the battery level changed.
     */
    private void notifyBatteryChanged(int battery) {
        for (BatteryListener listener : mBatteryListener) {
            listener.onBatteryChanged(battery);
        }
    }

    public void addBatteryListener(BatteryListener listener) {
        mBatteryListener.add(listener);
    }

    void onPause() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so
        // onResume must have run first.
        mActivity.unregisterReceiver(mBatteryInfoReceiver);
    }

    void onResume() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        mActivity.registerReceiver(mBatteryInfoReceiver, intentFilter);
    }

    public void removeBatteryListener(BatteryListener listener) {
        mBatteryListener.remove(listener);
    }
}
