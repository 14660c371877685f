package com.huawei.camera2.function.flash;

import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * HDR and document recognition offer only off and torch, never on or auto.
 */
public class HDRFlashExtension extends FlashExtension {
    public HDRFlashExtension(BundleContext bundleContext, FunctionConfiguration functionConfiguration) {
        super(bundleContext, functionConfiguration, false);
    }

    @Override
    protected List<FlashExtension.FlashMode> getSupportedFlashModes() {
        return Arrays.asList(FlashExtension.FlashMode.off, FlashExtension.FlashMode.torch);
    }

    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged orientationChanged) {
        super.orientationChanged(orientationChanged);
    }
}
