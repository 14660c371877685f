/*
 * On resume, stops preview frames, ends the algorithm, reports the cancellation and moves to
 * FinishState, which then finishes the algorithm.
 */
package com.huawei.camera2.mode.panorama.algo;

public class CancelState extends AlgoState {
    public CancelState(AlgoInterface algoInterface) {
        super(algoInterface);
    }

    public void onResume() {
        this.mAlgoInterface.unRegisterPreviewCallBack();
        this.mAlgoInterface.endAlgo();
        this.mAlgoInterface.onPanoramaCanceled();
        this.mAlgoInterface.onAlgoStateChanged(new FinishState(this.mAlgoInterface));
    }
}
