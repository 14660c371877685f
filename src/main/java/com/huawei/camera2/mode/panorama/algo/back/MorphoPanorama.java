/*
 * Drives the back-camera panorama by sending mode calls to an AlgoState state machine and doing
 * the work through MorphoAlgo (preview and stitching) and AlgoProcessor (still images, save, end).
 * State changes happen only in onAlgoStateChanged, and most state calls hold this object's monitor
 * so they do not interleave with a swap. Preview bytes reach MorphoAlgo through the ImageReader
 * listener, while captured frame bytes are posted to a handler thread and given to the current
 * state. startAlgo must succeed before addStillImage, save, finishAlgo or endAlgo, because those
 * use mAlgoProcessor without a null check.
 */
package com.huawei.camera2.mode.panorama.algo.back;

import android.media.Image;
import android.media.ImageReader;
import android.media.ImageReader.OnImageAvailableListener;
import android.os.Handler;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.mode.panorama.IPanoramaEventListener;
import com.huawei.camera2.mode.panorama.IPanoramaInterface;
import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.algo.AlgoInterface;
import com.huawei.camera2.mode.panorama.algo.AlgoProcessor;
import com.huawei.camera2.mode.panorama.algo.AlgoState;
import com.huawei.camera2.mode.panorama.algo.CancelState;
import com.huawei.camera2.mode.panorama.algo.CaptureState;
import com.huawei.camera2.mode.panorama.algo.IdleState;
import com.huawei.camera2.mode.panorama.algo.StillImageData;
import com.huawei.camera2.mode.panorama.back.BackPanoramaParameter;
import com.huawei.camera2.mode.panorama.mode.PanoramaCaptureFlowImpl;
import com.huawei.camera2.mode.panorama.ui.back.BackPanoramaGuideBar;
import com.huawei.camera2.sound.SoundUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.HandlerThreadUtil;
import com.huawei.camera2.utils.Log;

@edu.umd.cs.findbugs.annotations.SuppressWarnings ("IS2_INCONSISTENT_SYNC")
public class  MorphoPanorama implements IPanoramaInterface, AlgoInterface , BackPanoramaGuideBar.OnWindowFocusStatusListener {
    private static final String TAG = "osgi NCAM_" + MorphoPanorama.class.getSimpleName();
    private IPanoramaEventListener mPanoramaListener;
    private IPanoramaModeContext mContext;
    // Starts idle and is replaced only through onAlgoStateChanged.
    private AlgoState mAlgoState = new IdleState(this);
    private AlgoProcessor mAlgoProcessor;
    private MorphoAlgo mMorphoAlgo;
    private boolean mIsHorizontalShot = false;
    private SilentCameraCharacteristics cameraCharacteristics;
    // Last CaptureState entered; it is kept after the state moves on, so onPanoramaCanceled can
    // still clear its take-picture timeout.
    private AlgoState mCurrentCaptureState;
    // Set by the first successful startAlgo and cleared in deactive, so canHandlePreview is set to
    // false once per activation.
    private boolean hasRegisterDataHandle = false;
    // Follows the guide bar's window focus and is forced to true by startAlgo; endAlgo plays its
    // sound only while this is true.
    private boolean hasFocus;
    // Incremented in onPictureHasTaken, even for a null result, and reset to 0 by doFinishAlgo.
    private int mPictureHasBeenTakenNum = 0;
    // Incremented after each takePicture request and reset to 0 by doFinishAlgo.
    private int mPictureRequestNum = 0;
    // Runs FrameProcessor tasks on the shared HandlerThreadUtil looper instead of the thread that
    // delivers frames.
    private Handler mHandler = new Handler(HandlerThreadUtil.getLooper());
    private OnImageAvailableListener imageAvailableListener = new OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireNextImage returns null when no image is queued, so that case is skipped.
            Image image = reader.acquireNextImage();
            if (image == null) {
                return;
            }
            // Bytes are copied out before close, since an Image's planes cannot be read after it
            // is closed.
            byte[] data = CameraUtil.getDataFromImage(image);
            mMorphoAlgo.handlePreviewDate(data, image.getWidth(), image.getHeight());
            // Closing frees the reader's buffer slot; a reader with its slots all held cannot
            // deliver more images.
            image.close();
        }
    };
    // The buffer goes to whichever state is current when the task runs, not when it was posted.
    private class FrameProcessor implements Runnable {
        private byte[] mBuffer;
        public FrameProcessor(byte[] data) {
            mBuffer = data;
        }
        @Override
        public void run() {
            Log.d(TAG, "mCurrentCaptureState handlImageReaderData");
            mAlgoState.handlImageReaderData(mBuffer);
        }
    }

    // Registers MorphoAlgo's preview callback right away; nothing is registered if the mode or its
    // preview flow is not yet available.
    public MorphoPanorama(IPanoramaModeContext context, IPanoramaEventListener panoramaListener,
                          SilentCameraCharacteristics cameraCharacteristics) {
        mContext = context;
        mMorphoAlgo = new MorphoAlgo(mContext, this);
        mMorphoAlgo.isTakePicture = false;
        mPanoramaListener = panoramaListener;
        this.cameraCharacteristics = cameraCharacteristics;
        realRegisterPreviewCallback();
    }
    // The processor is created once and re-initialized on each successful start, including after
    // deactive has released it.
    private void initializeAlgoProcessor() {
        if (mAlgoProcessor == null) {
            mAlgoProcessor = new AlgoProcessor(this, mContext);
        }
        mAlgoProcessor.initialize();
    }
    private void setIsHorizontalShot(boolean flag) {
        mIsHorizontalShot = flag;
    }
    public boolean isHorizontalShot() {
        return mIsHorizontalShot;
    }

    @Override
    public boolean allRequestHasBeenTaken() {
        // Example: two requests and two results give 2 == 2, so true; with no requests, 0 == 0 is
        // still false because of the > 0 check.
        return mPictureHasBeenTakenNum > 0 && mPictureHasBeenTakenNum == mPictureRequestNum;
    }

    @Override
    public void captureFrameHandle(byte[] data) {
        mHandler.post(new FrameProcessor(data));
    }

    @Override
    public void startPreview() {
        mMorphoAlgo.startPreview();
    }

    @Override
    public void addStillImage(StillImageData imageData) {
        mAlgoProcessor.addStillImage(imageData);
    }
    @Override
    public void algoAddStillImage(StillImageData imageData) {
        mMorphoAlgo.addStillImage(imageData);
    }

    @Override
    public void doSave() {
        savePanoramaPicture();
    }

    @Override
    public boolean onPictureHasTaken(StillImageData imageData) {
        // Counting before the null check means a failed result still moves toward
        // allRequestHasBeenTaken.
        mPictureHasBeenTakenNum ++;
        if (imageData == null) {
            return false;
        }
        boolean finished = needFinishByAlgo(imageData.getStatus());
        restartPreview();
        // takePicture unregisters the preview callback; it is registered again here only when ZSL
        // is off.
        if (!CameraUtil.isZslON()) {
            registerPreviewCallback();
        }
        return finished;
    }

    @Override
    public void onCaptureAvailable() {
        mPanoramaListener.onCaptureAvailable();
    }

    public boolean needFinishByAlgo(int status) {
        return mMorphoAlgo.needFinishByAlgo(status);
    }

    @Override
    public void onDetectSuccess() {

    }

    @Override
    public void onDetectFailed() {

    }

    @Override
    public void onAlgoFinished() {
        mPanoramaListener.onCaptureAvailable();
    }

    @Override
    public void registerPreviewCallback() {
        mMorphoAlgo.registerPreviewCallbackHandle();
    }

    @Override
    public void unRegisterPreviewCallBack() {
        mMorphoAlgo.unRegisterPreviewCallbackHandle();
    }

    @Override
    public void doFinishAlgo() {
        mMorphoAlgo.finishAlgo();
        // Both counters are reset together so the next panorama starts its request and result
        // tallies from zero.
        mPictureHasBeenTakenNum = 0;
        mPictureRequestNum = 0;
    }

    @Override
    public void doEndAlgo() {
        mMorphoAlgo.endAlgo();
    }

    @Override
    public void clearStillImageData() {
        if (mAlgoProcessor != null) {
            mAlgoProcessor.clearStillImageData();
        }
    }

    @Override
    public OnImageAvailableListener getImageAvailableListener() {
        return imageAvailableListener;
    }

    @Override
    public int detectPreview() {
        return 0;
    }

    @Override
    public void onInterrupt() {
        // Holding the monitor keeps the interrupt from reaching a state that onAlgoStateChanged is
        // swapping out.
        synchronized (this) {
            mAlgoState.onInterrupt();
        }
    }

    @Override
    public void finishAlgo() {
        mAlgoProcessor.finishAlgo();
    }

    @Override
    public void closeAlgo() {
        synchronized (this) {
            mAlgoState.onCloseAlgo();
        }
    }

    @Override
    public boolean onCapture() {
        synchronized (this) {
            // The shot direction is sampled once at capture start and kept in mIsHorizontalShot
            // for later reads.
            setIsHorizontalShot(BackPanoramaParameter.instance().isHorizontalShot(mContext));
            return mAlgoState.onCapture();
        }
    }

    public void onPanoramaSaved() {
        synchronized (this) {
            mAlgoState.onPictureSaved();
        }
    }

    @Override
    public void onPanoramaFinished() {
        mPanoramaListener.onPanoramaFinished();
    }

    @Override
    public void onPanoramaCanceled() {
        Log.d(TAG, "cleanTakePictureTimeOutMessage");
        if (mCurrentCaptureState != null) {
            mCurrentCaptureState.cleanTakePictureTimeOutMessage();
        }
        mPanoramaListener.onPanoramaCanceled();
    }

    @Override
    public void onPanoramaStopped() {
        mPanoramaListener.onPanoramaStopped();
    }

    @Override
    public void onAlgoStateChanged(final AlgoState newState) {
        synchronized (this) {
            Log.d(TAG, String.format("AlgoState: %s -> %s", mAlgoState.getClass().getSimpleName(),
                    newState.getClass().getSimpleName()));
            // The old state is paused before the swap and the new one resumed after it, all under
            // the lock; calls made from onResume already see the new state.
            mAlgoState.onPause();
            mAlgoState = newState;
            if (newState instanceof CaptureState) {
                Log.d(TAG, "mCurrentCaptureState");
                mCurrentCaptureState = newState;
            }
            mAlgoState.onResume();
        }
    }

    public void onException() {
        synchronized (this) {
            mAlgoState.onException();
        }
    }

    public void onOutOfBounder() {
        synchronized (this) {
            mAlgoState.onOutOfBounder();
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        synchronized (this) {
            mAlgoState.onOrientationChanged(orientation);
        }
    }

    public void onCaptureEnabled(StillImageData newImageData) {
        synchronized (this) {
            mAlgoState.onCaptureEnabled(newImageData);
        }
    }

    public void onStillImageRequested() {
        mAlgoProcessor.onStillImageRequested();
    }

    @Override
    public void deactive() {
        // Removes the post-capture handler and clears the flag so the next startAlgo sets
        // canHandlePreview again.
        unRealRegisterPreviewCallback();
        hasRegisterDataHandle = false;
        if (mAlgoProcessor != null) {
            // The processor is released only when idle; in any other state it is kept, while
            // destroy releases it regardless of state.
            if (mAlgoState instanceof IdleState) {
                Log.d(TAG, "mAlgoProcessor != null && mAlgoState instanceof IdleState");
                mAlgoProcessor.release();
            }
        }
    }

    @Override
    public void destroy() {
        Log.d(TAG, "destroy release");
        if (mAlgoProcessor != null) {
            mAlgoProcessor.release();
        }
    }

    @Override
    public boolean startAlgo() {
        // The sound is played before MorphoAlgo.start, so it plays even when start fails and false
        // is returned with no processor set up.
        SoundUtil.playSound(mContext.getContext(), 6);
        hasFocus = true;
        if (mContext.getBackPanoramaGuideBar() != null) {
            mContext.getBackPanoramaGuideBar().setWindowFocusStatusListener(this);
        }
        if (mMorphoAlgo.start()) {
            initializeAlgoProcessor();
            if (!hasRegisterDataHandle) {
                mMorphoAlgo.canHandlePreview = false;
                hasRegisterDataHandle = true;
            }
            return true;
        }
        return false;
    }

    @Override
    public void takePicture() {
        // When the mode's capture flow is a PanoramaCaptureFlowImpl, it is told that a picture is
        // starting.
        if (mContext.getMode() != null && mContext.getMode().getCaptureFlow() instanceof PanoramaCaptureFlowImpl) {
            if (mContext.getMode() != null && mContext.getMode().getCaptureFlow() != null) {
                (((PanoramaCaptureFlowImpl) mContext.getMode().getCaptureFlow())).setStartTakePicture(true);
            }
        }
        // Preview frames stop reaching MorphoAlgo during the still capture; onPictureHasTaken may
        // register them again.
        unRegisterPreviewCallBack();
        mMorphoAlgo.takePicture();
        onStillImageRequested();
        // The request is counted only after the still image has been requested from MorphoAlgo and
        // the processor.
        mPictureRequestNum ++;
    }

    @Override
    public void save() {
        mAlgoProcessor.save();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        this.hasFocus = hasFocus;
    }

    @Override
    public void endAlgo() {
        boolean isCanel;
        // Only the state check holds the lock; the sound and the processor call run outside it.
        synchronized (this) {
            isCanel = mAlgoState instanceof CancelState;
        }
        // No sound on a cancel or while the guide bar window lacks focus.
        if (!isCanel && hasFocus) {
            SoundUtil.playSound(mContext.getContext(), 7);
        }
        mAlgoProcessor.endAlgo();
    }

    public void savePanoramaPicture() {
        mMorphoAlgo.savePanoramaPicture();
    }

    /**
     * real register PreviewCallback for back panorama algo
     */
    public void realRegisterPreviewCallback() {
        // Each link is checked so a missing context, mode or preview flow skips registration
        // instead of throwing.
        if (mContext != null && mContext.getMode() != null && mContext.getMode().getPreviewFlow() != null) {
            mContext.getMode().getPreviewFlow().addPostCaptureHandler(mMorphoAlgo.mPreviewCallback);
        }
    }

    /**
     * real unregister PreviewCallback for back panorama algo
     */
    public void unRealRegisterPreviewCallback() {
        // Uses the same mPreviewCallback instance that was added, so the matching handler is the
        // one removed.
        if (mContext != null && mContext.getMode() != null && mContext.getMode().getPreviewFlow() != null) {
            mContext.getMode().getPreviewFlow().removePostCaptureHandler(mMorphoAlgo.mPreviewCallback);
        }
    }

    public void restartPreview(){

    }

    @Override
    public AlgoState getCurrentAlgoState() {
        // The lock gives a consistent read, but the state returned may be replaced as soon as the
        // lock is released.
        synchronized (this) {
            return mAlgoState;
        }
    }

}
