/*
 * Volume-key extension that adds nothing to VolumeKeyExtension; both constructors forward their
 * arguments unchanged.
 */
package com.huawei.camera2.function.keyevent;

import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;

import java.util.List;

import org.osgi.framework.BundleContext;

public class VideoVolumeKeyExtension extends VolumeKeyExtension {
    public VideoVolumeKeyExtension(BundleContext bundleContext, FunctionConfiguration configuration) {
        super(bundleContext, configuration);
    }

    /**
     * The list is handed to the superclass as given.
     */
    public VideoVolumeKeyExtension(BundleContext bundleContext, FunctionConfiguration configuration,
            List<String> list) {
        super(bundleContext, configuration, list);
    }
}
