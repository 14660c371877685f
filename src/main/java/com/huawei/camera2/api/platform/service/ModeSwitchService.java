package com.huawei.camera2.api.platform.service;

public interface ModeSwitchService {

    /**
     * Add a mode switch callback.
     *
     * @param callback callback
     */
    void addModeSwitchCallback(ModeSwitchCallback callback);

    /**
     * Remove a mode switch callback.
     *
     * @param callback callback
     */
    void removeModeSwitchCallback(ModeSwitchCallback callback);

    interface ModeSwitchCallback {
        /**
         * Begin gives both the target and the current mode names. End carries neither, so keep
         * them from begin if needed.
         */
        void onSwitchModeBegin(String targetMode, String currentMode);
        void onSwitchModeEnd();
    }
}
