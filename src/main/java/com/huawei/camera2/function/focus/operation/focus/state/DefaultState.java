package com.huawei.camera2.function.focus.operation.focus.state;

import android.graphics.Point;
import android.hardware.camera2.params.MeteringRectangle;

import com.huawei.camera2.function.focus.StateController;
import com.huawei.camera2.function.focus.operation.ManualOperation;

/**
 * the default state is used as the initial state before any focus work is done
 */
public class DefaultState extends BaseState {
    public DefaultState(StateController stateController, ManualOperation focusOperation, FocusProperties properties) {
        super(stateController, focusOperation, properties);
    }

    public void onHandleCapture() {
        // No focus work is running, so the capture need not wait.
        stateController.onPreCaptureFinish();
    }

    /**
     * Use a new NormalState to replace the DefaultState to do the focus work
     *
     * @param region the region want to unlock
     * @param delay  unlock delay
     */
    public void unlockFocus(final MeteringRectangle region, long delay) {
        // Replace this state with a NormalState before forwarding the unlock, so its callbacks
        // land on the new state.
        NormalState state = new NormalState(this.stateController, this.focusOperation, this.properties, false);
        stateController.switchState(state);
        state.unlockFocus(region, delay);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public boolean meteringFocus(Point touchPoint) {
        // Metering separation is refused before focus work starts: no state change, event not
        // handled.
        return false;
    }
}
