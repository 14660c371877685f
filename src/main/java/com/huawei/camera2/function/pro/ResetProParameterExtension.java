/*
 * Returns the pro-mode manual controls to automatic whenever the function attaches to a mode. It
 * is offered only on cameras that report professional mode as 1 and where CustomConfigurationUtil
 * reports DM support. attach writes 0 for ISO, exposure time, exposure compensation and white
 * balance value, and 1 for AWB mode, into both the capture and preview flows, then issues one
 * preview capture.
 */
package com.huawei.camera2.function.pro;

import android.hardware.camera2.CaptureRequest;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;

import org.osgi.framework.BundleContext;

/**
 * <br> ClassName   : ResetProParameterExtension
 * <br> Description :
 * <br> Reset pro parameters, when selected pro function.
 *
 */
public class ResetProParameterExtension extends FunctionBase {

    public ResetProParameterExtension(BundleContext bundleContext, FunctionConfiguration configuration) {
        super(bundleContext, configuration);
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_SENSOR_ISO_VALUE, 0);// 0 is auto;
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_SENSOR_ISO_VALUE, 0);
        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_SENSOR_EXPOSURE_TIME, 0); // 0: shutter is auto
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_SENSOR_EXPOSURE_TIME, 0);
        mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AWB_MODE, 1); // 1: CONTROL_AWB_MODE is auto;
        mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AWB_MODE, 1);
        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_EXPOSURE_COMP_VALUE, 0.0f); // 0: exposure is auto
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_EXPOSURE_COMP_VALUE, 0.0f);
        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_SENSOR_WB_VALUE, 0); // 0 is auto;
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_SENSOR_WB_VALUE, 0);
        // This is issued only after every parameter has been set, so the preview request carries
        // all of the reset values together.
        mode.getPreviewFlow().capture(null);
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics characteristics) {
        Byte isPromode = characteristics.get(CameraCharacteristicsEx.HUAWEI_PROFESSIONAL_MODE_SUPPORTED);
        // The null check must come first, because comparing a null Byte with 1 would unbox it and
        // throw; any value other than 1 also counts as unavailable.
        return isPromode != null && isPromode == 1 && CustomConfigurationUtil.isDMSupported();
    }

}
