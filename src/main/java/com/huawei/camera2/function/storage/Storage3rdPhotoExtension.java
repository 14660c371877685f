/*
 * Shows each captured photo on a review page when another app asked for the picture. preAttach may
 * turn off image post-processing and registers on the bus, attach creates the review page once,
 * and detach unregisters. prepareStorageRequest adds a post-capture handler that copies the image
 * bytes, works out display dimensions from the orientation, and posts the review to the UI thread.
 */
package com.huawei.camera2.function.storage;

import android.app.Activity;

import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.function.storage.Utils.PostProcessUtil;
import com.huawei.camera2.ui.element.ReviewData;
import com.huawei.camera2.ui.element.ReviewPage;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CameraUtil;

import org.osgi.framework.BundleContext;

/**
 * Saved after taking photo for 3rd part.
 *
 */
public class Storage3rdPhotoExtension extends StorageBase {

    /**
     * Created on first attach and kept across later attach and detach cycles.
     */
    private ReviewPage reviewPage;

    public Storage3rdPhotoExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        if (reviewPage == null) {
            reviewPage = new ReviewPage((Activity) context, uiController);
        }
    }

    @Override
    public void detach() {
        // Undoes the bus registration made in preAttach before the base class tears down.
        bus.unregister(this);
        super.detach();
    }

    @Override
    public void preAttach(Mode mode) {
        super.preAttach(mode);
        // Post-processing is closed only when the camera characteristics report support for it.
        if (PostProcessUtil.isPostProcessSupported(cameraService.getCameraCharacteristics())) {
            PostProcessUtil.closeImagePostProcess(mode);
        }
        bus.register(this);
    }

    @Override
    protected Mode.Request prepareStorageRequest() {
        return new Mode.Request() {
            @Override
            public void apply(Mode mode) {
                mode.getCaptureFlow().addPostCaptureHandler(new Mode.CaptureFlow.PostCaptureHandler() {
                    @Override
                    public int getRank() {
                        return 15;
                    }

                    @Override
                    public void handle(CaptureData captureData, Promise promise) {
                        // The bytes are copied out here on the capture thread, so the UI runnable
                        // below works only with this array and the computed sizes.
                        final byte[] data = CameraUtil.getDataFromImage(captureData.getImage());
                        // Dimensions follow the orientation: a 4000x3000 image held in portrait
                        // gives width 3000 and height 4000.
                        final int width = isOrientationLandscape(orientation) ? captureData.getImage().getWidth() : captureData.getImage().getHeight();
                        final int height = isOrientationLandscape(orientation) ? captureData.getImage().getHeight() : captureData.getImage().getWidth();
                        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {

                            @Override
                            public void run() {
                                // The argument list ends with height and then width.
                                ReviewData reviewData = new ReviewData(create3rdThumbnail(data, width), data,
                                        ActivityUtil.getExtraOutput((Activity) context),ActivityUtil.getCropValue((Activity) context),
                                        "image/*", ActivityUtil.shouldSaveOutput((Activity) context), height, width);
                                reviewPage.show(reviewData, mStorageService.getCameraPreferStoragePath());
                            }
                        });
                        // The promise completes right after posting, without waiting for the
                        // review page to be shown.
                        if (promise != null) {
                            promise.done();
                        }
                    }
                });
            }
        };
    }
}
