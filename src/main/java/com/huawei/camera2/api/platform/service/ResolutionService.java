package com.huawei.camera2.api.platform.service;

/**
 * The current resolution depends on the active mode in the current camera, so read it again after
 * a change instead of caching it.
 */
public interface ResolutionService {

    void addResolutionCallback(ResolutionCallback callback);

    void removeResolutionCallback(ResolutionCallback callback);

    /**
     * Get Current Resolution that based on Mode active in current camera.
     */
    String getCurrentResolution();

    /**
     * Notifications cover the time before a change, after it, and the first preview after a
     * restart with its success flag. isIncludeRestart tells the pre and post calls whether a
     * restart is part of the change.
     */
    interface ResolutionCallback {
        /**
         * Inform camera to do something before change resolution.
         *
         * @param currentResolution resolution
         * @param isIncludeRestart Whether resolution change requires to restart or not.
         */
        void onPreChangeResolution(String currentResolution, boolean isIncludeRestart);

        /**
         * Inform camera to do something after change resolution.
         *
         * @param currentResolution resolution
         * @param isIncludeRestart Whether resolution change requires to restart or not.
         */
        void onPostChangeResolution(String currentResolution, boolean isIncludeRestart);

        /**
         * Inform camera when restart completed(After first preview arrived).
         *
         * @param isSuccess True, if restart successfully, otherwise false.
         */
        void onRestartFirstPreviewArrived(boolean isSuccess);
    }
}
