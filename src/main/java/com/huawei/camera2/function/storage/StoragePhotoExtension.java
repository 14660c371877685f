/*
 * Saves single photos after capture. Its storage request adds a rank-35 post-capture handler that
 * passes the JPEG through the JpegProcessService callback and returns early for the refocus flow.
 * Otherwise it swaps the sides for portrait, picks the preferred storage path or falls back to
 * internal, and saves the image with the last known GPS location. preAttach closes image
 * post-processing where it is supported and registers this object on the bus to receive GPS
 * events; detach unregisters it.
 */
package com.huawei.camera2.function.storage;

import android.location.Location;

import com.huawei.camera2.api.internal.RefocusFlowImpl;
import com.huawei.camera2.api.platform.service.JpegProcessService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.function.storage.Utils.PostProcessUtil;
import com.huawei.camera2.storageservice.StorageUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.Log;
import com.squareup.otto.Subscribe;

import org.osgi.framework.BundleContext;

public class StoragePhotoExtension extends StorageBase {
    /**
     * Null until the first GPS event, and passed to saveImage as it is.
     */
    private Location currentLocation;
    public StoragePhotoExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    @Override
    public void attach(final Mode mode) {
        super.attach(mode);
    }

    @Override
    public void detach() {
        bus.unregister(this);
        super.detach();
    }

    @Subscribe
    public void onGpsLocationChanged(GlobalChangeEvent.GpsLocationChanged event){
        // A null event keeps the previous location.
        if(event == null) {
            return;
        }
        currentLocation = event.location;
    }

    @Override
    public void preAttach(final Mode mode) {
        super.preAttach(mode);
        if (PostProcessUtil.isPostProcessSupported(this.cameraService.getCameraCharacteristics())) {
            PostProcessUtil.closeImagePostProcess(mode);
        }
        bus.register(this);
    }

    @Override
    protected Mode.Request prepareStorageRequest() {
        return new Mode.Request() {
           @Override
           public void apply(final Mode mode) {
                mode.getCaptureFlow().addPostCaptureHandler(new Mode.CaptureFlow.PostCaptureHandler() {

                    @Override
                    public int getRank() {
                        return 35;
                    }

                    @Override
                    public void handle(final CaptureData captureData, final Promise promise) {
                        // The JPEG passes the functions that process it (the watermark) before it is saved.
                        final byte[] data = ((JpegProcessService.JpegProcessCallback) platformService.getService(
                                JpegProcessService.class)).onJpegProcessed(CameraUtil.getDataFromImage(captureData.getImage()));
                        // The refocus flow writes its own file from the processed JPEGs.
                        if (mode.getCaptureFlow() instanceof RefocusFlowImpl) {
                            if (promise != null) {
                                promise.done();
                            }
                            return;
                        }

                        int drawPicWidth = captureData.getImage().getWidth();
                        int drawPicHeight = captureData.getImage().getHeight();
                        // The sides are swapped for any orientation other than 90 or 270, as in
                        // the burst handler.
                        if (!isOrientationLandscape(orientation)) {
                            drawPicWidth = captureData.getImage().getHeight();
                            drawPicHeight = captureData.getImage().getWidth();
                        }

                        // The preferred path is tried first, then the internal one. If both are
                        // null, the capture is cancelled and nothing is saved.
                        String preferSaveStorage = mStorageService.getCameraPreferStoragePath();
                        if (preferSaveStorage == null) {
                            Log.d(TAG, "save image,storage prefer path is null");
                            preferSaveStorage = mStorageService.getCameraInternalStoragePath();
                            if (preferSaveStorage == null) {
                                Log.d(TAG, "save image,internal storage path is unvaliable");
                                if (promise != null) {
                                    promise.cancel();
                                }
                                return;
                            }
                        }
                        Log.v(TAG, "save image,storage prefer path is " + preferSaveStorage);
                        StorageUtil.saveImage(context, data, drawPicWidth, drawPicHeight, preferSaveStorage, currentLocation, null);

                        // Done is called only after saveImage returns.
                        if (promise != null) {
                            promise.done();
                        }
                    }
                });
            }
        };
    }
}
