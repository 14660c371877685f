/*
 * Flash function for multi-capture modes, limited to off and torch, with off as the default
 * because it comes first.
 */
package com.huawei.camera2.function.flash;

import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.utils.PreferencesUtil;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.List;

import org.osgi.framework.BundleContext;

public class BurstCaptureFlashExtension extends FlashExtension {
    public BurstCaptureFlashExtension(BundleContext bundleContext, FunctionConfiguration functionConfiguration) {
        super(bundleContext, functionConfiguration, false);
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        // Carries over only a torch choice persisted under the single-capture name; any other
        // stored value, or none, gives off. For example, a stored auto yields off. setFlashMode
        // drives the hardware without changing currentMode or the shown option.
        setFlashMode(PreferencesUtil.readString("persist_forever", "single_capture_flash_extension", 2, 63, FlashExtension.FlashMode.off.toString()).equals(FlashExtension.FlashMode.torch.toString()) ? FlashExtension.FlashMode.torch : FlashExtension.FlashMode.off);
    }

    @Override
    protected List<FlashExtension.FlashMode> getSupportedFlashModes() {
        return Arrays.asList(FlashExtension.FlashMode.off, FlashExtension.FlashMode.torch);
    }

    /**
     * Bus handler declared on this registered object. It forwards orientation events to the shared
     * logic in FlashExtension.
     */
    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged orientationChanged) {
        super.orientationChanged(orientationChanged);
    }
}
