/*
 * Registers the normal video mode with the built-in plugin register under its class name and
 * version string 1.0.0, building the mode with a null bundle context.
 */
package com.huawei.camera2.mode.video;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

/**
 * video 模块入口
 *
 */
public class Activator implements BuiltinPluginActivator
{
    @Override
    public void start(BuiltinPluginRegister register)
    {
        PluginConfig config = new PluginConfig(VideoMode.class.getName(), "1.0.0");
        VideoMode videoMode = new VideoMode(null);
        register.registerMode(videoMode, config);
    }
}
