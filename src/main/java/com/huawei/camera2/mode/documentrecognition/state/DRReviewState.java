/*
 * Shows the recognition result view while resumed and hides it on pause. A back press is handled
 * here instead of being passed on.
 */
package com.huawei.camera2.mode.documentrecognition.state;

import com.huawei.camera2.mode.documentrecognition.IDocumentRecognitionContext;

public class DRReviewState extends DRUIState {
    private IDocumentRecognitionContext mContext;

    public DRReviewState(IDocumentRecognitionContext context, IDRStateChanger changer) {
        super(changer);
        this.mContext = context;
    }

    @Override
    public boolean onBackPressed() {
        // The result view handles the back press first, and only then is the state switch to code
        // 1 requested. The method returns true so that nothing else acts on it.
        this.mContext.getDRResultView().onBackPressed();
        this.mStateChanger.changeState(1);
        return true;
    }

    @Override
    public void onResume() {
        this.mContext.getDRResultView().setVisibility(0);
    }

    @Override
    public void onPause() {
        this.mContext.getDRResultView().setVisibility(8);
    }
}
