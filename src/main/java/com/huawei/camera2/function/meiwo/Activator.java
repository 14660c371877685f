/*
 * Registers the meiwo_extension function with the built-in plugin framework, limited to the beauty
 * mode and saved with the persist_forever type.
 */
package com.huawei.camera2.function.meiwo;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.utils.UserManagerUtil;

public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister register) {
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.meiwo.MeiwoService", "1.0.0");
        FunctionConfiguration configurationMeiwoService = FunctionConfiguration
                .newInstance()
                .name("meiwo_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.beauty.BeautyMode"})
                .persistType("persist_forever");

        // The function is registered only when UserManagerUtil.isDeviceOwner() is true; otherwise
        // nothing is registered here.
        if (UserManagerUtil.isDeviceOwner()) {
            register.registerFunction(new MeiwoExtension(null, configurationMeiwoService), pluginConfig);
        }
    }
}
