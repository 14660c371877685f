/*
 * Registers beauty extension functions with the plugin framework when the built-in plugin starts.
 * start builds one PluginConfig for the BeautyService and reuses it for nine registrations, each a
 * new BeautyExtension paired with its own FunctionConfiguration. Five photo registrations share
 * the name beauty_extension_photo and the face beauty capability key. Four video registrations
 * share beauty_extension_video and the video beauty key. Within each group the configurations
 * differ only in supported mode, entry type and camera value.
 */
package com.huawei.camera2.function.beauty;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2ex.CameraCharacteristicsEx;

/**
 * Registers the beauty photo and video functions for both cameras and entry types.
 */
public class Activator implements BuiltinPluginActivator {

    /**
     * Each combination of mode, entry type (48 or 15) and camera value (2 or 1) gets its own
     * builder chain rather than a shared one. Changing a common setting such as persistType or the
     * function name therefore means editing every block below.
     */
    @Override
    public void start(BuiltinPluginRegister registration) {
        // This one config object, with its service name and version, is passed to every
        // registerFunction call in this method.
        String serviceName = "com.huawei.camera2.function.beauty.BeautyService";
        String version = "1.0.0";
        PluginConfig config = new PluginConfig(serviceName, version);
        // Photo beauty for BeautyMode with entry type 48 and camera value 2; the next block is
        // identical except for camera value 1.
        FunctionConfiguration beautyFunctionCamera2 = FunctionConfiguration.newInstance()
                .name("beauty_extension_photo")
                .persistType("persist_on_awhile")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.beauty.BeautyMode"})
                .supportedEntryType(48)
                .supportedCamera(2);
        // The first BeautyExtension argument is null in every registration here. The second is the
        // face beauty key for photo functions and the video beauty key for video functions.
        registration.registerFunction(new BeautyExtension(null, CameraCharacteristicsEx.HUAWEI_FACE_BEAUTY_SUPPORTED,
                beautyFunctionCamera2), config);

        FunctionConfiguration beautyFunctionCamera1 = FunctionConfiguration.newInstance()
                .name("beauty_extension_photo")
                .persistType("persist_on_awhile")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.beauty.BeautyMode"})
                .supportedEntryType(48)
                .supportedCamera(1);
        registration.registerFunction(new BeautyExtension(null, CameraCharacteristicsEx.HUAWEI_FACE_BEAUTY_SUPPORTED,
                beautyFunctionCamera1), config);
        // Front panorama mode gets photo beauty only for entry type 48 and camera value 1, with no
        // entry type 15 or camera value 2 counterpart.
        FunctionConfiguration panoramaBeautyFunctionCamera1 = FunctionConfiguration.newInstance()
                .name("beauty_extension_photo")
                .persistType("persist_on_awhile")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.panorama.front.FrontPanoramaMode"})
                .supportedEntryType(48)
                .supportedCamera(1);
        registration.registerFunction(new BeautyExtension(null, CameraCharacteristicsEx.HUAWEI_FACE_BEAUTY_SUPPORTED,
                panoramaBeautyFunctionCamera1), config);

        // The BeautyMode photo function repeated for entry type 15, again once per camera value.
        FunctionConfiguration beautyEntry15FunctionCamera2 = FunctionConfiguration.newInstance()
                .name("beauty_extension_photo")
                .persistType("persist_on_awhile")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.beauty.BeautyMode"})
                .supportedEntryType(15)
                .supportedCamera(2);
        registration.registerFunction(new BeautyExtension(null, CameraCharacteristicsEx.HUAWEI_FACE_BEAUTY_SUPPORTED,
                beautyEntry15FunctionCamera2), config);
        FunctionConfiguration beautyEntry15FunctionCamera1 = FunctionConfiguration.newInstance()
                .name("beauty_extension_photo")
                .persistType("persist_on_awhile")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.beauty.BeautyMode"})
                .supportedEntryType(15)
                .supportedCamera(1);
        registration.registerFunction(new BeautyExtension(null, CameraCharacteristicsEx.HUAWEI_FACE_BEAUTY_SUPPORTED,
                beautyEntry15FunctionCamera1), config);
        // Video registrations mirror the BeautyMode photo ones for BeautyVideoMode, using the
        // video beauty key across the four entry type and camera combinations.
        FunctionConfiguration videoBeautyFun2 = FunctionConfiguration.newInstance()
                .name("beauty_extension_video")
                .persistType("persist_on_awhile")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.beautyvideo.BeautyVideoMode"})
                .supportedEntryType(48)
                .supportedCamera(2);
        registration.registerFunction(new BeautyExtension(null, CameraCharacteristicsEx.HUAWEI_VIDEO_BEAUTY_SUPPORTED,
                videoBeautyFun2), config);

        FunctionConfiguration videoBeautyFun1 = FunctionConfiguration.newInstance()
                .name("beauty_extension_video")
                .persistType("persist_on_awhile")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.beautyvideo.BeautyVideoMode"})
                .supportedEntryType(48)
                .supportedCamera(1);
        registration.registerFunction(new BeautyExtension(null, CameraCharacteristicsEx.HUAWEI_VIDEO_BEAUTY_SUPPORTED,
                videoBeautyFun1), config);

        FunctionConfiguration videoBeautyEntry15Fun2 = FunctionConfiguration.newInstance()
                .name("beauty_extension_video")
                .persistType("persist_on_awhile")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.beautyvideo.BeautyVideoMode"})
                .supportedEntryType(15)
                .supportedCamera(2);
        registration.registerFunction(new BeautyExtension(null, CameraCharacteristicsEx.HUAWEI_VIDEO_BEAUTY_SUPPORTED,
                videoBeautyEntry15Fun2), config);
        FunctionConfiguration videoBeautyEntry15Fun1 = FunctionConfiguration.newInstance()
                .name("beauty_extension_video")
                .persistType("persist_on_awhile")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.beautyvideo.BeautyVideoMode"})
                .supportedEntryType(15)
                .supportedCamera(1);
        registration.registerFunction(new BeautyExtension(null, CameraCharacteristicsEx.HUAWEI_VIDEO_BEAUTY_SUPPORTED,
                videoBeautyEntry15Fun1), config);
    }

}
