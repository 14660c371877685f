/*
 * Registers the color mode function with the builtin plugin register when the plugin starts. A
 * plugin config naming the service and its version is paired with a function configuration that
 * limits the function to a fixed list of camera mode class names, and the extension itself is
 * built with a null bundle context.
 */
package com.huawei.camera2.function.colormode;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;

/**
 * Activator of the plugin
 *
 */
public class Activator implements BuiltinPluginActivator
{
    @Override
    public void start(BuiltinPluginRegister register)
    {
        // The service name and version identify this plugin to the register and are passed
        // alongside the function rather than inside its configuration.
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.colormode.ColorModeService", "1.0.0");

        // specificSupportedMode receives the full class names of the modes the function is offered
        // in, so offering it in another mode means adding that mode's class name to this array.
        FunctionConfiguration config = FunctionConfiguration.newInstance().name("colormode_extension").specificSupportedMode(new String[]{
                "com.huawei.camera2.mode.photo.PhotoMode",
                "com.huawei.camera2.mode.video.VideoMode",
                "com.huawei.camera2.mode.burst.BurstMode",
                "com.huawei.camera2.mode.prophoto.ProPhotoMode",
                "com.huawei.camera2.mode.provideo.ProVideoMode",
                "com.huawei.camera2.mode.beauty.BeautyMode",
                "com.huawei.camera2.mode.beautyvideo.BeautyVideoMode",
                "com.huawei.camera2.mode.hdr.HDRMode",
                "com.huawei.camera2.mode.timelapse.TimeLapseMode",
                "com.huawei.camera2.mode.documentrecognition.DocumentRecognitionMode",
                "com.huawei.camera2.mode.aperturephoto.AperturePhotoMode",
                "com.huawei.camera2.mode.aperturevideo.ApertureVideoMode",
                "com.huawei.camera2.mode.supernight.SuperNightMode",
                "com.huawei.camera2.mode.voicephoto.VoicePhotoMode",
                "com.huawei.camera2.mode.watermark.WaterMarkMode",
                "com.huawei.camera2.mode.lightpainting.LightPaintingMode",
                "com.huawei.camera2.mode.food.FoodMode",
                "com.huawei.camera2.mode.slowmotion.SlowMotionMode",
                "com.huawei.camera2.mode.panorama.back.BackPanoramaMode",
                "com.huawei.camera2.mode.objectrecognition.ObjectRecognitionMode"});

        // This registration is the only effect of start; the extension gets a null context and the
        // configuration built above.
        register.registerFunction(new ColorModeExtension(null, config), pluginConfig);
    }
}
