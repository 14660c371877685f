/*
 * Monitors camera operations for performance and fault reporting by hooking the mode's capture
 * flow and the focus, camera-switch and mode-switch services, and forwarding start/end events to
 * CameraPerformanceRadar. Timeouts work by posting a TimeoutRadarCallback runnable with a delay on
 * a main-looper Handler and removing it when the matching completion, failure or abort arrives; a
 * runnable left in place runs when its delay expires. init registers the service callbacks, attach
 * chooses capture callbacks from the capture flow's concrete type, and detach cancels pending
 * timeouts. The focus and capture callbacks share isOnFocusing and isCapturePreHandleing under the
 * instance lock, so the focus timeout is armed only while a focus overlaps capture preparation.
 */
package com.huawei.camera2.function.radar;

import android.graphics.Point;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.huawei.camera2.api.internal.BurstFlowImpl;
import com.huawei.camera2.api.internal.CaptureFlowImpl;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.service.CameraSwitchService;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.platform.service.ModeSwitchService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.modebase.Recorder;
import com.huawei.camera2.postprocess.PostCamera2;
import com.huawei.camera2.utils.CameraPerformanceRadar;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.radar.CameraBusinessMonitor;
import com.huawei.camera2.utils.radar.CameraBusinessRadar;

import org.osgi.framework.BundleContext;

/**
 * RadarExtension dfx module.
 */

public class RadarExtension extends FunctionBase {
    /**
     * Static, so it is shared by every instance; set when a tap-to-focus starts and cleared when
     * that focus locks, so a TAF end is reported only after a tap that reported a TAF start.
     */
    private static boolean isTouchFocus = false;

    private ModeSwitchService mModeSwitchService = null;
    private FocusService focusService;
    private CameraSwitchService cameraSwitchService;
    private StorageService storageService;

    /**
     * Every timeout runnable is posted here, so it runs on the main thread; passing the same
     * runnable instance to removeCallbacks cancels its pending posts.
     */
    private Handler radarHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as fields because the exact instance given to postDelayed must be given again to
     * removeCallbacks; the capture and burst callbacks share report codes and differ only in
     * message.
     */
    private CameraBusinessRadar.TimeoutRadarCallback captureTimeoutCb = new CameraBusinessRadar.TimeoutRadarCallback("103", "1107", "SS2011", "Capture time too long!");
    private CameraBusinessRadar.TimeoutRadarCallback burstTimeoutCb = new CameraBusinessRadar.TimeoutRadarCallback("103", "1107", "SS2011", "Burst time too long!");
    private CameraBusinessRadar.TimeoutRadarCallback focusTimeoutCb = new CameraBusinessRadar.TimeoutRadarCallback("103", "1108", "SS2003", "Focus time too long!");

    /**
     * True from capture prepare until capture start or cancel, while isOnFocusing is true from
     * focus start until focused; both are read and written under the RadarExtension lock, and
     * whichever becomes true second posts the focus timeout.
     */
    private boolean isCapturePreHandleing = false;
    private boolean isOnFocusing = false;

    private CameraCharacteristicsExceptionDetector mCameraCharacteristicsExceptionDetector;
    private boolean isFirstTimeDetectException = true;

    /**
     * Static and registered only on burst flows, where it brackets the burst for performance
     * reporting.
     */
    private static final Mode.CaptureFlow.CaptureCountStatisticsCallback burstCaptureCountCallback =
            new Mode.CaptureFlow.CaptureCountStatisticsCallback() {
                @Override
                public void onCaptureCountProbeCompleted() {
                    CameraPerformanceRadar.reportBurstCaptureEnd();
                }

                @Override
                public void onCaptureCountProbeStarted() {
                    CameraPerformanceRadar.reportBurstCaptureStart();
                }
            };

    /**
     * Registered only when the capture flow is a Recorder, so process start and completion bracket
     * one video recording.
     */
    private static Mode.CaptureFlow.CaptureProcessCallback videoRecordingProcessCallback = new CameraCaptureProcessCallback() {
        @Override
        public void onCaptureProcessCompleted(CaptureParameter parameters, TotalCaptureResult result) {
            super.onCaptureProcessCompleted(parameters, result);
            Log.d("radarExtension", "video recording end");
            CameraPerformanceRadar.reportVideoRecrodingEnd();
        }

        @Override
        public void onCaptureProcessStarted(Mode.UserEventType type) {
            super.onCaptureProcessStarted(type);
            Log.d("radarExtension", "video recording begin");
            CameraPerformanceRadar.reportVideoRecordingStart();
        }
    };

    /**
     * onStart and onEnterMeteringSeparate enter focus mode and onFocused leaves it; the other
     * callbacks are ignored.
     */
    private FocusService.FocusStateCallback touchFocusStateCallback = new FocusService.FocusStateCallback() {
        @Override
        public void onFocusModeChanged(FocusService.FocusMode focusMode) {
        }

        @Override
        public void onUnLocked() {
        }

        @Override
        public void onManualFocusDistanceChanged(float focusDistance) {
        }

        @Override
        public boolean onFocused(boolean lockFocus, boolean newScanPosition) {
            Log.d("radarExtension", "touch focus  end");
            // Needs lockFocus as well: a focused callback without a lock still leaves focus mode
            // but keeps isTouchFocus set and reports no TAF end.
            if (isTouchFocus && lockFocus) {
                isTouchFocus = false;
                CameraPerformanceRadar.reportTAFEnd();
            }
            exitFocusMode();
            return false;
        }

        @Override
        public void onStart(Point centerPoint, boolean tapToFocus) {
            Log.d("radarExtension", "touch focus begin");
            // A focus start that is not a tap still enters focus mode for the timeout logic, but
            // starts no TAF measurement.
            if (tapToFocus) {
                isTouchFocus = true;
                CameraPerformanceRadar.reportTAFStart();
            }
            enterFocusMode();
        }

        @Override
        public void onEnterMeteringSeparate(boolean spotMeteringMode) {
            Log.d("radarExtension", "touch focus onEnterMeteringSeparate");
            enterFocusMode();
        }

        // Idempotent while focusing, so at most one focus timeout is posted from here; for example
        // onStart followed by onEnterMeteringSeparate finds isOnFocusing already true and does
        // nothing the second time.
        private void enterFocusMode() {
            Log.d("radarExtension", "enterFocusMode. isOnFocusing:" + isOnFocusing);
            synchronized (RadarExtension.this) {
                if (!isOnFocusing) {
                    isOnFocusing = true;
                    // If capture preparation has not begun yet, nothing is posted now;
                    // onCaptureProcessPrepare posts the timeout later when it finds isOnFocusing
                    // true.
                    if (isCapturePreHandleing) {
                        Log.d("radarExtension", "focus on start to post timeout handle");
                        radarHandler.postDelayed(focusTimeoutCb, 10000);
                    }
                }
            }
        }

        // Clears the flag once; the timeout is removed only when capture preparation is active,
        // the only state in which it can have been posted.
        private void exitFocusMode() {
            Log.d("radarExtension", "exitFocusMode. isOnFocusing:" + isOnFocusing);
            synchronized (RadarExtension.this) {
                if (isOnFocusing) {
                    isOnFocusing = false;
                    if (isCapturePreHandleing) {
                        radarHandler.removeCallbacks(focusTimeoutCb);
                    }
                }
            }
        }
    };

    /**
     * Used for single-capture flows; an aborted sequence brings no completion, so the capture
     * timeout is cancelled here and the abort is reported to both the monitor and the radar.
     */
    private CameraCaptureSession.CaptureCallback captureSessionCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
            radarHandler.removeCallbacks(captureTimeoutCb);
            // The reason text comes from captureNoResponseReasonMap using the same code string as
            // the radar record below.
            CameraBusinessMonitor.reportCaptureNoResponseEvent(CameraBusinessMonitor.captureNoResponseReasonMap.get("SS2010"),
                    "capture aborted");
            CameraBusinessRadar.saveRadarWithLog("100", "1108", "SS2010", 65,
                    "capture aborted");
        }
    };

    /**
     * Follows one single-capture lifecycle: prepare, then either prepare failed, canceled, or
     * started followed by completed or failed.
     */
    private CameraCaptureProcessCallback captureProcessCallback = new CameraCaptureProcessCallback() {
        @Override
        public void onCaptureProcessStarted(Mode.UserEventType type) {
            super.onCaptureProcessStarted(type);
            Log.d("radarExtension", "capture  begin");
            CameraPerformanceRadar.reportCaptureStart();
            // Starting the capture ends the pre-handling phase, so a pending focus timeout is
            // cancelled under the same lock that guards the flags.
            synchronized (RadarExtension.this) {
                isCapturePreHandleing = false;
                radarHandler.removeCallbacks(focusTimeoutCb);
            }
            // Posted outside the lock; if no completion, failure or abort removes it within 20000
            // ms, captureTimeoutCb runs and reports the overlong capture.
            radarHandler.postDelayed(captureTimeoutCb, 20000);
        }

        @Override
        public void onCaptureProcessCompleted(CaptureParameter parameters, TotalCaptureResult result) {
            super.onCaptureProcessCompleted(parameters, result);
            Log.d("radarExtension", "capture  end");
            CameraPerformanceRadar.reportCaptureEnd();
            radarHandler.removeCallbacks(captureTimeoutCb);
        }

        @Override
        public void onCaptureProcessPrepare() {
            Log.d("radarExtension", "RadarExtension onCaptureProcessPrepare");
            synchronized (RadarExtension.this) {
                // Mirrors enterFocusMode: if a focus is already in progress when preparation
                // starts, the 10000 ms focus timeout is armed here instead.
                isCapturePreHandleing = true;
                if (isOnFocusing) {
                    radarHandler.postDelayed(focusTimeoutCb, 10000);
                }
            }
        }

        @Override
        public void onCaptureProcessPrepareFailed() {
            Log.d("radarExtension", "RadarExtension onCaptureProcessPrepareFailed");
            // Reports only when the available snapshot count is zero or negative; any other
            // prepare failure is only logged.
            if (PostCamera2.getAvailableSnapshotNum() <= 0) {
                CameraBusinessMonitor.reportCaptureNoResponseEvent(CameraBusinessMonitor.captureNoResponseReasonMap.get("SS2004"),
                        "capture prepare failed, available snapshot number error");
                CameraBusinessRadar.saveRadarWithLog("103", "1108", "SS2004", 65,
                        "capture prepare failed");
            }
        }

        @Override
        public void onCaptureProcessCanceled() {
            Log.d("radarExtension", "RadarExtension onCaptureProcessCanceled");
            // Like a capture start, cancelling ends pre-handling and drops the focus timeout, but
            // no capture timeout is armed.
            synchronized (RadarExtension.this) {
                isCapturePreHandleing = false;
                radarHandler.removeCallbacks(focusTimeoutCb);
            }
        }

        @Override
        public void onCaptureProcessFailed(CaptureFailure failure) {
            // The capture timeout is removed first, so a failed capture is reported through this
            // path rather than by the timeout; a null failure and a non-null one go under
            // different codes, and only the non-null case includes its reason.
            radarHandler.removeCallbacks(captureTimeoutCb);
            if (null == failure) {
                CameraBusinessMonitor.reportCaptureNoResponseEvent(CameraBusinessMonitor.captureNoResponseReasonMap.get("SS2007"),
                        "capture capture call failed");
                CameraBusinessRadar.saveRadarWithLog("103", "1108", "SS2007", 65,
                        "capture capture call failed.");
            } else {
                CameraBusinessMonitor.reportCaptureNoResponseEvent(CameraBusinessMonitor.captureNoResponseReasonMap.get("SS2009"),
                        "camera device capture capture failed (" + failure.getReason() + ").");
                CameraBusinessRadar.saveRadarWithLog("103", "1108", "SS2009", 65,
                        "camera device capture capture failed (" + failure.getReason() + ").");
            }
        }
    };

    /**
     * Only the start is overridden to arm the burst timeout; disarming is left to
     * burstSessionCallback.
     */
    private CameraCaptureProcessCallback burstCaptureProcessCallback = new CameraCaptureProcessCallback() {

        @Override
        public void onCaptureProcessStarted(Mode.UserEventType type) {
            super.onCaptureProcessStarted(type);
            Log.d("radarExtension", "burst capture  begin");
            radarHandler.postDelayed(burstTimeoutCb, 20000);
        }
    };

    private CameraCaptureSession.CaptureCallback burstSessionCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            Log.d("radarExtension", "burst capture onCaptureCompleted");
            // Any of the four callbacks here removes the timeout, so the first completed or failed
            // frame disarms it; the 20000 ms limit covers the wait up to that first result, and
            // later removals do nothing.
            radarHandler.removeCallbacks(burstTimeoutCb);
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            Log.d("radarExtension", "burst capture onCaptureSequenceCompleted");
            radarHandler.removeCallbacks(burstTimeoutCb);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, android.hardware.camera2.CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            Log.d("radarExtension", "burst capture onCaptureFailed");
            radarHandler.removeCallbacks(burstTimeoutCb);
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
            Log.d("radarExtension", "burst capture onCaptureSequenceAborted");
            radarHandler.removeCallbacks(burstTimeoutCb);
            CameraBusinessMonitor.reportCaptureNoResponseEvent(CameraBusinessMonitor.captureNoResponseReasonMap.get("SS2010"),
                    "burst capture aborted");
            CameraBusinessRadar.saveRadarWithLog("100", "1108", "SS2010", 65,
                    "burst capture aborted");
        }
    };

    /**
     * Static; forwards switch begin and end with the target camera id so the radar can time the
     * switch.
     */
    private static CameraSwitchService.CameraSwitchCallback cameraSwitchCallback = new CameraSwitchService.CameraSwitchCallback() {
        @Override
        public void onCameraSwitchBegin(String toCameraId) {
            Log.d("radarExtension", "camera switch begin");
            CameraPerformanceRadar.reportSwitchCameraStart(toCameraId);
        }

        @Override
        public void onCameraSwitchEnd(String toCameraId) {
            Log.d("radarExtension", "camera switch end");
            CameraPerformanceRadar.reportSwitchCameraEnd(toCameraId);
        }
    };

    /**
     * Only the begin event is used, recording the mode being left as the capture mode name; the
     * end event is ignored.
     */
    private static ModeSwitchService.ModeSwitchCallback modeSwitchCallback = new ModeSwitchService.ModeSwitchCallback() {
        @Override
        public void onSwitchModeBegin(String toMode, String fromMode) {
            CameraPerformanceRadar.setCaptureModeName(fromMode);
        }

        @Override
        public void onSwitchModeEnd() {

        }
    };

    /**
     * The constructor of RadarExtension.
     *
     * @param context       the context of this function
     * @param configuration configuration of this function
     */
    public RadarExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    /**
     * override the attach method to register CaptureProcessCallback and CaptureCallback on the capture flow,
     * and check the camera characteristics once.
     *
     * @param mode the current mode
     */
    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        Log.i("radarExtension", "attached ");
        // A null capture flow returns early, which also skips the characteristics check below.
        Mode.CaptureFlow captureFlow = mode.getCaptureFlow();
        if (captureFlow == null) {
            return;
        }
        // The first matching type wins, so a flow receives only one set of callbacks; a flow
        // matching none of these types receives none but still goes on to the characteristics
        // check.
        if (captureFlow instanceof Recorder) {
            Log.i("radarExtension", "add videoRecordingProcessCallback");
            captureFlow.addCaptureProcessCallback(videoRecordingProcessCallback);
        } else if (captureFlow instanceof BurstFlowImpl) {
            Log.i("radarExtension", "add burstCaptureProcessCallback");
            captureFlow.addCaptureCountStatisticsCallback(burstCaptureCountCallback);
            captureFlow.addCaptureCallback(burstSessionCallback);
            captureFlow.addCaptureProcessCallback(burstCaptureProcessCallback);
        } else if (captureFlow instanceof CaptureFlowImpl) {
            Log.i("radarExtension", "add captureProcessCallback");
            captureFlow.addCaptureProcessCallback(captureProcessCallback);
            captureFlow.addCaptureCallback(captureSessionCallback);
        }
        // When the current camera type equals 1 the check is skipped for this attach and
        // isFirstTimeDetectException stays true, so a later attach can still run it.
        if (null != cameraService && 1 == CameraUtil.getCurrentCameraType(cameraService.getCameraCharacteristics())) {
            return ;
        }

        // The flag is cleared before detection, so detection is attempted at most once per
        // instance, even when the characteristics are null and no detector is built.
        if (isFirstTimeDetectException) {
            Log.d("radarExtension", "isFirstTimeDetectException: " + isFirstTimeDetectException);
            isFirstTimeDetectException = false;
            if (null != cameraService && null != cameraService.getCameraCharacteristics()) {
                mCameraCharacteristicsExceptionDetector = new CameraCharacteristicsExceptionDetector(cameraService.getCameraCharacteristics());
            }
            if (null != mCameraCharacteristicsExceptionDetector) {
                mCameraCharacteristicsExceptionDetector.detectCaringCameraCharacteristics();
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * override the detach method to remove all pending timeout callbacks.
     */
    @Override
    public void detach() {
        Log.i("radarExtension", "detached ");
        // Removes all three pending timeouts so none of them runs after the function is detached
        // from its mode.
        radarHandler.removeCallbacks(focusTimeoutCb);
        radarHandler.removeCallbacks(captureTimeoutCb);
        radarHandler.removeCallbacks(burstTimeoutCb);
        super.detach();
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        Log.d("radarExtension", "RadarExtension init");
        // Each service is looked up separately and its callback is registered only when the
        // service is available.
        PlatformService dataService = environment.get(PlatformService.class);
        mModeSwitchService = dataService.getService(ModeSwitchService.class);
        if (mModeSwitchService != null) {
            com.huawei.camera2.utils.Log.d("radarExtension", " getModeChangedService !");
            mModeSwitchService.addModeSwitchCallback(modeSwitchCallback);
        }

        focusService = dataService.getService(FocusService.class);
        if (focusService != null) {
            Log.d("radarExtension", "FocusService addStageCallback");
            focusService.addStateCallback(touchFocusStateCallback);
        }

        cameraSwitchService = dataService.getService(CameraSwitchService.class);
        if (cameraSwitchService != null) {
            Log.d("radarExtension", "CameraSwitchService addCameraSwitchCallback");
            cameraSwitchService.addCameraSwitchCallback(cameraSwitchCallback);
        }

        storageService = dataService.getService(StorageService.class);
        // Passed to the monitor unconditionally, so a missing StorageService is handed on as null.
        CameraBusinessMonitor.setStorageService(storageService);
    }

}
