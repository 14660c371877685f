/*
 * Shows the same thumbnail as ThumbnailViewExtension. However, captures carrying image data never
 * replace it; only captures without image data and bitmaps pushed through ThumbnailService do. The
 * two subscriber overrides just call super and carry @Subscribe again.
 */
package com.huawei.camera2.function.thumbnail;

import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.event.CameraEvent;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.squareup.otto.Subscribe;

import org.osgi.framework.BundleContext;

public class ThumbnailViewNoAutoUpdateExtension extends ThumbnailViewExtension {
    public ThumbnailViewNoAutoUpdateExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
        mUpdateThumbnailFromCapturedata = false;
    }

    @Subscribe
    @Override
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged event) {
        super.onOrientationChanged(event);
    }

    @Subscribe
    @Override
    public void onPreviewSizeChanged(CameraEvent.PreviewSizeChanged event) {
        super.onPreviewSizeChanged(event);
    }

}
