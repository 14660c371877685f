/*
 * Drives camera2 autofocus through a Mode's preview and capture flows: lock starts an AF trigger
 * or sets a manual focus distance, unlock cancels the trigger and returns to continuous-picture
 * focus, at once or after a delay, and setFocusMode switches between manual, single and continuous
 * AF. Each change is written to the flows and then sent with one preview capture, and the
 * OperationCallback hears the new AF mode and the sequence ids of lock and unlock requests.
 * setMode, and setCharacteristics before lockImmediately, must be called first. lock and unlock
 * share the last locked and unlocked regions, so either can reuse the other's area.
 */
package com.huawei.camera2.function.focus.operation.focus;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.util.Log;
import android.util.Range;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.function.focus.operation.ManualOperation;
import com.huawei.camera2.function.focus.operation.ParameterSetter;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;

public class FocusOperationImpl implements ManualOperation<Float>, ParameterSetter {
    private static final String TAG = FocusOperatorImpl.class.getSimpleName();
    private SilentCameraCharacteristics characteristics = null;
    /**
     * Created with no Looper argument, so it binds to the Looper of the constructing thread, and
     * delayed unlocks run on that thread.
     */
    private Handler handler = new Handler();
    private boolean isNeedResetMode;
    /**
     * Null until lock chooses a region; unlock with LastLockedRegion copies it.
     */
    private MeteringRectangle lockingRegion;
    private Mode mode;
    /**
     * When true, a dropped unlock still calls onUnlock with -1 so a listener waiting for an unlock
     * gets an answer.
     */
    private boolean notifyOnUnlockWhenNotUnlockable = false;
    private final OperationCallback operationCallback;
    private MeteringRectangle unlockRegion;
    /**
     * Run synchronously by unlock or later through the handler; cancelUnlock removes a pending
     * run.
     */
    private Runnable unlockRunnable = new Runnable() {
        public void run() {
            if (FocusOperationImpl.this.unlockable) {
                // AF mode 4 is CONTINUOUS_PICTURE, set on both flows so preview and capture
                // requests carry the same mode.
                FocusOperationImpl.this.mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AF_MODE, Integer.valueOf(4));
                FocusOperationImpl.this.mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AF_MODE, Integer.valueOf(4));
                MeteringRectangle region = FocusOperationImpl.this.unlockRegion;
                Log.d(FocusOperationImpl.TAG, "af_unlock (region: " + region + ").");
                if (region != null) {
                    FocusOperationImpl.this.mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{region});
                    FocusOperationImpl.this.mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{region});
                }
                // Trigger 2 is AF_TRIGGER_CANCEL, which releases the lock started by
                // autoFocusAndLock; the returned sequence id lets listeners match results to this
                // request.
                FocusOperationImpl.this.mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AF_TRIGGER, Integer.valueOf(2));
                int seq = FocusOperationImpl.this.mode.getPreviewFlow().capture(null);
                FocusOperationImpl.this.operationCallback.onUnlock(seq);
                FocusOperationImpl.this.operationCallback.onFocusModeChanged(4);
                return;
            }
            Log.d(FocusOperationImpl.TAG, "unlockable is " + FocusOperationImpl.this.unlockable + ", af_unlock is ignored.");
            if (FocusOperationImpl.this.notifyOnUnlockWhenNotUnlockable) {
                FocusOperationImpl.this.operationCallback.onUnlock(-1);
            }
        }
    };
    /**
     * Starts true; while false, unlock requests are logged and dropped.
     */
    private boolean unlockable = true;

    interface OperationCallback {
        void onFocusModeChanged(int i);

        void onLock(int i);

        void onUnlock(int i);
    }

    /**
     * A range whose lower and upper bounds are both 0.
     */
    public Range<Float> getRange() {
        return Range.create(Float.valueOf(0.0f), Float.valueOf(0.0f));
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setCharacteristics(SilentCameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    /**
     * MF, AF_S and AF_C map to AF modes OFF (0), AUTO (1) and CONTINUOUS_PICTURE (4); any other
     * value changes nothing and sends no request.
     */
    public void setFocusMode(FocusService.FocusMode focusMode) {
        switch (focusMode) {
            case MF:
                this.mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AF_MODE, Integer.valueOf(0));
                this.mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AF_MODE, Integer.valueOf(0));
                this.mode.getPreviewFlow().capture(null);
                this.operationCallback.onFocusModeChanged(0);
                return;
            case AF_S:
                this.mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AF_MODE, Integer.valueOf(1));
                this.mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AF_MODE, Integer.valueOf(1));
                this.mode.getPreviewFlow().capture(null);
                this.operationCallback.onFocusModeChanged(1);
                return;
            case AF_C:
                this.mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AF_MODE, Integer.valueOf(4));
                this.mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AF_MODE, Integer.valueOf(4));
                this.mode.getPreviewFlow().capture(null);
                this.operationCallback.onFocusModeChanged(4);
                return;
            default:
                return;
        }
    }

    /**
     * Cancels a pending unlock first so a delayed unlock cannot undo this lock. A FocusRegion
     * other than the three handled ones keeps the previous lockingRegion. Returns the trigger's
     * sequence id for autofocus, or -1 when value gives a manual distance.
     */
    public int lock(FocusRegion focusRegion, MeteringRectangle meteringRectangle, Float value, Object extra) {
        cancelUnlock();
        if (focusRegion == FocusRegion.DefaultRegion) {
            this.lockingRegion = new MeteringRectangle(0, 0, 0, 0, 0);
        } else if (focusRegion == FocusRegion.LastUnlockedRegion) {
            // Null before any unlock, in which case autoFocusAndLock keeps the flows' current
            // regions.
            this.lockingRegion = this.unlockRegion;
        } else if (focusRegion == FocusRegion.SpecificRegion) {
            this.lockingRegion = meteringRectangle;
        }
        boolean resetNeedNeeded = true;
        // Only a Boolean extra overrides the default of resetting to AUTO mode; null or any other
        // type keeps true.
        if (extra != null && (extra instanceof Boolean)) {
            resetNeedNeeded = ((Boolean) extra).booleanValue();
        }
        this.isNeedResetMode = resetNeedNeeded;
        if (value == null) {
            return autoFocusAndLock(this.lockingRegion);
        }
        setFocusDistance(value.floatValue());
        return -1;
    }

    /**
     * With reset, AF mode becomes AUTO (1) before the trigger; without it the current mode stays.
     * A null region leaves the regions unchanged. Trigger 1 is AF_TRIGGER_START and goes out with
     * the preview capture whose sequence id is passed to onLock and returned.
     */
    private int autoFocusAndLock(MeteringRectangle region) {
        Log.d(TAG, "af_lock (region: " + region + "). is need reset mode: " + this.isNeedResetMode);
        if (this.isNeedResetMode) {
            this.mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AF_MODE, Integer.valueOf(1));
            this.mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AF_MODE, Integer.valueOf(1));
            this.operationCallback.onFocusModeChanged(1);
        }
        if (region != null) {
            this.mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{region});
            this.mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{region});
        }
        this.mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AF_TRIGGER, Integer.valueOf(1));
        int seq = this.mode.getPreviewFlow().capture(null);
        this.operationCallback.onLock(seq);
        return seq;
    }

    /**
     * AF mode OFF (0) is set with LENS_FOCUS_DISTANCE because camera2 applies a manual distance
     * only while AF is off.
     */
    private void setFocusDistance(float value) {
        this.mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AF_MODE, Integer.valueOf(0));
        this.mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AF_MODE, Integer.valueOf(0));
        this.mode.getPreviewFlow().setParameter(CaptureRequest.LENS_FOCUS_DISTANCE, Float.valueOf(value));
        this.mode.getCaptureFlow().setParameter(CaptureRequest.LENS_FOCUS_DISTANCE, Float.valueOf(value));
        this.mode.getPreviewFlow().capture(null);
        this.operationCallback.onFocusModeChanged(0);
    }

    /**
     * Chooses unlockRegion and then runs or schedules unlockRunnable; a SpecificRegion with null
     * becomes an all-zero rectangle, and other FocusRegion values keep the previous unlockRegion.
     * A delay of zero or less runs on the caller's thread; 2000, for example, posts the run two
     * seconds later on the handler's thread, and a lock or unlock before then cancels it.
     */
    public void unlock(FocusRegion focusRegion, MeteringRectangle meteringRectangle, long delayMs) {
        cancelUnlock();
        if (focusRegion == FocusRegion.DefaultRegion) {
            this.unlockRegion = new MeteringRectangle(0, 0, 0, 0, 0);
        } else if (focusRegion == FocusRegion.LastLockedRegion) {
            this.unlockRegion = this.lockingRegion;
        } else if (focusRegion == FocusRegion.SpecificRegion) {
            if (meteringRectangle == null) {
                this.unlockRegion = new MeteringRectangle(0, 0, 0, 0, 0);
            } else {
                this.unlockRegion = meteringRectangle;
            }
        }
        if (delayMs <= 0) {
            this.unlockRunnable.run();
        } else {
            this.handler.postDelayed(this.unlockRunnable, delayMs);
        }
    }

    /**
     * Has no effect when nothing is pending.
     */
    public void cancelUnlock() {
        this.handler.removeCallbacks(this.unlockRunnable);
    }

    public FocusOperationImpl(OperationCallback operationCallback) {
        this.operationCallback = operationCallback;
    }

    public void setUnlockable(boolean unlockable) {
        this.unlockable = unlockable;
    }

    public void notifyOnUnlockWhenNotUnlockable(boolean notify) {
        this.notifyOnUnlockWhenNotUnlockable = notify;
    }

    /**
     * Returns false without sending anything unless the vendor characteristic equals 1; otherwise
     * sets the vendor lock trigger on the preview flow only and sends one capture.
     */
    public boolean lockImmediately() {
        Byte result = this.characteristics.get(CameraCharacteristicsEx.HUAWEI_AF_TRIGGER_LOCK_SUPPORTED);
        if (result == null || result.byteValue() != (byte) 1) {
            return false;
        }
        this.mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_AF_TRIGGER_LOCK, Byte.valueOf((byte) 1));
        this.mode.getPreviewFlow().capture(null);
        return true;
    }
}
