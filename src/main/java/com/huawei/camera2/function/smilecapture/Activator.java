/*
 * Registers the smile capture function four times with the plugin registry. Every registration
 * uses the same name, the one shared PluginConfig and the persist type persist_on_awhile, but each
 * has its own mode list, entry type and camera value. Entry type 48 is paired with camera 2 and
 * with camera 1, and entry type 15 is likewise paired with camera 2 and with camera 1.
 */
package com.huawei.camera2.function.smilecapture;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;

/**
 * Feature Overview: Registers the smile capture function for the supported modes, entry types and cameras.
 */
public class Activator implements BuiltinPluginActivator {

    @Override
    public void start(BuiltinPluginRegister register) {
        // This single config object is handed to all four registrations.
        PluginConfig config = new PluginConfig("com.huawei.camera2.function.smilecapture.SmileCaptureService", "1.0.0");
        // Entry type 48 with camera 2 has the widest list, ten modes, including the HDR, aperture,
        // refocus and food modes.
        register.registerFunction(new SmileCaptureExtension(
                null, FunctionConfiguration
                .newInstance().name("smile_capture_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.photo.PhotoMode",
                        "com.huawei.camera2.mode.beauty.BeautyMode",
                        "com.huawei.camera2.mode.whiteblack.WhiteBlackMode",
                        "com.huawei.camera2.mode.hdr.HDRMode",
                        "com.huawei.camera2.mode.aperturephoto.AperturePhotoMode",
                        "com.huawei.camera2.mode.aperturewhiteblack.ApertureWhiteBlackMode",
                        "com.huawei.camera2.mode.voicephoto.VoicePhotoMode",
                        "com.huawei.camera2.mode.watermark.WaterMarkMode",
                        "com.huawei.camera2.mode.RefocusMode",
                        "com.huawei.camera2.mode.food.FoodMode"})
                .supportedEntryType(48)
                .supportedCamera(2)
                .persistType("persist_on_awhile")),
                config);
        // Entry type 48 with camera 1 covers five modes; makeup mode appears only in this
        // registration.
        register.registerFunction(new SmileCaptureExtension(
                null, FunctionConfiguration
                .newInstance().name("smile_capture_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.photo.PhotoMode",
                        "com.huawei.camera2.mode.beauty.BeautyMode",
                        "com.huawei.camera2.mode.voicephoto.VoicePhotoMode",
                        "com.huawei.camera2.mode.watermark.WaterMarkMode",
                        "com.huawei.camera2.mode.makeup.MakeUpMode"})
                .supportedEntryType(48)
                .supportedCamera(1)
                .persistType("persist_on_awhile")),
                config);
        // Entry type 15 with camera 2 covers the photo, beauty and white-black modes.
        register.registerFunction(new SmileCaptureExtension(
                null, FunctionConfiguration
                .newInstance().name("smile_capture_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.photo.PhotoMode",
                        "com.huawei.camera2.mode.beauty.BeautyMode",
                        "com.huawei.camera2.mode.whiteblack.WhiteBlackMode"})
                .supportedEntryType(15)
                .supportedCamera(2)
                .persistType("persist_on_awhile")),
                config);
        // Entry type 15 with camera 1 covers only the photo and beauty modes.
        register.registerFunction(new SmileCaptureExtension(
                null, FunctionConfiguration
                .newInstance().name("smile_capture_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.photo.PhotoMode",
                        "com.huawei.camera2.mode.beauty.BeautyMode"})
                .supportedEntryType(15)
                .supportedCamera(1)
                .persistType("persist_on_awhile")),
                config);

    }
}
