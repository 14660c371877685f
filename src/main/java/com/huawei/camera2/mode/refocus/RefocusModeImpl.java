/*
 * Mode implementation pairing a RefocusFlowImpl capture flow with a PreviewFlowImpl preview flow,
 * both built in the constructor from the same camera service. On activation it listens to
 * completed captures and passes the first autofocus region of each result to the refocus flow, so
 * that flow is given the focus rectangle of the latest result that carries one.
 */
package com.huawei.camera2.mode.refocus;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.internal.BaseMode;
import com.huawei.camera2.api.internal.PreviewFlowImpl;
import com.huawei.camera2.api.internal.RefocusFlowImpl;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;

public class RefocusModeImpl extends BaseMode {
    public RefocusModeImpl(Context context, CameraService cameraService, Bus bus,
                           TipConfiguration tipConfiguration, CameraEnvironment environment) {
        this.captureFlow = new RefocusFlowImpl(context, cameraService, bus, tipConfiguration, environment);
        this.previewFlow = new PreviewFlowImpl(cameraService, 1);
    }

    @Override
    public void active() {
        super.active();
        // The callback is attached after the base activation, once per call to active().
        getCaptureFlow().addCaptureCallback(captureCallback);
    }

    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            MeteringRectangle[] rectangles = result.get(CaptureResult.CONTROL_AF_REGIONS);
            // A result with null or empty AF regions is skipped and setFocusRect is not called;
            // with several regions only the first is passed, e.g. two rectangles send just
            // rectangles[0].
            if (rectangles == null || rectangles.length == 0) {
                return;
            }
            MeteringRectangle rectangle = rectangles[0];
            ((RefocusFlowImpl)getCaptureFlow()).setFocusRect(rectangle);
        }
    };
}
