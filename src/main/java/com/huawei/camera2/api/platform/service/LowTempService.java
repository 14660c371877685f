/*
 * Reports a low-temperature status as an int and tells callbacks whether low temperature now
 * applies.
 */
package com.huawei.camera2.api.platform.service;

public interface LowTempService {
    int getLowTempStatus();

    void addCallback(LowTempCallback callback);

    void removeCallback(LowTempCallback callback);

    interface LowTempCallback {
        void onLowTempChanged(boolean isLowTemp);
    }
}
