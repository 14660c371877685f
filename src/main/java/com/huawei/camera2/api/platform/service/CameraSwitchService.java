package com.huawei.camera2.api.platform.service;

/**
 * Callbacks receive a method tag at both the start and the end of a camera switch.
 */
public interface CameraSwitchService {

    /**
     * Add a camera switch callback.
     *
     * @param callback callback
     */
    void addCameraSwitchCallback(CameraSwitchCallback callback);

    interface CameraSwitchCallback {
        void onCameraSwitchBegin(String methodTag);

        void onCameraSwitchEnd(String methodTag);
    }
}
