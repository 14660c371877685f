package com.huawei.camera2.api.platform.service;

/**
 * Service to show or hide dots
 *
 */
public interface DotsService {
    /**
     * Show dots
     *
     */
    void show();

    /**
     * Hide dots
     *
     */
    void hide();

}
