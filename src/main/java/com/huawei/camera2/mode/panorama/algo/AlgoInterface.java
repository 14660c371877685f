/*
 * Declares the operations the panorama states and AlgoProcessor call: capture and preview control,
 * algorithm start, end, finish and save, detection results and state changes. Listener callbacks
 * such as onPanoramaCanceled come from the inherited IPanoramaEventListener.
 */
package com.huawei.camera2.mode.panorama.algo;

import com.huawei.camera2.mode.panorama.IPanoramaEventListener;

public interface AlgoInterface extends IPanoramaEventListener {
    void algoAddStillImage(StillImageData stillImageData);

    void addStillImage(StillImageData stillImageData);

    boolean allRequestHasBeenTaken();

    void clearStillImageData();

    /**
     * AlgoProcessor treats 0 as detection success and any other value as failure.
     */
    int detectPreview();

    void doEndAlgo();

    void doFinishAlgo();

    void doSave();

    void endAlgo();

    void finishAlgo();

    AlgoState getCurrentAlgoState();

    void onAlgoFinished();

    void onAlgoStateChanged(AlgoState algoState);

    void onDetectFailed();

    void onDetectSuccess();

    /**
     * CaptureState treats true as the end of the capture sequence and moves to SaveState.
     */
    boolean onPictureHasTaken(StillImageData stillImageData);

    void registerPreviewCallback();

    void save();

    boolean startAlgo();

    void startPreview();

    void takePicture();

    void unRegisterPreviewCallBack();
}
