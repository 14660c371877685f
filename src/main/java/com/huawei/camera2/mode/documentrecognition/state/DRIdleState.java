/*
 * This UI state does no view work: pause and resume are empty, and back presses are not consumed.
 */
package com.huawei.camera2.mode.documentrecognition.state;

public class DRIdleState extends DRUIState {
    public DRIdleState(IDRStateChanger context) {
        super(context);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }
}
