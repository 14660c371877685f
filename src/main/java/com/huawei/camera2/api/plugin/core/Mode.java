/*
 * Defines the contract between plugins and a camera mode. A Mode exposes two CaptureFlow objects,
 * one for preview and one for capture, alongside its own active, deactive and capture calls. Each
 * flow lets callers register image readers, raw-data handlers, ranked pre- and post-capture
 * handlers and several callbacks, set request keys, and start or stop captures. Pre- and
 * post-capture handlers receive a Promise and finish their work by calling done or cancel on it.
 */
package com.huawei.camera2.api.plugin.core;

import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCaptureSession.StateCallback;
import android.hardware.camera2.CaptureRequest.Key;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageReader;
import android.util.Size;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;

import java.util.List;
import java.util.Map;

/**
 * This interface is used to abstract the camera's operating mode, different shooting mode common
 * functions, such as image effects, curve analysis, central metering, AI intelligence, background
 * blur, will vary between different shooting mode, so it's need to be abstracted as mode. This
 * interface let user can operate on different camera mode.
 * @see Mode.CaptureFlow
 */
public interface Mode {

    /**
     * This interface is added, delete, and operate other method preview and photo path.
     */
    public interface CaptureFlow {
        /**
         * Receives the shot's parameters and a Promise, which it answers with done or cancel when
         * its work finishes.
         */
        interface PreCaptureHandler {
            void handle(CaptureParameter params, Promise promise);

            int getRank();
        }

        /**
         * Receives the captured image and its duration in CaptureData, and likewise ends through
         * the Promise.
         */
        interface PostCaptureHandler {
            void handle(CaptureData data, Promise promise);

            int getRank();
        }

        /**
         * Gets the readers, a per-reader boolean map and a size before a restart. The meaning of
         * the boolean result is set by the implementing flow.
         */
        interface PreRestartHandler {
            boolean handle(List<ImageReader> list, Map<ImageReader, Boolean> map, Size size);
        }

        interface RawDataPostProcessHandler {
            void handle(CaptureImage captureImage);
        }

        /**
         * Lifecycle notifications for one capture. CameraCaptureProcessCallback gives empty bodies
         * for every method, so a listener can override only the ones it needs.
         */
        interface CaptureProcessCallback {
            void onCaptureProcessStarted(UserEventType userEventType);

            void onCaptureProcessPrepare();

            void onCaptureProcessPrepareFailed();

            void onCaptureProcessCompleted(CaptureParameter item, TotalCaptureResult totalCaptureResult);

            void onCaptureProcessCanceled();

            void onCaptureProcessFailed(CaptureFailure captureFailure);

            void onCapturePostProcessCompleted();

            void onCapturePostProcessCanceled();
        }

        interface CaptureCountStatisticsCallback {
            void onCaptureCountProbeStarted();

            void onCaptureCountProbeCompleted();
        }

        interface PreviewStateCallback {
            void onRestartFirstPreviewArrived();
        }

        boolean active();

        void deactive();

        boolean addImageReader(boolean isAddSurface, ImageReader reader, StateCallback callback);

        void addRawDataProcessHandler(boolean isAddSurface, StateCallback callback, RawDataPostProcessHandler rawDataPostProcessHandler);

        boolean removeImageReader(ImageReader reader);

        void removeRawDataProcessHandler(RawDataPostProcessHandler rawDataPostProcessHandler);

        void addCaptureProcessCallback(CaptureProcessCallback captureProcessCallback);

        void removeCaptureProcessCallback(CaptureProcessCallback captureProcessCallback);

        void addCaptureCountStatisticsCallback(CaptureCountStatisticsCallback captureCountStatisticsCallback);

        <T> void setParameter(Key<T> key, T value);

        /**
         * One overload takes an explicit list of pre-capture handlers for this shot, and the other
         * takes only the parameters. The interface leaves the meaning of the returned int to the
         * implementation.
         */
        int capture(List<PreCaptureHandler> preCaptureHandlers, CaptureParameter captureParameters);

        int capture(CaptureParameter captureParameter);

        void stopCapture(boolean isAbortCaptures);

        void abortCaptures();

        void addCaptureCallback(CaptureCallback captureCallback);

        void addPreviewStateCallback(PreviewStateCallback previewStateCallback);

        void addSurfaceStateCallback(CameraService.SurfaceStateCallback surfaceStateCallback);

        void restart();

        void doCapture();

        void blockSetRepeatingRequest(boolean isBlock);

        void addPreRestartHandler(PreRestartHandler preRestartHandler);

        CaptureRequestBuilder getRequestBuilder();

        void addPreCaptureHandler(PreCaptureHandler preCaptureHandler);

        void removePreCaptureHandler(PreCaptureHandler preCaptureHandler);

        void addPostCaptureHandler(PostCaptureHandler postCaptureHandler);

        void removePostCaptureHandler(PostCaptureHandler postCaptureHandler);

        List<PreCaptureHandler> getPreCaptureHandlers();
    }

    public interface Request {
        void apply(Mode mode);
    }

    /**
     * Type of the argument passed to CaptureProcessCallback.onCaptureProcessStarted.
     */
    public enum UserEventType {
        DisableSwipe,
        DisableAll
    }

    CaptureFlow getPreviewFlow();

    CaptureFlow getCaptureFlow();

    void active();

    /**
     * Takes the same handler list and parameters as CaptureFlow.capture but returns nothing.
     */
    void capture(List<CaptureFlow.PreCaptureHandler> preProcessors, CaptureParameter captureParameters);

    void deactive();
}
