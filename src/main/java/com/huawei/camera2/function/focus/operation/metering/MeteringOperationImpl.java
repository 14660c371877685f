/*
 * Writes an auto-exposure region into both the capture and preview flows of the current Mode and
 * sends a preview capture so the change takes effect. A locked flag records whether a region was
 * written, so unlock restores CENTER_RECTANGLE only once per lock. mode starts null, so setMode
 * must be called before lock or unlock.
 */
package com.huawei.camera2.function.focus.operation.metering;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Range;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.function.focus.operation.ManualOperation;
import com.huawei.camera2.function.focus.operation.ParameterSetter;
import com.huawei.camera2.utils.Log;

public class MeteringOperationImpl implements ManualOperation<Float>, ParameterSetter {
    /**
     * One shared instance, written as the AE region whenever a lock is released.
     */
    private static final MeteringRectangle CENTER_RECTANGLE = new MeteringRectangle(0, 0, 0, 0, 0);
    /**
     * module mode.
     */
    private Mode mode = null;
    /**
     * whether the AE region is locked.
     */
    private boolean locked;

    /**
     * focusRegion, focusValue and valueManager are not used. With a null region, no parameter
     * changes and locked stays as it was, but a preview capture is still sent and its result is
     * returned.
     */
    @Override
    public int lock(FocusRegion focusRegion, MeteringRectangle region, Float focusValue, Object valueManager) {
        if (region != null) {
            Log.d(MeteringOperationImpl.class.getSimpleName(), "ae_lock " + region);
            // The region is set on the capture flow as well as the preview flow, so still captures
            // meter the same area as the preview.
            mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{
                region});
            mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{
                region});
            MeteringOperationImpl.this.locked = true;
        }
        return mode.getPreviewFlow().capture(null);
    }

    /**
     * The region argument is only logged and unlockDelay is ignored, so the reset happens at once;
     * a second call does nothing until a lock with a non-null region sets locked again.
     */
    @Override
    public void unlock(FocusRegion focusRegion, MeteringRectangle region, long unlockDelay) {
        if (locked) {
            Log.d(MeteringOperationImpl.class.getSimpleName(), "ae_unlock " + region);
            mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AE_REGIONS,
                new MeteringRectangle[]{CENTER_RECTANGLE});
            mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AE_REGIONS,
                new MeteringRectangle[]{CENTER_RECTANGLE});
            mode.getPreviewFlow().capture(null);
            locked = false;
        }
    }

    @Override
    public void cancelUnlock() {
        /*do nothing*/
    }

    @Override
    public void setMode(Mode newMode) {
        mode = newMode;
    }

    @Override
    public Range<Float> getRange() {
        // An empty 0..0 range.
        return Range.create(0.0f, 0.0f);
    }

    @Override
    public void setCharacteristics(SilentCameraCharacteristics param) {
        /*do nothing*/
    }
}
