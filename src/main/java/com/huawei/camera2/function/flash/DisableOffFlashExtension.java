/*
 * Flash function whose only mode is off. With a single supported mode, FlashExtension.attach
 * disables the option, so the flash stays off and cannot be changed.
 */
package com.huawei.camera2.function.flash;

import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.List;

import org.osgi.framework.BundleContext;

public class DisableOffFlashExtension extends FlashExtension {
    public DisableOffFlashExtension(BundleContext bundleContext, FunctionConfiguration functionConfiguration) {
        super(bundleContext, functionConfiguration, false);
    }

    /**
     * Called from the FlashExtension constructor, before this subclass is fully built, so it
     * returns a fixed list.
     */
    @Override
    protected List<FlashExtension.FlashMode> getSupportedFlashModes() {
        return Collections.singletonList(FlashExtension.FlashMode.off);
    }

    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged orientationChanged) {
        super.orientationChanged(orientationChanged);
    }
}
