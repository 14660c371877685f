package com.huawei.camera2.api.platform.service;

/**
 * Zoom hierarchy scale service
 *
 */
public interface ZoomService {
    /**
     * Hide zoom slider
     *
     */
    void hide();

    /**
     * Show zoom slider
     *
     */
    void show();
}
