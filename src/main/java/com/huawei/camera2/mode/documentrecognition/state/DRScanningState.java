/*
 * Drives live document detection. On resume it starts the detector and shows the scanning prompt;
 * on pause it stops the detector and hides the prompt. It also completes any capture still marked
 * in progress by the document capture flow. mIsDetectoring mirrors whether detection is running.
 */
package com.huawei.camera2.mode.documentrecognition.state;

import com.huawei.camera2.mode.documentrecognition.IDocumentRecognitionContext;
import com.huawei.camera2.mode.documentrecognition.mode.DocumentRecognitionCaptureFlowImpl;

public class DRScanningState extends DRUIState {
    private static final String TAG = ("osgi NCAM_" + DRScanningState.class.getSimpleName());
    private IDocumentRecognitionContext mContext;
    /**
     * This starts as true, so the flag reads true before the first onResume and only turns false
     * after a pause.
     */
    private boolean mIsDetectoring = true;

    public DRScanningState(IDocumentRecognitionContext context, IDRStateChanger changer) {
        super(changer);
        this.mContext = context;
    }

    private void hideProcessPrompt() {
        // The prompt is shown or hidden only when the context reports its auto detector as
        // enabled; otherwise both helpers do nothing.
        if (this.mContext.getAutoDetecor()) {
            this.mContext.hideScanningStateTextView();
        }
    }

    private void showProcessPrompt() {
        if (this.mContext.getAutoDetecor()) {
            this.mContext.showScanningStateTextView();
        }
    }

    public boolean getIsDetectoringStatus() {
        return this.mIsDetectoring;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onResume() {
        // This applies only when the mode's capture flow is the document flow and a capture is
        // still flagged. Its completion is then reported before detection restarts, and that
        // report resets the flag on the UI thread.
        if ((this.mContext.getMode().getCaptureFlow() instanceof DocumentRecognitionCaptureFlowImpl) && ((DocumentRecognitionCaptureFlowImpl) this.mContext.getMode().getCaptureFlow()).getisInCaptureProcessing()) {
            ((DocumentRecognitionCaptureFlowImpl) this.mContext.getMode().getCaptureFlow()).reportCaptureProcessCompleted();
        }
        this.mContext.getDRDetector().onStartDetect();
        showProcessPrompt();
        this.mIsDetectoring = true;
    }

    @Override
    public void onPause() {
        this.mContext.getDRDetector().onStopDetect();
        hideProcessPrompt();
        this.mIsDetectoring = false;
    }
}
