/*
 * Registers two functions with the plugin register under one shared PluginConfig. One is a
 * WhiteBalanceBaseExtension limited to single-capture modes with the "persist_on_awhile"
 * persistence type. The other is a plain FunctionBase tied to one named mode class.
 */
package com.huawei.camera2.function.whitebalance;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.functionbase.FunctionBase;

import java.util.EnumSet;

/**
 * The Activator of white balance.
 */
public class Activator implements BuiltinPluginActivator {

    @Override
    public void start(BuiltinPluginRegister register) {
        PluginConfig config = new PluginConfig("com.huawei.camera2.function.iso.WhiteBalanceService", "1.0.0");

        FunctionConfiguration functionConfiguration = FunctionConfiguration.newInstance()
                .name("white_balance_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE))
                .persistType("persist_on_awhile")
                .supportedCamera(1);

        // Both functions are built with a null BundleContext, and the same config object is passed
        // to each registration.
        WhiteBalanceBaseExtension whiteBalanceBaseExtension = new WhiteBalanceBaseExtension(null, functionConfiguration);
        register.registerFunction(whiteBalanceBaseExtension, config);

        // This configuration gives no mode type and no persistence type, only the one mode class
        // listed, so that mode gets a base function with no white balance handling.
        FunctionConfiguration functionConfiguration1 = FunctionConfiguration.newInstance()
                .name("without_white_balance_extension")
                .specificSupportedMode(new String[] {"com.huawei.camera2.mode.panorama.front.FrontPanoramaMode"});

        FunctionBase functionBase = new FunctionBase(null, functionConfiguration1);
        register.registerFunction(functionBase, config);
    }
}
