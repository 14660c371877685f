/*
 * Runs camera focus for a mode by sending most focus requests to a swappable state object, backed
 * by one shared FocusOperationImpl that carries out lock, unlock and mode changes. Public entry
 * points take this object's monitor, log the current state's name and then delegate to
 * currentState. States move between each other through the inner StateController, whose
 * switchState pauses the old state before it resumes the new one. Preview capture results pass
 * through processCaptureResult into the AutoFocusNotifier, whose callbacks feed focus movement and
 * completion back into currentState. setMode must run before capture or metering separation, and
 * setStateCallback before any state callback fires, because both fields are used without null
 * checks.
 */
package com.huawei.camera2.function.focus.operation.focus;

import android.graphics.Point;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.VideoFlow;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.function.focus.OperatorControllerImpl;
import com.huawei.camera2.function.focus.StateController;
import com.huawei.camera2.function.focus.operation.ManualOperation;
import com.huawei.camera2.function.focus.operation.ManualOperator;
import com.huawei.camera2.function.focus.operation.ParameterSetter;
import com.huawei.camera2.function.focus.operation.focus.state.BaseState;
import com.huawei.camera2.function.focus.operation.focus.state.DefaultState;
import com.huawei.camera2.function.focus.operation.focus.state.FocusProperties;
import com.huawei.camera2.function.focus.ui.Indicator;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2ex.CaptureRequestEx;

/**
 * Serves as a manual operator over Float focus distances and as a parameter setter; the monitor on
 * this instance guards state, callbacks and the cached distance, which capture callbacks,
 * main-thread runnables and outside callers all touch.
 */
public class FocusOperatorImpl implements ManualOperator<Float>, ParameterSetter {
    private static final String TAG = FocusOperatorImpl.class.getSimpleName();
    /**
     * Receives each in-order preview result and reports focus move start, move stop and completion
     * to the callback built in the constructor; operationCallback also feeds it the requested AF
     * mode and trigger.
     */
    private final AutoFocusNotifier autoFocusNotifier;
    /**
     * Pending promise from the pre-capture handler; set in handle and released and cleared in
     * onPreCaptureFinish, so a non-null value means a capture is waiting on focus.
     */
    private Promise captureHandlerPromise;
    /**
     * Starts as a DefaultState and is replaced only through switchState.
     */
    private BaseState currentState;
    /**
     * Last LENS_FOCUS_DISTANCE read from a preview result; null before the first result, and a
     * result without that key overwrites it with null.
     */
    private Float focusDistance;
    /**
     * Last mode given to setFocusMode, stored even when the state rejects it; onFocused reads it
     * to decide whether to report the manual distance.
     */
    private FocusService.FocusMode focusMode;
    private final FocusOperationImpl focusOperationImpl;
    private FocusService.FocusStateCallback focusStateCallback;
    /**
     * Bound to the main looper so indicator resets triggered by capture-process callbacks run on
     * the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private final Indicator indicator;
    /**
     * True while focus is set not unlockable; resetIndicators then leaves the master indicator in
     * place but still resets the metering assist.
     */
    private boolean keepIndicatorWhenCapture;
    /**
     * Starts at -1 so the first result, whatever its frame number, passes the ordering check in
     * processCaptureResult.
     */
    private long lastFrameNumber = -1;
    private final ManualOperator meteringOperator;
    private Mode mode;
    /**
     * Set when MF is chosen before any distance is known; the next preview result carrying a
     * distance pushes it through setFocusDistance and clears the flag.
     */
    private boolean needNotifyFocusDistance;
    /**
     * Called by FocusOperationImpl when it changes AF mode, locks or unlocks, so the notifier can
     * read later results against what was requested.
     */
    private final FocusOperationImpl.OperationCallback operationCallback = new FocusOperationImpl.OperationCallback() {
        public void onFocusModeChanged(int afMode) {
            FocusOperatorImpl.this.autoFocusNotifier.setFocusMode(afMode);
        }

        public void onLock(int afTrigger) {
            // A trigger of -1 is not forwarded, leaving the notifier's trigger state as it was.
            if (afTrigger != -1) {
                FocusOperatorImpl.this.autoFocusNotifier.setTrigger(afTrigger, true);
            }
        }

        public void onUnlock(int afTrigger) {
            if (afTrigger != -1) {
                FocusOperatorImpl.this.autoFocusNotifier.setTrigger(afTrigger, false);
            }
            // Indicators are cleared at once, before the state reacts and before the client hears
            // of the unlock.
            FocusOperatorImpl.this.resetIndicators(0);
            String tag = FocusOperatorImpl.TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("FOCUS_STATE: ");
            stringBuilder.append(FocusOperatorImpl.this.currentState.getClass().getSimpleName());
            stringBuilder.append(" onUnlock()");
            Log.d(tag, stringBuilder.toString());
            FocusOperatorImpl.this.currentState.onUnlock();
            FocusOperatorImpl.this.focusStateCallback.onUnLocked();
        }
    };
    private final OperatorControllerImpl operatorController;
    /**
     * Handed to every state; it is how states change the metering mode, report to clients, release
     * a waiting capture and replace themselves.
     */
    private final StateController stateControllerImpl = new StateController() {
        // True from onStart sent to a touch callback until the matching onFocused, so a touch
        // callback set while focus is already running does not receive that earlier result.
        private boolean touchFocusCallbackStarted;

        public void onEnterMeteringSeparate(boolean enter) {
            if (enter) {
                // Both preview and capture flows get the same metering value, 3 on entry and 0 on
                // exit, so preview and stills stay in step; a preview capture follows each change,
                // and mode must already be set by setMode.
                FocusOperatorImpl.this.mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_METERING_MODE, Byte.valueOf((byte) 3));
                FocusOperatorImpl.this.mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_METERING_MODE, Byte.valueOf((byte) 3));
                FocusOperatorImpl.this.mode.getPreviewFlow().capture(null);
            } else {
                FocusOperatorImpl.this.mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_METERING_MODE, Byte.valueOf((byte) 0));
                FocusOperatorImpl.this.mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_METERING_MODE, Byte.valueOf((byte) 0));
                FocusOperatorImpl.this.mode.getPreviewFlow().capture(null);
            }
            FocusOperatorImpl.this.focusStateCallback.onEnterMeteringSeparate(enter);
        }

        // A touch callback takes precedence: when one is present the general state callback hears
        // nothing about the start of this focus run.
        public void onStart(Point point, boolean detected) {
            if (FocusOperatorImpl.this.touchFocusCallback != null) {
                this.touchFocusCallbackStarted = true;
                FocusOperatorImpl.this.touchFocusCallback.onStart(point, detected);
                return;
            }
            FocusOperatorImpl.this.focusStateCallback.onStart(point, detected);
        }

        // Delivers the result to the touch callback once and then clears it, so later results go
        // to the general callback; in MF with a known distance the general callback first gets
        // that distance, then the result.
        public boolean onFocused(boolean success, boolean keepMaster) {
            if (this.touchFocusCallbackStarted && FocusOperatorImpl.this.touchFocusCallback != null) {
                FocusOperatorImpl.this.touchFocusCallback.onFocused(success, keepMaster);
                FocusOperatorImpl.this.touchFocusCallback = null;
                this.touchFocusCallbackStarted = false;
                return true;
            } else if (FocusOperatorImpl.this.focusMode == FocusService.FocusMode.MF && FocusOperatorImpl.this.focusDistance != null) {
                FocusOperatorImpl.this.focusStateCallback.onManualFocusDistanceChanged(FocusOperatorImpl.this.focusDistance.floatValue());
                return FocusOperatorImpl.this.focusStateCallback.onFocused(success, keepMaster);
            } else {
                return FocusOperatorImpl.this.focusStateCallback.onFocused(success, keepMaster);
            }
        }

        public void onUnLocked() {
            FocusOperatorImpl.this.focusStateCallback.onUnLocked();
        }

        // Clearing the promise after done() makes repeated calls harmless: if the state reports
        // finish twice, only the first releases the capture.
        public void onPreCaptureFinish() {
            if (FocusOperatorImpl.this.captureHandlerPromise != null) {
                String tag = FocusOperatorImpl.TAG;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(FocusOperatorImpl.this.currentState.getClass().getSimpleName());
                stringBuilder.append(" on handle capture done");
                Log.d(tag, stringBuilder.toString());
                FocusOperatorImpl.this.captureHandlerPromise.done();
                FocusOperatorImpl.this.captureHandlerPromise = null;
            }
        }

        // The old state is paused before the field changes and the new one resumes afterwards, so
        // the old state no longer reacts once the new one starts.
        public void switchState(BaseState state) {
            String tag = FocusOperatorImpl.TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("switch state: ");
            stringBuilder.append(FocusOperatorImpl.this.currentState.getClass().getSimpleName());
            stringBuilder.append("==>");
            stringBuilder.append(state.getClass().getSimpleName());
            Log.d(tag, stringBuilder.toString());
            FocusOperatorImpl.this.currentState.onPause();
            FocusOperatorImpl.this.currentState = state;
            FocusOperatorImpl.this.currentState.onResume();
        }

        public void onFocusModeChanged(FocusService.FocusMode focusMode) {
            FocusOperatorImpl.this.focusStateCallback.onFocusModeChanged(focusMode);
        }

        public void onManualFocusDistanceChanged(float distance) {
            FocusOperatorImpl.this.focusStateCallback.onManualFocusDistanceChanged(distance);
        }
    };
    /**
     * One-shot callback stored by touchFocus; cleared after it receives onFocused.
     */
    private FocusService.FocusStateCallback touchFocusCallback;

    /**
     * The indicator gets the same FocusOperationImpl the states use, so UI actions and state
     * actions drive one operation; every state shares one FocusProperties built from the indicator
     * and metering operator.
     */
    public FocusOperatorImpl(Indicator indicator, ManualOperator meteringOperator, OperatorControllerImpl operatorController) {
        this.meteringOperator = meteringOperator;
        this.operatorController = operatorController;
        this.focusOperationImpl = new FocusOperationImpl(this.operationCallback);
        this.indicator = indicator;
        indicator.setOperation(this.focusOperationImpl);
        final FocusProperties properties = new FocusProperties(indicator, meteringOperator);
        this.currentState = new DefaultState(this.stateControllerImpl, this.focusOperationImpl, properties);
        this.autoFocusNotifier = new AutoFocusNotifier(new AutoFocusNotifier.AutoFocusStateCallback() {
            // Set on each completion and cleared at the next unfocused move stop, so the automatic
            // unlock below runs at most once per completion.
            boolean completed;

            public void onFocusMoveStart(MeteringRectangle region) {
                FocusOperatorImpl.this.currentState.onFocusMoveStart(region);
            }

            // Example: completed is true, isFocused is false and focus is not on a touched region,
            // so assist functions are reset and focus is unlocked with an empty region and no
            // delay; with isFocused true it returns early and completed stays true for a later
            // stop.
            public void onFocusMoveStop(boolean isFocused) {
                FocusOperatorImpl.this.currentState.onFocusMoveStop(isFocused);
                if (!this.completed || isFocused) {
                    return;
                }
                if (!properties.focusOnTouchedRegion) {
                    operatorController.applyAssistFunction(null);
                    meteringOperator.applyAssistFunction(null);
                    FocusOperatorImpl.this.currentState.unlockFocus(new MeteringRectangle(0, 0, 0, 0, 0), 0);
                }
                this.completed = false;
            }

            public void onFocusCompleted(boolean success) {
                String tag = FocusOperatorImpl.TAG;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("FOCUS_STATE: ");
                stringBuilder.append(FocusOperatorImpl.this.currentState.getClass().getSimpleName());
                stringBuilder.append(" onFocusCompleted: ");
                stringBuilder.append(success);
                Log.i(tag, stringBuilder.toString());
                FocusOperatorImpl.this.currentState.onFocusCompleted(success);
                this.completed = true;
            }
        });
    }

    /**
     * Registers a pre-capture handler, a preview result callback and a capture-process callback on
     * the given mode; called from setMode.
     */
    private void initCaptureHandler(Mode mode) {
        mode.getCaptureFlow().addPreCaptureHandler(new Mode.CaptureFlow.PreCaptureHandler() {
            // Sets this handler's position among the capture flow's other pre-capture handlers.
            public int getRank() {
                return 30;
            }

            // The promise is stored after lockFocus but before onHandleCapture, so a state that
            // finishes inside onHandleCapture finds it and releases the capture; the capture then
            // waits until onPreCaptureFinish is called.
            public void handle(CaptureParameter parameter, Promise promise) {
                synchronized (FocusOperatorImpl.this) {
                    String tag = FocusOperatorImpl.TAG;
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("FOCUS_STATE: ");
                    stringBuilder.append(FocusOperatorImpl.this.currentState.getClass().getSimpleName());
                    stringBuilder.append(" lockFocus()");
                    Log.d(tag, stringBuilder.toString());
                    FocusOperatorImpl.this.currentState.lockFocus();
                    FocusOperatorImpl.this.captureHandlerPromise = promise;
                    tag = FocusOperatorImpl.TAG;
                    stringBuilder = new StringBuilder();
                    stringBuilder.append("FOCUS_STATE: ");
                    stringBuilder.append(FocusOperatorImpl.this.currentState.getClass().getSimpleName());
                    stringBuilder.append(" onHandleCapture()");
                    Log.d(tag, stringBuilder.toString());
                    FocusOperatorImpl.this.currentState.onHandleCapture();
                }
            }
        });
        mode.getPreviewFlow().addCaptureCallback(new CaptureCallback() {
            // Example: setFocusMode(MF) ran with no distance known, so the flag is set; the first
            // result with a distance of 0.5 calls setFocusDistance(0.5) and clears the flag, and
            // then the result still goes to AF processing.
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                synchronized (FocusOperatorImpl.this) {
                    FocusOperatorImpl.this.focusDistance = (Float) result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                    if (FocusOperatorImpl.this.needNotifyFocusDistance && FocusOperatorImpl.this.focusDistance != null) {
                        FocusOperatorImpl.this.setFocusDistance(FocusOperatorImpl.this.focusDistance.floatValue());
                        FocusOperatorImpl.this.needNotifyFocusDistance = false;
                    }
                    FocusOperatorImpl.this.processCaptureResult(result);
                }
            }
        });
        // Read once at registration and passed to the state on each completed capture so it can
        // tell video captures apart.
        final boolean isVideoMode = mode.getCaptureFlow() instanceof VideoFlow;
        mode.getCaptureFlow().addCaptureProcessCallback(new CameraCaptureProcessCallback() {
            public void onCaptureProcessFailed(CaptureFailure failure) {
                // Failure and start both post to the main thread: a failure resets indicators at
                // once, a start after 100 ms.
                FocusOperatorImpl.this.handler.post(new Runnable() {
                    public void run() {
                        FocusOperatorImpl.this.resetIndicators(0);
                    }
                });
            }

            public void onCaptureProcessStarted(Mode.UserEventType eventType) {
                FocusOperatorImpl.this.handler.post(new Runnable() {
                    public void run() {
                        FocusOperatorImpl.this.resetIndicators(100);
                    }
                });
            }

            public void onCaptureProcessCompleted(CaptureParameter cameraParam, TotalCaptureResult captureResult) {
                String tag = FocusOperatorImpl.TAG;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("FOCUS_STATE: ");
                stringBuilder.append(FocusOperatorImpl.this.currentState.getClass().getSimpleName());
                stringBuilder.append(" onCaptureCompleted()");
                Log.d(tag, stringBuilder.toString());
                FocusOperatorImpl.this.currentState.onCaptureCompleted(isVideoMode);
            }

            public void onCaptureProcessPrepare() {
                super.onCaptureProcessPrepare();
            }
        });
    }

    /**
     * Drops null results and any result older than the last one seen, so the notifier sees frame
     * numbers that never go down; an equal frame number is accepted. Example: last is 42, so 41 is
     * logged and dropped while 42 passes.
     */
    private void processCaptureResult(TotalCaptureResult result) {
        if (result == null) {
            return;
        }
        if (result.getFrameNumber() < this.lastFrameNumber) {
            String str = TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("frame number error: last is ");
            stringBuilder.append(this.lastFrameNumber);
            stringBuilder.append(" current is ");
            stringBuilder.append(result.getFrameNumber());
            Log.e(str, stringBuilder.toString());
            return;
        }
        this.lastFrameNumber = result.getFrameNumber();
        this.autoFocusNotifier.notifyAutoFocus(result);
    }

    /**
     * The master indicator is reset only when focus is unlockable, while the metering assist is
     * always reset; both use the same delay.
     */
    private void resetIndicators(long delayMillis) {
        synchronized (this) {
            if (!this.keepIndicatorWhenCapture) {
                this.operatorController.resetMaster(delayMillis);
            }
            this.meteringOperator.resetAssist(delayMillis);
        }
    }

    /**
     * Replaces the general callback that states report to through the state controller and
     * operationCallback.
     */
    public void setStateCallback(FocusService.FocusStateCallback callback) {
        synchronized (this) {
            this.focusStateCallback = callback;
        }
    }

    /**
     * The callback is stored before the state runs, so an onStart raised inside the state's
     * touchFocus already reaches it; the state's answer is returned.
     */
    public boolean touchFocus(Point point, FocusService.FocusStateCallback callback) {
        boolean touchFocus;
        synchronized (this) {
            this.touchFocusCallback = callback;
            String str = TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("FOCUS_STATE: ");
            stringBuilder.append(this.currentState.getClass().getSimpleName());
            stringBuilder.append(" touchFocus(");
            stringBuilder.append(point);
            stringBuilder.append(")");
            Log.d(str, stringBuilder.toString());
            touchFocus = this.currentState.touchFocus(point);
        }
        return touchFocus;
    }

    /**
     * Any pending delayed unlock is cancelled first so it cannot undo this lock. lockImmediately
     * is tried only when the notifier allows it; if both agree, the notifier and state are told
     * focus is already locked and true is returned without calling the state's lockFocus.
     */
    public boolean lockFocus() {
        boolean lockFocus;
        synchronized (this) {
            this.focusOperationImpl.cancelUnlock();
            if (this.autoFocusNotifier.canLockImmediately() && this.focusOperationImpl.lockImmediately()) {
                String str = TAG;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("FOCUS_STATE: ");
                stringBuilder.append(this.currentState.getClass().getSimpleName());
                stringBuilder.append(" onLockImmediately()");
                Log.d(str, stringBuilder.toString());
                this.autoFocusNotifier.onLockImmediately();
                this.currentState.onLockImmediately();
                return true;
            }
            String str = TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("FOCUS_STATE: ");
            stringBuilder.append(this.currentState.getClass().getSimpleName());
            stringBuilder.append(" lockFocus()");
            Log.d(str, stringBuilder.toString());
            lockFocus = this.currentState.lockFocus();
        }
        return lockFocus;
    }

    /**
     * region may be null and is then logged as "null"; the region and delay go to the state
     * unchanged.
     */
    public void unlockFocus(MeteringRectangle region, long delay) {
        synchronized (this) {
            String str = TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("FOCUS_STATE: ");
            stringBuilder.append(this.currentState.getClass().getSimpleName());
            stringBuilder.append(" unlockFocus(");
            stringBuilder.append(region != null ? region.getRect() : "null");
            stringBuilder.append(",");
            stringBuilder.append(delay);
            stringBuilder.append(")");
            Log.d(str, stringBuilder.toString());
            this.currentState.unlockFocus(region, delay);
        }
    }

    public void resetFocus() {
        synchronized (this) {
            String str = TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("FOCUS_STATE: ");
            stringBuilder.append(this.currentState.getClass().getSimpleName());
            stringBuilder.append(" resetFocus()");
            Log.d(str, stringBuilder.toString());
            this.currentState.resetFocus();
        }
    }

    /**
     * Example: setUnlockable(false) stores true in keepIndicatorWhenCapture, so when a capture
     * starts the master indicator stays and only the assist is reset.
     */
    public void setUnlockable(boolean unlockable) {
        synchronized (this) {
            String tag = TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("FOCUS_STATE: ");
            stringBuilder.append(this.currentState.getClass().getSimpleName());
            stringBuilder.append(" setUnlockable(");
            stringBuilder.append(unlockable);
            stringBuilder.append(")");
            Log.d(tag, stringBuilder.toString());
            this.focusOperationImpl.setUnlockable(unlockable);
            boolean keepIndicator = false;
            if (!unlockable) {
                keepIndicator = true;
            }
            this.keepIndicatorWhenCapture = keepIndicator;
        }
    }

    /**
     * The state shows or hides the indicator; the return value is false in every case.
     */
    public boolean showCafIndicator(boolean show) {
        synchronized (this) {
            String str = TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("FOCUS_STATE: ");
            stringBuilder.append(this.currentState.getClass().getSimpleName());
            stringBuilder.append(" showCafIndicator(");
            stringBuilder.append(show);
            stringBuilder.append(")");
            Log.d(str, stringBuilder.toString());
            this.currentState.showCafIndicator(show);
            return false;
        }
    }

    /**
     * Cancels a delayed unlock held by the shared operation.
     */
    public void cancelUnlock() {
        synchronized (this) {
            this.focusOperationImpl.cancelUnlock();
        }
    }

    /**
     * Lets the current state decide whether focus unlocks after a touch focus finishes.
     */
    public void enableUnlockAfterTouchFocus(boolean unlock) {
        synchronized (this) {
            String str = TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("FOCUS_STATE: ");
            stringBuilder.append(this.currentState.getClass().getSimpleName());
            stringBuilder.append(" enableUnlockAfterTouchFocus(");
            stringBuilder.append(unlock);
            stringBuilder.append(")");
            Log.d(str, stringBuilder.toString());
            this.currentState.enableUnlockAfterTouchFocus(unlock);
        }
    }

    /**
     * Passes the flag straight to the shared operation rather than to the current state.
     */
    public void enableDetectingWhenNotUnlockable(boolean enable) {
        String str = TAG;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("FOCUS_STATE: ");
        stringBuilder.append(this.currentState.getClass().getSimpleName());
        stringBuilder.append(" enableDetectingWhenNotUnlockable(");
        stringBuilder.append(enable);
        stringBuilder.append(")");
        Log.d(str, stringBuilder.toString());
        this.focusOperationImpl.notifyOnUnlockWhenNotUnlockable(enable);
    }

    /**
     * Reports face or subject detection changes to the state; region may be null and the state's
     * answer is returned.
     */
    public boolean onDetectingChanged(boolean detected, MeteringRectangle region) {
        boolean onDetectingChanged;
        synchronized (this) {
            String str = TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("FOCUS_STATE: ");
            stringBuilder.append(this.currentState.getClass().getSimpleName());
            stringBuilder.append(" onDetectingChanged(");
            stringBuilder.append(detected);
            stringBuilder.append(", ");
            stringBuilder.append(region != null ? region.getRect() : "null");
            stringBuilder.append(")");
            Log.d(str, stringBuilder.toString());
            onDetectingChanged = this.currentState.onDetectingChanged(detected, region);
        }
        return onDetectingChanged;
    }

    /**
     * Lets the state react to a new preview size.
     */
    public void onPreviewSizeChanged() {
        synchronized (this) {
            String str = TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("FOCUS_STATE: ");
            stringBuilder.append(this.currentState.getClass().getSimpleName());
            stringBuilder.append(" onPreviewSizeChanged()");
            Log.d(str, stringBuilder.toString());
            this.currentState.onPreviewSizeChanged();
        }
    }

    /**
     * Cancelling the pending unlock first keeps it from firing onUnlock, which would reset the
     * master indicator this call keeps.
     */
    public void keepMaster() {
        synchronized (this) {
            cancelUnlock();
            this.indicator.keep();
        }
    }

    /**
     * Maps to the state's meteringFocus and returns its answer.
     */
    public boolean meteringSeparate(Point position) {
        boolean meteringFocus;
        synchronized (this) {
            String str = TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("FOCUS_STATE: ");
            stringBuilder.append(this.currentState.getClass().getSimpleName());
            stringBuilder.append(" meteringSeparate(");
            stringBuilder.append(position);
            stringBuilder.append(")");
            Log.d(str, stringBuilder.toString());
            meteringFocus = this.currentState.meteringFocus(position);
        }
        return meteringFocus;
    }

    /**
     * The state accepts the mode when it returns non-null; then in MF the distance is pushed now
     * or deferred to the next result, the operation switches mode and the exit type is set. When
     * it is rejected, only a given listener is registered. The result is true either way.
     */
    public boolean setFocusMode(FocusService.FocusMode mode, FocusService.ExitType exitype, FocusService.OnExitListener listener) {
        synchronized (this) {
            Log.d(TAG, this.currentState.getClass().getSimpleName() + " set focus mode [" + mode + "]");
            this.focusMode = mode;
            if (this.currentState.setFocusMode(mode, exitype == FocusService.ExitType.MANUAL_SET, true) != null) {
                if (mode == FocusService.FocusMode.MF) {
                    if (this.focusDistance != null) {
                        setFocusDistance(this.focusDistance.floatValue());
                    } else {
                        this.needNotifyFocusDistance = true;
                    }
                }
                String str = TAG;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("FOCUS_STATE: ");
                stringBuilder.append(this.currentState.getClass().getSimpleName());
                stringBuilder.append(" setFocusMode(");
                stringBuilder.append(mode);
                stringBuilder.append(")");
                Log.d(str, stringBuilder.toString());
                this.focusOperationImpl.setFocusMode(mode);
                str = TAG;
                stringBuilder = new StringBuilder();
                stringBuilder.append("FOCUS_STATE: ");
                stringBuilder.append(this.currentState.getClass().getSimpleName());
                stringBuilder.append(" setExitType(");
                stringBuilder.append(exitype);
                stringBuilder.append(")");
                Log.d(str, stringBuilder.toString());
                this.currentState.setExitType(exitype, listener);
            } else if (listener != null) {
                String str = TAG;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("FOCUS_STATE: ");
                stringBuilder.append(this.currentState.getClass().getSimpleName());
                stringBuilder.append(" setExitType(");
                stringBuilder.append(exitype);
                stringBuilder.append(")");
                Log.d(str, stringBuilder.toString());
                this.currentState.setExitType(exitype, listener);
            }
            boolean result = true;
            return result;
        }
    }

    /**
     * Returns true whatever the state does.
     */
    public boolean exitCurrentFocusMode() {
        synchronized (this) {
            String str = TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("FOCUS_STATE: ");
            stringBuilder.append(this.currentState.getClass().getSimpleName());
            stringBuilder.append(" exitCurrentFocusMode()");
            Log.d(str, stringBuilder.toString());
            this.currentState.exitCurrentFocusMode();
        }
        return true;
    }

    /**
     * Also called from the preview result callback with the monitor held, which the reentrant
     * monitor allows; returns false in every case.
     */
    public boolean setFocusDistance(float distance) {
        synchronized (this) {
            String str = TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("FOCUS_STATE: ");
            stringBuilder.append(this.currentState.getClass().getSimpleName());
            stringBuilder.append(" setFocusDistance(");
            stringBuilder.append(distance);
            stringBuilder.append(")");
            Log.d(str, stringBuilder.toString());
            this.currentState.setFocusDistance(distance);
        }
        return false;
    }

    /**
     * Skips the state and goes straight to the shared operation, returning its int result.
     */
    public int lock(ManualOperation.FocusRegion region, MeteringRectangle afRegion, Float distance, Object reserve) {
        int lock;
        synchronized (this) {
            String str = TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(" lock [");
            stringBuilder.append(region);
            stringBuilder.append(",");
            stringBuilder.append(afRegion != null ? afRegion.getRect() : "null");
            stringBuilder.append(",");
            stringBuilder.append(distance);
            stringBuilder.append(",");
            stringBuilder.append(reserve);
            stringBuilder.append("]");
            Log.d(str, stringBuilder.toString());
            lock = this.focusOperationImpl.lock(region, afRegion, distance, reserve);
        }
        return lock;
    }

    /**
     * Like lock, this goes directly to the shared operation with the region and delay.
     */
    public void unlock(ManualOperation.FocusRegion region, MeteringRectangle afRegion, long delay) {
        synchronized (this) {
            String str = TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(" unlock [");
            stringBuilder.append(region);
            stringBuilder.append(",");
            stringBuilder.append(afRegion != null ? afRegion.getRect() : "null");
            stringBuilder.append(",");
            stringBuilder.append(delay);
            stringBuilder.append("]");
            Log.d(str, stringBuilder.toString());
            this.focusOperationImpl.unlock(region, afRegion, delay);
        }
    }

    /**
     * Cancels any pending unlock and resets both master and assist indicators with no delay.
     */
    public void destroy() {
        synchronized (this) {
            this.focusOperationImpl.cancelUnlock();
            this.operatorController.resetMaster(0);
            this.meteringOperator.resetAssist(0);
        }
    }

    /**
     * The mode is stored before the hooks are registered, since onEnterMeteringSeparate reads it
     * later; the operation gets the same mode last.
     */
    public void setMode(Mode mode) {
        synchronized (this) {
            this.mode = mode;
            initCaptureHandler(mode);
            this.focusOperationImpl.setMode(mode);
        }
    }

    /**
     * The focus distance range comes from the operation, which gets it from setCharacteristics.
     */
    public Range<Float> getRange() {
        Range range;
        synchronized (this) {
            range = this.focusOperationImpl.getRange();
        }
        return range;
    }

    /**
     * The assist methods are empty here; the assist indicator is reset through meteringOperator
     * instead.
     */
    public void showAssist(Point point) {
    }

    public void hideAssist(boolean force) {
    }

    public void applyAssistFunction(Point point) {
    }

    /**
     * Passes the camera characteristics to the operation, which answers getRange from them.
     */
    public void setCharacteristics(SilentCameraCharacteristics characteristics) {
        synchronized (this) {
            this.focusOperationImpl.setCharacteristics(characteristics);
        }
    }

    /**
     * Resets the focus indicator after the given delay.
     */
    public void resetMaster(long delay) {
        synchronized (this) {
            this.indicator.reset(delay);
        }
    }

    public void resetAssist(long delayMillis) {
    }

    /**
     * Schedules an unlock through the state after 3000 ms, then hides the indicator at once.
     */
    public void hideMaster() {
        synchronized (this) {
            unlockFocus(null, 3000);
            this.indicator.hide(true, false);
        }
    }

    /**
     * Resets the indicator after 100 ms; the log line carries only the state name.
     */
    public void hideIndicator() {
        synchronized (this) {
            String str = TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("FOCUS_STATE: ");
            stringBuilder.append(this.currentState.getClass().getSimpleName());
            Log.d(str, stringBuilder.toString());
            this.indicator.reset(100);
        }
    }

    /**
     * Shows the focus result at the given point on the indicator.
     */
    public void showIndicatorAt(Point targetPoint, boolean result) {
        synchronized (this) {
            String str = TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("FOCUS_STATE: ");
            stringBuilder.append(this.currentState.getClass().getSimpleName());
            stringBuilder.append(" showIndicatorAt(");
            stringBuilder.append(targetPoint);
            stringBuilder.append(")");
            Log.d(str, stringBuilder.toString());
            this.indicator.showResultAt(targetPoint, result);
        }
    }
}
