/*
 * Forwards thumbnail bitmaps to an executor bound at runtime. While no executor is bound, updates
 * are dropped silently. bindExecutor replaces any earlier executor, and unbindExecutor clears it.
 */
package com.huawei.camera2.platform;

import android.graphics.Bitmap;

import com.huawei.camera2.api.platform.service.ExecutorBinder;
import com.huawei.camera2.api.platform.service.ThumbnailExecutor;
import com.huawei.camera2.api.platform.service.ThumbnailService;

public class DefaultThumbnailService implements ThumbnailService, ExecutorBinder<ThumbnailExecutor> {
    private ThumbnailExecutor executor = null;

    @Override
    public void bindExecutor(ThumbnailExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void unbindExecutor() {
        this.executor = null;
    }

    @Override
    public void updateThumbnail(Bitmap bitmap) {
        if (this.executor != null) {
            this.executor.updateThumbnail(bitmap);
        }
    }
}
