/*
 * Registers the built-in key-event plugins: a shutter-key extension, volume-key extensions for
 * photo and video, and remote-controller and earphone extensions. Each extension is paired with a
 * FunctionConfiguration that limits it by mode type or by named mode classes, and optionally by
 * entry type and camera. Each is also given one of three service configs. The generic photo and
 * video volume-key extensions are registered once for each combination of entry type 48 or 15 with
 * camera 2 or 1. Separate registrations cover the aperture modes, the panorama modes and,
 * depending on a device flag, slow motion. Some registrations also pass the extension a list of
 * function names such as shutter, aperture_zoom or focus.
 */
package com.huawei.camera2.function.keyevent;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.utils.CustomConfigurationUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;

public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister registry) {

        // service
        PluginConfig shutterKeyServiceConfig = new PluginConfig("com.huawei.camera2.function.keyevent.KeyEventService", "1.0.0");

        // extension
        FunctionConfiguration shutterKeyFunctionConfiguration = FunctionConfiguration.newInstance()
                .name("shutter_key_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE,
                        ModeType.MULTI_CAPTURE, ModeType.VIDEO_CAPTURE));

        // Covers single, multi and video capture with no entry type or camera limit. It is the
        // only registration that uses the KeyEventService config.
        registry.registerFunction(new ShutterKeyExtension(null, shutterKeyFunctionConfiguration), shutterKeyServiceConfig);


        // service
        PluginConfig phoneVolumeServiceConfig = new PluginConfig("com.huawei.camera2.function.keyevent.VolumeKeyService", "1.0.0");

        // extension
        FunctionConfiguration phoneVolumeFunctionConfiguration = FunctionConfiguration.newInstance()
                .name("photo_volume_key_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE))
                .supportedEntryType(48)
                .supportedCamera(2);

        // First of four photo registrations under one name, which together cover entry types 48
        // and 15, each with camera 2 and camera 1. The configuration variable is reassigned for
        // each registration.
        registry.registerFunction(new PhotoVolumeKeyExtension(null, phoneVolumeFunctionConfiguration), phoneVolumeServiceConfig);

        phoneVolumeFunctionConfiguration = FunctionConfiguration.newInstance()
                .name("photo_volume_key_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE))
                .supportedEntryType(48)
                .supportedCamera(1);

        registry.registerFunction(new PhotoVolumeKeyExtension(null, phoneVolumeFunctionConfiguration), phoneVolumeServiceConfig);

        phoneVolumeFunctionConfiguration = FunctionConfiguration.newInstance()
                .name("photo_volume_key_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE))
                .supportedEntryType(15)
                .supportedCamera(2);

        registry.registerFunction(new PhotoVolumeKeyExtension(null, phoneVolumeFunctionConfiguration), phoneVolumeServiceConfig);

        phoneVolumeFunctionConfiguration = FunctionConfiguration.newInstance()
                .name("photo_volume_key_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE))
                .supportedEntryType(15)
                .supportedCamera(1);


        registry.registerFunction(new PhotoVolumeKeyExtension(null, phoneVolumeFunctionConfiguration), phoneVolumeServiceConfig);

        FunctionConfiguration phoneVolumeAperFunctionConfiguration =  FunctionConfiguration.newInstance()
                .name("photo_volume_key_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.aperturephoto.AperturePhotoMode",
                        "com.huawei.camera2.mode.aperturewhiteblack.ApertureWhiteBlackMode"})
                .supportedEntryType(48)
                .supportedCamera(2);

        // Aperture photo and aperture black-and-white modes on entry type 48 and camera 2 get the
        // function list shutter and aperture_zoom.
        registry.registerFunction(new PhotoVolumeKeyExtension(null, phoneVolumeAperFunctionConfiguration, Arrays.asList(new String[]{"shutter", "aperture_zoom"})), phoneVolumeServiceConfig);


        // video

        FunctionConfiguration phoneVideoFunctionConfiguration = FunctionConfiguration.newInstance()
                .name("video_volume_key_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.aperturevideo.ApertureVideoMode"})
                .supportedEntryType(48)
                .persistType("persist_never")
                .supportedCamera(2);

        // Collections.singletonList gives an immutable one-element list holding only "shutter".
        registry.registerFunction(new VideoVolumeKeyExtension(null, phoneVideoFunctionConfiguration, Collections.singletonList("shutter")), phoneVolumeServiceConfig);

        // volume key only controls the shutter in the panorama modes
        phoneVideoFunctionConfiguration = FunctionConfiguration.newInstance()
                .name("only_shutter_extension")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.panorama.front.FrontPanoramaMode",
                        "com.huawei.camera2.mode.panorama.back.BackPanoramaMode"})
                .supportedEntryType(48)
                .persistType("persist_never");

        // Uses the separate only-shutter extension type; unlike the other volume-key registrations
        // with entry type 48, no camera is set here.
        registry.registerFunction(new VolumeKeyOnlyShutterExtension(null, phoneVideoFunctionConfiguration), phoneVolumeServiceConfig);

        phoneVideoFunctionConfiguration = FunctionConfiguration.newInstance()
                .name("video_volume_key_extension")
                .supportedModeTypes(EnumSet.of(ModeType.VIDEO_CAPTURE))
                .supportedEntryType(48)
                .supportedCamera(2);

        // These four video registrations follow the same entry type and camera grid as the photo
        // ones, but are limited to video capture and take no function list.
        registry.registerFunction(new VideoVolumeKeyExtension(null, phoneVideoFunctionConfiguration), phoneVolumeServiceConfig);

        phoneVideoFunctionConfiguration = FunctionConfiguration.newInstance()
                .name("video_volume_key_extension")
                .supportedModeTypes(EnumSet.of(ModeType.VIDEO_CAPTURE))
                .supportedEntryType(48)
                .supportedCamera(1);

        registry.registerFunction(new VideoVolumeKeyExtension(null, phoneVideoFunctionConfiguration), phoneVolumeServiceConfig);

        phoneVideoFunctionConfiguration = FunctionConfiguration.newInstance()
                .name("video_volume_key_extension")
                .supportedModeTypes(EnumSet.of(ModeType.VIDEO_CAPTURE))
                .supportedEntryType(15)
                .supportedCamera(2);

        registry.registerFunction(new VideoVolumeKeyExtension(null, phoneVideoFunctionConfiguration), phoneVolumeServiceConfig);

        phoneVideoFunctionConfiguration = FunctionConfiguration.newInstance()
                .name("video_volume_key_extension")
                .supportedModeTypes(EnumSet.of(ModeType.VIDEO_CAPTURE))
                .supportedEntryType(15)
                .supportedCamera(1);

        registry.registerFunction(new VideoVolumeKeyExtension(null, phoneVideoFunctionConfiguration), phoneVolumeServiceConfig);

        // When the flag is true, no slow-motion registration is made here. Otherwise slow motion
        // gets a video volume-key extension with the function list shutter and focus, and no entry
        // type or camera limit.
        boolean isSlowMotionInVGA = CustomConfigurationUtil.isSlowMotionInVGASupportedZoom();
        if(!isSlowMotionInVGA){
            phoneVideoFunctionConfiguration = FunctionConfiguration.newInstance()
                    .name("video_volume_key_extension")
                    .specificSupportedMode(new String[]{"com.huawei.camera2.mode.slowmotion.SlowMotionMode"});

            registry.registerFunction(new VideoVolumeKeyExtension(null, phoneVideoFunctionConfiguration, Arrays.asList(new String[]{"shutter", "focus"})), phoneVolumeServiceConfig);
        }

        // service of remote events
        PluginConfig earPhoneServiceConfig = new PluginConfig("com.huawei.camera2.function.keyevent.RemoteEventService", "1.0.0");

        // key event extension for remote controller
        FunctionConfiguration remoteControllerFunctionConfiguration = FunctionConfiguration.newInstance()
                .name("remote_controller_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE,
                        ModeType.VIDEO_CAPTURE));

        // The remote-controller and earphone extensions share the RemoteEventService config and
        // cover single and video capture, but not multi capture.
        registry.registerFunction(new RemoteControllerExtension(null, remoteControllerFunctionConfiguration), earPhoneServiceConfig);

        // key event extension for earphone
        FunctionConfiguration earPhoneControllerFunctionConfiguration = FunctionConfiguration.newInstance()
                .name("earphone_controller_extension")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE,
                        ModeType.VIDEO_CAPTURE));

        registry.registerFunction(new EarPhoneControllerExtension(null, earPhoneControllerFunctionConfiguration), earPhoneServiceConfig);
    }
}
