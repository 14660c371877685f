/*
 * Watches preview capture results for a thermal state and an ISO state, and switches the camera
 * from dual to single sensor by writing 0 to the dual sensor mode key on both the preview and
 * capture flows. The switch is wanted only when the thermal state is 1 and the ISO state is below
 * a configured threshold. Focus and capture-process callbacks keep busy flags. While any flag is
 * set, the switch waits, either on a pending flag that is acted on once focus or capture ends, or
 * by the runnable reposting itself every 500 ms. Results are ignored until enough seconds have
 * passed since resume, and while the current resolution is one of the super-resolution sizes read
 * when the camera opens. attach resets all state, so the switch is made at most once per attach.
 */
package com.huawei.camera2.function.overhot;

import android.graphics.Point;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.platform.service.ResolutionService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;
import com.huawei.camera2ex.CaptureResultEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * OverHotExtension for switch dual to single camera
 *
 */
public class OverHotExtension extends FunctionBase {
    private static final String TAG = "osgi NCAM_" + OverHotExtension.class.getSimpleName();
    /**
     * Read once at class load; checkNeedChange acts only when currentIsoValue is strictly below
     * this value.
     */
    private static final int ISO_THRESHOLD = CustomConfigurationUtil.getCustOverHotIsoThreshold();
    /**
     * A count of whole seconds, compared with the seconds elapsed since resume in
     * elapsedAvalilable.
     */
    private static final int ELAPSED_THRESHOLD = CustomConfigurationUtil.getCustOverHotElapsedThreshold();
    /**
     * The last thermal state seen; 1 is the only value that checkNeedChange acts on.
     */
    private int currentHotStatus = 0;
    /**
     * Stays -1 while results carry no ISO state, and -1 counts as below any threshold of 0 or
     * more.
     */
    private int currentIsoValue = -1;
    /**
     * Set by the resolution callback, or fetched on demand in resolutionAvailable; it is null
     * until one of these runs.
     */
    private Size currentResolution;
    private boolean isPrepareCapture = false;
    private boolean isCapturing = false;
    private boolean isFocusing = false;
    /**
     * Set when a switch was wanted while busy; checkNeedChangeDual2Single consumes it once focus
     * or capture ends.
     */
    private boolean needDelayChangeDual2Single = false;
    /**
     * Becomes true after the sensor mode is written and blocks further writes until attach resets
     * it.
     */
    private boolean change2Single = false;

    /**
     * Bound to the main looper, so doChange runs on the main thread whichever thread delivers the
     * capture results.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filled from width and height pairs in onCameraOpened; when it is empty, resolutionAvailable
     * applies no filter.
     */
    private List<Size> superResolutions = new ArrayList<>();

    public OverHotExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    /**
     * A single shared instance, so removeCallbacks in changeDual2Single and in detach can cancel
     * any pending run.
     */
    private Runnable dual2SingleRunnable = new Runnable() {
        @Override
        public void run() {
            doChange();
        }
    };

    /**
     * Removing before posting keeps at most one run pending, even though checkNeedChange can call
     * this on every qualifying frame; a delay of 0 still runs later on the main loop, not inline.
     */
    private void changeDual2Single(long delay) {
        handler.removeCallbacks(dual2SingleRunnable);
        handler.postDelayed(dual2SingleRunnable, delay);
    }

    private void checkNeedChange() {
        // Example: with ISO_THRESHOLD at 400, a frame with thermal state 1 and ISO 200 qualifies,
        // while ISO 400 or a thermal state of 0 does not.
        if (currentHotStatus == 1 && (currentIsoValue < ISO_THRESHOLD)) {
            Log.i(TAG, "currentHotStatus: " + currentHotStatus + " currentIsoValue: " + currentIsoValue);
            // While focusing or capturing, only the pending flag is set, and the callbacks that
            // clear those states post the change later.
            if (!isCapturing && !isPrepareCapture && !isFocusing) {
                changeDual2Single(0);
            } else {
                needDelayChangeDual2Single = true;
            }
        }
    }

    private void checkNeedChangeDual2Single() {
        // Called when a focus or capture ends, even if another busy flag is still set; in that
        // case doChange sees the flag and retries.
        if (needDelayChangeDual2Single) {
            changeDual2Single(0);
            needDelayChangeDual2Single = false;
        }
    }

    private void doChange() {
        // Busy state is checked again because it can change between posting and running; the
        // runnable reposts itself at 500 ms intervals until all three flags are clear.
        if (isCapturing || isPrepareCapture || isFocusing) {
            Log.w(TAG, "doChange return because isCapturing : " + isCapturing +
                    " isFocusing : " + isFocusing + " isPrepareCapture : " + isPrepareCapture);
            changeDual2Single(500);
            return;
        }
        // Checked after the busy test, so a repost that is already queued ends here once the
        // switch has been made.
        if (change2Single) {
            return;
        }
        // change dual 2 single camera
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_DUAL_SENSOR_MODE, (byte) 0);
        mode.getPreviewFlow().capture(null);
        Log.d(TAG, "SetParameter key=" + CaptureRequestEx.HUAWEI_DUAL_SENSOR_MODE + " value=" + 0);
        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_DUAL_SENSOR_MODE, (byte) 0);
        change2Single = true;
    }

    private boolean elapsedAvalilable() {
        // Integer division truncates to whole seconds: 2999 ms gives 2, so a threshold of 3 is
        // reached only at 3000 ms.
        long curElapsed = (System.currentTimeMillis() - Util.getResumeTime()) / 1000;
        return curElapsed >= ELAPSED_THRESHOLD;
    }

    private void handleIso(CaptureResult result) {
        // An absent key leaves the previous ISO value in place.
        Integer isoState = result.get(CaptureResultEx.HUAWEI_ISO_STATE);
        if (isoState == null) {
            return;
        }
        if (currentIsoValue == isoState) {
            return;
        }
        currentIsoValue = isoState;
    }

    private void handleOverHot(CaptureResult result) {
        Integer hotState = null;
        // An IllegalArgumentException from the lookup is treated like an absent value and keeps
        // the previous thermal state.
        try {
            hotState = result.get(CaptureResultEx.HUAWEI_THERMAL_DUAL_TO_SINGLE);
        } catch (IllegalArgumentException e) {
            hotState = null;
        }
        if (hotState == null) {
            return;
        }
        if (currentHotStatus == hotState) {
            return;
        }
        currentHotStatus = hotState;
    }

    /**
     * Both states are updated before the check, so one result that carries both values can trigger
     * the switch by itself.
     */
    private void processCaptureResult(CaptureResult result) {
        if (result == null) {
            return;
        }
        if (!elapsedAvalilable()) {
            return;
        }
        if (!resolutionAvailable()) {
            return;
        }

        handleIso(result);
        handleOverHot(result);
        checkNeedChange();
    }

    private FocusService.FocusStateCallback focusStateCallback = new FocusService.FocusStateCallback() {

        @Override
        public void onUnLocked() {

        }

        @Override
        public void onStart(Point point, boolean focusFromTouch) {
            // Marks focus as busy from the moment it starts until onFocused, which blocks or
            // defers the switch.
            isFocusing = true;
        }

        @Override
        public boolean onFocused(boolean autoFocusState, boolean focusFromTouch) {
            isFocusing = false;
            checkNeedChangeDual2Single();
            return false;
        }

        @Override
        public void onFocusModeChanged(FocusService.FocusMode focusMode) {

        }

        @Override
        public void onEnterMeteringSeparate(boolean isSeparate) {

        }

        @Override
        public void onManualFocusDistanceChanged(float distance) {

        }
    };

    private ResolutionService.ResolutionCallback mResolutionCallback = new ResolutionService.ResolutionCallback() {
        @Override
        public void onPreChangeResolution(String currentResolution, boolean isCancel) {
        }

        @Override
        public void onPostChangeResolution(String currentResolution, boolean isCancel) {
            Log.i(TAG, "Current Resolution = " + currentResolution);
            // Caches the new size for resolutionAvailable, so later frames skip the service
            // lookup.
            OverHotExtension.this.currentResolution = Util.convertStringToSize(currentResolution);
        }

        @Override
        public void onRestartFirstPreviewArrived(boolean isRestartSurface) {
        }
    };

    @Override
    public void attach(Mode mode) {
        // Every flag is reset per mode, so a new attach can switch again even after an earlier
        // switch.
        super.attach(mode);
        currentHotStatus = 0;
        currentIsoValue = -1;
        isPrepareCapture = false;
        isCapturing = false;
        isFocusing = false;
        needDelayChangeDual2Single = false;
        change2Single = false;
        // Preview results are the only input that drives the thermal and ISO checks.
        mode.getPreviewFlow().addCaptureCallback(new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                    TotalCaptureResult result) {
                processCaptureResult(result);
            }
        });
        // Prepare sets isPrepareCapture and started sets isCapturing; completed and failed clear
        // both, while canceled clears only the prepare flag.
        mode.getCaptureFlow().addCaptureProcessCallback(new Mode.CaptureFlow.CaptureProcessCallback() {
            @Override
            public void onCaptureProcessCanceled() {
                isPrepareCapture = false;
                checkNeedChangeDual2Single();
            }

            @Override
            public void onCaptureProcessCompleted(CaptureParameter parameter, TotalCaptureResult result) {
                isCapturing = false;
                isPrepareCapture = false;
                checkNeedChangeDual2Single();
            }

            @Override
            public void onCaptureProcessFailed(CaptureFailure failure) {
                isCapturing = false;
                isPrepareCapture = false;
                checkNeedChangeDual2Single();
            }

            @Override
            public void onCapturePostProcessCompleted() {

            }

            @Override
            public void onCapturePostProcessCanceled() {

            }

            @Override
            public void onCaptureProcessStarted(Mode.UserEventType userEventType) {
                isCapturing = true;
            }

            @Override
            public void onCaptureProcessPrepareFailed() {

            }

            @Override
            public void onCaptureProcessPrepare() {
                isPrepareCapture = true;
            }
        });
    }

    @Override
    public void detach() {
        // Only the pending runnable is cancelled; the flags keep their values until the next
        // attach.
        handler.removeCallbacks(dual2SingleRunnable);
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        // Without a platformService no callbacks are registered, so isFocusing never becomes true
        // and the resolution is never pushed.
        if (platformService == null) {
            return;
        }
        ResolutionService resolutionService = platformService.getService(ResolutionService.class);
        if (resolutionService != null) {
            resolutionService.addResolutionCallback(mResolutionCallback);
        }

        FocusService focusService = platformService.getService(FocusService.class);
        if (focusService != null) {
            focusService.addStateCallback(focusStateCallback);
        }
    }

    /**
     * Returns false only when the current size is in the super list; an empty list returns true
     * without a lookup, and a size that stays null is never contained, so the result is also true.
     */
    private boolean resolutionAvailable() {
        if (superResolutions.isEmpty()) {
            return true;
        }
        if (currentResolution == null && platformService != null) {
            ResolutionService resolutionService = platformService.getService(ResolutionService.class);
            String resolution = resolutionService.getCurrentResolution();
            if (resolution != null) {
                currentResolution = Util.convertStringToSize(resolution);
            }
        }
        if (superResolutions.contains(currentResolution)) {
            return false;
        }
        return true;
    }


    @Override
    public void destroy() {
        super.destroy();
        if (platformService != null) {
            ResolutionService resolutionService = platformService.getService(ResolutionService.class);
            if (resolutionService != null) {
                resolutionService.removeResolutionCallback(mResolutionCallback);
            }
            FocusService focusService = platformService.getService(FocusService.class);
            if (focusService != null) {
                focusService.removeStateCallback(focusStateCallback);
            }
        }
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics characteristics) {
        // Clearing first means that a missing or empty key leaves the filter off, rather than
        // keeping the previous camera's sizes.
        superResolutions.clear();
        int[] superSize = characteristics.get(CameraCharacteristicsEx.HUAWEI_SUPER_RESOLUTION_PICTURE_SIZE);
        Log.d(TAG, "Get " + CameraCharacteristicsEx.HUAWEI_SUPER_RESOLUTION_PICTURE_SIZE.getName() + " : " + Arrays.toString(superSize));
        if (superSize == null || superSize.length <= 0) {
            Log.w(TAG, "Error translating " + CameraCharacteristicsEx.HUAWEI_SENCONDARY_SENSOR_SUPPORTED_SIZE.getName() + " : " + Arrays.toString(superSize));
            return;
        }
        // The array is read as flat width and height pairs: {4000, 3000, 8000, 6000} gives
        // 4000x3000 and 8000x6000, and an odd trailing element is dropped by the division by 2.
        for (int i = 0; i < superSize.length / 2; i++) {
            Size result = new Size(superSize[i * 2], superSize[1 + i * 2]);
            superResolutions.add(result);
        }
    }
}
