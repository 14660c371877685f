package com.huawei.camera2.api.platform.service;

import android.graphics.Rect;

/**
 * Service interface for face rectangle changes, the service wrapped in this interface is used to provide notification
 * when the biggest face rectangle changes (may be null).
 *
 */
public interface FaceRectService {

    /**
     * Listeners must accept null, which means the frame has no biggest face. Dereferencing rect
     * without a check then throws NullPointerException.
     */
    interface FaceRectChangedCallback {
        /**
         * When have biggest face, the value of rect is a rectangle.
         * When have no biggest face, the value of rect is null.
         *
         * @param rect biggest rect for this frame.
         */
        void onBiggestFaceRectChanged(Rect rect);
    }

    /**
     * Add callback to monitor the change of the biggest face rect
     *
     * @param callback face rect changed callback.
     */
    void addFaceRectChangedCallback(FaceRectChangedCallback callback);

    /**
     * Remove callback to stop monitor the change of the biggest face rect
     *
     * @param callback face rect changed callback.
     */
    void removeFaceRectChangedCallback(FaceRectChangedCallback callback);
}
