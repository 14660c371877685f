/*
 * Shows the progress dialog view while this state is resumed and hides it on pause. It also
 * swallows every back press by returning true.
 */
package com.huawei.camera2.mode.documentrecognition.state;

import com.huawei.camera2.mode.documentrecognition.IDocumentRecognitionContext;

public class DRProcessingState extends DRUIState {
    private IDocumentRecognitionContext mContext;

    public DRProcessingState(IDocumentRecognitionContext context, IDRStateChanger changer) {
        super(changer);
        this.mContext = context;
    }

    private void showProgressDialog() {
        // The value 0 is View.VISIBLE.
        this.mContext.getDialogView().setVisibility(0);
    }

    private void hideProgressDialog() {
        // The value 8 is View.GONE, so the dialog also stops taking layout space.
        this.mContext.getDialogView().setVisibility(8);
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onResume() {
        showProgressDialog();
    }

    @Override
    public void onPause() {
        hideProgressDialog();
    }
}
