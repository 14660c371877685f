/*
 * Adds enter and exit notifications for the black screen on top of the executor's switch calls.
 */
package com.huawei.camera2.api.platform.service;

public interface BlackScreenService extends BlackScreenExecutor {
    void addCallback(BlackScreenStateCallback callback);

    void removeCallback(BlackScreenStateCallback callback);

    interface BlackScreenStateCallback {
        void onEnter();

        void onExit();
    }
}
