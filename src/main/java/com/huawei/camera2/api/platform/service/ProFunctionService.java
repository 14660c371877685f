/*
 * Adds focus-mode change notifications, using the three-value ProFocusMode enum, to the executor
 * call that reports the current pro focus mode.
 */
package com.huawei.camera2.api.platform.service;

public interface ProFunctionService extends ProFunctionExecutor {
    enum ProFocusMode {
        // AF-S mode
        AF_S,
        // AF-C mode
        AF_C,
        // MF mode
        MF
    }

    interface StateCallback {
        void onFocusModeChanged(ProFocusMode proFocusMode);
    }

    void addStateCallback(StateCallback callback);

    void removeStateCallback(StateCallback callback);

}
