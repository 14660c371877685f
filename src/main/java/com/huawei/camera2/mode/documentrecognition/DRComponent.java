/*
 * Hosts the document recognition UI state machine, moving it among idle, scanning, processing and
 * reviewing states as focus, captures and results arrive. Gaining window focus calls resume, which
 * starts the detector and enters scanning; losing focus calls pause, which goes idle and releases
 * the detector. A capture shows the result view full screen and enters processing, and a bitmap
 * then moves it to reviewing. When the result view reports its end, the full-screen page is
 * hidden, a pending capture flow is marked complete and scanning restarts. setContext must run
 * first, since almost every path reads the shared context.
 */
package com.huawei.camera2.mode.documentrecognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.mode.documentrecognition.mode.DocumentRecognitionCaptureFlowImpl;
import com.huawei.camera2.mode.documentrecognition.state.DRIdleState;
import com.huawei.camera2.mode.documentrecognition.state.DRProcessingState;
import com.huawei.camera2.mode.documentrecognition.state.DRReviewState;
import com.huawei.camera2.mode.documentrecognition.state.DRScanningState;
import com.huawei.camera2.mode.documentrecognition.state.IDRStateChanger;
import com.huawei.camera2.mode.documentrecognition.state.IDRUIState;
import com.huawei.camera2.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * DRComponent.
 */

public class DRComponent extends RelativeLayout implements IDRStateChanger, DRResultView.ResultEndCallback {
    private static final String TAG = "osgi NCAM_" + DRComponent.class.getSimpleName();
    private IDocumentRecognitionContext mContext;
    /**
     * Full-screen show and hide are posted to the main thread through this handler, so they can be
     * triggered from any thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public DRComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private DRScanningState mScanningState;
    private DRProcessingState mProcessState;
    private DRReviewState mReviewState;
    private DRIdleState mIdleState;
    private IDRUIState mCurrentState;

    // 1: scanning, 2: processing, 3: reviewing, anything else: idle
    private IDRUIState getState(int stateName) {
        // Each state is created on its first request and then reused, which lets changeState
        // compare states by identity; any unknown number, including 0, yields idle.
        switch (stateName) {
        case 1:
            if (mScanningState == null) {
                mScanningState = new DRScanningState(mContext, this);
            }
            return mScanningState;
        case 2:
            if (mProcessState == null) {
                mProcessState = new DRProcessingState(mContext, this);
            }
            return mProcessState;
        case 3:
            if (mReviewState == null) {
                mReviewState = new DRReviewState(mContext, this);
            }
            return mReviewState;
        default:
            if (mIdleState == null) {
                mIdleState = new DRIdleState(this);
            }
            return mIdleState;
        }
    }

    private void hideFullScreenView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                mContext.getUIController().hideFullScreenView();
            }
        });
    }

    private void showFullScreenView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The wrapper supplies the shared result view as content. It is hidden on pause,
                // accepts no events and reports no preview. It lists only NONE as areas to hide,
                // asks for flash to be disabled, and returns true from onBackPressed so back is
                // treated as consumed.
                mContext.getUIController().showFullScreenView(new FullScreenView() {
                    @Override
                    public View getView() {
                        return mContext.getDRResultView();
                    }

                    @Override
                    public boolean isHideOnPause() {
                        return true;
                    }

                    @Override
                    public boolean canAcceptEvent() {
                        return false;
                    }

                    @Override
                    public boolean onBackPressed() {
                        return true; // We will handle back key event ourselves
                    }

                    @Override
                    public void onVisibilityChanged(int visibility) {
                    }

                    @Override
                    public boolean hasPreview() {
                        return false;
                    }

                    @Override
                    public List<FullScreenView.MainUiAears> needHideAreas() {
                        List<MainUiAears> needHideAreas = new ArrayList<>();
                        needHideAreas.add(FullScreenView.MainUiAears.NONE);
                        return needHideAreas;
                    }

                    @Override
                    public boolean isNeedDisableFlash() {
                        return true;
                    }
                });
            }
        });
    }

    @Override
    public void changeState(int stateName) {
        IDRUIState newState = getState(stateName);
        // Moving from processing back to scanning is only logged, not blocked.
        if (mCurrentState instanceof DRProcessingState && newState instanceof DRScanningState) {
            Log.w(TAG, "changeState roll back");
        }
        // Requesting the current state does nothing, so repeated focus or result events do not
        // call onPause and onResume again.
        if (mCurrentState == newState) {
            Log.w(TAG, "changeState same state : " + mCurrentState);
            return;
        }

        // The old state is paused before the new one resumes; on the first call there is no old
        // state to pause.
        if (null != mCurrentState) {
            mCurrentState.onPause();
        }
        Log.i(TAG, "changeState from : " + mCurrentState + " to : " + newState);
        mCurrentState = newState;
        mCurrentState.onResume();
    }

    /**
     * getIsDetectoringStatus.
     * @return boolean
     */
    public boolean getIsDetectoringStatus() {
        // Reports true until the scanning state has been created, then defers to it.
        if (mScanningState != null) {
            return mScanningState.getIsDetectoringStatus();
        } else {
            return true;
        }
    }

    /**
     * onBackPressed.
     * @return boolean
     */
    public boolean onBackPressed() {
        // With no current state, back is reported as not handled.
        return mCurrentState != null && mCurrentState.onBackPressed();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void onResult() {
        // Called when the result view ends: the hide is posted to the main thread, while the state
        // change back to scanning runs immediately.
        hideFullScreenView();
        resultShowEnd2ChangeState();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Log.d(TAG, "onWindowFocusChanged hasWindowFocus == " + hasWindowFocus);
        if (hasWindowFocus) {
            Log.d(TAG, "onWindowFocusChanged hasWindowFocus resume()");
            resume();
        } else {
            Log.d(TAG, "onWindowFocusChanged lost WindowFocus pause()");
            pause();
        }
    }

    /**
     * pause.
     */
    public void pause() {
        // Going idle pauses the active state first; then the engine thread context is destroyed
        // and the frame handler is removed from the preview flow.
        changeState(0);
        mContext.getDRDetector().unInit();
        mContext.getDRDetector().removePreviewCallback();

    }

    /**
     * resultShowEnd2ChangeState.
     */
    public void resultShowEnd2ChangeState() {
        // Only a document recognition capture flow that is still processing is told the capture
        // finished, and scanning is entered in every case.
        if (mContext.getMode().getCaptureFlow() instanceof DocumentRecognitionCaptureFlowImpl) {
            Log.d(TAG, "reportCaptureProcessCompleted");
            if (((DocumentRecognitionCaptureFlowImpl) mContext.getMode().getCaptureFlow())
                    .getisInCaptureProcessing()) {
                Log.d(TAG, "isInCaptureProcessing == true");
                ((DocumentRecognitionCaptureFlowImpl) mContext.getMode().getCaptureFlow()).reportCaptureProcessCompleted();
            }

        }

        changeState(1);
    }

    /**
     * resume.
     */
    public void resume() {
        // When the context is inactive, nothing is started and the state is left unchanged.
        if (mContext.isActive()) {
            mContext.getDRDetector().init();
            mContext.getDRDetector().onStartDetect();
            // Registers this component to hear when the result view ends, which drives onResult.
            mContext.getDRResultView().setResultCallback(this);
            changeState(1);
        } else {
            Log.w(TAG, "isActive == false");
        }
    }

    public void setContext(IDocumentRecognitionContext context) {
        this.mContext = context;
    }

    /**
     * showProgressBar.
     */
    public void showProgressBar() {
        // The show is posted, so processing is entered before the full-screen view actually
        // appears.
        showFullScreenView();
        changeState(2);
    }

    public void showResult(Bitmap bitmap) {
        // A null bitmap enters processing. A bitmap is handed to the result view, reviewing is
        // entered, and then the view's animation starts.
        if (bitmap == null) {
            changeState(2);
        } else {
            if (mContext.getDRResultView() != null) {
                mContext.getDRResultView().showResult(bitmap);
            }
            changeState(3);
            mContext.getDRResultView().startAnimation();
        }

    }
}
