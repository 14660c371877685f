/*
 * Registers the effect-related functions with the plugin register when the plugin starts, and
 * picks which set to register from the device configuration. On a lite build whose lite camera
 * feature is not turned off, it registers only two EffectExtension entries, one for each
 * supportedCamera value. Otherwise it registers EffectExtension entries for several mode lists,
 * camera values and entry types. It also registers a DisableEffectExtension for the aperture modes
 * (and the pro modes when DM is supported) and a plain FunctionBase for front panorama. Every
 * registration shares the one PluginConfig built first.
 */
package com.huawei.camera2.function.effect;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.CustomConfigurationUtil;

public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister register) {
        // Built once and passed to every registerFunction call below, so each function is
        // registered under the same service name and version string.
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.effect.EffectService", "1.0.0");
        // The lite set is chosen only when isEmuiLite() is true and disaleLiteCameraFeature() is
        // false; if either check fails, the full set in the else branch is registered.
        if (CustomConfigurationUtil.isEmuiLite() && !CustomConfigurationUtil.disaleLiteCameraFeature()) {
            // Lite entry for supportedCamera(2): PhotoMode, BurstMode and VoicePhotoMode.
            register.registerFunction(new EffectExtension(null, FunctionConfiguration.newInstance()
                    .name("effect_extension")
                    .specificSupportedMode(new String[] {
                            "com.huawei.camera2.mode.photo.PhotoMode", "com.huawei.camera2.mode.burst.BurstMode",
                            "com.huawei.camera2.mode.voicephoto.VoicePhotoMode"
                    })
                    .persistType("persist_on_awhile")
                    .supportedCamera(2)
                    .distinguishMode(true)
                    .supportedEntryType(48)), pluginConfig);
            // Lite entry for supportedCamera(1): the same as above but without BurstMode, so burst
            // mode gets no effect function for this camera value.
            register.registerFunction(new EffectExtension(null, FunctionConfiguration.newInstance()
                    .name("effect_extension")
                    .specificSupportedMode(new String[] {
                            "com.huawei.camera2.mode.photo.PhotoMode", "com.huawei.camera2.mode.voicephoto.VoicePhotoMode"
                    })
                    .persistType("persist_on_awhile")
                    .supportedCamera(1)
                    .distinguishMode(true)
                    .supportedEntryType(48)), pluginConfig);
        } else {
            // Widest list for supportedCamera(2) with entry type 48; it is the only list here that
            // includes RefocusMode.
            register.registerFunction(new EffectExtension(null, FunctionConfiguration.newInstance()
                    .name("effect_extension")
                    .specificSupportedMode(new String[] {
                            "com.huawei.camera2.mode.photo.PhotoMode", "com.huawei.camera2.mode.video.VideoMode",
                            "com.huawei.camera2.mode.beauty.BeautyMode", "com.huawei.camera2.mode.beautyvideo.BeautyVideoMode",
                            "com.huawei.camera2.mode.burst.BurstMode", "com.huawei.camera2.mode.hdr.HDRMode",
                            "com.huawei.camera2.mode.timelapse.TimeLapseMode", "com.huawei.camera2.mode.voicephoto.VoicePhotoMode",
                            "com.huawei.camera2.mode.watermark.WaterMarkMode", "com.huawei.camera2.mode.RefocusMode"
                    })
                    .persistType("persist_on_awhile")
                    .distinguishMode(true)
                    .supportedCamera(2)
                    .supportedEntryType(48)), pluginConfig);
            // The mode list for the disabled effect depends on DM support: with it, four modes
            // including ProPhotoMode and ProVideoMode; without it, only the two aperture modes.
            String[] modes;
            if (CustomConfigurationUtil.isDMSupported()) {
                modes = new String[] {
                        "com.huawei.camera2.mode.aperturephoto.AperturePhotoMode",
                        "com.huawei.camera2.mode.aperturevideo.ApertureVideoMode",
                        "com.huawei.camera2.mode.prophoto.ProPhotoMode", "com.huawei.camera2.mode.provideo.ProVideoMode"
                };
            } else {
                modes = new String[] {
                        "com.huawei.camera2.mode.aperturephoto.AperturePhotoMode",
                        "com.huawei.camera2.mode.aperturevideo.ApertureVideoMode"
                };
            }
            // It uses the same "effect_extension" name as the enabled entries but neither
            // supportedCamera nor distinguishMode is set. DisableEffectExtension greys the option
            // out on attach.
            register.registerFunction(new DisableEffectExtension(null, FunctionConfiguration.newInstance()
                    .name("effect_extension")
                    .specificSupportedMode(modes)
                    .persistType("persist_on_awhile")
                    .supportedEntryType(48)), pluginConfig);
            // Plain FunctionBase under a different name, configured only with the front panorama
            // mode, with no persistType, camera or entry type set.
            register.registerFunction(new FunctionBase(null, FunctionConfiguration.newInstance()
                    .name("no_effect_extension")
                    .specificSupportedMode(new String[] {
                        "com.huawei.camera2.mode.panorama.front.FrontPanoramaMode"
                    })), pluginConfig);

            register.registerFunction(new EffectExtension(null, FunctionConfiguration.newInstance()
                    .name("effect_extension")
                    .specificSupportedMode(new String[] {
                            "com.huawei.camera2.mode.photo.PhotoMode", "com.huawei.camera2.mode.video.VideoMode",
                            "com.huawei.camera2.mode.beauty.BeautyMode", "com.huawei.camera2.mode.beautyvideo.BeautyVideoMode",
                            "com.huawei.camera2.mode.burst.BurstMode", "com.huawei.camera2.mode.hdr.HDRMode",
                            "com.huawei.camera2.mode.timelapse.TimeLapseMode"
                    })
                    .persistType("persist_on_awhile")
                    .distinguishMode(true)
                    .supportedCamera(2)
                    .supportedEntryType(15)), pluginConfig);
            register.registerFunction(new EffectExtension(null, FunctionConfiguration.newInstance()
                    .name("effect_extension")
                    .specificSupportedMode(new String[] {
                            "com.huawei.camera2.mode.photo.PhotoMode", "com.huawei.camera2.mode.video.VideoMode",
                            "com.huawei.camera2.mode.beauty.BeautyMode", "com.huawei.camera2.mode.beautyvideo.BeautyVideoMode",
                            "com.huawei.camera2.mode.burst.BurstMode", "com.huawei.camera2.mode.hdr.HDRMode",
                            "com.huawei.camera2.mode.timelapse.TimeLapseMode", "com.huawei.camera2.mode.voicephoto.VoicePhotoMode",
                            "com.huawei.camera2.mode.watermark.WaterMarkMode"
                    })
                    .persistType("persist_on_awhile")
                    .distinguishMode(true)
                    .supportedCamera(1)
                    .supportedEntryType(48)), pluginConfig);
            register.registerFunction(new EffectExtension(null, FunctionConfiguration.newInstance()
                    .name("effect_extension")
                    .specificSupportedMode(new String[] {
                            "com.huawei.camera2.mode.photo.PhotoMode", "com.huawei.camera2.mode.video.VideoMode",
                            "com.huawei.camera2.mode.beauty.BeautyMode", "com.huawei.camera2.mode.beautyvideo.BeautyVideoMode",
                            "com.huawei.camera2.mode.burst.BurstMode", "com.huawei.camera2.mode.hdr.HDRMode",
                            "com.huawei.camera2.mode.timelapse.TimeLapseMode"
                    })
                    .persistType("persist_on_awhile")
                    .distinguishMode(true)
                    .supportedCamera(1)
                    .supportedEntryType(15)), pluginConfig);
        }
    }
}
