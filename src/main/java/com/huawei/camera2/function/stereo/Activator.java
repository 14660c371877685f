/*
 * Registers two functions under the shared name stereo_extension with one plugin config. The first
 * is a StereoExtension limited to video-capture mode types, with its mode-level VDR flag set to
 * true and persist type persist_on_awhile. The second is a plain FunctionBase bound only to the
 * time-lapse mode class. Both are created with a null bundle context.
 */
package com.huawei.camera2.function.stereo;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.functionbase.FunctionBase;

import java.util.EnumSet;

/**
 * <br> Description: registers the stereo functions with the plugin register.
 */
public class Activator implements BuiltinPluginActivator
{
    @Override
    public void start(BuiltinPluginRegister register)
    {
        PluginConfig config = new PluginConfig("com.huawei.camera2.function.stereo.StereoService", "1.0.0");
        StereoExtension stereoExtension = new StereoExtension(null,FunctionConfiguration.newInstance()
                .name("stereo_extension")
                .persistType("persist_on_awhile")
                .supportedModeTypes(EnumSet.of(ModeType.VIDEO_CAPTURE)),true);
        // to register stereo recording extension
        register.registerFunction(stereoExtension, config);
        // to register a plain function of the same name for time-lapse mode
        FunctionBase timeLapseFunction = new FunctionBase(null,FunctionConfiguration.newInstance()
                .name("stereo_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.timelapse.TimeLapseMode"}));
        // Reuses the same config object as the extension registration, so both functions report
        // the same service name and version.
        register.registerFunction(timeLapseFunction,config);

    }
}
