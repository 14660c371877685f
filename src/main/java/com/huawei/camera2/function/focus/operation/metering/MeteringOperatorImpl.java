/*
 * Adapts the AE metering operation to the ManualOperator interface. It builds its own
 * MeteringOperationImpl and registers that instance with the indicator, so both share it. Lock,
 * unlock, mode and characteristics calls are forwarded to the operation, assist calls drive the
 * indicator, and the master calls do nothing.
 */
package com.huawei.camera2.function.focus.operation.metering;

import android.graphics.Point;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Range;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.function.focus.operation.ManualOperation;
import com.huawei.camera2.function.focus.operation.ManualOperator;
import com.huawei.camera2.function.focus.operation.ParameterSetter;
import com.huawei.camera2.function.focus.ui.Indicator;

public class MeteringOperatorImpl implements ManualOperator<Float>, ParameterSetter {
    private final Indicator indicator;
    private final MeteringOperationImpl meteringOperation;

    public MeteringOperatorImpl(Indicator indicator) {
        this.indicator = indicator;
        this.meteringOperation = new MeteringOperationImpl();
        // The indicator gets the same operation instance this operator forwards to.
        this.indicator.setOperation(meteringOperation);
    }

    @Override
    public void keepMaster() {
        /*do nothing*/
    }

    @Override
    public void hideMaster() {
        /*do nothing*/
    }

    @Override
    public void resetMaster(long hideDelay) {
        /*do nothing*/
    }

    @Override
    public void cancelUnlock() {
        meteringOperation.cancelUnlock();
    }

    @Override
    public void showAssist(Point coordinate) {
        indicator.show(coordinate, true, false);
    }

    @Override
    public void resetAssist(long hideDelay) {
        indicator.reset(hideDelay);
    }

    /**
     * dismiss is ignored; the indicator is always hidden with hide(true, true).
     */
    @Override
    public void hideAssist(boolean dismiss) {
        indicator.hide(true, true);
    }

    /**
     * Only a null point resets the AE region; a non-null point is ignored.
     */
    @Override
    public void applyAssistFunction(Point object) {
        if (object == null) {
            meteringOperation.unlock(null, null, 0L);
        }
    }

    @Override
    public int lock(ManualOperation.FocusRegion focusRegion, MeteringRectangle region, Float focusValue,
            Object valueManager) {
        // valueManager is replaced by null; the result is the preview capture result from the
        // operation.
        return meteringOperation.lock(focusRegion, region, focusValue, null);
    }

    @Override
    public void unlock(ManualOperation.FocusRegion focusRegion, MeteringRectangle region, long unlockDelay) {
        // The region is replaced by null; the operation only logs it anyway.
        meteringOperation.unlock(focusRegion, null, unlockDelay);
    }

    /**
     * Resets the indicator at once but does not call unlock, so an AE region written by lock stays
     * set in the flows.
     */
    @Override
    public void destroy() {
        meteringOperation.cancelUnlock();
        indicator.reset(0L);
    }

    @Override
    public void setMode(Mode newMode) {
        meteringOperation.setMode(newMode);
    }

    @Override
    public Range<Float> getRange() {
        return meteringOperation.getRange();
    }

    @Override
    public void setCharacteristics(SilentCameraCharacteristics param) {
        meteringOperation.setCharacteristics(param);
    }
}
