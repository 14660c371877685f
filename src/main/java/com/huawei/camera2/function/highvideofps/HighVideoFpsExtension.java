/*
 * Switches video capture between 30 and 60 fps based on the selected video size key. A resolution
 * callback registered in preAttach sets fps and pushes it to the preview flow as
 * HUAWEI_HIGH_VIDEO_FPS. A capture-process callback added in preAttach turns 60 fps video on at
 * prepare when fps is 60, and off when the capture completes, fails or is canceled. onCameraOpened
 * records whether the camera reports a video callback threshold of 0x3C; preAttach passes that to
 * the preview flow, and detach removes the resolution callback.
 */
package com.huawei.camera2.function.highvideofps;

import android.hardware.camera2.TotalCaptureResult;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.VideoPreviewFlowImpl;
import com.huawei.camera2.api.platform.service.ResolutionService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;

import org.osgi.framework.BundleContext;

/**
 * Enables 60 fps video recording when a video size ending with "_60" is selected.
 */
public class HighVideoFpsExtension extends FunctionBase {
    private static final String TAG = "osgi NCAM_" + HighVideoFpsExtension.class.getSimpleName();

    /**
     * Starts at 30 and is changed only by onPreChangeResolution, so a capture before any
     * resolution change prepares with 60 fps video off.
     */
    private int fps = 30;
    /**
     * apply is called directly from preAttach rather than queued, adding a capture-process
     * callback to the mode's capture flow each time preAttach runs.
     */
    private final Mode.Request highVideoFpsRequest = new Mode.Request() {
        @Override
        public void apply(final Mode moduleExtension) {
            moduleExtension.getCaptureFlow().addCaptureProcessCallback(new CameraCaptureProcessCallback() {
                @Override
                public void onCaptureProcessPrepare() {
                    // fps is read at prepare time, so the latest resolution change decides; after
                    // a key ending in "_60", this passes true.
                    Log.d(TAG, "highVideoFpsRequest, PreCaptureHandler: " + fps + "fps");
                    ((VideoPreviewFlowImpl) moduleExtension.getPreviewFlow()).enable60FpsVideo(fps == 60);
                }

                // Completion, failure and cancellation each reset 60 fps video to off, so no
                // capture leaves it on.
                @Override
                public void onCaptureProcessCompleted(CaptureParameter captureParameter, TotalCaptureResult result) {
                    ((VideoPreviewFlowImpl) moduleExtension.getPreviewFlow()).enable60FpsVideo(false);
                }

                @Override
                public void onCaptureProcessFailed(CaptureFailure captureFailure) {
                    ((VideoPreviewFlowImpl) moduleExtension.getPreviewFlow()).enable60FpsVideo(false);
                }

                @Override
                public void onCaptureProcessCanceled() {
                    ((VideoPreviewFlowImpl) moduleExtension.getPreviewFlow()).enable60FpsVideo(false);
                }
            });
        }
    };

    /**
     * Set in onCameraOpened and copied to the preview flow in preAttach, so it carries the value
     * from the last camera open.
     */
    private boolean is60FpsCallbackSupported;

    public HighVideoFpsExtension(BundleContext osgiContext, FunctionConfiguration defaultConfig) {
        super(osgiContext, defaultConfig);
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics silentCameraCharacteristics) {
        super.onCameraOpened(silentCameraCharacteristics);
        Byte value = silentCameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_VIDEO_CALLBACK_THRESHOLD);
        // A null value or anything other than 0x3C (60) gives false.
        is60FpsCallbackSupported = value != null && value == (byte) 0x3C;
    }

    @Override
    public void preAttach(Mode moduleExtension) {
        super.preAttach(moduleExtension);
        highVideoFpsRequest.apply(moduleExtension);
        // This registration is paired with the removal in detach.
        platformService.getService(ResolutionService.class).addResolutionCallback(resolutionCallback);
        // Only a VideoPreviewFlowImpl receives the flag; other flow types are left unchanged.
        if (moduleExtension.getPreviewFlow() instanceof VideoPreviewFlowImpl) {
            ((VideoPreviewFlowImpl) moduleExtension.getPreviewFlow()).set60FpsCallbackSupported(is60FpsCallbackSupported);
        }
    }

    @Override
    public void attach(Mode moduleExtension) {
        super.attach(moduleExtension);
    }

    @Override
    public void detach() {
        super.detach();
        platformService.getService(ResolutionService.class).removeResolutionCallback(resolutionCallback);
    }

    private final ResolutionService.ResolutionCallback resolutionCallback = new ResolutionService.ResolutionCallback() {
        @Override
        public void onPreChangeResolution(String newResolutionKey, boolean isSwitchNeedNewSession) {
            // A null key leaves both fps and the request parameter unchanged.
            if (newResolutionKey == null) {
                return;
            }
            Log.d(TAG, "switch to video size: " + newResolutionKey);
            // A key ending in "_60" gives 60; any other ending, such as "_30" or none, gives 30.
            fps = newResolutionKey.endsWith("_60") ? 60 : 30;
            // fps is updated whatever the flow type, but the request parameter is set only on a
            // VideoPreviewFlowImpl.
            Mode.CaptureFlow replaceFlow = mode.getPreviewFlow();
            if (replaceFlow instanceof VideoPreviewFlowImpl) {
                Log.d(TAG, "CaptureRequestEx.HUAWEI_HIGH_VIDEO_FPS: " + fps);
                replaceFlow.setParameter(CaptureRequestEx.HUAWEI_HIGH_VIDEO_FPS, fps);
            }
        }

        // Nothing is done after the change, because fps was already applied before it.
        @Override
        public void onPostChangeResolution(String newResolutionKey, boolean isSwitchNeedNewSession) {
        }

        @Override
        public void onRestartFirstPreviewArrived(boolean isFirstFrameRestart) {
        }
    };
}
