/*
 * Preview state for the back-camera panorama. On entry it resets the shared BackPanoramaParameter
 * to its idle look, unless the capture flow is still processing a shot: it shows the guide bar on
 * the UI thread, clears the preview flags and the guide image, picks the hint from the stored
 * direction, and then sends one change notice. On exit it turns off the small preview under the
 * same condition.
 */
package com.huawei.camera2.mode.panorama.back;

import android.app.Activity;
import android.view.View;

import com.bumptech.glide.R;
import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.PanoramaMode;
import com.huawei.camera2.mode.panorama.mode.BackPanoramaCaptureFlowImpl;
import com.huawei.camera2.mode.panorama.state.IPanoramaStateChanger;
import com.huawei.camera2.mode.panorama.state.PanoramaPreviewState;
import com.huawei.camera2.utils.ActivityUtil;

public class BackPanoramaPreviewState extends PanoramaPreviewState {
    public BackPanoramaPreviewState(PanoramaMode mode, IPanoramaModeContext context, IPanoramaStateChanger stateChanger) {
        super(mode, context, stateChanger);
    }

    @Override
    public void onStart() {
        super.onStart();
        BackPanoramaParameter params = BackPanoramaParameter.instance();
        // Skipped when the capture flow is of another type or is still processing, so the shared
        // parameters are left as they are while a capture is being processed.
        if (this.mContext.getMode().getCaptureFlow() instanceof BackPanoramaCaptureFlowImpl
                && !((BackPanoramaCaptureFlowImpl) this.mContext.getMode().getCaptureFlow()).getisInCaptureProcessing()) {
            // The view work is posted to the activity's UI thread. The bar is made visible and
            // told onShow only if it exists and is not already shown, so repeated entries do not
            // call onShow twice.
            ActivityUtil.runOnUiThread((Activity) this.mContext.getContext(), new Runnable() {
                public void run() {
                    if (BackPanoramaPreviewState.this.mContext.getBackPanoramaGuideBar() != null
                            && !BackPanoramaPreviewState.this.mContext.getBackPanoramaGuideBar().isShown()) {
                        BackPanoramaPreviewState.this.mContext.getBackPanoramaGuideBar().setVisibility(View.VISIBLE);
                        BackPanoramaPreviewState.this.mContext.getBackPanoramaGuideBar().onShow();
                    }
                }

            });
            BackPanoramaParameter.instance().setDisplayPreviewUseFlag(false);
            BackPanoramaParameter.instance().setDisplayPreviewDrawFlag(false);
            params.setGuideBarImage(null);
            if (params.isHorizontalShot(this.mContext)) {
                params.setHintID(R.string.hint_when_enter_panorama);
            } else {
                params.setHintID(R.string.hint_when_enter_panorama_vertical);
            }
            // Sent once, after all the fields are set, with this class and a null tag, so
            // listeners see the flags, image and hint together.
            params.notifyParameterChanged(BackPanoramaParameter.class, (String) null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.mContext.getMode().getCaptureFlow() instanceof BackPanoramaCaptureFlowImpl
                && !((BackPanoramaCaptureFlowImpl) this.mContext.getMode().getCaptureFlow()).getisInCaptureProcessing()) {
            BackPanoramaParameter.instance().setNeedShowSmallPreview(false);
        }
    }
}
