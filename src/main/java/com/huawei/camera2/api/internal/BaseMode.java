package com.huawei.camera2.api.internal;

import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;

import java.util.List;

/**
 * class description: base class of mode
 */
public abstract class BaseMode implements Mode {
    private final EmptyFlow emptyFlow = new EmptyFlow();
    protected Mode.CaptureFlow previewFlow;
    protected Mode.CaptureFlow captureFlow;

    /**
     * Both start as the empty flow, so the getters and deactive() work before active().
     */
    private Mode.CaptureFlow previewFlowApplied = emptyFlow;
    private Mode.CaptureFlow captureFlowApplied = emptyFlow;

    /**
     * This function activates a function.
     */
    @Override
    public void active() {
        // previewFlow and captureFlow must be set before this. A flow that refuses activation is
        // replaced by the empty flow.
        if (previewFlow.active()) {
            previewFlowApplied = previewFlow;
        } else {
            previewFlowApplied = emptyFlow;
        }
        if (captureFlow.active()) {
            captureFlowApplied = captureFlow;
        } else {
            captureFlowApplied = emptyFlow;
        }
    }

    /**
     * This function to execute capture.
     *
     * @param captureParameter parameter for capture
     */
    public void capture(CaptureParameter captureParameter) {
        // Calls the applied flow, which is the empty flow when activation failed.
        captureFlowApplied.capture(captureParameter);
    }

    /**
     * This function to execute capture.
     *
     * @param preCaptureHandlers extra handler before capturing
     * @param captureParameter   parameter for capture
     */
    @Override
    public void capture(List<Mode.CaptureFlow.PreCaptureHandler> preCaptureHandlers, CaptureParameter captureParameter) {
        captureFlowApplied.capture(preCaptureHandlers, captureParameter);
    }

    /**
     * This function deactivates a function.
     */
    @Override
    public void deactive() {
        // Only the applied flows are deactivated, capture before preview.
        captureFlowApplied.deactive();
        previewFlowApplied.deactive();
    }

    /**
     * This function gets the capture data flow.
     *
     * @return the CaptureFlow is returned
     */
    @Override
    public Mode.CaptureFlow getCaptureFlow() {
        return captureFlowApplied;
    }

    /**
     * This function gets the preview data flow.
     *
     * @return the preview flow.
     */
    @Override
    public Mode.CaptureFlow getPreviewFlow() {
        return previewFlowApplied;
    }
}
