/*
 * State before a panorama starts: a capture moves to PrepareState only if startAlgo succeeds,
 * otherwise returns false.
 */
package com.huawei.camera2.mode.panorama.algo;

public class IdleState extends AlgoState {
    public IdleState(AlgoInterface algoInterface) {
        super(algoInterface);
    }

    public boolean onCapture() {
        if (!this.mAlgoInterface.startAlgo()) {
            return false;
        }
        this.mAlgoInterface.onAlgoStateChanged(new PrepareState(this.mAlgoInterface));
        return true;
    }
}
