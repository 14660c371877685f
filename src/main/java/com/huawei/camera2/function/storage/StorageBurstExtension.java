/*
 * Saves burst shots one frame at a time under a shared name. The storage request adds a rank-0
 * pre-capture handler that starts each burst when space is enough: it makes a new name prefix from
 * the current time, resets the frame counter and sets the JPEG rotation. It also adds a rank-0
 * post-capture handler that saves each real frame under that prefix with the running number.
 * Combined with the inherited rank-1 check, space is tested twice before a burst. preAttach closes
 * image post-processing where it is supported and registers this object on the bus; detach
 * unregisters it.
 */
package com.huawei.camera2.function.storage;

import android.hardware.camera2.CaptureRequest;

import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.function.storage.Utils.PostProcessUtil;
import com.huawei.camera2.storageservice.StorageUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.MediaNameUtil;

import org.osgi.framework.BundleContext;

@SuppressWarnings("CPD-START")
public class StorageBurstExtension extends StorageBase {
    /**
     * Index of the next frame in the current burst. It is reset when a burst starts and raised
     * after each save, so the first frame gets 0.
     */
    private int number = 0;
    /**
     * Name base shared by every frame of one burst.
     */
    private String burstSavePrefix;
    public StorageBurstExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    @Override
    public void attach(final Mode mode) {
        super.attach(mode);
    }

    @Override
    public void detach() {
        // Undoes the bus.register(this) in preAttach, which is separate from the base class's
        // event receiver.
        bus.unregister(this);
        super.detach();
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
            public void apply(Mode mode) {
                mode.getCaptureFlow().addPreCaptureHandler(new Mode.CaptureFlow.PreCaptureHandler() {

                    @Override
                    public int getRank() {
                        return 0;
                    }

                    @Override
                    public void handle(CaptureParameter captureParameter, Promise promise) {
                        // With a null promise nothing is set, so the prefix and counter carry over
                        // from the previous burst.
                        if(mStorageService.hasEnoughStorageSpace()) {
                            if (promise != null) {
                                burstSavePrefix = MediaNameUtil.createJpegName(System.currentTimeMillis());
                                number = 0;
                                // The rotation is computed from the latest orientation and the
                                // camera characteristics.
                                captureParameter.getRequestBuilder().set(CaptureRequest.JPEG_ORIENTATION,
                                        CameraUtil.getJpegRotation(orientation, cameraService.getCameraCharacteristics()));
                                promise.done();
                            }
                        } else {
                            if (promise != null) {
                                promise.cancel();
                            }
                        }
                    }
                });

                mode.getCaptureFlow().addPostCaptureHandler(new Mode.CaptureFlow.PostCaptureHandler() {

                    @Override
                    public int getRank() {
                        return 0;
                    }

                    @Override
                    public void handle(final CaptureData captureData, Promise promise) {
                        // A frame after the stop comes as fake data with no image: nothing is saved.
                        if (captureData.getImage() == null) {
                            Log.d(TAG, "[burstshot] image fake data is invalid.");
                            if (promise != null) {
                                promise.done();
                            }
                            return;
                        }

                        final byte[] data = CameraUtil.getDataFromImage(captureData.getImage());

                        int drawPicWidth = captureData.getImage().getWidth();
                        int drawPicHeight = captureData.getImage().getHeight();
                        // In portrait the sides swap: a 4000x3000 frame at orientation 0 is saved
                        // as 3000x4000.
                        if (!isOrientationLandscape(orientation)) {
                            drawPicWidth = captureData.getImage().getHeight();
                            drawPicHeight = captureData.getImage().getWidth();
                        }
                        // With no storage service, the save gets a null preferred path.
                        String preferSavePath = mStorageService == null ? null : mStorageService.getCameraInternalStoragePath();

                        Log.d(TAG, "save burst image ,path is " + preferSavePath);
                        StorageUtil.saveBurstImage(context, data, drawPicWidth, drawPicHeight, burstSavePrefix, preferSavePath, number);
                        ++number;
                        Log.d(TAG, "save burst image number is " + number);
                        // If space has run out after this frame, the promise is neither done nor
                        // cancelled.
                        if(mStorageService.hasEnoughStorageSpace()) {
                            if(promise != null) {
                                promise.done();
                            }
                        }
                    }
                });
            }
        };
    }
}
