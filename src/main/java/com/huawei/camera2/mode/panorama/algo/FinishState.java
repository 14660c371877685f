/*
 * On resume, finishes the algorithm. Every other event is only logged by the base class.
 */
package com.huawei.camera2.mode.panorama.algo;

public class FinishState extends AlgoState {
    public FinishState(AlgoInterface algoInterface) {
        super(algoInterface);
    }

    public void onResume() {
        this.mAlgoInterface.finishAlgo();
    }
}
