package com.huawei.camera2.function.focus.operation.focus.state;

import android.graphics.Point;

import com.huawei.camera2.function.focus.RegionCalculator;
import com.huawei.camera2.function.focus.StateController;
import com.huawei.camera2.function.focus.operation.ManualOperation;

/**
 * the state is the metering separate state
 *
 */
public class MeteringSeparateState extends SingleFocusState {

    private final Point touchPoint;

    /**
     * MeteringSeparateState constructor
     *
     * @param stateController StateController instance
     * @param focusOperation ManualOperation instance
     * @param properties FocusProperties instance
     * @param touchPoint Point instance
     */
    public MeteringSeparateState(StateController stateController, ManualOperation<Float> focusOperation, FocusProperties properties, Point touchPoint) {
        super(stateController, focusOperation, properties, false);
        this.touchPoint = touchPoint;
    }

    @Override
    public void onCaptureCompleted(boolean needFocus) {
        // Every capture returns to lastFocusMode with a refocus, which replaces this state.
        setFocusMode(properties.lastFocusMode, true, true);
    }

    /**
     * The metering separate need unlock all time,as this we will reset the focus mode after every capture ,so no
     * unlock needed for capture, every capture with the same metering point and it will refocus after the capture
     *
     * @param hasFocused has focused
     */
    public void onFocusCompleted(boolean hasFocused) {
        // During a capture only the waiting capture is finished; the indicator is not touched and
        // the flag is not cleared here.
        if (isHandlingCapture) {
            stateController.onPreCaptureFinish();
        } else {
            super.onFocusCompleted(hasFocused);
            properties.indicator.hide(hasFocused, false);
            properties.indicator.keep();
        }
    }

    public void onHandleCapture() {
        // Only an active scan makes the capture wait.
        if (focusState == NormalState.FocusState.ACTIVE_SCAN) {
            isHandlingCapture = true;
        } else {
            stateController.onPreCaptureFinish();
        }
    }

    public void onPause() {
        super.onPause();
        // Undoes onResume: indicator no longer touchable, indicator and assist reset, metering
        // separation reported as left.
        properties.indicator.setTouchable(false);
        properties.indicator.reset(0);
        properties.meteringOperator.resetAssist(0);
        stateController.onEnterMeteringSeparate(false);
    }

    public void onResume() {
        super.onResume();
        properties.indicator.setTouchable(true);
        properties.meteringOperator.showAssist(touchPoint);
        properties.indicator.show(touchPoint, true, false);
        // The region is the tap region of size 1 around the touch point. The scan is marked active
        // so a capture waits for it.
        isNeedLockFocus = true; // keeps the focus locked on the metering point
        focusOperation.lock(ManualOperation.FocusRegion.SpecificRegion, RegionCalculator.calculateTapRegion(touchPoint, 1), null, true);
        focusState = NormalState.FocusState.ACTIVE_SCAN;
        stateController.onEnterMeteringSeparate(true);
    }

    @Override
    public boolean meteringFocus(Point touchPoint) {
        return false;
    }

    @Override
    public void onPreviewSizeChanged() {
        //return to the last focus mode to unlock the focus and release the touch point.
        setFocusMode(properties.lastFocusMode, true, true);
    }

    @Override
    public void showCafIndicator(boolean isShow) {
        // Only stores the flag; the indicator is left as it is.
        this.properties.showCafIndicator = isShow;
    }

    public boolean touchFocus(Point touchPoint) {
        // Refocus is skipped because the returned state focuses on the touch instead. Null comes
        // back when lastFocusMode is null or none of the four modes; the touch is still reported
        // as handled.
        final BaseState state = this.setFocusMode(properties.lastFocusMode, true, false);
        if (state != null) {
            state.touchFocus(touchPoint);
        }
        return true;
    }
}
