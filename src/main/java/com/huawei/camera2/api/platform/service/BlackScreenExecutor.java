/*
 * Two calls that switch a black screen on and off.
 */
package com.huawei.camera2.api.platform.service;

public interface BlackScreenExecutor {
    void enableBlackScreen();

    void disableBlackScreen();
}
