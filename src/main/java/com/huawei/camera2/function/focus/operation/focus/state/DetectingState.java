/*
 * Runs focus while a detection region is active: onDetectingChanged locks focus on the region for
 * auto-track detection, or unlocks (meters) on it otherwise. When the reported region becomes
 * full-screen (null or all-zero), control passes back to a fresh NormalState, either at once or
 * after the pending unlock or focus completion. focusState records scan progress, isNeedLockFocus
 * records an explicit lock request, and isHandlingCapture holds back onPreCaptureFinish until
 * onFocusCompleted.
 */
package com.huawei.camera2.function.focus.operation.focus.state;

import android.graphics.Point;
import android.hardware.camera2.params.MeteringRectangle;

import com.huawei.camera2.function.focus.StateController;
import com.huawei.camera2.function.focus.operation.ManualOperation;

/**
 * the state is using to do the detect,it will do the auto focus and also do the auto track if open.auto track detect will not do the auto focus
 */
public class DetectingState extends BaseState {
    /**
     * Starts as null, which matches none of the checks below, so a new state can start a lock and
     * reports pre-capture as finished at once.
     */
    private Object focusState;
    /**
     * Recomputed on every onDetectingChanged call; onUnlock and onFocusCompleted read it to hand
     * over to NormalState.
     */
    private boolean waitingExitDetecting;
    private boolean isNeedLockFocus;
    /**
     * True while a capture waits for an active or tracking scan; it blocks unlock, touch and
     * detection updates until onFocusCompleted clears it.
     */
    private boolean isHandlingCapture;

    public DetectingState(StateController stateController, ManualOperation<Float> focusOperation, FocusProperties properties) {
        super(stateController, focusOperation, properties);

    }

    public void resetFocus() {
        isNeedLockFocus = false;
        focusOperation.unlock(ManualOperation.FocusRegion.LastUnlockedRegion, null, 0);
    }

    public void unlockFocus(MeteringRectangle region, long meteringDelay) {
        if (isHandlingCapture) {
            return;
        }
        isNeedLockFocus = false;
        focusOperation.unlock(ManualOperation.FocusRegion.LastUnlockedRegion, null, meteringDelay);
    }

    public void onHandleCapture() {
        // Only an active scan or a tracking scan delays the capture; any other state, null
        // included, finishes pre-capture immediately.
        if (focusState == FocusState.ACTIVE_SCAN || focusState == FocusState.TAF_DETECTING) {
            isHandlingCapture = true;
        } else {
            stateController.onPreCaptureFinish();
        }
    }

    public void onLockImmediately() {
        focusOperation.cancelUnlock();
        focusState = FocusState.FOCUSED_LOCKED;
        isNeedLockFocus = true;
        stateController.onFocused(true, true);
    }

    public void onPause() {

    }

    public void onResume() {
        properties.indicator.reset(0);
    }

    /**
     * If focus is already held, the caller is told at once; any scan or lock in progress then
     * returns false, so only an idle or unlocked state starts a new lock.
     */
    public boolean lockFocus() {
        if (focusState == FocusState.TAF_DETECTING_FOCUSED || focusState == FocusState.FOCUSED_LOCKED) {
            stateController.onFocused(true, true);
        }
        if (focusState == FocusState.ACTIVE_SCAN
                || focusState == FocusState.TAF_DETECTING_FOCUSED
                || focusState == FocusState.FOCUSED_LOCKED
                || focusState == FocusState.TAF_DETECTING) {
            return false;
        }
        focusState = FocusState.ACTIVE_SCAN;
        stateController.onStart(null, false);
        isNeedLockFocus = true;
        focusOperation.lock(ManualOperation.FocusRegion.LastUnlockedRegion, null, null, false);

        return true;
    }

    /**
     * A full-screen region seen earlier is acted on here, after the unlock finishes.
     */
    public void onUnlock() {
        focusState = FocusState.UNLOCKED;
        if (waitingExitDetecting) {
            BaseState focusState = new NormalState(stateController, focusOperation, properties, false);
            stateController.switchState(focusState);
            focusState.unlockFocus(new MeteringRectangle(0, 0, 0, 0, 0), 0);
        }
    }

    /**
     * The touch is consumed even while a capture is pending; it is then dropped, not queued.
     */
    public boolean touchFocus(Point touchPoint) {
        if (!isHandlingCapture) {
            BaseState focusState = new NormalState(stateController, focusOperation, properties, false);
            stateController.switchState(focusState);
            focusState.touchFocus(touchPoint);
        }
        return true;
    }

    @Override
    public boolean onDetectingChanged(boolean autoTrackDetect, MeteringRectangle rects) {
        // Assigned before the guard so that an exit request is remembered even when this update is
        // ignored. For example, rects of (0,0,0,0,0) during an active scan returns false here, and
        // the later onFocusCompleted switches to NormalState.
        waitingExitDetecting = isFullScreenRegion(rects);
        if (focusState == FocusState.ACTIVE_SCAN
                || focusState == FocusState.FOCUSED_LOCKED
                || isHandlingCapture
                || isNeedLockFocus) {
            return false;
        }

        if (waitingExitDetecting) {
            BaseState focusState = new NormalState(stateController, focusOperation, properties, false);
            stateController.switchState(focusState);
            focusState.unlockFocus(new MeteringRectangle(0, 0, 0, 0, 0), 0);
            return true;
        }

        // A tracking region locks focus with continuous tracking; a plain detection only unlocks
        // on the region with no delay, leaving focusState unchanged.
        if (autoTrackDetect) {
            focusState = FocusState.TAF_DETECTING;
            focusOperation.lock(ManualOperation.FocusRegion.SpecificRegion, rects, null, true);
        } else {
            focusOperation.unlock(ManualOperation.FocusRegion.SpecificRegion, rects, 0);
        }

        return true;
    }

    @Override
    public void onFocusCompleted(boolean focused) {
        if (waitingExitDetecting) {
            // The pending-capture flag is passed on so the new NormalState still calls
            // onPreCaptureFinish.
            BaseState nextState = new NormalState(stateController, focusOperation, properties, isHandlingCapture);
            stateController.switchState(nextState);
            nextState.onFocusCompleted(focused);
            return;
        }

        // A tracking scan stays in tracking mode once focused, so lockFocus later treats it as
        // already focused.
        if (focusState == FocusState.TAF_DETECTING) {
            focusState = FocusState.TAF_DETECTING_FOCUSED;
        } else {
            focusState = FocusState.FOCUSED_LOCKED;
        }
        if (isHandlingCapture) {
            stateController.onPreCaptureFinish();
            isHandlingCapture = false;
        }
        stateController.onFocused(focused, isNeedLockFocus);
    }

    /**
     * States of a detection-driven scan, separate from NormalState's own set.
     */
    enum FocusState {
        ACTIVE_SCAN,
        FOCUSED_LOCKED,
        UNLOCKED,
        TAF_DETECTING,
        TAF_DETECTING_FOCUSED,
    }
}
