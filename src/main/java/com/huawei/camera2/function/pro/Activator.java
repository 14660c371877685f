/*
 * Registers the pro-mode function extensions, each with its own named configuration, mode list and
 * int value array passed to ProFunctionExtension. The pro photo and pro video extensions are
 * always registered. When isDMSupported is true, their value arrays leave out 6, and five more
 * registrations follow: a pro white-black extension, a reset extension chosen by mode type, and
 * three extensions constructed with true for the ordinary photo, video and white-black modes under
 * the photo service config.
 */
package com.huawei.camera2.function.pro;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.utils.CustomConfigurationUtil;

import java.util.EnumSet;

/**
 * Register for the pro mode extensions
 *
 */
public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister register) {
        // Extensions for the pro modes and the reset extension use defaultServiceConfig; the three
        // extensions built with true use photoServiceConfig.
        PluginConfig defaultServiceConfig = new PluginConfig("com.huawei.camera2.function.prophoto", "1.0.0");
        PluginConfig photoServiceConfig = new PluginConfig("com.huawei.camera2.function.photo", "1.0.0");
        FunctionConfiguration photoExtensionConfiguration = FunctionConfiguration.newInstance()
                .name("pro_photo_extension").specificSupportedMode(new String[] {"com.huawei.camera2.mode.prophoto.ProPhotoMode"}).supportedEntryType(48).supportedCamera(2);
        int[] photoDMProValues;
        // With DM support the photo array is {0..5}; without it, 6 is appended, and the video
        // array below changes the same way.
        if (CustomConfigurationUtil.isDMSupported()) {
            photoDMProValues = new int[] {0, 1, 2, 3, 4, 5};
        } else {
            photoDMProValues = new int[] {0, 1, 2, 3, 4, 5, 6};
        }
        register.registerFunction(
                new ProFunctionExtension(null, photoExtensionConfiguration, photoDMProValues, false),
                defaultServiceConfig);

        FunctionConfiguration videoExtensionConfiguration = FunctionConfiguration.newInstance()
                .name("pro_video_extension").specificSupportedMode(new String[] {"com.huawei.camera2.mode.provideo.ProVideoMode"}).supportedEntryType(48).supportedCamera(2);
        // The video extension receives a subset of the photo values: 0 followed by 3 to 5, plus 6
        // only when DM is not supported.
        int[] videoDMProValues;
        if (CustomConfigurationUtil.isDMSupported()) {
            videoDMProValues = new int[] {0, 3, 4, 5};
        } else {
            videoDMProValues = new int[] {0, 3, 4, 5, 6};
        }
        register.registerFunction(
                new ProFunctionExtension(null, videoExtensionConfiguration, videoDMProValues, false),
                defaultServiceConfig);

        // isDMSupported is asked again here, and every registration in this block exists only when
        // it returns true.
        if (CustomConfigurationUtil.isDMSupported()) {
            FunctionConfiguration whiteblackPhotoExtensionConfiguration = FunctionConfiguration.newInstance()
                    .name("pro_whiteblack_photo_extension").specificSupportedMode(new String[] {"com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode"}).supportedEntryType(48).supportedCamera(2);
            int[] whiteblackPhotoDMProValues = new int[] {0, 1, 2, 3, 4};
            register.registerFunction(
                    new ProFunctionExtension(null, whiteblackPhotoExtensionConfiguration,
                            whiteblackPhotoDMProValues, false),
                    defaultServiceConfig);

            // Selects modes by the single-capture and video-capture mode types instead of listing
            // mode class names, unlike every other configuration in this method.
            FunctionConfiguration resetDmParamConfiguration = FunctionConfiguration.newInstance()
                    .name("reset_dm_param_extension")
                    .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.VIDEO_CAPTURE)).supportedEntryType(48).supportedCamera(2);
            register.registerFunction(
                    new com.huawei.camera2.function.pro.ResetProParameterExtension(null, resetDmParamConfiguration),
                    defaultServiceConfig);

            // Reuses the name pro_photo_extension with ordinary photo, aperture and beauty modes,
            // and passes the same photoDMProValues array object that the pro photo extension
            // received.
            FunctionConfiguration photoExtensionConfigurationForFront = FunctionConfiguration.newInstance()
                    .name("pro_photo_extension")
                    .specificSupportedMode(new String[] {"com.huawei.camera2.mode.photo.PhotoMode",
                        "com.huawei.camera2.mode.aperturephoto.AperturePhotoMode",
                        "com.huawei.camera2.mode.aperturewhiteblack.ApertureWhiteBlackMode",
                        "com.huawei.camera2.mode.beauty.BeautyMode"})
                    .supportedEntryType(48).supportedCamera(2);
            register.registerFunction(
                    new ProFunctionExtension(null, photoExtensionConfigurationForFront,
                            photoDMProValues, true),
                    photoServiceConfig);

            // Shares the name and the same videoDMProValues array object with the pro video
            // extension, but lists the ordinary, aperture and beauty video modes.
            FunctionConfiguration videoExtensionConfigurationForFront = FunctionConfiguration.newInstance()
                    .name("pro_video_extension")
                    .specificSupportedMode(new String[] {"com.huawei.camera2.mode.video.VideoMode",
                        "com.huawei.camera2.mode.aperturevideo.ApertureVideoMode",
                        "com.huawei.camera2.mode.beautyvideo.BeautyVideoMode"})
                    .supportedEntryType(48).supportedCamera(2);
            register.registerFunction(
                    new ProFunctionExtension(null, videoExtensionConfigurationForFront, videoDMProValues, true),
                    photoServiceConfig);

            // Pairs the ordinary white-black mode with the same five-value array used by the pro
            // white-black extension.
            FunctionConfiguration whiteblackPhotoExtensionConfigurationForFront = FunctionConfiguration.newInstance()
                    .name("pro_whiteblack_photo_extension")
                    .specificSupportedMode(
                            new String[] {"com.huawei.camera2.mode.whiteblack.WhiteBlackMode"})
                    .supportedEntryType(48).supportedCamera(2);
            register.registerFunction(
                    new ProFunctionExtension(null, whiteblackPhotoExtensionConfigurationForFront,
                            whiteblackPhotoDMProValues, true),
                    photoServiceConfig);
        }
    }
}
