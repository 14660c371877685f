/*
 * Supplies a flash function limited to off and torch; unlike the other flash extensions here it
 * subscribes to no orientation events, so it only narrows the mode list FlashExtension works from.
 */
package com.huawei.camera2.function.flash;

import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;

import java.util.Arrays;
import java.util.List;

import org.osgi.framework.BundleContext;

public class RefocusFlashExtension extends FlashExtension {

    public RefocusFlashExtension(BundleContext context, FunctionConfiguration functionConfiguration) {
        super(context, functionConfiguration, false);
    }

    @Override
    protected List<FlashMode> getSupportedFlashModes() {
        return Arrays.asList(FlashMode.off, FlashMode.torch);
    }
}
