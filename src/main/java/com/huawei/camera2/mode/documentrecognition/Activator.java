/*
 * Registers the document recognition mode with the built-in plugin register at start, pairing a
 * mode instance built with a null argument with a config that names its class and version.
 */
package com.huawei.camera2.mode.documentrecognition;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister register) {
        PluginConfig config = new PluginConfig(
                "com.huawei.camera2.mode.documentrecognition.DocumentRecognitionMode", "1.0.0");
        register.registerMode(new DocumentRecognitionMode(null), config);
    }
}
