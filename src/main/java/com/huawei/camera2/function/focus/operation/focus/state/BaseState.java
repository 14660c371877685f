package com.huawei.camera2.function.focus.operation.focus.state;

import android.graphics.Point;
import android.hardware.camera2.params.MeteringRectangle;

import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.function.focus.StateController;
import com.huawei.camera2.function.focus.operation.ManualOperation;
import com.huawei.camera2.function.focus.operation.focus.AutoFocusNotifier;

/**
 * the base class of focus state
 */
public abstract class BaseState implements AutoFocusNotifier.AutoFocusStateCallback {

    /**
     * the focus properties
     */
    protected final FocusProperties properties;

    /**
     * the state controller , contains the focus state callback
     */
    protected final StateController stateController;

    /**
     * the focus operation , using to do the lock or unlock operation
     */
    protected final ManualOperation<Float> focusOperation;

    /**
     * onExitListener
     */
    protected FocusService.OnExitListener onExitListener;

    /**
     * exitType
     */
    protected FocusService.ExitType exitType;

    /**
     * BaseState constructor
     *
     * @param stateController StateController instance
     * @param focusOperation ManualOperation instance
     * @param properties FocusProperties instance
     */
    public BaseState(StateController stateController, ManualOperation<Float> focusOperation, FocusProperties properties) {
        this.stateController = stateController;
        this.focusOperation = focusOperation;
        this.properties = properties;
    }

    /**
     * A null rectangle and the all-zero rectangle both count as full screen. The all-zero
     * rectangle is what states pass to request a whole-frame unlock.
     */
    protected static boolean isFullScreenRegion(MeteringRectangle meteringRectangle) {
        if (meteringRectangle != null) {
            return meteringRectangle.equals(new MeteringRectangle(0, 0, 0, 0, 0));
        }

        return true;
    }

    /**
     * Try lock auto focus during preview
     *
     * @return {@code true} if a lock was started by this call, {@code false} otherwise
     */
    public boolean lockFocus() {
        return false;
    }

    /**
     * reset focus to do the  auto focus
     */
    public void resetFocus() {
    }

    /**
     * unlock the focus
     *
     * @param region the region want to unlock
     * @param delay  unlock delay
     */
    public void unlockFocus(final MeteringRectangle region, long delay) {
    }

    /**
     * called when the focus is unlocked
     */
    public void onUnlock() {
    }

    /**
     * lock focus immediately
     */
    public void onLockImmediately() {
    }

    /**
     * focus when start take picture
     */
    public void onHandleCapture() {
    }

    public void onCaptureCompleted(boolean hasFocused) {
    }

    @Override
    public void onFocusCompleted(boolean focused) {
    }

    @Override
    public void onFocusMoveStart(MeteringRectangle regions) {
    }

    @Override
    public void onFocusMoveStop(boolean focused) {
    }

    /**
     * focus do the touched focus
     *
     * @param point touched position
     * @return true , means have dealt the touch event.
     */
    public boolean touchFocus(Point point) {
        return false;
    }

    /**
     * set the focus distance
     *
     * @param dioptre the focus distance
     */
    public void setFocusDistance(float dioptre) {
        // Manual distance locks the default region with the given dioptre, then reports the new
        // distance.
        focusOperation.lock(ManualOperation.FocusRegion.DefaultRegion, null, dioptre, false);
        stateController.onManualFocusDistanceChanged(dioptre);
    }

    /**
     * set focus mode
     *
     * @param focusMode   focus mode
     * @param isLast      save last state
     * @param needRefocus does need to refocus
     * @return new focus state
     */
    public BaseState setFocusMode(FocusService.FocusMode focusMode, boolean isLast, boolean needRefocus) {
        // Null means no state switch. Callers such as MeteringSeparateState.touchFocus check for
        // it.
        if (focusMode == this.properties.focusMode) {
            return null;
        }
        // Cancel a delayed unlock queued by the old state so it does not act under the new mode.
        focusOperation.cancelUnlock();
        // Only Auto focuses on the default region. Every other mode, including null, focuses on
        // the touched region.
        this.properties.focusOnTouchedRegion = (focusMode != FocusService.FocusMode.Auto);
        // With isLast false, lastFocusMode keeps the earlier mode, so exitCurrentFocusMode and
        // metering separation still return to it.
        if (isLast) {
            this.properties.lastFocusMode = focusMode;
        }

        this.properties.focusMode = focusMode;
        if (focusMode == null) {
            this.stateController.onFocusModeChanged(null);
            return null;
        }

        BaseState nextState;
        switch (focusMode) {
            case Auto:
            case AF_C:
                nextState = new NormalState(this.stateController, this.focusOperation, this.properties, false);
                // Switch before unlocking so callbacks raised by the unlock reach the new state.
                this.stateController.switchState(nextState);
                if (needRefocus) {
                    nextState.unlockFocus(new MeteringRectangle(0, 0, 0, 0, 0), 0);
                }
                break;
            case AF_S:
                nextState = new SingleFocusState(this.stateController, this.focusOperation, this.properties, true);
                this.stateController.switchState(nextState);
                break;
            case MF:
                nextState = new SingleFocusState(this.stateController, this.focusOperation, this.properties, false);
                this.stateController.switchState(nextState);
                break;
            default:
                // No state switch here, yet focusMode is already stored and the change is still
                // reported below.
                nextState = null;
                break;
        }
        this.stateController.onFocusModeChanged(focusMode);
        return nextState;
    }

    /**
     * set whether the AF indicator shown
     * @param isShow is showing the indicator
     */
    public void showCafIndicator(boolean isShow) {
        this.properties.showCafIndicator = isShow;
    }

    /**
     * exit current focus mode
     */
    public void exitCurrentFocusMode() {
        // Only MANUAL_SET keeps the current mode. A null exitType also reverts to lastFocusMode
        // with a refocus.
        if (exitType != FocusService.ExitType.MANUAL_SET) {
            setFocusMode(properties.lastFocusMode, true, true);
        }
    }

    public void setExitType(FocusService.ExitType exitType, FocusService.OnExitListener onExitListener) {
        this.exitType = exitType;
        this.onExitListener = onExitListener;
    }

    public void enableUnlockAfterTouchFocus(boolean enable) {
        properties.unlockableAfterTouchFocus = enable;
    }

    /**
     * when use the metering function
     * @param touchPoint touch point
     * @return true represent the event is handled
     */
    public boolean meteringFocus(Point touchPoint) {
        // Clearing focusMode makes the equality check in setFocusMode never skip the later return
        // to lastFocusMode, unless lastFocusMode is null.
        properties.focusMode = null;
        stateController.switchState(new MeteringSeparateState(stateController, focusOperation, properties, touchPoint));
        return true;
    }

    public abstract void onResume();

    public abstract void onPause();

    public boolean onDetectingChanged(boolean autoTrackDetect, MeteringRectangle rects) {
        return false;
    }

    /**
     * notify the preview size is changed
     */
    public void onPreviewSizeChanged() {
    }
}
