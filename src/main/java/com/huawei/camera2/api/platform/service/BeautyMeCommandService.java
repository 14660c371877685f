/*
 * Registers and unregisters listeners that are handed a command string each time that command
 * changes.
 */
package com.huawei.camera2.api.platform.service;

public interface BeautyMeCommandService {

    interface BeautyMeCommandCallback {
        void onBeautyMeCommandChanged(String command);
    }

    void addCallback(BeautyMeCommandCallback callback);

    void removeCallback(BeautyMeCommandCallback callback);
}
