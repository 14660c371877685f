/*
 * Applies auto-exposure metering regions and, optionally, an exposure compensation value to both
 * the capture and preview flows of a Mode, then issues a preview capture so the new parameters are
 * sent. lock applies its region at once, while unlock chooses a region and applies it either at
 * once or later through a handler-posted runnable. The CENTER metering mode overrides any
 * requested region with the shared zero rectangle. setMode must be called before lock or unlock,
 * and setCharacteristics before getRange, since those methods dereference the stored fields.
 */
package com.huawei.camera2.function.focus.operation.exposure;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.util.Log;
import android.util.Range;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.service.MeteringService;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.function.focus.operation.ManualOperation;
import com.huawei.camera2.function.focus.operation.ParameterSetter;
import com.huawei.camera2ex.CaptureRequestEx;

public class ExposureOperationImpl implements ManualOperation<Float>, ParameterSetter {
    private static final String TAG = ExposureOperationImpl.class.getSimpleName();

    /**
     * Shared zero-sized rectangle used for the default region and for every region chosen while
     * the metering mode is CENTER.
     */
    private static final MeteringRectangle CENTER_REGION = new MeteringRectangle(0, 0, 0, 0, 0);
    /**
     * When true, lock writes the given compensation value and the unlock runnable resets
     * compensation to 0.
     */
    private final boolean needSetCompValue;
    private MeteringRectangle lockingRegion;
    /**
     * Region the unlock runnable applies; unlock rewrites it just before running or posting the
     * runnable, so a newer unlock replaces the region of a still-pending one.
     */
    private MeteringRectangle unlockRegion = new MeteringRectangle(0, 0, 0, 0, 0);
    /**
     * Starts as TOUCH_POINT; switching to CENTER makes both lock and unlock ignore the requested
     * region.
     */
    private MeteringService.MeteringMode meteringMode = MeteringService.MeteringMode.TOUCH_POINT;
    private Runnable unlockRunnable;
    /**
     * A Handler built without a looper binds to the constructing thread's looper, so delayed
     * unlocks run on that thread.
     */
    private Handler handler = new Handler();
    private Mode mode = null;
    private SilentCameraCharacteristics characteristics = null;

    /**
     * @param needSetCompValue Whether need to set the exposure compensation value
     */
    public ExposureOperationImpl(boolean needSetCompValue) {
        this.unlockRunnable = new Runnable() {
            @Override
            public void run() {
                // unlockRegion is read when the runnable runs, not when it is posted, so the
                // latest unlock call decides the region.
                MeteringRectangle rectangle = unlockRegion;

                Log.d(TAG, "ae_unlock (region: " + rectangle + ").");
                // A null region leaves the current AE regions untouched, but compensation reset
                // and the capture still happen.
                if (rectangle != null) {
                    mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{rectangle});
                    mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{rectangle});
                }

                // Read at run time, after the constructor has assigned the field below.
                if (ExposureOperationImpl.this.needSetCompValue) {
                    mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_EXPOSURE_COMP_VALUE, 0.0F);
                    mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_EXPOSURE_COMP_VALUE, 0.0F);
                }
                // A single preview capture with no callback carries the changed parameters to the
                // camera.
                mode.getPreviewFlow().capture(null);
            }
        };
        this.needSetCompValue = needSetCompValue;
    }

    @Override
    public void cancelUnlock() {
        // Has no effect when nothing is posted or the runnable has already run.
        this.handler.removeCallbacks(this.unlockRunnable);
    }

    @Override
    public void setCharacteristics(SilentCameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    @Override
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    @Override
    public Range<Float> getRange() {
        // Converts the integer compensation range, in compensation steps, to floats; for example
        // [-4, 4] becomes [-4.0, 4.0].
        Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        return new Range(range.getLower().floatValue(), range.getUpper().floatValue());
    }

    @Override
    public int lock(FocusRegion regionToLock, MeteringRectangle regionToTrigger, Float value, Object backup) {
        MeteringRectangle region;

        // Only the metering mode and regionToTrigger choose the region here.
        if (this.meteringMode == MeteringService.MeteringMode.CENTER) {
            region = CENTER_REGION;
        } else {
            region = regionToTrigger;
        }
        // With a null region the AE regions stay as they were, yet the compensation value is still
        // written and a capture is still sent.
        if (region != null) {
            mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{region});
            mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{region});
        }
        Log.d(TAG, "ae_lock (region: " + region + ").");
        if (this.needSetCompValue) {
            mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_EXPOSURE_COMP_VALUE, value);
            mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_EXPOSURE_COMP_VALUE, value);
        }
        // Returns the sequence id of the preview capture as the lock result.
        return mode.getPreviewFlow().capture(null);
    }

    /**
     * Sets metering mode.
     * @param meteringMode the metering mode
     * @return always true
     */
    public boolean setMeteringMode(MeteringService.MeteringMode meteringMode) {
        this.meteringMode = meteringMode;
        // Applies the default region at once (time 0) so the new metering mode takes effect
        // immediately.
        unlock(FocusRegion.DefaultRegion, null, 0);
        return true;
    }

    @Override
    public void unlock(FocusRegion regionToLock, MeteringRectangle regionToTrigger, long time) {
        // Cancelling first keeps a pending delayed unlock from firing after this one is set up.
        cancelUnlock();
        // For example, SpecificRegion with a null trigger gets a fresh zero rectangle, and
        // SpecificRegion with a rectangle uses that rectangle.
        if (regionToLock == FocusRegion.DefaultRegion) {
            this.unlockRegion = CENTER_REGION;
        } else if (regionToLock == FocusRegion.LastLockedRegion) {
            this.unlockRegion = this.lockingRegion;
        } else if (regionToTrigger == null) {
            this.unlockRegion = new MeteringRectangle(0, 0, 0, 0, 0);
        } else {
            this.unlockRegion = regionToTrigger;
        }

        // CENTER mode overrides whichever region was chosen above.
        if (this.meteringMode == MeteringService.MeteringMode.CENTER) {
            this.unlockRegion = CENTER_REGION;
        }
        // A time of 0 or less runs the runnable synchronously on the caller's thread; 3000, for
        // example, runs it about 3 seconds later on the handler's thread.
        if (time <= 0L) {
            this.unlockRunnable.run();
        } else {
            this.handler.postDelayed(this.unlockRunnable, time);
        }
    }
}
