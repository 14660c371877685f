/*
 * Runs document edge detection on preview frames and triggers an automatic capture once a document
 * stays in view. A post-capture handler on the preview flow takes each frame's bytes and posts
 * them to a background looper. There the engine detects four corners, and the result is posted to
 * the UI thread to update the outline and the stability count. Flags guarded by the class lock
 * gate each stage: mPaused drops frames, mStopRequested keeps detection stopped, and the
 * auto-detect switch suppresses both drawing and capture. init, onStartDetect and
 * registerPreviewCallback start the work; onStopDetect, unInit and removePreviewCallback stop it.
 */
package com.huawei.camera2.mode.documentrecognition;

import android.app.Activity;
import android.content.Context;
import android.media.Image;
import android.os.Handler;

import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.DREngine;
import com.huawei.camera2.utils.HandlerThreadUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.RotationUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * DRDetector.
 */

public class DRDetector {
    private static final String TAG = "osgi NCAM_" + DRDetector.class.getSimpleName();
    private IDocumentRecognitionContext mDocumentRecognitionContext;
    /**
     * Bound to a shared background looper, so engine calls run off the UI thread and posted frames
     * run one after another in post order.
     */
    private Handler mHandler;
    protected Context mContext;
    /**
     * Engine thread context handle; -1 means none exists yet or it has been destroyed.
     */
    private int mThreadContext = -1;
    private boolean mPaused = false;
    private boolean mStopRequested = false;
    /**
     * Stability score kept between 0 and 5; it rises on frames with a document and falls on empty
     * ones.
     */
    private int mStableCount = 0;
    private boolean mIsCapturing = false;
    /**
     * Becomes false at each automatic capture and is set back to true by a timer 6000 ms later,
     * blocking the next capture until then.
     */
    private boolean mDelayTimeArriveToNextCapture = true;
    private boolean mAutoDetectorButtonOpen = true;

    /**
     * DRDetector.
     * @param context Context
     * @param documentRecognitionContext IDocumentRecognitionContext
     */
    public DRDetector(Context context, IDocumentRecognitionContext documentRecognitionContext) {
        this.mContext = context;

        this.mDocumentRecognitionContext = documentRecognitionContext;

        mHandler = new Handler(HandlerThreadUtil.getLooper());
    }

    //for detect pic auto crop
    private Mode.CaptureFlow.PostCaptureHandler imageAvailableListener =
            new Mode.CaptureFlow.PostCaptureHandler() {
                @Override
                public int getRank() {
                    return 20;
                }

                @Override
                public void handle(CaptureData captureData, Promise promise) {
                    Log.d(TAG, "onImageAvailable");
                    // Every return path calls done on a non-null promise, whether the frame is
                    // dropped while paused, dropped while auto-detect is off, skipped for a
                    // missing image, or queued for detection.
                    synchronized (DRDetector.class) {
                        if (mPaused) {
                            if (promise != null) {
                                promise.done();
                            }
                            return;
                        }
                    }
                    synchronized (DRDetector.class) {
                        if (!mAutoDetectorButtonOpen) {
                            if (promise != null) {
                                promise.done();
                            }
                            return;
                        }
                    }
                    Image image = captureData.getImage();
                    if (image == null) {
                        if (promise != null) {
                            promise.done();
                        }
                        return;
                    }
                    int width = image.getWidth();
                    int height = image.getHeight();
                    // Only the byte data and the size reach the background task, not the Image
                    // object.
                    byte[] imageData = CameraUtil.getDataFromImage(image);
                    handlePreviewData(imageData, width, height);
                    if (promise != null) {
                        promise.done();
                    }
                }
            };

    // For the sake of stability, more than one detection is made to take a picture.
    private void captureIfNeeded(int[] bounds) {
        Log.d(TAG, "captureIfNeeded");
        if (mDocumentRecognitionContext.getFullScreenPageOn()) {   //fullScreenView is Show,stop auto capture
            return;
        }
        // With the count at 0, four frames with a document give 1, 2, 3, 4 and trigger a capture;
        // the pattern hit, hit, miss, hit gives 1, 2, 1, 2 and does not.
        if (isBoundEmpty(bounds)) {
            mStableCount--;
            if (mStableCount < 0) {
                mStableCount = 0;
            }
            Log.d(TAG, "isBoundEmpty(bounds) for capture");
        } else {
            mStableCount++;
            if (mStableCount > 5) { // cap the stable count at 5
                mStableCount = 5;
            }
            Log.d(TAG, "mStableCount > 5 for capture");
        }
        // A capture clears the outline, marks capturing, closes the delay window and stops
        // detection so later frames are dropped. It then presses and releases the shutter and
        // starts the 6000 ms timer; mIsCapturing is cleared again only by onStartDetect.
        if (mStableCount >= 4 && !mIsCapturing && mDelayTimeArriveToNextCapture) {  //to Capture
            mDocumentRecognitionContext.getDRBackground().resetBounds();
            synchronized (DRDetector.class) {
                mIsCapturing = true;
            }
            mDelayTimeArriveToNextCapture = false;
            onStopDetect();//stop detection when taking picture
            shutterButton();
            delayTimeArriveToNextCapturetimer();
        }
    }

    private int[] detectBound(byte[] rawData, int width, int height) {
        synchronized (DRDetector.class) {
            // Pausing during the engine call drops frames that arrive meanwhile. Afterwards
            // mPaused is set to mStopRequested, so a stop issued during detection stays in effect.
            mPaused = true;
        }
        byte[] data = RotationUtil.rotateYuv(rawData, width, height,
                mDocumentRecognitionContext.getDisplayOrientation());
        long time = System.currentTimeMillis();
        int[] bounds = DREngine.detectBoundByYuv(mThreadContext, data, height, width);
        Log.i(TAG, "detect bounds algo cost:" + (System.currentTimeMillis() - time));
        synchronized (DRDetector.class) {
            mPaused = mStopRequested;
        }
        return bounds;
    }

    private void handlePreviewData(final byte[] imageData, final int width, final int height) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (DRDetector.class) {
                    if (mPaused) {
                        return;
                    }
                }
                // Without engine support the frame is dropped, with no drawing and no counting.
                if (!DREngine.isDRSupported()) {
                    Log.e(TAG, "engine not initialized");
                    return;
                }
                final int[] Bounds = detectBound(imageData, width, height);
                ActivityUtil.runOnUiThread((Activity) mContext, new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked on the UI thread because a stop or a switch change may have
                        // happened while detection ran; a null result leaves the outline and the
                        // count untouched.
                        synchronized (DRDetector.class) {
                            if (mPaused) {
                                return;
                            }
                        }
                        synchronized (DRDetector.class) {
                            if (!mAutoDetectorButtonOpen) {
                                return;
                            }
                        }
                        if (Bounds != null) {
                            mDocumentRecognitionContext.getDRBackground().showDetectBounds(Bounds);
                            captureIfNeeded(Bounds);
                        }

                    }
                });
                synchronized (DRDetector.class) {
                    if (mPaused) {
                        return;
                    }
                }
            }
        });
    }

    /**
     * All eight coordinates being zero means the engine found no document.
     */
    private boolean isBoundEmpty(int[] bounds) {
        if (bounds[0] == 0 && bounds[1] == 0 && bounds[2] == 0 && bounds[3] == 0 //8: bounds number
                && bounds[4] == 0 && bounds[5] == 0 && bounds[6] == 0 && bounds[7] == 0) {
            return true;
        } else {
            return false;
        }
    }

    private void shutterButton() {
        Log.d(TAG, "capture() start");
        // Press followed by release acts as one shutter tap; with no action set, only an error is
        // logged.
        if (mDocumentRecognitionContext.getDRShutterButtonAction() != null) {
            mDocumentRecognitionContext.getDRShutterButtonAction().press("shutterButton");
            mDocumentRecognitionContext.getDRShutterButtonAction().release("shutterButton");
        } else {
            Log.e(TAG, "ShutterButtonAction not set");
        }
    }

    /**
     * delayTimeArriveToNextCapturetimer.
     */
    public void delayTimeArriveToNextCapturetimer() {
        // Each call creates a new Timer whose task runs once, after 6000 ms, on the timer's own
        // thread.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "mDelayTimeArriveToNextCapture");
                mDelayTimeArriveToNextCapture = true;
            }
        };
        timer.schedule(task, 6000);
    }

    /**
     * init.
     */
    public void init() {
        // A context is created only when none exists, so repeated resume calls reuse it until
        // unInit.
        if (mThreadContext == -1) {
            mThreadContext = DREngine.initThreadContext();
        }
    }

    /**
     * onStartDetect.
     */
    public void onStartDetect() {
        // Pause, stop request, count and capturing flag are cleared together, so a fresh session
        // starts from zero before the frame handler is registered.
        synchronized (DRDetector.class) {
            mPaused = false;
            mStopRequested = false;
            mStableCount = 0;
            mIsCapturing = false;
            Log.d(TAG, "mPaused = false");
        }
        registerPreviewCallback();
    }

    public void onStopDetect() {
        synchronized (DRDetector.class) {
            // Setting the stop request as well keeps detectBound from restoring mPaused to false
            // when a detection is running.
            mPaused = true;
            mStopRequested = true;
            mStableCount = 0;
            mDocumentRecognitionContext.getDRBackground().resetBounds();
            Log.d(TAG, "mPaused = ture");
        }
    }

    public void registerPreviewCallback() {
        // Registration is skipped without error if the context, the mode or the preview flow is
        // missing.
        if (mDocumentRecognitionContext == null
                || mDocumentRecognitionContext.getMode() == null
                || mDocumentRecognitionContext.getMode().getPreviewFlow() == null) {
            return;
        } else {
            mDocumentRecognitionContext.getMode().getPreviewFlow().addPostCaptureHandler(imageAvailableListener);
        }
    }

    /**
     * removePreviewCallback.
     */
    public void removePreviewCallback() {
        if (mDocumentRecognitionContext == null
                || mDocumentRecognitionContext.getMode() == null
                || mDocumentRecognitionContext.getMode().getPreviewFlow() == null) {
            return;
        } else {
            mDocumentRecognitionContext.getMode().getPreviewFlow().removePostCaptureHandler(imageAvailableListener);
        }
    }

    /**
     * setAutoDetectorButtonOpen.
     * @param bitsAutoDetectorButtonOpen bitsAutoDetectorButtonOpen
     */
    public void setAutoDetectorButtonOpen(boolean bitsAutoDetectorButtonOpen) {
        // While switched off, the frame handler drops frames and pending results are discarded on
        // the UI thread; the outline is cleared on any change.
        synchronized (DRDetector.class) {
            mAutoDetectorButtonOpen = bitsAutoDetectorButtonOpen;
            mDocumentRecognitionContext.getDRBackground().resetBounds();
        }

    }

    public void unInit() {
        // The context is destroyed at most once and marked absent, so a later init creates a new
        // one.
        if (mThreadContext != -1) {
            DREngine.destroyThreadContext(mThreadContext);
            mThreadContext = -1;
        }
    }
}
