/*
 * Variant of the touch capture extension whose isForConflict returns true, so attach installs no
 * tap or focus shot trigger.
 */
package com.huawei.camera2.function.touchcapture;

import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;

import org.osgi.framework.BundleContext;

public class TouchCaptureConflictExtension extends TouchCaptureExtension {
    public TouchCaptureConflictExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    @Override
    public boolean isForConflict() {
        return true;
    }
}
