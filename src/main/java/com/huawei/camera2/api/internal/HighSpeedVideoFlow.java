/*
 * Video capture flow for high speed recording that inherits everything from VideoFlow except its
 * orientation handling. HighSpeedVideoModeImpl builds it around a HighSpeedVideoPreviewFlowImpl.
 */
package com.huawei.camera2.api.internal;

import android.content.Context;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.service.CameraDeviceService;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.squareup.otto.Subscribe;

public class HighSpeedVideoFlow extends VideoFlow {

    public HighSpeedVideoFlow(Context context, Mode.CaptureFlow previewFlow, CameraService manager,
            Bus bus, CameraDeviceService deviceService, boolean distinguishMode) {
        // All arguments pass to VideoFlow unchanged.
        super(context, previewFlow, manager, bus, deviceService, distinguishMode);
    }

    /**
     * Event of Orientation changed. Just updates the orientation according to
     * {@link GlobalChangeEvent.OrientationChanged#orientationChanged}
     * @param event orientation event.
     */
    @Override
    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged event) {
        // super is not called, so whatever VideoFlow does for this event is skipped and only the
        // inherited field is updated.
        orientation = event.orientationChanged;
    }
}
