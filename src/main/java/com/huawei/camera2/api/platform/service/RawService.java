/*
 * Registers callbacks told whenever raw mode switches between open and closed.
 */
package com.huawei.camera2.api.platform.service;

public interface RawService {

    void addStateCallback(RawModeChangedCallback callback);

    interface RawModeChangedCallback {
        void onRawModeChanged(RawService.RawMode rawMode);
    }

    enum RawMode {
        RAW_OPEN,
        RAW_CLOSE
    }

}
