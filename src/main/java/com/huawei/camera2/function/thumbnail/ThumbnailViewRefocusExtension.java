/*
 * Serves refocus capture flows. When the mode's flow is a RefocusFlowImpl, the thumbnail request
 * registers mThumbnailViewCallback with that flow instead of adding a post-capture handler. Other
 * flows fall back to the base handler. detach unregisters the callback before the base detach
 * runs.
 */
package com.huawei.camera2.function.thumbnail;

import com.huawei.camera2.api.internal.RefocusFlowImpl;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.event.CameraEvent;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.function.thumbnail.util.ThumbnailUtils;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.QuickThumbnailUtil;
import com.squareup.otto.Subscribe;

import org.osgi.framework.BundleContext;

public class ThumbnailViewRefocusExtension extends ThumbnailViewExtension {

    private static final String TAG = "osgi NCAM_" + ThumbnailViewRefocusExtension.class.getSimpleName();

    public ThumbnailViewRefocusExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    /**
     * Decodes the JPEG bytes the refocus flow hands over in the same way as the base capture
     * handler: a quick thumbnail if present, otherwise the full bytes. It skips the update when
     * updates are disabled, and it has no promise to signal.
     */
    private final RefocusFlowImpl.ThumbnailViewCallback mThumbnailViewCallback = new RefocusFlowImpl.ThumbnailViewCallback() {
        @Override
        public void createThumbnailView(byte[] data) {
            Log.begin(TAG, "createThumnailBitmap");
            if (QuickThumbnailUtil.isQuickThumbnail(data) && mUpdateThumbnailFromCapturedata) {
                thumbnailBitmap = QuickThumbnailUtil.createBitmap(data,
                        CameraUtil.getJpegRotation(mOrientation, cameraService.getCameraCharacteristics()));
            } else if (mUpdateThumbnailFromCapturedata) {
                thumbnailBitmap = ThumbnailUtils.getLatestThumbnail(data, 0);
            } else {
                return;
            }
            Log.end(TAG, "createThumnailBitmap");
            Log.d(TAG, "[ThumbnailUpdate] start refresh");
            handler.post(doThumbnailRunnable);
        }
    };

    @Override
    public void detach() {
        // The current flow is checked again because a mode change may have moved to a flow that
        // never had the callback.
        if (mode.getCaptureFlow() instanceof RefocusFlowImpl) {
            ((RefocusFlowImpl) mode.getCaptureFlow()).unRegisterThumbnailViewCallback();
        }
        super.detach();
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

    @Override
    protected void prepareThumbnailRequest() {
        // Unlike the base class, this rebuilds the request on every prepareThumbnail, so each mode
        // gets the request that matches its flow.
        if (mode.getCaptureFlow() instanceof RefocusFlowImpl) {
            mThumbnailRequest = new Mode.Request() {
                @Override
                public void apply(Mode mode) {
                    ((RefocusFlowImpl) mode.getCaptureFlow()).registerThumbnailViewCallback(mThumbnailViewCallback);
                }
            };
        } else {
            // Resetting to null makes the base method, which builds only when the field is null,
            // create the post-capture request instead of keeping a stale refocus one.
            mThumbnailRequest = null;
            super.prepareThumbnailRequest();
        }
    }
}
