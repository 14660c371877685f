/*
 * Relays onCloseCamera to every registered callback and ignores duplicate registrations.
 */
package com.huawei.camera2.platform;

import com.huawei.camera2.api.platform.service.CameraDeviceService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultCameraDeviceService implements CameraDeviceService, CameraDeviceService.CameraDeviceCallback {
    private List<CameraDeviceService.CameraDeviceCallback> callbacks;

    public DefaultCameraDeviceService() {
        // Copy-on-write allows callbacks to unregister themselves from inside onCloseCamera
        // without disturbing the loop.
        this.callbacks = new CopyOnWriteArrayList<>();
    }

    @Override
    public void addCallback(CameraDeviceService.CameraDeviceCallback callback) {
        // Duplicates are skipped, so each callback gets one notification per close.
        if (callbacks.contains(callback)) {
            return;
        }

        callbacks.add(callback);
    }

    @Override
    public void onCloseCamera() {
        // Called in registration order on the caller's thread.
        for (CameraDeviceService.CameraDeviceCallback callback : callbacks) {
            callback.onCloseCamera();
        }
    }

    @Override
    public void removeCallback(CameraDeviceService.CameraDeviceCallback callback) {
        callbacks.remove(callback);
    }
}
