/*
 * Reports a low-battery status as an int, and tells registered callbacks through a boolean when
 * the low-battery state changes.
 */
package com.huawei.camera2.api.platform.service;

public interface LowBatteryService {

    int getLowBatteryStatus();

    void addCallback(LowBatteryCallback callback);

    void removeCallback(LowBatteryCallback callback);

    interface LowBatteryCallback {
        void onLowBatteryChanged(boolean isLowBattery);
    }
}
