/*
 * Handles one still capture in the panorama sequence. On resume it requests a picture and arms a
 * 4000 ms timeout on the current looper. It then waits for bytes in handlImageReaderData and
 * passes them to addStillImage. It moves to SaveState when the interface reports the sequence done
 * or a stop was requested, and otherwise back to PreviewState. A timeout, exception or interrupt
 * clears pending image data and moves to CancelState.
 */
package com.huawei.camera2.mode.panorama.algo;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.camera2.utils.Log;

public class CaptureState extends AlgoState {
    private static final String TAG = ("osgi NCAM_" + CaptureState.class.getSimpleName());
    /**
     * True only from onResume until onPause, onException or onInterrupt. Bytes arriving while it
     * is false are only logged.
     */
    private boolean canReadImager = false;
    /**
     * Guarded by this object's monitor. Once set, an arriving image is still added but reported to
     * onPictureHasTaken as null, with no state change.
     */
    private boolean mCaptureCanceled = false;
    private MainHandler mMainHandler;
    private StillImageData mStillImageData;
    /**
     * Set by onCapture, onCloseAlgo and onOrientationChanged, so the next image received ends the
     * sequence in SaveState.
     */
    private boolean mStopCapture = false;
    private long PICTURE_TAKEN_TIME_OUT = 4000;
    /**
     * Set when message 1 fires. Bytes arriving afterwards for this state are dropped.
     */
    private boolean mIsTimeout = false;


    private class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1 is the picture timeout armed in onResume. It fires when no bytes
                // arrive within PICTURE_TAKEN_TIME_OUT.
                case 1:
                    CaptureState.this.mIsTimeout = true;
                    CaptureState.this.mAlgoInterface.clearStillImageData();
                    Log.d(CaptureState.TAG, "MSG_PICTURE_TAKEN_TIME_OUT onAlgoStateChanged(new CancelState 1111");
                    CaptureState.this.mAlgoInterface.onAlgoStateChanged(new CancelState(CaptureState.this.mAlgoInterface));
                    return;
                default:
                    return;
            }
        }
    }

    public CaptureState(AlgoInterface algoInterface, StillImageData data) {
        super(algoInterface);
        Log.d(TAG, "data.getPictureID() = " + data.getPictureID());
        this.mStillImageData = data;
    }

    public void cleanTakePictureTimeOutMessage() {
        Log.d(TAG, "cleanTakePictureTimeOutMessage");
        if (this.mMainHandler != null) {
            this.mMainHandler.removeMessages(1);
        }
    }

    public void handlImageReaderData(byte[] data) {
        if (this.canReadImager) {
            if (this.mIsTimeout) {
                if (data == null) {
                    Log.e(TAG, "onPictureTaken,bytes is null!");
                }
                return;
            }
            Log.d(TAG, "onPictureTaken,size of bytes  == " + data.length);
            this.mIsTimeout = false;
            // The picture arrived in time, so the pending timeout is cancelled.
            this.mMainHandler.removeMessages(1);
            this.mStillImageData.setStillImageData(data);
            // Added before the cancel check, so the bytes reach the algorithm even when the
            // capture was interrupted.
            this.mAlgoInterface.addStillImage(this.mStillImageData);
            synchronized (this) {
                if (this.mCaptureCanceled) {
                    Log.d(TAG, "onPictureTaken: mCaptureCanceled");
                    this.mAlgoInterface.onPictureHasTaken(null);
                    return;
                }
            }
            if (this.mAlgoInterface.onPictureHasTaken(this.mStillImageData) || this.mStopCapture) {
                this.mAlgoInterface.unRegisterPreviewCallBack();
                Log.d(TAG, "handlImageReaderData SaveState before");
                // Switches only if a CaptureState is still current, so a state installed by
                // another event in the meantime is kept.
                if (this.mAlgoInterface.getCurrentAlgoState() instanceof CaptureState) {
                    Log.d(TAG, "handlImageReaderData SaveState instanceof CaptureState");
                    this.mAlgoInterface.onAlgoStateChanged(new SaveState(this.mAlgoInterface));
                } else {
                    Log.d(TAG, "handlImageReaderData SaveState instanceof !CaptureState");
                }
            } else if (this.mAlgoInterface.getCurrentAlgoState() instanceof CaptureState) {
                this.mAlgoInterface.registerPreviewCallback();
                this.mAlgoInterface.onAlgoStateChanged(new PreviewState(this.mAlgoInterface));
            }
        } else {
            Log.e(TAG, "canReadImager == false");
        }
    }

    public boolean onCapture() {
        // Accepts the capture. The stop takes effect when the pending image arrives.
        this.mStopCapture = true;
        return true;
    }

    public void onCloseAlgo() {
        this.mStopCapture = true;
    }

    public void onException() {
        // Cancelled first, so the timeout cannot post a second CancelState after this one.
        cleanTakePictureTimeOutMessage();
        this.mAlgoInterface.clearStillImageData();
        this.mAlgoInterface.onAlgoStateChanged(new CancelState(this.mAlgoInterface));
        this.canReadImager = false;
    }

    public void onInterrupt() {
        synchronized (this) {
            this.mCaptureCanceled = true;
        }
        cleanTakePictureTimeOutMessage();
        this.mAlgoInterface.clearStillImageData();
        this.mAlgoInterface.onAlgoStateChanged(new CancelState(this.mAlgoInterface));
        this.mAlgoInterface.onPanoramaCanceled();
        this.canReadImager = false;
    }

    public void onOrientationChanged(int orientation) {
        this.mStopCapture = true;
    }

    public void onPause() {
        this.canReadImager = false;
        super.onPause();
    }

    public void onResume() {
        this.canReadImager = true;
        this.mAlgoInterface.takePicture();
        this.mAlgoInterface.startPreview();
        if (this.mMainHandler == null) {
            // Bound to the looper of the thread calling onResume, and reused on later resumes.
            this.mMainHandler = new MainHandler(Looper.myLooper());
        }
        this.mIsTimeout = false;
        this.mStopCapture = false;
        // Drops any earlier timeout, so only one is pending at a time.
        cleanTakePictureTimeOutMessage();
        this.mMainHandler.sendEmptyMessageDelayed(1, this.PICTURE_TAKEN_TIME_OUT);
    }
}
