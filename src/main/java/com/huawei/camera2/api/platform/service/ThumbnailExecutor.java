package com.huawei.camera2.api.platform.service;

import android.graphics.Bitmap;

/**
 * Interface to update the thumbnail.
 *
 */
public interface ThumbnailExecutor {
    /**
     * Update thumbnail bitmap.
     *
     * @param thumbBmp thumbnail bitmap
     */
    void updateThumbnail(Bitmap thumbBmp);
}
