/*
 * Base class for the UI states, holding the changer that subclasses use to switch state.
 */
package com.huawei.camera2.mode.documentrecognition.state;

public abstract class DRUIState implements IDRUIState {
    protected IDRStateChanger mStateChanger;

    public DRUIState(IDRStateChanger changer) {
        this.mStateChanger = changer;
    }
}
