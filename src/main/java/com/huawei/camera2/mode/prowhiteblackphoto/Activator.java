/*
 * Plugin activator that, when started, builds a plugin config naming the pro white-black photo
 * mode at version 1.0.0 and registers a new instance of that mode, created with a null bundle
 * context.
 */
package com.huawei.camera2.mode.prowhiteblackphoto;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;

/**
 * Registers the {@link ProWhiteBlackPhotoMode}.
 */
public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister helper) {
        PluginConfig config = new PluginConfig("com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode",
                "1.0.0");
        helper.registerMode(new ProWhiteBlackPhotoMode(null), config);
    }
}
