/*
 * Wraps an ExposureOperationImpl, forwarding range, region and characteristics calls to it and
 * driving the exposure indicator view. It can also run an auto-exposure precapture sequence before
 * still captures. setMode wires everything: it hands the mode to the operation and binds a
 * MeteringService executor. When precapture handling is enabled, it also registers a preview
 * result callback and a precapture handler. The handler stores the pipeline's promise and arms a 2
 * second timeout. Preview results then drive a three-state machine that eventually calls done on
 * the promise, or the timeout does. The promise, the state and the last seen AE values are shared
 * between the result callback, the handler and the timeout runnable.
 */
package com.huawei.camera2.function.focus.operation.exposure;

import android.graphics.Point;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.MeteringService;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.function.focus.RegionCalculator;
import com.huawei.camera2.function.focus.operation.ManualOperator;
import com.huawei.camera2.function.focus.operation.ParameterSetter;
import com.huawei.camera2.function.focus.ui.Indicator;

public class ExposureOperatorImpl implements ManualOperator<Float>, ParameterSetter {
    private static final String TAG = ExposureOperatorImpl.class.getSimpleName();
    /**
     * Holds the region and compensation logic; the same instance is also given to the indicator.
     */
    private ExposureOperationImpl exposureOperation;
    private final boolean isNeedHandlePreCapture;
    /**
     * Bound to the main looper, so the precapture timeout always runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Indicator indicator;
    /**
     * Last AE mode and flash mode seen in preview results, -1 until a result reports them; state 0
     * reads them to detect flash and torch.
     */
    private int lastAeMode;
    private int lastFlashMode;
    /**
     * Used only to log AE state changes once per state and sequence.
     */
    private int lastAeState = -1;
    private int lastSequenceId = -1;
    /**
     * Sequence id of the last trigger capture; preview results with an id at or above it count as
     * responses to the trigger.
     */
    private int lastTriggerSequenceId;
    /**
     * Cleared when a trigger is sent and set once a responding result arrives; state 1 ignores
     * results until then.
     */
    private boolean isTriggerResponded;
    /**
     * Precapture promise passed back to pipeline
     *  it is used to release the blocking of capture flow when done-invoking is called
     */
    public Promise preCapturePromise;
    /**
     * 0 evaluates the next result, 1 waits for a reply to the trigger, and 2 waits for AE to leave
     * the value 5.
     */
    private int preCaptureState;
    private Mode mode;

    private final PlatformService platformService;

    /**
     * Releases the stored promise and resets the state if the sequence has not finished within the
     * delay, so the capture flow is not blocked indefinitely.
     */
    private Runnable preCaptureTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            ExposureOperatorImpl.this.finishPreCapture();
            ExposureOperatorImpl.this.preCaptureState = 0;
        }
    };

    /**
     * @param indicator Exposure control view
     * @param isNeedHandlePreCapture Whether need to handle precapture request
     * @param needSetCompValue Whether need to set the exposure compensation value
     * @param platformService Camera2 platform service
     */
    public ExposureOperatorImpl(Indicator indicator, boolean isNeedHandlePreCapture, boolean needSetCompValue, PlatformService platformService) {
        // -1 marks unknown values; with lastTriggerSequenceId at -1, any result counts as a
        // response.
        this.lastFlashMode = -1;
        this.lastAeMode = -1;
        this.lastTriggerSequenceId = -1;
        this.indicator = indicator;
        this.isNeedHandlePreCapture = isNeedHandlePreCapture;
        this.platformService = platformService;
        this.exposureOperation = new ExposureOperationImpl(needSetCompValue);
        // The indicator acts on the same operation object, so its changes and this operator's
        // changes share one set of regions.
        this.indicator.setOperation(this.exposureOperation);
    }

    private void finishPreCapture() {
        // The timeout is removed first so it cannot fire after completion; nulling the promise
        // calls done at most once per promise and makes the result callback ignore later results.
        this.handler.removeCallbacks(this.preCaptureTimeoutRunnable);
        if (this.preCapturePromise != null) {
            this.preCapturePromise.done();
            this.preCapturePromise = null;
        }
    }

    /**
     * Runs on each preview result that carries an AE state while a promise is stored.
     */
    private void processPreCapture(int aeState, int sequenceId) {
        switch (this.preCaptureState) {
            case 0:
                boolean isFlashOn = false;
                // The pair AE mode 3 with flash mode 1 is treated as flash on, which forces a
                // trigger even when aeState is 2.
                if (this.lastAeMode == 3 && this.lastFlashMode == 1) {
                    isFlashOn = true;
                }
                boolean isFlashTorch = false;
                // The pair AE mode 1 with flash mode 2 is what the log calls torch, and it ends
                // precapture at once.
                if (this.lastAeMode == 1 && this.lastFlashMode == 2) {
                    isFlashTorch = true;
                }
                // For example, with no flash and aeState 2 the promise is released at once; with
                // aeState 1 a trigger is sent and the state moves to 1.
                if (isFlashTorch) {
                    Log.d(TAG, "is flash torch, finish pre capture");
                    this.finishPreCapture();
                } else if (isFlashOn || aeState != 2) {
                    sendAeTrigger(this.mode);
                } else {
                    Log.d(TAG, "is not flash on and last ae state: " + aeState + " finish pre capture");
                    this.finishPreCapture();
                }
                break;
            case 1:
                // Results that arrive before any result reaches the trigger's sequence id are only
                // logged.
                if (!this.isTriggerResponded) {
                    Log.d(TAG, "ignored state, current sequence id: " + sequenceId + " is smaller than last trigger sequence id: " + this.lastTriggerSequenceId);
                } else if (aeState == 5) {
                    this.preCaptureState = 2;
                    Log.d(TAG, "GOT PRECAPTURE, start waiting none precapture.");
                } else if (aeState == 2 || aeState == 4) {
                    this.preCaptureState = 0;
                    Log.d(TAG, "GOT CONVERGED, finsh precapture.");
                    this.finishPreCapture();
                }
                break;
            case 2:
                // Any result whose AE state is not 5 ends the sequence.
                if (aeState != 5) {
                    this.preCaptureState = 0;
                    Log.d(TAG, "GOT NONE PRECAPTURE, finsh precapture.");
                    this.finishPreCapture();
                    break;
                }
                break;
        }
    }

    private void sendAeTrigger(Mode mode) {
        // Sets the precapture trigger value 1 on the preview flow, then sends a single preview
        // capture to carry it.
        mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, Integer.valueOf(1));
        this.lastTriggerSequenceId = mode.getPreviewFlow().capture(null);
        // Reset after the capture is sent, so only results at or above the new trigger id set it
        // again.
        this.isTriggerResponded = false;
        Log.d(TAG, "start waiting converged. trigger sequence id: " + this.lastTriggerSequenceId);
        // Moves to state 1, so the next results are handled by the waiting branch.
        this.preCaptureState = 1;
    }

    @Override
    public void setMode(Mode mode) {
        this.mode = mode;
        this.exposureOperation.setMode(mode);
        // Routes MeteringService calls to exposureOperation.setMeteringMode, which also unlocks to
        // the default region.
        this.platformService.bindExecutor(MeteringService.class, new MeteringService() {
            @Override
            public boolean setMeteringMode(MeteringService.MeteringMode meteringMode) {
                return ExposureOperatorImpl.this.exposureOperation.setMeteringMode(meteringMode);
            }
        });
        // Without this flag no handler is registered, preCapturePromise is never set, and the
        // state machine never runs.
        if (this.isNeedHandlePreCapture) {
            mode.getPreviewFlow().addCaptureCallback(new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    // Results are ignored while no capture is waiting on a promise.
                    if (ExposureOperatorImpl.this.preCapturePromise == null) {
                        return;
                    }
                    Integer flashMode = (Integer) result.get(CaptureResult.FLASH_MODE);
                    if (flashMode != null) {
                        ExposureOperatorImpl.this.lastFlashMode = flashMode.intValue();
                    }
                    Integer aeMode = (Integer) result.get(CaptureResult.CONTROL_AE_MODE);
                    if (aeMode != null) {
                        ExposureOperatorImpl.this.lastAeMode = aeMode.intValue();
                    }
                    Integer aeState = (Integer) result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState != null) {
                        // Logs only when the AE state or sequence id changes from the last logged
                        // pair.
                        if (ExposureOperatorImpl.this.lastAeState != aeState.intValue() || ExposureOperatorImpl.this.lastSequenceId != result.getSequenceId()) {
                            ExposureOperatorImpl.this.lastAeState = aeState;
                            ExposureOperatorImpl.this.lastSequenceId = result.getSequenceId();
                            Log.d(ExposureOperatorImpl.TAG, "ae_state:" + ExposureOperatorImpl.this.lastAeState + " sequenceId: " + ExposureOperatorImpl.this.lastSequenceId + " ae_lock: " + result.get(CaptureResult.CONTROL_AE_LOCK));
                        }
                    }
                    // With lastTriggerSequenceId at -1, every result marks the trigger as
                    // responded.
                    if (result.getSequenceId() >= ExposureOperatorImpl.this.lastTriggerSequenceId) {
                        ExposureOperatorImpl.this.isTriggerResponded = true;
                    }
                    if (aeState != null) {
                        ExposureOperatorImpl.this.processPreCapture(aeState, result.getSequenceId());
                    }
                }
            });
            mode.getCaptureFlow().addPreCaptureHandler(new Mode.CaptureFlow.PreCaptureHandler() {
                @Override
                public int getRank() {
                    return 33;
                }

                @Override
                public void handle(CaptureParameter parameter, Promise preCapturePromise) {
                    // done is not called here; the preview result callback or the timeout calls it
                    // later. The next result is handled in the current state, normally 0.
                    ExposureOperatorImpl.this.preCapturePromise = preCapturePromise;
                    // Arms a 2000 ms timeout.
                    ExposureOperatorImpl.this.handler.postDelayed(ExposureOperatorImpl.this.preCaptureTimeoutRunnable, 2000);
                }
            });
        }
    }

    @Override
    public void showAssist(Point point) {
        this.indicator.show(point, false, false);
    }

    @Override
    public void resetAssist(long time) {
        this.indicator.reset(time);
    }

    @Override
    public void hideAssist(boolean keepExposure) {
        // Always hides the indicator; keepExposure true leaves the current AE region in place,
        // while false restores the default region immediately.
        this.indicator.hide(true, true);
        if (!keepExposure) {
            this.exposureOperation.unlock(FocusRegion.DefaultRegion, null, 0);
        }
    }

    @Override
    public void applyAssistFunction(Point point) {
        // A tap point becomes a metering region through RegionCalculator with a factor of 1.5 and
        // is locked with compensation 0. A null point restores the default region immediately.
        if (point != null) {
            this.exposureOperation.lock(null, RegionCalculator.calculateTapRegion(point, 1.5F), 0.0F, null);
        } else {
            this.exposureOperation.unlock(FocusRegion.DefaultRegion, null, 0);
        }
    }

    @Override
    public Range<Float> getRange() {
        return this.exposureOperation.getRange();
    }

    @Override
    public void unlock(FocusRegion regionToLock, MeteringRectangle regionToTrigger, long time) {
        this.exposureOperation.unlock(regionToLock, regionToTrigger, time);
    }

    @Override
    public void cancelUnlock() {
        this.exposureOperation.cancelUnlock();
    }

    @Override
    public void setCharacteristics(SilentCameraCharacteristics characteristics) {
        this.exposureOperation.setCharacteristics(characteristics);
    }

    @Override
    public int lock(FocusRegion regionToLock, MeteringRectangle regionToTrigger, Float value, Object backup) {
        // The backup argument is replaced with null.
        return this.exposureOperation.lock(regionToLock, regionToTrigger, value, null);
    }

    @Override
    public void destroy() {
        // Clears any pending delayed unlock and the precapture state; with the promise gone, the
        // result callback ignores further results.
        this.exposureOperation.cancelUnlock();
        this.preCaptureState = 0;
        this.preCapturePromise = null;
    }

    /**
     * The master-related controller callbacks do nothing in this operator.
     */
    @Override
    public void resetMaster(long time) {
    }

    @Override
    public void keepMaster() {
    }

    @Override
    public void hideMaster() {
    }
}
