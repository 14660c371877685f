/*
 * On resume, stops preview frames, reports the stop, ends the algorithm and then saves.
 * onPictureSaved moves to FinishState, and pausing is a no-op.
 */
package com.huawei.camera2.mode.panorama.algo;

public class SaveState extends AlgoState {
    public SaveState(AlgoInterface algoInterface) {
        super(algoInterface);
    }

    public void onPause() {
    }

    public void onPictureSaved() {
        this.mAlgoInterface.onAlgoStateChanged(new FinishState(this.mAlgoInterface));
    }

    public void onResume() {
        this.mAlgoInterface.unRegisterPreviewCallBack();
        this.mAlgoInterface.onPanoramaStopped();
        this.mAlgoInterface.endAlgo();
        this.mAlgoInterface.save();
    }
}
