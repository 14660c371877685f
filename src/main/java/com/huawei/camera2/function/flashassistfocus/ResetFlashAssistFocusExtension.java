/*
 * In the capture modes other than pro photo, writes the assist flash key as 0 into both capture
 * and preview requests on attach, clearing any on or off value the pro mode's toggle may have
 * left.
 */
package com.huawei.camera2.function.flashassistfocus;

import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2ex.CaptureRequestEx;

import org.osgi.framework.BundleContext;

public class ResetFlashAssistFocusExtension extends FunctionBase {
    private static final byte CONTROL_ASSIST_FLASH_MODE_AUTO = 0;

    public ResetFlashAssistFocusExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);

        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_PROFESSIONAL_ASSIST_FLASH_MODE,
                CONTROL_ASSIST_FLASH_MODE_AUTO);
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_PROFESSIONAL_ASSIST_FLASH_MODE,
                CONTROL_ASSIST_FLASH_MODE_AUTO);
        // Triggers a preview capture so the reset value reaches the camera immediately.
        mode.getPreviewFlow().capture(null);
    }
}
