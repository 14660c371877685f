/*
 * Registers the screen extension as a built-in function when the plugin starts. Its configuration
 * limits it to single capture, multi capture and video capture modes, and it is paired with a
 * service config so the framework can find it.
 */
package com.huawei.camera2.function.screen;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;

import java.util.EnumSet;

public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister pluginRegister) {
        PluginConfig screenConfig = new PluginConfig("com.huawei.camera2.function.screen.ScreenService",
                "1.0.0");
        FunctionConfiguration configuration = FunctionConfiguration.newInstance().name("screen_extension").supportedModeTypes(
                EnumSet.of(
                        ModeType.SINGLE_CAPTURE,
                        ModeType.MULTI_CAPTURE,
                        ModeType.VIDEO_CAPTURE
                ));
        // The extension gets null as its first argument; its name and modes come only from the
        // configuration built above.
        pluginRegister.registerFunction(new ScreenExtension(null, configuration), screenConfig);
    }

}
