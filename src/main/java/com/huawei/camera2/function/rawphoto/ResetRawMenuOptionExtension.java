/*
 * On each attach, reports "off" under this extension's own function name to the menu configuration
 * listener, using the same call and arguments that RawPhotoExtension.setRaw makes.
 */
package com.huawei.camera2.function.rawphoto;

import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.functionbase.FunctionBase;

import org.osgi.framework.BundleContext;

public class ResetRawMenuOptionExtension extends FunctionBase {

    public ResetRawMenuOptionExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    @Override
    public void attach(Mode dataModel) {
        super.attach(dataModel);
        // The report is skipped when the menu service does not implement the listener interface.
        if (menuConfigurationService instanceof MenuConfigurationService.MenuConfigurationListener) {
            ((MenuConfigurationService.MenuConfigurationListener)menuConfigurationService).onConfigurationChanged(
                    3, functionConfiguration.getName(), "off");
        }
    }
}
