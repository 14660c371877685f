/*
 * State between captures while preview frames flow. A capture-enabled event moves to CaptureState
 * with that picture's data. A manual capture, orientation change or out-of-bounds event ends the
 * sequence in SaveState. An exception or interrupt cancels it through CancelState.
 */
package com.huawei.camera2.mode.panorama.algo;

import com.huawei.camera2.utils.Log;

public class PreviewState extends AlgoState {
    private static final String TAG = ("osgi NCAM_" + PreviewState.class.getSimpleName());

    public PreviewState(AlgoInterface algoInterface) {
        super(algoInterface);
    }

    public boolean onCapture() {
        Log.d(TAG, "onCapture()");
        this.mAlgoInterface.onAlgoStateChanged(new SaveState(this.mAlgoInterface));
        return true;
    }

    public void onCaptureEnabled(StillImageData data) {
        // The picture's data object goes to the new CaptureState, which fills it with bytes on
        // arrival.
        this.mAlgoInterface.onAlgoStateChanged(new CaptureState(this.mAlgoInterface, data));
    }

    public void onCloseAlgo() {
        // Saves only when every requested picture has been taken. Otherwise it stays in preview.
        if (this.mAlgoInterface.allRequestHasBeenTaken()) {
            this.mAlgoInterface.onAlgoStateChanged(new SaveState(this.mAlgoInterface));
        }
    }

    public void onException() {
        // Only the exception path clears pending image data before cancelling. The interrupt path
        // does not.
        this.mAlgoInterface.clearStillImageData();
        Log.d(TAG, "onException onAlgoStateChanged(new CancelState");
        this.mAlgoInterface.onAlgoStateChanged(new CancelState(this.mAlgoInterface));
    }

    public void onInterrupt() {
        Log.d(TAG, "onInterrupt onAlgoStateChanged(new CancelState");
        this.mAlgoInterface.onAlgoStateChanged(new CancelState(this.mAlgoInterface));
    }

    public void onOrientationChanged(int orientation) {
        this.mAlgoInterface.onAlgoStateChanged(new SaveState(this.mAlgoInterface));
    }

    public void onOutOfBounder() {
        this.mAlgoInterface.onAlgoStateChanged(new SaveState(this.mAlgoInterface));
    }
}
