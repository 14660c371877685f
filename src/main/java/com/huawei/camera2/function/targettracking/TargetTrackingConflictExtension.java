package com.huawei.camera2.function.targettracking;

import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;

import org.osgi.framework.BundleContext;

/** The TargetTrackingConflictExtension is used to turn off the target tracking,
 * when the parameter setting conflicts with that of the target tracking function.
 */

public class TargetTrackingConflictExtension extends TargetTrackingExtension {

    /**
     * Init the TargetTracking with specific BundleContext and FunctionConfiguration
     *
     * @param bdContext      The BundleContext interface is used to store or obtain plugin related
     *                       information.
     * @param configuration  FunctionConfiguration is used to store the configuration of the function
     */
    public TargetTrackingConflictExtension(BundleContext bdContext, FunctionConfiguration configuration) {
        super(bdContext, configuration);
    }

    @Override
    public void attach(Mode mode) {
        // Runs after super.attach. The service must be non-null and implement
        // MenuConfigurationListener, or the cast fails. Both the photo and video keys are set to
        // "off" for camera 2.
        super.attach(mode);
        ((MenuConfigurationService.MenuConfigurationListener) menuConfigurationService)
                .onConfigurationChanged(2, "target_tracking_extension_photo", "off");
        ((MenuConfigurationService.MenuConfigurationListener) menuConfigurationService)
                .onConfigurationChanged(2, "target_tracking_extension_video", "off");
    }

    @Override
    public boolean isForConflict() {
        return true;
    }
}
