/*
 * Registers four touch capture functions with the plugin register, all named
 * touch_capture_extension and all passed a null context. Two are normal extensions, which install
 * the shot trigger: one for a fixed list of photo-style modes on camera 2, the other for every
 * single-capture mode type on camera 1. The other two are conflict extensions, for the pro photo
 * mode on camera 2 and the watermark mode on camera 1. These install no trigger, but still expose
 * their configuration and react to target tracking. The camera value also sets the toggle's
 * default: getDefaultSetting passes supportedCamera == 1 as isFront.
 */
package com.huawei.camera2.function.touchcapture;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;

import java.util.EnumSet;

/**
 * Activator of touch capture feature.
 */
public class Activator implements BuiltinPluginActivator {
    /**
     * Plugin activation lifecycle hook.
     */
    @Override
    public void start(BuiltinPluginRegister register) {
        // One PluginConfig instance is built here and handed to all four registrations below, so
        // they are all registered under the same service name and version.
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.touchcapture.TouchCaptureService", "1.0.0");

        // Touch capture: normal extension
        register.registerFunction(
            new TouchCaptureNormalExtension(
                null,
                FunctionConfiguration.newInstance()
                    .name("touch_capture_extension")
                    .specificSupportedMode(
                        new String[]{
                            "com.huawei.camera2.mode.photo.PhotoMode",
                            "com.huawei.camera2.mode.beauty.BeautyMode",
                            "com.huawei.camera2.mode.RefocusMode",
                            "com.huawei.camera2.mode.whiteblack.WhiteBlackMode",
                            "com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode",
                            "com.huawei.camera2.mode.hdr.HDRMode",
                            "com.huawei.camera2.mode.documentrecognition.DocumentRecognitionMode",
                            "com.huawei.camera2.mode.supernight.SuperNightMode",
                            "com.huawei.camera2.mode.voicephoto.VoicePhotoMode",
                            "com.huawei.camera2.mode.lightpainting.LightPaintingMode",
                            "com.huawei.camera2.mode.food.FoodMode",
                            "com.huawei.camera2.mode.objectrecognition.ObjectRecognitionMode"
                        }
                    )
                    .supportedCamera(2)
            ),
            pluginConfig
        );

        // Touch capture: normal extension
        register.registerFunction(
            new TouchCaptureNormalExtension(
                null,
                FunctionConfiguration.newInstance()
                    .name("touch_capture_extension")
                    .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE))
                    .supportedCamera(1)
            ),
            pluginConfig
        );

        // Touch capture: conflict extension
        register.registerFunction(
            new TouchCaptureConflictExtension(
                null,
                FunctionConfiguration.newInstance()
                    .name("touch_capture_extension")
                    .specificSupportedMode(
                        new String[]{
                            "com.huawei.camera2.mode.prophoto.ProPhotoMode"
                        }
                    )
                    .supportedCamera(2)
            ),
            pluginConfig
        );

        // Touch capture: conflict extension
        register.registerFunction(
            new TouchCaptureConflictExtension(
                null,
                FunctionConfiguration.newInstance()
                    .name("touch_capture_extension")
                    .specificSupportedMode(
                        new String[]{
                            "com.huawei.camera2.mode.watermark.WaterMarkMode"
                        }
                    )
                    .supportedCamera(1)
            ),
            pluginConfig
        );
    }
}
