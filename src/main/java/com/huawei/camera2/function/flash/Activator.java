/*
 * Registers the flash functions when the built-in plugin starts. Eight functions share one plugin
 * config and are each limited with supportedCamera(2). Some are bound to mode types (single
 * capture, video, multi capture) and the rest to explicit lists of mode class names. Each is built
 * with a null bundle context, and the subclass chosen decides which flash modes those modes offer.
 */
package com.huawei.camera2.function.flash;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.functionbase.FunctionBase;

import java.util.EnumSet;

public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister builtinPluginRegister) {
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.flash.FlashService", "1.0.0");
        // Four registrations reuse the name single_capture_flash_extension: this one and the pro
        // photo, refocus and HDR ones. BurstCaptureFlashExtension reads its persisted value under
        // that same name.
        builtinPluginRegister.registerFunction(new SingleCaptureFlashExtension(null, FunctionConfiguration.newInstance().name("single_capture_flash_extension").supportedCamera(2).supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE))), pluginConfig);
        builtinPluginRegister.registerFunction(new VideoFlashExtension(null, FunctionConfiguration.newInstance().name("video_flash_extension").supportedCamera(2).supportedModeTypes(EnumSet.of(ModeType.VIDEO_CAPTURE))), pluginConfig);
        builtinPluginRegister.registerFunction(new ProPhotoFlashExtension(null, FunctionConfiguration.newInstance().name("single_capture_flash_extension").specificSupportedMode(new String[]{"com.huawei.camera2.mode.prophoto.ProPhotoMode", "com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode"}).supportedCamera(2)), pluginConfig);
        builtinPluginRegister.registerFunction(new RefocusFlashExtension(null, FunctionConfiguration.newInstance().name("single_capture_flash_extension").specificSupportedMode(new String[]{"com.huawei.camera2.mode.RefocusMode"}).supportedCamera(2)), pluginConfig);
        builtinPluginRegister.registerFunction(new BurstCaptureFlashExtension(null, FunctionConfiguration.newInstance().name("burst_capture_extension").supportedCamera(2).supportedModeTypes(EnumSet.of(ModeType.MULTI_CAPTURE))), pluginConfig);
        builtinPluginRegister.registerFunction(new HDRFlashExtension(null, FunctionConfiguration.newInstance().name("single_capture_flash_extension").supportedCamera(2).specificSupportedMode(new String[]{"com.huawei.camera2.mode.hdr.HDRMode", "com.huawei.camera2.mode.documentrecognition.DocumentRecognitionMode"})), pluginConfig);
        // DisableOffFlashExtension supports only off, so in these modes FlashExtension.attach
        // disables the flash option at off.
        builtinPluginRegister.registerFunction(new DisableOffFlashExtension(null, FunctionConfiguration.newInstance().name("disable_flash_extension").supportedCamera(2).specificSupportedMode(new String[]{"com.huawei.camera2.mode.aperturephoto.AperturePhotoMode", "com.huawei.camera2.mode.aperturewhiteblack.ApertureWhiteBlackMode", "com.huawei.camera2.mode.aperturevideo.ApertureVideoMode"})), pluginConfig);
        // A plain FunctionBase with no flash logic is registered for these modes. They get a named
        // function but none of the flash requests defined in FlashExtension.
        builtinPluginRegister.registerFunction(new FunctionBase(null, FunctionConfiguration.newInstance().name("none_flash_extension").supportedCamera(2).specificSupportedMode(new String[]{"com.huawei.camera2.mode.timelapse.TimeLapseMode", "com.huawei.camera2.mode.supernight.SuperNightMode", "com.huawei.camera2.mode.lightpainting.LightPaintingMode", "com.huawei.camera2.mode.panorama.back.BackPanoramaMode"})), pluginConfig);
    }
}
