package com.huawei.camera2.function.focus.operation;

import android.hardware.camera2.params.MeteringRectangle;
import android.util.Range;

/**
 * T must be Comparable because getRange returns an android.util.Range, which needs comparable
 * bounds.
 */
public interface ManualOperation<T extends Comparable<T>> {

    /**
     * Describes a region to be unlocked
     */
    enum FocusRegion {
        /** Last unlocked region */
        LastUnlockedRegion,
        /** Last locked region */
        LastLockedRegion,
        /** Default region */
        DefaultRegion,
        /** Specific region */
        SpecificRegion
    }

    /**
     * @return the supported range
     */
    Range<T> getRange();

    /**
     * Unlocks the working region.
     * @param regionToLock  the kind of region to apply when unlocking.
     * @param regionToUnlock    the region to unlock when invoking {@link ManualOperation#unlock}.
     * @param time  the delay before unlocking.
     */
    void unlock(FocusRegion regionToLock, MeteringRectangle regionToUnlock, long time);

    /**
     * Stops to unlock the locked region.
     */
    void cancelUnlock();

    /**
     * Locks the camera focus.
     *
     * @param regionToLock  the region to lock
     * @param regionToTrigger the region to trigger lock
     * @param value the result value
     * @param backup extra data
     * @return an integer ID for the capture sequence.
     * @see android.hardware.camera2.CameraCaptureSession.CaptureCallback
     */
    int lock(FocusRegion regionToLock, MeteringRectangle regionToTrigger, T value, Object backup);
}
