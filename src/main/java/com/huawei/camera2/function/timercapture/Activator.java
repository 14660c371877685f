/*
 * Registers the timer-capture functions with the builtin plugin register, all under one shared
 * PluginConfig. The back-camera single-capture configuration always gets a
 * BackTimerCaptureExtension. The front configuration gets either a FrontTimerCaptureExtension or a
 * BackTimerCaptureExtension, depending on CustomConfigurationUtil.isJiongJiongSupported(). A plain
 * FunctionBase is then registered under the back extension's name for a fixed list of modes.
 */
package com.huawei.camera2.function.timercapture;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.CustomConfigurationUtil;

import java.util.EnumSet;

/**
 * Back take pictures delay photo registration
 */
public class Activator implements BuiltinPluginActivator {
    private static final String TIMER_CAPTURE_SERVICE = "com.huawei.camera2.function.timercapture.TimerCaptureService";

    @Override
    public void start(BuiltinPluginRegister register) {
        // A single PluginConfig is reused by every registerFunction call below, so all of these
        // functions sit under the same service name and version.
        PluginConfig pluginConfig = new PluginConfig(TIMER_CAPTURE_SERVICE, "1.0.0");
        // The third constructor argument "0" becomes the default value of the timer option built
        // in BackTimerCaptureExtension.initOptionConfiguration.
        FunctionConfiguration pictureBack2xConfiguration = FunctionConfiguration.newInstance().name("back_timer_capture_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE))
                .supportedCamera(2);
        register.registerFunction(new BackTimerCaptureExtension(null, pictureBack2xConfiguration,"0"), pluginConfig);

        FunctionConfiguration pictureFrontConfiguration = FunctionConfiguration.newInstance().name("front_timer_capture_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE))
                .supportedCamera(1);
        // The front configuration is registered exactly once, through one branch or the other.
        // When the flag is off, the back-camera implementation is reused with "2" as its option
        // default.
        if (CustomConfigurationUtil.isJiongJiongSupported()) {
            register.registerFunction(new FrontTimerCaptureExtension(null, pictureFrontConfiguration), pluginConfig);
        }else{
            register.registerFunction(new BackTimerCaptureExtension(null, pictureFrontConfiguration, "2"), pluginConfig);
        }
        //Back camera delay photo not supported mode
        FunctionConfiguration rear3xFunctionConfiguration = FunctionConfiguration.newInstance().name("back_timer_capture_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.supernight.SuperNightMode",
                        "com.huawei.camera2.mode.documentrecognition.DocumentRecognitionMode",
                        "com.huawei.camera2.mode.panorama.back.BackPanoramaMode"})
                .persistType("persist_never")
                .supportedCamera(2);
        // Shares the name "back_timer_capture_extension" but is a bare FunctionBase scoped by
        // specificSupportedMode and "persist_never". It carries no pre-capture handler of the kind
        // BackTimerCaptureExtension adds in attach.
        register.registerFunction(new FunctionBase(null, rear3xFunctionConfiguration), pluginConfig);
    }
}
