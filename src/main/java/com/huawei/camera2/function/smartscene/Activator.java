/*
 * Registers the smart scene function with the plugin registry at start, limited to the photo,
 * beauty and white-black modes, under the plugin config named for the smart scene service at
 * version 1.0.0.
 */
package com.huawei.camera2.function.smartscene;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;

public class Activator implements BuiltinPluginActivator {

    @Override
    public void start(BuiltinPluginRegister register) {
        // The extension is built with a null bundle context, and its setting uses the persist type
        // persist_never.
        register.registerFunction(new SmartSceneExtension(null,
                FunctionConfiguration.newInstance().name("smart_scene_extension")
                .specificSupportedMode(new String[]{
                        "com.huawei.camera2.mode.photo.PhotoMode",
                        "com.huawei.camera2.mode.beauty.BeautyMode",
                        "com.huawei.camera2.mode.whiteblack.WhiteBlackMode"})
                .persistType("persist_never")),
                new PluginConfig("com.huawei.camera2.function.smartscene.SmartSceneService", "1.0.0"));

    }
}
