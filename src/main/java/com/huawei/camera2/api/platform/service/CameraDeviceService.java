/*
 * Registers and unregisters callbacks that are told when the camera device closes.
 */
package com.huawei.camera2.api.platform.service;

public interface CameraDeviceService {

    interface CameraDeviceCallback {
        void onCloseCamera();
    }

    void addCallback(CameraDeviceCallback callback);

    void removeCallback(CameraDeviceCallback callback);
}
