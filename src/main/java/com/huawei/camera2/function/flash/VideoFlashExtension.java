/*
 * Supplies a flash function limited to off and torch, the same list as the refocus variant, but it
 * also relays orientation changes from the Otto bus to FlashExtension; the base is built with
 * false as its third argument.
 */
package com.huawei.camera2.function.flash;

import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.List;

import org.osgi.framework.BundleContext;

public class VideoFlashExtension extends FlashExtension {

    public VideoFlashExtension(BundleContext context, FunctionConfiguration functionConfiguration) {
        super(context, functionConfiguration, false);
    }

    @Override
    protected List<FlashMode> getSupportedFlashModes() {
        return Arrays.asList(FlashMode.off, FlashMode.torch);
    }

    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged e) {
        super.orientationChanged(e);
    }

}
