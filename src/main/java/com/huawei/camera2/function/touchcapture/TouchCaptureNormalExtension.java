/*
 * Variant whose isForConflict returns false, so attach seeds the enable flag from the toggle and
 * installs a tap or focus-start shot trigger.
 */
package com.huawei.camera2.function.touchcapture;

import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;

import org.osgi.framework.BundleContext;

public class TouchCaptureNormalExtension extends TouchCaptureExtension {
    public TouchCaptureNormalExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    @Override
    public boolean isForConflict() {
        return false;
    }
}
