package com.huawei.camera2.mode.burst;

import android.content.Context;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.internal.BurstFlowImpl;
import com.huawei.camera2.api.internal.EmptyFlow;
import com.huawei.camera2.api.internal.PreviewFlowImpl;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;

import java.util.List;

/**
 * Mode that captures through the burst flow and previews through its own preview flow. It falls
 * back to an empty flow when burst cannot start.
 */
public class BurstModeImpl implements Mode
{
    private final CaptureFlow emptyFlow;
    private final CaptureFlow burstFlow;
    private final CaptureFlow previewFlow;
    private CaptureFlow burstFlowApplied = null;

    /**
     * Constructs an instance of BurstModeImpl
     * @param context the system service context
     * @param cameraService to provide camera service
     * @param bus communication tool
     * @param tipConfiguration defines the style of tip
     * @param environment defines the information of current environment
     * @param listener used to synchronize between modeImpl and ui
     */
    public BurstModeImpl(Context context, CameraService cameraService, Bus bus, TipConfiguration tipConfiguration, CameraEnvironment environment,
            BurstFlowImpl.BurstCountListener listener)
    {
        this.burstFlow = new BurstFlowImpl(context, cameraService, bus, tipConfiguration, environment, listener);
        this.previewFlow = new PreviewFlowImpl(cameraService, 1);
        this.emptyFlow = new EmptyFlow();
    }

    @Override
    public void active()
    {
        // fall back to the empty flow when the burst flow cannot be activated
        if (burstFlow.active())
        {
            burstFlowApplied = burstFlow;
        }
        else
        {
            burstFlowApplied = emptyFlow;
        }
    }

    @Override
    public void deactive()
    {
        // Requires active() to have run, since burstFlowApplied is null until then.
        burstFlowApplied.deactive();
    }

    @Override
    public void capture(List<CaptureFlow.PreCaptureHandler> finishedList, CaptureParameter parameter)
    {
        // capture is handled by the capture flow
    }

    @Override
    public CaptureFlow getCaptureFlow()
    {
        // Returns null before the first active(). After that, it returns the burst flow or the
        // empty flow, depending on whether burst activation succeeded.
        return burstFlowApplied;
    }

    @Override
    public CaptureFlow getPreviewFlow()
    {
        return previewFlow;
    }
}
