/*
 * Drives focus for Auto, AF_C and touch focus. focusState moves through an active scan (an
 * explicit lock or a touch), a passive scan (continuous AF moves reported by onFocusMoveStart and
 * onFocusMoveStop), a focused lock and an unlocked state. A new detection region hands control to
 * a DetectingState unless a scan, lock or capture is in progress; a later unlock re-enters it if
 * the last region was not full-screen. isHandlingCapture holds back onPreCaptureFinish until
 * onFocusCompleted.
 */
package com.huawei.camera2.function.focus.operation.focus.state;

import android.graphics.Point;
import android.hardware.camera2.params.MeteringRectangle;

import com.huawei.camera2.function.focus.RegionCalculator;
import com.huawei.camera2.function.focus.StateController;
import com.huawei.camera2.function.focus.operation.ManualOperation;

/**
 * normal scan state
 *
 */
public class NormalState extends BaseState {
    protected FocusState focusState = FocusState.UNLOCKED;
    /**
     * Set when a lock is requested; it stops the delayed auto-unlock after focus completes and
     * blocks the switch to detection.
     */
    protected boolean isNeedLockFocus;
    protected boolean isHandlingCapture;
    /**
     * True while the indicator is shown for a passive move, so the indicator is hidden once per
     * move.
     */
    protected boolean isMoveStarted;
    /**
     * Non-null only between touchFocus and the next onFocusCompleted; it selects how the indicator
     * is hidden.
     */
    private Point touchPoint;
    /**
     * Used by lockFocus when focusOnTouchedRegion is set; null until the first touch.
     */
    private MeteringRectangle touchRectangle;

    /**
     * The last detection values are kept even when an update is ignored, so onUnlock can replay
     * them.
     */
    private boolean isDetectingInTAF;
    private MeteringRectangle detectingRectangle;

    public NormalState(StateController stateController, ManualOperation<Float> focusOperation, FocusProperties properties, boolean isHandlingCapture) {
        super(stateController, focusOperation, properties);
        // True when a capture was already waiting in the previous state, so this state finishes
        // pre-capture on its first completion.
        this.isHandlingCapture = isHandlingCapture;
    }

    public void showCafIndicator(boolean isShow) {
        super.showCafIndicator(isShow);
        // Only a passive-scan indicator is cleared; touch and lock indicators stay.
        if (!isShow && (focusState == FocusState.PASSIVE_SCAN || focusState == FocusState.PASSIVE_FOCUSED)) {
            isMoveStarted = false;
            properties.indicator.reset(0);
        }
    }

    public boolean lockFocus() {
        if (focusState == FocusState.FOCUSED_LOCKED) {
            stateController.onFocused(true, true);
        }
        if (isNeedLockFocus) {
            return false;
        }
        // A scan or lock already in progress only marks the lock as needed, so the completion
        // skips auto-unlock.
        if (focusState == FocusState.FOCUSED_LOCKED || focusState == FocusState.ACTIVE_SCAN) {
            isNeedLockFocus = true;
            return false;
        } else {
            if (properties.focusOnTouchedRegion) {
                // A result other than -1 counts as a started lock. On -1 no scan starts, yet the
                // method still returns true.
                isNeedLockFocus = focusOperation.lock(ManualOperation.FocusRegion.SpecificRegion, touchRectangle, null, false) != -1;

            } else {
                isNeedLockFocus = focusOperation.lock(ManualOperation.FocusRegion.DefaultRegion, null, null, false) != -1;
            }
            if (isNeedLockFocus) {
                focusState = FocusState.ACTIVE_SCAN;
                stateController.onStart(null, false);
            }
        }
        return true;
    }

    public void resetFocus() {
        isNeedLockFocus = false;
        focusOperation.unlock(ManualOperation.FocusRegion.DefaultRegion, null, 0);
    }

    public void unlockFocus(MeteringRectangle region, long meteringDelay) {
        if (isHandlingCapture) {
            return;
        }
        isNeedLockFocus = false;
        // A null region reuses the last locked region instead of a new one.
        if (null == region) {
            focusOperation.unlock(ManualOperation.FocusRegion.LastLockedRegion, null, meteringDelay);
        } else {
            focusOperation.unlock(ManualOperation.FocusRegion.SpecificRegion, region, meteringDelay);
        }
    }

    public void setFocusDistance(float dioptre) {
        super.setFocusDistance(dioptre);
        // A manual distance counts as locked, so lockFocus, detection and touch handling treat it
        // as focused.
        focusState = FocusState.FOCUSED_LOCKED;
    }

    public boolean onDetectingChanged(boolean autoTrackDetecting, MeteringRectangle rects) {
        detectingRectangle = rects;
        isDetectingInTAF = autoTrackDetecting;
        if (focusState == FocusState.ACTIVE_SCAN
                || focusState == FocusState.FOCUSED_LOCKED
                || isHandlingCapture
                || isNeedLockFocus) {
            return false;
        }

        // Forwarded at once so the new state sees the region that triggered the switch.
        BaseState detectingState = new DetectingState(stateController, focusOperation, properties);
        stateController.switchState(detectingState);
        detectingState.onDetectingChanged(autoTrackDetecting, rects);
        return true;
    }

    public void onHandleCapture() {
        if (focusState == FocusState.ACTIVE_SCAN) {
            isHandlingCapture = true;
        } else {
            stateController.onPreCaptureFinish();
        }
    }

    public void onLockImmediately() {
        // Cancels any pending delayed unlock, such as the 3000 ms one from onFocusCompleted, so it
        // cannot release this lock.
        focusOperation.cancelUnlock();
        isNeedLockFocus = true;
        focusState = FocusState.FOCUSED_LOCKED;
        stateController.onFocused(true, true);
    }

    public void onPause() {

    }

    public void onResume() {
        properties.indicator.reset(0);
        properties.indicator.setTouchable(false);
    }

    public void onUnlock() {
        // A null region counts as full-screen, so with no detection seen the state stays here and
        // only becomes UNLOCKED.
        if (!isFullScreenRegion(detectingRectangle)) {
            BaseState detectingState = new DetectingState(stateController, focusOperation, properties);
            stateController.switchState(detectingState);
            detectingState.onDetectingChanged(isDetectingInTAF, detectingRectangle);
            return;
        }

        focusState = FocusState.UNLOCKED;
    }

    public boolean touchFocus(Point touchPoint) {
        // Touches during an active scan are consumed but ignored, keeping the first tap region.
        if (focusState == FocusState.ACTIVE_SCAN) {
            return true;
        }
        this.touchPoint = touchPoint;
        properties.indicator.show(touchPoint, true, true);
        touchRectangle = RegionCalculator.calculateTapRegion(touchPoint, 1);
        focusOperation.lock(ManualOperation.FocusRegion.SpecificRegion, touchRectangle, null, null);
        focusState = FocusState.ACTIVE_SCAN;
        stateController.onStart(touchPoint, true);
        return true;
    }

    @Override
    public void onFocusMoveStart(MeteringRectangle regions) {
        // The indicator is shown once per move, but onStart is reported on every move start.
        if (!isMoveStarted && properties.showCafIndicator && !isHandlingCapture) {
            isMoveStarted = true;
            properties.indicator.show(RegionCalculator.calculateTapPoint(regions), false, true);
        }
        stateController.onStart(RegionCalculator.calculateTapPoint(regions), false);
        focusState = FocusState.PASSIVE_SCAN;
    }

    @Override
    public void onFocusMoveStop(boolean focused) {
        if (isMoveStarted && properties.showCafIndicator && !isHandlingCapture) {
            properties.indicator.hide(true, false);
            isMoveStarted = false;
        }

        // A move stop only completes a passive scan; during an active scan or a lock the state is
        // left as is.
        if (focusState == FocusState.PASSIVE_SCAN) {
            focusState = FocusState.PASSIVE_FOCUSED;
            stateController.onFocused(true, false);
        }
    }

    @Override
    public void onFocusCompleted(boolean focused) {
        focusState = FocusState.FOCUSED_LOCKED;
        if (isHandlingCapture) {
            stateController.onPreCaptureFinish();
            isHandlingCapture = false;
        }
        // For example, after a touch with no lock request and unlocking enabled, focus is released
        // 3000 ms after completion.
        if (!isNeedLockFocus && properties.unlockableAfterTouchFocus) {
            //invoked automatic unlock function should be delay a few seconds
            focusOperation.unlock(ManualOperation.FocusRegion.LastLockedRegion, null, 3000);
        }
        final boolean toldApplication = stateController.onFocused(focused, isNeedLockFocus);
        if (touchPoint != null) {
            // The second argument is true only when no lock was requested and onFocused returned
            // false.
            properties.indicator.hide(focused, !isNeedLockFocus && !toldApplication);
            touchPoint = null;
        } else if (isMoveStarted) {
            properties.indicator.hide(focused, false);
            isMoveStarted = false;
        }
    }

    enum FocusState {
        ACTIVE_SCAN,
        FOCUSED_LOCKED,
        PASSIVE_SCAN,
        PASSIVE_FOCUSED,
        UNLOCKED
    }
}
