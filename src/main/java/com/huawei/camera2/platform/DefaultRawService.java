/*
 * Fans out raw-mode changes to registered callbacks in the order they were added. Each callback is
 * kept once, because a repeated add is ignored.
 */
package com.huawei.camera2.platform;

import com.huawei.camera2.api.platform.service.RawService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultRawService implements RawService, RawService.RawModeChangedCallback {
    private List<RawModeChangedCallback> rawChangedCallbacks = new CopyOnWriteArrayList();

    @Override
    public void addStateCallback(RawModeChangedCallback callback) {
        if (!this.rawChangedCallbacks.contains(callback)) {
            this.rawChangedCallbacks.add(callback);
        }
    }

    @Override
    public void onRawModeChanged(RawMode currentMode) {
        for (RawModeChangedCallback callback : this.rawChangedCallbacks) {
            callback.onRawModeChanged(currentMode);
        }
    }
}
