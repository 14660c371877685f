/*
 * Turns the stream of camera2 capture results into focus callbacks: notifyAutoFocus reads
 * CONTROL_AF_STATE from each result, filters by the sequence id set through setTrigger, and
 * reports move start, move stop or completion to the AutoFocusStateCallback given at construction.
 * setFocusMode must mirror the AF mode actually sent to the camera, because each state is read
 * differently per mode. setTrigger arms a new trigger and picks completion reporting or move
 * reporting; a completion in AUTO/MACRO, or in a continuous mode with completion reporting,
 * disarms the notifier until a different sequence id is set. All fields are guarded by this
 * object's monitor, and callbacks run while it is held.
 */
package com.huawei.camera2.function.focus.operation.focus;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Log;

import java.util.Objects;

public class AutoFocusNotifier {
    private static final String TAG = ("osgi NCAM_" + AutoFocusNotifier.class.getSimpleName());
    /**
     * True when the previous processed result was a passive scan; this turns a following INACTIVE
     * or locked state into a move-stop message.
     */
    private boolean afInMotion;
    private boolean enableFocusMoveMessages = true;
    private int focusMode;
    /**
     * Starts true so results are processed before any trigger is set; cleared once a completion is
     * handled and set again only by setTrigger with a new sequence id.
     */
    private boolean hasTriggerChanged = true;
    private boolean isTriggerSequenceIdReached;
    private Integer lastAfState;
    /**
     * Together with lastAfState this drops repeated results, such as several frames of one
     * repeating request that report the same state.
     */
    private int lastSequenceId;
    private boolean notifyCompleted;
    private final AutoFocusStateCallback stateCallback;
    /**
     * Starts at -1 so every real sequence id counts as reaching the trigger until setTrigger is
     * called.
     */
    private int triggerSequenceId = -1;
    /**
     * Counts results after the trigger in AUTO mode with completion reporting; see the skip in
     * notifyAutoFocus.
     */
    private int waitedFrames;

    public interface AutoFocusStateCallback {
        void onFocusCompleted(boolean focused);

        void onFocusMoveStart(MeteringRectangle meteringRectangle);

        void onFocusMoveStop(boolean focused);
    }

    /**
     * Returns true only in modes 3 or 4 (CONTINUOUS_VIDEO/PICTURE) when the last state is
     * PASSIVE_FOCUSED (2) or FOCUSED_LOCKED (4), and not while a completion-reporting trigger is
     * still armed; false before any result with a non-null AF state has been stored.
     */
    public boolean canLockImmediately() {
        boolean lockable = false;
        synchronized (this) {
            if (this.lastAfState == null) {
                return false;
            }
            if (!(this.hasTriggerChanged && this.notifyCompleted) && ((this.focusMode == 4 || this.focusMode == 3) && (this.lastAfState.intValue() == 4 || this.lastAfState.intValue() == 2))) {
                lockable = true;
            }
            return lockable;
        }
    }

    /**
     * Handles one capture result; the nested switches rely on case fallthrough, so a case adds its
     * flags to those of the cases below it, for example state 4 sets completing and then the
     * locked flag of state 5. Which callbacks fire is decided in the switch and acted on
     * afterwards.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("SF_SWITCH_FALLTHROUGH")
    public void notifyAutoFocus(CaptureResult result) {
        MeteringRectangle meteringRectangle;
        boolean focusLocked = false;
        boolean lensInMotion = false;
        boolean completing = false;
        boolean moving = false;
        synchronized (this) {
            Integer afState = (Integer) result.get(CaptureResult.CONTROL_AF_STATE);
            int currentSequenceId = result.getSequenceId();
            // Once a result at or after the trigger sequence arrives, the flag stays set until
            // setTrigger arms a new id.
            if (currentSequenceId >= this.triggerSequenceId) {
                this.isTriggerSequenceIdReached = true;
            }
            // In AUTO mode with completion notification, skip the first frames after the trigger
            if (this.focusMode == 1 && this.notifyCompleted && this.waitedFrames <= 6) {
                // Results before the trigger is reached are skipped without counting; once it is
                // reached waitedFrames goes from 0 to 7, so seven counted results are ignored and
                // lastAfState is not updated for any of them.
                if (this.isTriggerSequenceIdReached) {
                    this.waitedFrames++;
                }
            } else if (!Objects.equals(afState, this.lastAfState) || currentSequenceId != this.lastSequenceId) {
                // A result without AF state is dropped before the stored state is touched, so the
                // next non-null state is still compared with the old one.
                if (afState == null) {
                    return;
                }
                this.lastAfState = afState;
                this.lastSequenceId = currentSequenceId;
                // A disarmed notifier still tracks the last state above, which canLockImmediately
                // reads.
                if (this.hasTriggerChanged && this.isTriggerSequenceIdReached) {
                    Log.d(TAG, "current state:" + afState + ",sequence id:" + currentSequenceId + ",focusMode:" + this.focusMode);
                    switch (this.focusMode) {
                        case 1:
                        case 2:
                            // AUTO (1) and MACRO (2): ACTIVE_SCAN (3) is awaited silently;
                            // FOCUSED_LOCKED (4) reports success and NOT_FOCUSED_LOCKED (5)
                            // failure, and both disarm the notifier.
                            switch (afState.intValue()) {
                                case 3:
                                    break;
                                case 4:
                                    completing = true;
                                case 5:
                                    focusLocked = true;
                                    this.hasTriggerChanged = false;
                                    break;
                                default:
                                    Log.e(TAG, "Unexpected AF state transition in AUTO/MACRO mode: " + afState);
                                    break;
                            }
                            break;
                        case 3:
                        case 4:
                            // Continuous modes: PASSIVE_SCAN (1) falls through and also sets
                            // completing and moving, PASSIVE_FOCUSED (2) gives a stop with true
                            // and PASSIVE_UNFOCUSED (6) a stop with false; INACTIVE (0) and the
                            // locked states give a stop only if the previous result was a scan.
                            switch (afState.intValue()) {
                                case 0:
                                    if (this.enableFocusMoveMessages && this.afInMotion) {
                                        moving = true;
                                    }
                                    break;
                                case 1:
                                    lensInMotion = true;
                                case 2:
                                    completing = true;
                                case 6:
                                    if (this.enableFocusMoveMessages) {
                                        moving = true;
                                    }
                                    break;
                                case 4:
                                    completing = true;
                                case 5:
                                    focusLocked = true;
                                    if (this.enableFocusMoveMessages && this.afInMotion) {
                                        moving = true;
                                    }
                                    // Disarming only in completion mode keeps move messages
                                    // flowing across locks when no completion is awaited.
                                    if (this.notifyCompleted) {
                                        this.hasTriggerChanged = false;
                                        break;
                                    }
                                    break;
                            }
                            // Stored after the switch so the next result can see whether this one
                            // was a scan.
                            this.afInMotion = lensInMotion;
                            break;
                        default:
                            if (afState.intValue() != 0) {
                                Log.e(TAG, "Unexpected AF state change " + afState + "(ID " + currentSequenceId + ") in focus mode " + this.focusMode);
                            }
                            break;
                    }
                    // Move messages are held back while a completion is awaited; lensInMotion
                    // picks start, which passes the first requested AF region or null, over stop,
                    // which passes completing.
                    if (moving && !this.notifyCompleted) {
                        if (lensInMotion) {
                            Log.i(TAG, "on focus move start.");
                            MeteringRectangle[] regions = (MeteringRectangle[]) result.get(CaptureResult.CONTROL_AF_REGIONS);
                            if (regions == null || regions.length <= 0) {
                                meteringRectangle = null;
                            } else {
                                meteringRectangle = regions[0];
                            }
                            this.stateCallback.onFocusMoveStart(meteringRectangle);
                        } else {
                            Log.i(TAG, "on focus move stop.");
                            this.stateCallback.onFocusMoveStop(completing);
                        }
                    }
                    // Reported with true for FOCUSED_LOCKED and false for NOT_FOCUSED_LOCKED.
                    if (focusLocked && this.notifyCompleted) {
                        Log.i(TAG, "on focus completed: " + completing);
                        this.stateCallback.onFocusCompleted(completing);
                    }
                }
            }
        }
    }

    /**
     * Disarms the notifier so later results fire no callbacks and canLockImmediately no longer
     * waits on an armed completion.
     */
    public void onLockImmediately() {
        synchronized (this) {
            this.hasTriggerChanged = false;
        }
    }

    public void setFocusMode(int mode) {
        synchronized (this) {
            this.focusMode = mode;
        }
    }

    /**
     * Only a different sequence id rearms; repeating the same id keeps the reached flag and frame
     * count but still updates the reporting choice. monitor true selects completion reporting,
     * false selects move reporting.
     */
    public void setTrigger(int sequenceId, boolean monitor) {
        synchronized (this) {
            Log.d(TAG, "set trigger sequence id: " + sequenceId);
            if (sequenceId != this.triggerSequenceId) {
                this.hasTriggerChanged = true;
                this.triggerSequenceId = sequenceId;
                this.waitedFrames = 0;
                this.isTriggerSequenceIdReached = false;
            }
            this.notifyCompleted = monitor;
        }
    }

    public AutoFocusNotifier(AutoFocusStateCallback stateCallback) {
        this.stateCallback = stateCallback;
    }
}
