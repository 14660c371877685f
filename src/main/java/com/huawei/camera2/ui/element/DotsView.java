/*
 * Shows a three-dot page indicator and hides it while some captures run. init looks up the three
 * dots, highlights the middle one and registers for mode changes. Each new mode gets the shared
 * capture callback if it is a video-capture mode reporting isVideo, or if its capture flow is a
 * burst flow. That callback hides the dots when a capture starts and shows them again when it
 * completes or fails. Page-switch calls move the highlight, mirrored in right-to-left layouts.
 */
package com.huawei.camera2.ui.element;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.TotalCaptureResult;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.internal.BurstFlowImpl;
import com.huawei.camera2.api.platform.service.DotsService;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.UIUtil;

import java.util.ArrayList;

public class DotsView extends LinearLayout implements PluginManager.CurrentModeChangedListener, DotsService {
    /**
     * One callback instance, added to the capture flow of each qualifying mode.
     */
    CameraCaptureProcessCallback captureStateCallback = new CaptureStateCallback();
    /**
     * Logical index of the highlighted dot; 1 is the middle of three, matching init.
     */
    private int currentDotIndex = 1;
    ArrayList<ImageView> dots = new ArrayList();
    private ImageView fristDot;
    private ImageView secondDot;
    private ImageView thirdDot;

    class CaptureStateCallback extends CameraCaptureProcessCallback {
        CaptureStateCallback() {
        }

        public void onCaptureProcessStarted(Mode.UserEventType userEventType) {
            DotsView.this.setVisible(false);
        }

        public void onCaptureProcessCompleted(CaptureParameter captureParameter, TotalCaptureResult totalCaptureResult) {
            DotsView.this.setVisible(true);
        }

        public void onCaptureProcessFailed(CaptureFailure captureFailure) {
            DotsView.this.setVisible(true);
        }
    }

    public DotsView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    public DotsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DotsView(Context context) {
        super(context);
    }

    private boolean isVideoRelatedMode(ModePluginWrap modePluginWrap) {
        return ModeType.VIDEO_CAPTURE == modePluginWrap.getModeConfiguration().modeType;
    }

    /**
     * Highlights one dot and resets the others; in right-to-left layouts the index is mirrored, so
     * with three dots 0 becomes 2.
     */
    private void setCurrentDot(int i) {
        if (UIUtil.isLayoutDirectionRTL(getContext())) {
            i = (this.dots.size() - 1) - i;
        }
        for (int index = 0; index < this.dots.size(); index++) {
            ImageView imageView = (ImageView) this.dots.get(index);
            if (index == i) {
                imageView.setImageResource(R.drawable.current_dot);
            } else {
                imageView.setImageResource(R.drawable.dot);
            }
        }
    }

    /**
     * Posting runs the change on the view's UI thread, whatever thread the capture callbacks
     * arrive on; 0 is View.VISIBLE and 8 is View.GONE.
     */
    private void setVisible(final boolean z) {
        post(new Runnable() {
            public void run() {
                DotsView.this.setVisibility(z ? 0 : 8);
            }
        });
    }

    public void hide() {
        setVisible(false);
    }

    public void init(PluginManager pluginManager) {
        this.fristDot = (ImageView) findViewById(R.id.first_dot);
        this.secondDot = (ImageView) findViewById(R.id.second_dot);
        this.thirdDot = (ImageView) findViewById(R.id.third_dot);
        this.secondDot.setImageResource(R.drawable.current_dot);
        // Only the first init fills the list, so calling init again does not add the dots twice.
        if (this.dots.size() == 0) {
            this.dots.add(this.fristDot);
            this.dots.add(this.secondDot);
            this.dots.add(this.thirdDot);
        }
        pluginManager.addCurrentModeChangedListener(this);
    }

    public void onCurrentModeChanged(final ModePluginWrap modePluginWrap) {
        if (modePluginWrap != null) {
            // The view's context must be an Activity; the callback is attached on its UI thread.
            ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
                public void run() {
                    Mode.CaptureFlow captureFlow = modePluginWrap.plugin.getMode().getCaptureFlow();
                    // Video-capture modes qualify only when isVideo is true, other modes only with
                    // a BurstFlowImpl capture flow; any other flow gets no callback.
                    if (DotsView.this.isVideoRelatedMode(modePluginWrap)) {
                        if (modePluginWrap.isVideo()) {
                            captureFlow.addCaptureProcessCallback(DotsView.this.captureStateCallback);
                        }
                    } else if (captureFlow instanceof BurstFlowImpl) {
                        captureFlow.addCaptureProcessCallback(DotsView.this.captureStateCallback);
                    }
                }
            });
        }
    }

    public void onPageSwitchClose() {
        // Closing returns the highlight to the middle dot.
        this.currentDotIndex = 1;
        setCurrentDot(this.currentDotIndex);
    }

    public void onPageSwitchOpen(int i) {
        // Indices past the last dot are ignored and keep the current highlight; before init the
        // list is empty, so every non-negative index is ignored.
        if (i <= this.dots.size() - 1) {
            this.currentDotIndex = i;
            setCurrentDot(this.currentDotIndex);
        }
    }

    public void show() {
        setVisible(true);
    }
}
