/*
 * Registers the focus plugin's functions when the builtin plugin starts. Three FocusExtension
 * variants share one plugin config, and a ManualFocusExtension gets a second config. The three
 * variants differ in the modes they apply to, the AssistGenerator that supplies their indicator
 * and operator, and the boolean passed last to FocusExtension. Every function uses persist type
 * "persist_never".
 */
package com.huawei.camera2.function.focus;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;

import java.util.EnumSet;

/**
 * activator of focus function
 */
public class Activator implements BuiltinPluginActivator {
    /**
     * start to register function
     *
     * @param builtinPluginRegister builtin plugin register object
     */
    @Override
    public void start(final BuiltinPluginRegister builtinPluginRegister) {
        // Shared by the three FocusExtension registrations below, so they are grouped under one
        // plugin identity.
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.focus", "1.0.0");
        // Variant for single-capture modes; ExposureGenerator gives it a visible exposure
        // indicator.
        builtinPluginRegister.registerFunction(new FocusExtension(null, FunctionConfiguration.newInstance()
                .name("focus_extension_with_exposure")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE))
                .persistType("persist_never"), new ExposureGenerator(), true), pluginConfig);
        // Video-capture variant that also lists five specific mode classes; EmptyGenerator(false,
        // false) supplies an indicator that does nothing, and this is the only variant passing
        // false last.
        builtinPluginRegister.registerFunction(new FocusExtension(null, FunctionConfiguration.newInstance()
                .name("focus_extension_without_assist")
                .supportedModeTypes(EnumSet.of(ModeType.VIDEO_CAPTURE))
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.documentrecognition.DocumentRecognitionMode"
                        , "com.huawei.camera2.mode.supernight.SuperNightMode"
                        , "com.huawei.camera2.mode.lightpainting.LightPaintingMode"
                        , "com.huawei.camera2.mode.panorama.back.BackPanoramaMode"
                        , "com.huawei.camera2.mode.hdr.HDRMode"})
                .persistType("persist_never"), new EmptyGenerator(false, false), false), pluginConfig);
        // Sets only specific modes and no mode types; its EmptyGenerator passes true as the first
        // flag, which becomes the operator's AE-precapture argument.
        builtinPluginRegister.registerFunction(new FocusExtension(null, FunctionConfiguration.newInstance()
                .name("focus_extension_with_ae_precapture")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.prophoto.ProPhotoMode"
                        , "com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode"})
                .persistType("persist_never"), new EmptyGenerator(true, false), true), pluginConfig);

        // Separate plugin identity for the volume focus function.
        PluginConfig volumeFocusPluginConfig = new PluginConfig("com.huawei.camera2.function.volumefocus", "1.0.0");
        // Covers both single- and video-capture modes and is built without an AssistGenerator.
        builtinPluginRegister.registerFunction(new ManualFocusExtension(null, FunctionConfiguration.newInstance()
                .name("volume_focus_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.VIDEO_CAPTURE))
                .persistType("persist_never")), volumeFocusPluginConfig);
    }
}
