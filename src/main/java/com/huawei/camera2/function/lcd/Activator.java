/*
 * Registers five camera functions with the builtin plugin register, and all of them share one
 * PluginConfig. Two RaiderLcdExtension and two LcdExtension registrations each come in pairs that
 * differ in entry type and in their mode filters. A plain FunctionBase is registered by name for a
 * single front panorama mode.
 */
package com.huawei.camera2.function.lcd;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.functionbase.FunctionBase;

import java.util.EnumSet;

/**
 * Lcd plugin's activator
 */
public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(final BuiltinPluginRegister register) {
        // One config object is created once and passed to all five registerFunction calls below.
        PluginConfig config = new PluginConfig("com.huawei.camera2.function.lcd.LcdService", "1.0.0");
        // Both RaiderLcdExtension registrations share the name and camera value and list the same
        // photo and beauty modes; this one sets entry type 48 and no mode types.
        register.registerFunction(new RaiderLcdExtension(null, FunctionConfiguration.newInstance()
                .name("raider_lcd_extension")
                .supportedCamera(1)
                .supportedEntryType(48)
                .specificSupportedMode(new String[] {"com.huawei.camera2.mode.photo.PhotoMode", "com.huawei.camera2.mode.beauty.BeautyMode"})), config);
        // Differs from the previous registration only in entry type 15 and in also limiting mode
        // types to SINGLE_CAPTURE.
        register.registerFunction(new RaiderLcdExtension(null, FunctionConfiguration.newInstance()
                .name("raider_lcd_extension")
                .supportedCamera(1)
                .supportedEntryType(15)
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE))
                .specificSupportedMode(new String[] {"com.huawei.camera2.mode.photo.PhotoMode", "com.huawei.camera2.mode.beauty.BeautyMode"})), config);

        // This entry-type-48 registration lists only the watermark mode, and it allows both single
        // and multi capture mode types.
        register.registerFunction(new LcdExtension(null, FunctionConfiguration.newInstance()
                .name("lcd_extension")
                .supportedCamera(1)
                .supportedEntryType(48)
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE))
                .specificSupportedMode(new String[] {"com.huawei.camera2.mode.watermark.WaterMarkMode"})), config);
        // Same as the previous LcdExtension registration but with entry type 15 and no specific
        // mode list, so only the mode types filter it.
        register.registerFunction(new LcdExtension(null, FunctionConfiguration.newInstance()
                .name("lcd_extension")
                .supportedCamera(1)
                .supportedEntryType(15)
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE))), config);

        // A bare FunctionBase registered by name for the front panorama mode, with no camera or
        // entry type set.
        register.registerFunction(new FunctionBase(null, FunctionConfiguration.newInstance()
                .name("without_voice_capture_extension")
                .specificSupportedMode(new String[] {"com.huawei.camera2.mode.panorama.front.FrontPanoramaMode"})), config);
    }
}
