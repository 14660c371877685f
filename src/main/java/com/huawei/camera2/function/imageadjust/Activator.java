/*
 * Registers five function entries under the shared name "imageadjust_extension" when the built-in
 * plugin starts. Three are ImageAdjustExtension instances that carry the adjustment menu. Two of
 * them cover the single- and multi-capture mode types for camera values 2 and 1, and the third
 * covers the food mode for camera value 2. The other two are plain FunctionBase entries limited to
 * specific HDR, super night and panorama mode classes, and they are set never to persist.
 */
package com.huawei.camera2.function.imageadjust;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.functionbase.FunctionBase;

import java.util.EnumSet;

public class Activator implements BuiltinPluginActivator {

    @Override
    public void start(BuiltinPluginRegister register) {
        // The same config object is passed with every registration, so all five entries share one
        // service class name and version string.
        PluginConfig config = new PluginConfig("com.huawei.camera2.function.imageadjust.ImageAdjustService", "1.0.0");
        register.registerFunction(new ImageAdjustExtension(null, FunctionConfiguration.newInstance()
                .name("imageadjust_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE))
                .persistType("persist_on_awhile")
                .supportedCamera(2))
                , config);
        register.registerFunction(new ImageAdjustExtension(null, FunctionConfiguration.newInstance()
                .name("imageadjust_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE))
                .persistType("persist_on_awhile")
                .supportedCamera(1))
                , config);
        // Unlike the extension entries, this one adds no menu or capture parameters of its own; it
        // only claims the function name for these three mode classes with camera value 2.
        register.registerFunction(new FunctionBase(null, FunctionConfiguration.newInstance()
                .name("imageadjust_extension")
                .specificSupportedMode(new String[] { "com.huawei.camera2.mode.hdr.HDRMode",
                        "com.huawei.camera2.mode.supernight.SuperNightMode",
                        "com.huawei.camera2.mode.panorama.back.BackPanoramaMode" })
                .persistType("persist_never")
                .supportedCamera(2))
                , config);
        register.registerFunction(new FunctionBase(null, FunctionConfiguration.newInstance()
                .name("imageadjust_extension")
                .specificSupportedMode(new String[] { "com.huawei.camera2.mode.panorama.front.FrontPanoramaMode" })
                .persistType("persist_never")
                .supportedCamera(1))
                , config);
        register.registerFunction(new ImageAdjustExtension(null, FunctionConfiguration.newInstance()
                .name("imageadjust_extension")
                .specificSupportedMode(new String[] { "com.huawei.camera2.mode.food.FoodMode" })
                .persistType("persist_on_awhile")
                .supportedCamera(2))
                , config);
    }
}
