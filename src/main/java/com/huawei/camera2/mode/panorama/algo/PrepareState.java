/*
 * On resume, switches to PreviewState and then registers for preview frames.
 */
package com.huawei.camera2.mode.panorama.algo;

public class PrepareState extends AlgoState {
    public PrepareState(AlgoInterface algoInterface) {
        super(algoInterface);
    }

    public void onResume() {
        this.mAlgoInterface.onAlgoStateChanged(new PreviewState(this.mAlgoInterface));
        this.mAlgoInterface.registerPreviewCallback();
    }
}
