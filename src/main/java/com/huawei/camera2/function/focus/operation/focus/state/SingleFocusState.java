/*
 * Runs one focus pass at a time and then holds it, starting a 2000 ms timer on the main looper
 * after a focus or a capture completes; when the timer fires, focusState goes back to UNLOCKED.
 * The inherited exitType decides when a capture or a touch leaves this state. On exit the listener
 * is told, setFocusMode switches to properties.lastFocusMode, and the same event is passed to the
 * state it returns, or to the parent when it returns null. lockFocus and touchFocus cancel a
 * pending timer, and onPause clears every pending callback.
 */
package com.huawei.camera2.function.focus.operation.focus.state;

import android.graphics.Point;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.Looper;

import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.function.focus.StateController;
import com.huawei.camera2.function.focus.operation.ManualOperation;
import com.huawei.camera2.utils.Log;

public class SingleFocusState extends NormalState {
    private static final String TAG = "osgi NCAM_" + SingleFocusState.class.getSimpleName();
    /**
     * Bound to the main looper, so unlockStateRunnable runs on the UI thread; it holds every timer
     * this state posts.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    //Whether to start a focus operation when focus is locked
    private final boolean triggerFocusWhenLock;

    /**
     * Posted 2000 ms after a capture or focus completes and removed by lockFocus and touchFocus,
     * so a lock or touch inside that window keeps the current focus state.
     */
    private Runnable unlockStateRunnable = new Runnable() {
        @Override
        public void run() {
            focusState = FocusState.UNLOCKED;
        }
    };

    public SingleFocusState(StateController controller, ManualOperation<Float> operation,
                            FocusProperties properties, boolean triggerFocusWhenLock) {
        super(controller, operation, properties, false);
        this.triggerFocusWhenLock = triggerFocusWhenLock;
    }

    /**
     * && binds tighter than ||, so exitType TOUCH_OR_CAPTURE always exits, while
     * TOUCH_OR_VIDEO_END exits only when isAutoFocus is true; with TOUCH_OR_VIDEO_END and false,
     * only the timer is posted.
     */
    @Override
    public void onCaptureCompleted(boolean isAutoFocus) {
        // Exit on capture, or on video end when the exit type asks for it
        if (exitType == FocusService.ExitType.TOUCH_OR_CAPTURE
                || isAutoFocus && exitType == FocusService.ExitType.TOUCH_OR_VIDEO_END) {
            // The touch capture mode needs to exit and set the last used focus mode
            if (onExitListener != null) {
                onExitListener.onExit();
            }
            BaseState state = setFocusMode(properties.lastFocusMode, true, true);
            if (state != null) {
                // Once the new state handles the completion, the return skips the unlock timer,
                // which belongs to a state that is no longer active.
                state.onCaptureCompleted(isAutoFocus);
                return;
            }
            // Reached only when setFocusMode returned no state; the timer below is still posted
            // afterwards.
            super.onCaptureCompleted(isAutoFocus);
        }
        // set the auto unlock timer after capture completed
        handler.postDelayed(unlockStateRunnable, 2000L);
    }

    /**
     * Ignores detection changes and the face region and always reports false.
     */
    @Override
    public boolean onDetectingChanged(boolean isDetecting, MeteringRectangle faceRegion) {
        return false;
    }

    /**
     * The parent runs first. While a capture is being handled, no timer is posted here, because
     * onCaptureCompleted posts it.
     */
    @Override
    public void onFocusCompleted(boolean success) {
        super.onFocusCompleted(success);
        // set auto unlock timer after focus completed if not handling capture
        if (!isHandlingCapture) {
            handler.postDelayed(unlockStateRunnable, 2000L);
        }
    }

    /**
     * Focus-move callbacks are not expected in this state, so they are only logged.
     */
    @Override
    public void onFocusMoveStart(MeteringRectangle focusRegion) {
        Log.w(TAG, "error call: onFocusMoveStart");
    }

    @Override
    public void onFocusMoveStop(boolean focused) {
        Log.w(TAG, "error call: onFocusMoveStop");
    }

    /**
     * Returns true whenever a lock scan was attempted, even if focusOperation.lock returned -1 and
     * the state did not change; it returns false when triggerFocusWhenLock is off or the state is
     * already FOCUSED_LOCKED or ACTIVE_SCAN.
     */
    @Override
    public boolean lockFocus() {
        if (focusState == FocusState.FOCUSED_LOCKED) { // notify the focus lock info again when already locked
            stateController.onFocused(true, true);
        }
        // Cancels a pending timer so it cannot reset focusState to UNLOCKED just after a lock.
        handler.removeCallbacks(unlockStateRunnable);
        if (triggerFocusWhenLock && focusState != FocusState.FOCUSED_LOCKED && focusState != FocusState.ACTIVE_SCAN) {
            if (focusOperation.lock(ManualOperation.FocusRegion.DefaultRegion, null, null, false) != -1) {
                // -1 is treated as a failed request. Only a successful one moves to ACTIVE_SCAN
                // and tells the controller a scan started.
                focusState = FocusState.ACTIVE_SCAN;
                stateController.onStart(null, false);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void resetFocus() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // A null token removes every callback and message, so no unlock timer fires while paused.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set after the parent resume, so the flag is true each time this state resumes.
        isNeedLockFocus = true;
    }

    @Override
    public boolean touchFocus(Point coordinate) {
        handler.removeCallbacks(unlockStateRunnable);
        if (exitType == FocusService.ExitType.TOUCH_FOCUS
                || exitType == FocusService.ExitType.TOUCH_OR_CAPTURE
                || exitType == FocusService.ExitType.TOUCH_OR_VIDEO_END) {
            if (onExitListener != null) {
                onExitListener.onExit();
            }
            // The touch capture mode does not support touch focus, exit to set the last focus mode
            BaseState state = setFocusMode(properties.lastFocusMode, true, true);
            if (state == null) {
                return super.touchFocus(coordinate);
            }
            return state.touchFocus(coordinate);
        }
        return super.touchFocus(coordinate);
    }

    /**
     * A manual distance marks the state FOCUSED_LOCKED, so a later lockFocus re-sends the focused
     * notice instead of starting a scan; the indicator is reset with no delay.
     */
    @Override
    public void setFocusDistance(float distance) {
        super.setFocusDistance(distance);
        focusState = FocusState.FOCUSED_LOCKED;
        properties.indicator.reset(0L);
    }

    /**
     * Ignores unlock requests and their delay; this state goes back to UNLOCKED only through
     * unlockStateRunnable.
     */
    @Override
    public void unlockFocus(MeteringRectangle focusRegion, long hideDelay) {

    }
}
