/*
 * Tracks the current resolution and relays the three phases of a resolution change to registered
 * callbacks: pre-change, post-change and first preview after restart. Each phase is logged
 * together with its fromUser flag before dispatch. Only the pre-change phase updates the stored
 * resolution. Callbacks are kept once each and are notified in registration order.
 */
package com.huawei.camera2.platform;

import com.huawei.camera2.api.platform.service.ResolutionService;
import com.huawei.camera2.utils.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultResolutionService implements ResolutionService, ResolutionService.ResolutionCallback {
    private static final String TAG = ("osgi NCAM_" + DefaultResolutionService.class.getSimpleName());
    /**
     * Null until the first onPreChangeResolution call. After that, it holds the mode of the latest
     * pre-change notification.
     */
    private String currentResolution;
    private List<ResolutionCallback> stateCallbacks = new CopyOnWriteArrayList();

    @Override
    public void addResolutionCallback(ResolutionCallback callback) {
        if (!this.stateCallbacks.contains(callback)) {
            this.stateCallbacks.add(callback);
        }
    }

    @Override
    public String getCurrentResolution() {
        return this.currentResolution;
    }

    @Override
    public void onPostChangeResolution(String mode, boolean fromUser) {
        Log.d(TAG, "onPostChangeResolution: " + mode + ", fromUser: " + fromUser);
        for (ResolutionCallback callback : this.stateCallbacks) {
            callback.onPostChangeResolution(mode, fromUser);
        }
    }

    @Override
    public void onPreChangeResolution(String mode, boolean fromUser) {
        Log.d(TAG, "onPreChangeResolution: " + mode + ", fromUser: " + fromUser);
        // Stored before the callbacks run, so a callback that calls getCurrentResolution during
        // the pre-change phase already sees the new mode.
        this.currentResolution = mode;
        for (ResolutionCallback callback : this.stateCallbacks) {
            callback.onPreChangeResolution(mode, fromUser);
        }
    }

    @Override
    public void onRestartFirstPreviewArrived(boolean fromUser) {
        Log.d(TAG, "onRestartFirstPreviewArrived, fromUser: " + fromUser);
        for (ResolutionCallback callback : this.stateCallbacks) {
            callback.onRestartFirstPreviewArrived(fromUser);
        }
    }

    @Override
    public void removeResolutionCallback(ResolutionCallback callback) {
        this.stateCallbacks.remove(callback);
    }
}
