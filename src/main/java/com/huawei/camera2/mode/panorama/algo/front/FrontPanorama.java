/*
 * Runs the front-camera panorama session: it forwards lifecycle and capture calls to the current
 * AlgoState, and receives the callbacks that states and the AlgoProcessor make back into it. Each
 * call that depends on state goes to mAlgoState while holding this object's lock, and
 * onAlgoStateChanged swaps states under the same lock. startAlgo must run first, because it
 * creates the AlgoProcessor. It also adds the preview callback once per activation, and deactive
 * removes that callback. Preview frames are posted to a handler thread and handed to whichever
 * state is current when they run. Two counters track pictures requested against pictures
 * delivered, and doFinishAlgo resets both.
 */
package com.huawei.camera2.mode.panorama.algo.front;

import android.media.ImageReader.OnImageAvailableListener;
import android.os.Handler;

import com.bumptech.glide.R;
import com.huawei.camera2.mode.panorama.IPanoramaEventListener;
import com.huawei.camera2.mode.panorama.IPanoramaInterface;
import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.algo.AlgoInterface;
import com.huawei.camera2.mode.panorama.algo.AlgoProcessor;
import com.huawei.camera2.mode.panorama.algo.AlgoState;
import com.huawei.camera2.mode.panorama.algo.CaptureState;
import com.huawei.camera2.mode.panorama.algo.IdleState;
import com.huawei.camera2.mode.panorama.algo.StillImageData;
import com.huawei.camera2.mode.panorama.front.FrontPanoramaParameter;
import com.huawei.camera2.mode.panorama.mode.PanoramaCaptureFlowImpl;
import com.huawei.camera2.utils.HandlerThreadUtil;
import com.huawei.camera2.utils.Log;

import edu.umd.cs.findbugs.annotations.SuppressWarnings;

/**
 * FrontPanorama is for processing capture flow and algorithm callbacks.
 * It constructs the real algorithm instance {@link FrontAlgo mFrontAlgo}
 * Besides, it constructs its state {@link AlgoState mAlgoState}
 *
 */
@SuppressWarnings("IS2_INCONSISTENT_SYNC")
public class FrontPanorama implements IPanoramaInterface, AlgoInterface {
    private static final String TAG = "osgi NCAM_" + FrontPanorama.class.getSimpleName();

    /**
     * Starts as IdleState and is replaced only in onAlgoStateChanged; state-dependent calls read
     * it under the object lock.
     */
    private AlgoState mAlgoState = new IdleState(this);
    /**
     * Stays set to the last CaptureState entered even after the state moves on, so
     * onPanoramaCanceled can still clear that state's take-picture timeout. It is null until a
     * CaptureState is first entered.
     */
    private AlgoState mCurrentCaptureState;
    private IPanoramaModeContext mContext;
    private FrontAlgo mFrontAlgo;

    /**
     * Null until the first successful startAlgo; later successful starts reuse the same instance
     * and only call initialize again.
     */
    private AlgoProcessor mAlgoProcessor;

    private IPanoramaEventListener mPanoramaListener;
    private Handler mHandler;
    /**
     * Counts pictures delivered through onPictureHasTaken; doFinishAlgo resets it to zero.
     */
    private int mPictureHasBeenTakenNum = 0;
    /**
     * Counts takePicture calls that got past the request cap; doFinishAlgo resets it to zero.
     */
    private int mPictureRequestNum = 0;
    /**
     * Guards against adding the preview callback to the preview flow twice; deactive sets it back
     * to false.
     */
    private boolean hasRegisterDataHandle = false;

    /**
     * FrontPanorama constructor
     *
     * @param context IPanoramaModeContext Mode context
     * @param panoramaListener IPanoramaEventListener all algo event listener
     */
    public FrontPanorama(IPanoramaModeContext context, IPanoramaEventListener panoramaListener) {
        // Frames passed to captureFrameHandle are processed on this handler's looper thread, not
        // on the caller's thread.
        mHandler = new Handler(HandlerThreadUtil.getLooper());
        this.mContext = context;
        mFrontAlgo = new FrontAlgo(context, this);

        this.mPanoramaListener = panoramaListener;
        hasRegisterDataHandle = false;
    }

    @Override
    public boolean startAlgo() {
        boolean startAlgoSuccess = mFrontAlgo.start();
        // The processor is created or re-initialized only when the native start succeeds. A failed
        // first start leaves mAlgoProcessor null.
        if (startAlgoSuccess) {
            initializeAlgoProcessor();
        }
        // Registration happens whether or not the start succeeded, at most once until deactive.
        // canHandlePreview is set to false before the callback is added.
        if (!hasRegisterDataHandle) {
            mFrontAlgo.canHandlePreview = false;
            Log.e(TAG, "hasRegisterDataHandle == false");
            realRegisterPreviewCallback();
            hasRegisterDataHandle = true;
        }
        return startAlgoSuccess;
    }

    @Override
    public void finishAlgo() {
        mFrontAlgo.setIgnorPreview();
        if (null != mAlgoProcessor) {
            mAlgoProcessor.finishAlgo();
        }
    }

    @Override
    public void closeAlgo() {
        // Holding the lock keeps state events from interleaving with a state swap in
        // onAlgoStateChanged. The same pattern is used by every method below that calls
        // mAlgoState.
        synchronized (this) {
            mAlgoState.onCloseAlgo();
        }
    }

    @Override
    public void endAlgo() {
        synchronized (this) {
            finishStillImageProcessor();
        }
    }

    @Override
    public void onInterrupt() {
        synchronized (this) {
            mAlgoState.onInterrupt();
        }
    }

    @Override
    public boolean onCapture() {
        synchronized (this) {
            return mAlgoState.onCapture();
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        synchronized (this) {
            mAlgoState.onOrientationChanged(orientation);
        }
    }

    public void onOutOfBounder() {
        synchronized (this) {
            mAlgoState.onOutOfBounder();
        }
    }

    public void onCaptureEnabled(StillImageData data) {
        synchronized (this) {
            mAlgoState.onCaptureEnabled(data);
        }
    }

    @Override
    public void deactive() {
        unRealRegisterPreviewCallback();
        hasRegisterDataHandle = false;
        // The processor is released here only while idle. In any other state it is left running
        // and released by destroy.
        if (null != mAlgoProcessor && mAlgoState instanceof IdleState ) {
            Log.d(TAG, "mAlgoProcessor != null && && mAlgoState instanceof IdleState");
            mAlgoProcessor.release();
        }
    }

    @Override
    public void destroy() {
        Log.d(TAG, "destroy release");
        if (null != mAlgoProcessor) {
            mAlgoProcessor.release();
        }
    }

    @Override
    public void addStillImage(StillImageData stillImageData) {
        // Expects startAlgo to have succeeded at least once; if it has not, mAlgoProcessor is null
        // and this throws NullPointerException. save has the same precondition.
        mAlgoProcessor.addStillImage(stillImageData);
    }

    @Override
    public void algoAddStillImage(StillImageData stillImageData) {
        mFrontAlgo.addStillImage(stillImageData);
    }

    public void onPanoramaSaved() {
        synchronized (this) {
            // deliver event to state
            mAlgoState.onPictureSaved();
        }
    }

    public void registerSensor() {
        mFrontAlgo.registerSensor();
    }

    public void unRegisterSensor() {
        mFrontAlgo.unRegisterSensor();
    }

    @Override
    public void registerPreviewCallback() {
        mFrontAlgo.registerPreviewCallbackHandle();
    }

    @Override
    public void unRegisterPreviewCallBack() {
        mFrontAlgo.unRegisterPreviewCallbackHandle();

    }

    @Override
    public int detectPreview() {
        return mFrontAlgo.detectPreview();
    }

    @Override
    public void captureFrameHandle(byte[] buffer) {
        // Queues the frame and returns at once. The state that handles it is the one current when
        // the runnable executes.
        mHandler.post(new FrameProcessor(buffer));
    }

    @Override
    public void onDetectFailed() {
        mFrontAlgo.onDetectFailed();
    }

    @Override
    public void onDetectSuccess() {
        mFrontAlgo.onDetectSuccess();
    }

    @Override
    public void takePicture() {
        // Caps requests per session: calls proceed while the count is 0 to 3, so after four
        // requests the count is 4 and any later call returns until doFinishAlgo resets it.
        if (mPictureRequestNum > 3) {
            return;
        }
        if (mContext.getMode().getCaptureFlow() instanceof PanoramaCaptureFlowImpl) {
            if (mContext.getMode() != null && mContext.getMode().getCaptureFlow() != null) {
                ((PanoramaCaptureFlowImpl)(mContext.getMode().getCaptureFlow())).setStartTakePicture(true);
            }
        }
        // Order matters: the preview callback handle is unregistered before the algorithm
        // captures. The processor is then told a still image is pending, and only then does the
        // request count rise.
        unRegisterPreviewCallBack();
        mFrontAlgo.takePicture();
        onStillImageRequested();
        mPictureRequestNum++;
    }

    @Override
    @SuppressWarnings("BC_UNCONFIRMED_CAST")
    public boolean onPictureHasTaken(StillImageData stillImageData) {
        // A null picture returns false and is not counted.
        if (stillImageData == null) {
            return false;
        }
        mFrontAlgo.doWhenPictureTaken();
        // Only FrontStillImageData is accepted; any other StillImageData type throws
        // ClassCastException here.
        FrontStillImageData frontData = (FrontStillImageData)stillImageData;
        mPictureHasBeenTakenNum++;
        return mFrontAlgo.needFinishAndSave(frontData);
    }

    @Override
    public void onCaptureAvailable() {
        mPanoramaListener.onCaptureAvailable();
    }

    @Override
    public void onPanoramaFinished() {
        mPanoramaListener.onPanoramaFinished();
    }

    @Override
    public void onPanoramaCanceled() {
        Log.d(TAG, "cleanTakePictureTimeOutMessage");
        // Null when no CaptureState has been entered yet, in which case there is no timeout to
        // clear.
        if (mCurrentCaptureState != null) {
            mCurrentCaptureState.cleanTakePictureTimeOutMessage();
        }
        mPanoramaListener.onPanoramaCanceled();
    }

    @Override
    public void onPanoramaStopped() {
        // Overlay data is cleared before the listener is told the panorama stopped.
        clearSuccessRect();
        mPanoramaListener.onPanoramaStopped();
    }

    @Override
    public void save() {
        mAlgoProcessor.save();
    }

    @Override
    public boolean allRequestHasBeenTaken() {
        // True only when every request has arrived and at least one was made: requested 2, taken 2
        // gives true; 0 and 0 gives false; requested 3, taken 2 gives false.
        if (mPictureHasBeenTakenNum == mPictureRequestNum && mPictureHasBeenTakenNum > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAlgoFinished() {
    }

    public void startDetect() {
        if (null != mAlgoProcessor) {
            mAlgoProcessor.doDetect();
        }
    }

    @Override
    public void startPreview() {
    }

    @Override
    public OnImageAvailableListener getImageAvailableListener() {
        return null;
    }

    @Override
    public void clearStillImageData() {
        if (null != mAlgoProcessor) {
            mAlgoProcessor.clearStillImageData();
        }
    }

    private void finishStillImageProcessor() {
        if (null != mAlgoProcessor) {
            mAlgoProcessor.waitAllStillImageProcessed();
        }
    }

    private void initializeAlgoProcessor() {
        // Lazily created once and then reused; initialize runs on every successful start.
        if (null == mAlgoProcessor) {
            mAlgoProcessor = new AlgoProcessor(this, mContext);
        }
        mAlgoProcessor.initialize();
    }

    private void onStillImageRequested() {
        if (null != mAlgoProcessor) {
            mAlgoProcessor.onStillImageRequested();
        }
    }

    @Override
    public void onAlgoStateChanged(AlgoState newState) {
        synchronized (this) {
            Log.d(TAG, String.format("AlgoState: %s -> %s", mAlgoState.getClass().getSimpleName(),
                    newState.getClass().getSimpleName()));
            // The old state is paused before the swap and the new one resumed after it. A
            // CaptureState is also remembered in mCurrentCaptureState.
            mAlgoState.onPause();
            mAlgoState = newState;
            if (mAlgoState instanceof CaptureState) {
                Log.d(TAG, "mCurrentCaptureState");
                mCurrentCaptureState = newState;
            }
            mAlgoState.onResume();
        }
    }

    @Override
    public AlgoState getCurrentAlgoState() {
        synchronized (this) {
            return mAlgoState;
        }
    }

    public void clearSuccessRect() {
        // Resets the shared front-panorama parameter, drops any animation, and notifies observers
        // with the "clean_parameter" key.
        FrontPanoramaParameter parameter = mContext.getFrontPanoramaParameter();
        parameter.clear();
        parameter.setAnimationInfo(null);
        parameter.setNeedShowAnimation(false);
        parameter.notifyParameterChanged(null, "clean_parameter");
    }

    @Override
    public void doFinishAlgo() {
        FrontPanoramaParameter parameter = mContext.getFrontPanoramaParameter();
        // Restores the first-photo hint, clears the parameter, and finishes the native algorithm.
        // It then zeroes both counters, so the request cap and allRequestHasBeenTaken start over.
        parameter.setHintID(R.string.Toast_FrontCameraPanorama_FirstPhotoTakenPrompt);
        parameter.clear();
        parameter.notifyParameterChanged(FrontPanoramaParameter.class, null);
        mFrontAlgo.finishAlgo();
        mPictureRequestNum = 0;
        mPictureHasBeenTakenNum = 0;
    }

    @Override
    public void doEndAlgo() {
    }

    @Override
    public void doSave() {
        mFrontAlgo.savePanoramaPicture();
    }

    public void realRegisterPreviewCallback() {
        // If the context, mode or preview flow is missing, no callback is added.
        if (mContext != null && mContext.getMode() != null && mContext.getMode().getPreviewFlow() != null) {
            mContext.getMode().getPreviewFlow().addPostCaptureHandler(mFrontAlgo.mPreviewCallback);
        }
    }

    public void unRealRegisterPreviewCallback() {
        if (mContext != null && mContext.getMode() != null && mContext.getMode().getPreviewFlow() != null) {
            mContext.getMode().getPreviewFlow().removePostCaptureHandler(mFrontAlgo.mPreviewCallback);
        }
    }

    /**
     * Holds one preview frame and passes it to mAlgoState when the handler runs it.
     */
    private class FrameProcessor implements Runnable {
        private byte[] buffer;

        public FrameProcessor(byte[] mBuffer) {
            this.buffer = mBuffer;
        }

        @Override
        public void run() {
            Log.d(TAG, "currentCaptureState handlImageReaderData");
            mAlgoState.handlImageReaderData(buffer);
        }
    }

}
