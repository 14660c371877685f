/*
 * Tracks whether the battery is at or below 15 percent and offers this through a LowBatteryService
 * bound on the platform service. While resumed, two receivers run. Battery-changed broadcasts set
 * the low state: going low starts BatteryDetectService, and going normal clears the low-battery
 * dialog flag and notifies callbacks. Once that service has been started, the private charged
 * broadcast tells callbacks the current state. onResume and onPause register and unregister both
 * receivers together.
 */
package com.huawei.camera2.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.LowBatteryService;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class LowBatteryController {
    private List<LowBatteryService.LowBatteryCallback> lowBatteryCallbacks = new ArrayList<>();

    private boolean isBatteryLow = false;
    private boolean batteryServiceBond = false;
    /**
     * True until the first battery broadcast arrives; while it is true getLowBatteryStatus reports
     * -1 and isBatteryLow holds no reading.
     */
    private boolean unReceiveInfo = true;

    private Context context;
    private PlatformService platformService = null;
    private BatteryInfoReceiver batteryInfoReceiver = new BatteryInfoReceiver();
    private BatteryChargedReceiver batteryChargedReceiver = new BatteryChargedReceiver();

    private LowBatteryService lowBatteryService = new LowBatteryService() {
        @Override
        public void addCallback(LowBatteryCallback callback) {
            lowBatteryCallbacks.add(callback);
        }

        @Override
        public int getLowBatteryStatus() {
            // Returns -1 before any reading, then 1 for low and 0 for normal.
            if (unReceiveInfo) {
                return -1;
            }
            return isBatteryLow ? 1 : 0;
        }

        @Override
        public void removeCallback(LowBatteryCallback callback) {
            lowBatteryCallbacks.remove(callback);
        }
    };

    /**
     * LowBatteryController
     *
     * @param context context used to register receivers and start the detect service
     * @param platformService camera platform service
     */
    public LowBatteryController(Context context, PlatformService platformService) {
        this.context = context;
        this.platformService = platformService;
        // Binding here makes the service available from construction until onDestroy unbinds it.
        platformService.bindService(LowBatteryService.class, lowBatteryService);
    }

    public void onResume() {
        registerBatteryInfoReceiver();
        registerBatteryChargedReceiver();
    }

    /**
     * Android throws IllegalArgumentException when unregistering a receiver that is not
     * registered, so onPause is expected only after onResume.
     */
    public void onPause() {
        unRegisterBatteryInfoReceiver();
        unRegisterBatteryChargedReceiver();
    }

    public void onDestroy() {
        if (platformService != null) {
            platformService.unbindService(LowBatteryService.class);
        }
    }

    private void notifyLowBatteryChanged(boolean isLowTemp) {
        for (LowBatteryService.LowBatteryCallback callback : lowBatteryCallbacks) {
            callback.onLowBatteryChanged(isLowTemp);
        }
    }

    private void registerBatteryInfoReceiver() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(batteryInfoReceiver, intentFilter);
    }

    private void unRegisterBatteryInfoReceiver() {
        context.unregisterReceiver(batteryInfoReceiver);
    }

    private void registerBatteryChargedReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.huawei.camera.BatteryCharged");
        // Only senders holding this permission can deliver the charged broadcast to this receiver.
        context.registerReceiver(batteryChargedReceiver, intentFilter, "com.huawei.camera.permission.PRIVATE", null);
    }

    private void unRegisterBatteryChargedReceiver() {
        context.unregisterReceiver(batteryChargedReceiver);
    }

    /**
     * Started each time the reading goes low; batteryServiceBond stays true afterwards, which lets
     * BatteryChargedReceiver respond.
     */
    private void startBatteryDetectService() {
        Intent serviceIntent = new Intent(context.getApplicationContext(), BatteryDetectService.class);
        context.startService(serviceIntent);
        batteryServiceBond = true;
    }

    private void clearDisableFlashDialogHasShownFlag() {
        Log.d("LowBatteryController", "clearDisableFlashDialogHasShownFlag");
        PreferencesUtil.setLowBatteryDialogHasShownFlag(context, false);
    }

    private class BatteryInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                Log.e("LowBatteryController", " BatteryInfoReceiver onReceive intent.getExtras is null");
                return;
            }

            int level = extras.getInt("level");
            int scale = extras.getInt("scale");
            // Integer percentage, e.g. level 30 with scale 200 gives 3000 / 200 = 15, which counts
            // as low, while level 32 gives 16, normal.
            boolean isLowTemp = level * 100 / scale <= 15;

            // The first reading after construction only sets the baseline: low starts the detect
            // service without notifying, and normal clears the dialog flag and notifies false.
            if (unReceiveInfo) {
                unReceiveInfo = false;
                isBatteryLow = isLowTemp;

                if (isLowTemp) {
                    Log.d("LowBatteryController", "It is already low battery when start application.");
                    startBatteryDetectService();
                } else {
                    clearDisableFlashDialogHasShownFlag();
                    Log.d("LowBatteryController", "It is normal battery when start application.");
                    notifyLowBatteryChanged(false);
                }

                return;
            }

            // Later readings act only when the state flips, so repeated broadcasts on the same
            // side of the threshold cause no notifications.
            if (isBatteryLow != isLowTemp) {
                isBatteryLow = isLowTemp;
                if (!isLowTemp) {
                    clearDisableFlashDialogHasShownFlag();
                    Log.d("LowBatteryController", "It is recovered to normal battery!");
                    notifyLowBatteryChanged(false);
                } else {
                    Log.d("LowBatteryController", "It is changed to low battery!");
                    startBatteryDetectService();
                }
            }
        }
    }

    private class BatteryChargedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("LowBatteryController", "Receive BATTERY_CHARGED_RECEIVER_ACTION");
            // Ignored until the detect service has been started at least once.
            if (!batteryServiceBond) {
                Log.d("LowBatteryController", "not response battery charged broadcast!");
                return;
            }

            // When the battery is no longer low, callbacks hear false; otherwise the
            // BatteryCharged extra is only logged and callbacks hear true.
            if (!isBatteryLow) {
                Log.d("LowBatteryController", "It is normal battery.");
                notifyLowBatteryChanged(false);
                return;
            }

            Bundle extras = intent.getExtras();
            if (extras != null) {
                boolean isBatteryCharged = extras.getBoolean("BatteryCharged");
                if (isBatteryCharged) {
                    Log.d("LowBatteryController", "It is charged.");
                }
            }

            Log.d("LowBatteryController", "It is low battery.");
            notifyLowBatteryChanged(true);
        }
    }
}
