package com.huawei.camera2.function.keyevent;

import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;

import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * This Extension is used for listening the click event from volume key
 */

public class PhotoVolumeKeyExtension extends VolumeKeyExtension {

    /**
     * constructor
     *
     * @param context       bundle context
     * @param configuration function configuration
     */
    public PhotoVolumeKeyExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    /**
     * Overload that takes a function list. Activator passes {"shutter","aperture_zoom"} here for
     * the aperture photo modes, while the two-argument form passes none.
     */
    public PhotoVolumeKeyExtension(BundleContext context, FunctionConfiguration configuration, List<String> functions) {
        super(context, configuration, functions);
    }
}
