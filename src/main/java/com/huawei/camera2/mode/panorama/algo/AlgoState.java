/*
 * Base of the panorama capture state machine. By default each event method only logs the call with
 * the concrete state's name, and onCapture reports false, so any event a state does not override
 * is ignored. Subclasses override the events they react to. They move on by passing a new state to
 * mAlgoInterface.onAlgoStateChanged, and the receiver of that call decides when the new state's
 * onResume runs.
 */
package com.huawei.camera2.mode.panorama.algo;

import com.huawei.camera2.utils.Log;

public class AlgoState {
    private static final String TAG = ("osgi NCAM_" + AlgoState.class.getSimpleName());
    /**
     * Shared with subclasses, which use it both to act and to install the next state.
     */
    protected AlgoInterface mAlgoInterface;

    public AlgoState(AlgoInterface algoInterface) {
        this.mAlgoInterface = algoInterface;
    }

    public void cleanTakePictureTimeOutMessage() {
        Log.d(TAG, String.format("Call cleanTakePictureTimeOutMessage in %s.", new Object[]{getClassName()}));
    }

    protected String getClassName() {
        // The runtime subclass name, so each log line shows which state received the event.
        return getClass().getSimpleName();
    }

    public void handlImageReaderData(byte[] data) {
        Log.d(TAG, String.format("Call handlImageReaderData in %s.", new Object[]{getClassName()}));
    }

    public boolean onCapture() {
        Log.d(TAG, String.format("Call onCapture in %s.", new Object[]{getClassName()}));
        // False tells the caller that this state did not accept the capture.
        return false;
    }

    public void onCaptureEnabled(StillImageData data) {
        Log.d(TAG, String.format("Call onCaptureEnabled in %s.", new Object[]{getClassName()}));
    }

    public void onCloseAlgo() {
        Log.d(TAG, String.format("Call closeAlgo in %s.", new Object[]{getClassName()}));
    }

    public void onException() {
        Log.d(TAG, String.format("Call onException in %s.", new Object[]{getClassName()}));
    }

    public void onInterrupt() {
        Log.d(TAG, String.format("Call onInterrupt in %s.", new Object[]{getClassName()}));
    }

    public void onOrientationChanged(int orientation) {
        Log.d(TAG, String.format("Call onOrientationChanged in %s.", new Object[]{getClassName()}));
    }

    public void onOutOfBounder() {
        Log.d(TAG, String.format("Call onOutOfBounder in %s.", new Object[]{getClassName()}));
    }

    public void onPause() {
        Log.d(TAG, String.format("Call onPause in %s.", new Object[]{getClassName()}));
    }

    public void onPictureSaved() {
        Log.d(TAG, String.format("Call onPictureSaved in %s.", new Object[]{getClassName()}));
    }

    public void onResume() {
        Log.d(TAG, String.format("Call onResume in %s.", new Object[]{getClassName()}));
    }
}
