/*
 * Registers the zoom function as several ZoomExtension variants, each bound to a set of camera
 * modes with its own zoom type, tip message and persistence rule. Every variant is built with the
 * same PluginConfig, the same ZoomRatioPersister and the same SuperZoomToastManager, so zoom ratio
 * persistence and the toast-shown flag are shared across modes. The super zoom toast flag is only
 * ever set to true by setShown, so once any variant marks it, all variants see it as shown.
 */
package com.huawei.camera2.function.zoom;

import com.bumptech.glide.R;
import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.utils.CustomConfigurationUtil;

import java.util.EnumSet;

public class Activator implements BuiltinPluginActivator {

    @Override
    public void start(BuiltinPluginRegister register) {
        // One config object is passed with every registration below, so all variants report the
        // same service name and version.
        PluginConfig config = new PluginConfig("com.huawei.camera2.function.zoom.ZoomService", "1.0.0");
        // Created once and handed to every variant so they all go through one persister rather
        // than one each.
        ZoomRatioPersister zoomRatioPersister = new ZoomRatioPersister();
        // Shared for the same reason; a per-variant instance would let each mode show the super
        // zoom toast again.
        SuperZoomToastManager superZoomToastManager = new SuperZoomToastManager();
        // Default variant chosen by mode type: single, multi and video capture get lossy-only
        // zoom, and the tip id 0 means no tip resource is given.
        register.registerFunction(new ZoomExtension(null, FunctionConfiguration.newInstance().
                name("zoom_extension").
                persistType("persist_on_awhile").
                supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE, ModeType.VIDEO_CAPTURE)),
                ZoomExtension.ZoomType.LossyOnly, 0, zoomRatioPersister, superZoomToastManager), config);

        // Black-and-white modes stay lossy-only but use the HwExtend lossy threshold; entry type
        // 48 and camera 2 also limit the later photo and aperture-photo variants.
        register.registerFunction(new ZoomExtension(null, FunctionConfiguration.newInstance().
                name("zoom_extension").
                persistType("persist_on_awhile").
                supportedEntryType(48).
                supportedCamera(2).
                specificSupportedMode(new String[]{"com.huawei.camera2.mode.whiteblack.WhiteBlackMode", "com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode"}),
                ZoomExtension.ZoomType.LossyOnly, 0, zoomRatioPersister, superZoomToastManager, ZoomExtension.LossyThresholdType.HwExtend),
                config);

        // Photo, beauty and pro photo modes get both lossy and lossless zoom with the HwExtend
        // threshold.
        register.registerFunction(new ZoomExtension(null, FunctionConfiguration.newInstance().
                name("zoom_extension").
                persistType("persist_on_awhile").
                supportedEntryType(48).
                supportedCamera(2).
                specificSupportedMode(new String[]{"com.huawei.camera2.mode.photo.PhotoMode", "com.huawei.camera2.mode.beauty.BeautyMode", "com.huawei.camera2.mode.prophoto.ProPhotoMode"}),
                ZoomExtension.ZoomType.LossyAndLossless, 0, zoomRatioPersister, superZoomToastManager, ZoomExtension.LossyThresholdType.HwExtend),
                config);

        // Aperture video blocks zoom and shows the given tip, and persist_never keeps the ratio
        // from being persisted in this mode.
        register.registerFunction(new ZoomExtension(null, FunctionConfiguration.newInstance().
                name("zoom_extension").
                persistType("persist_never").
                specificSupportedMode(new String[]{"com.huawei.camera2.mode.aperturevideo.ApertureVideoMode"}),
                ZoomExtension.ZoomType.UnSupported, R.string.tip_cannot_zoom_in_aperture_video, zoomRatioPersister, superZoomToastManager), config);

        // Front and back panorama block zoom the same way, with their own tip.
        register.registerFunction(new ZoomExtension(null, FunctionConfiguration.newInstance().
                name("zoom_extension").
                persistType("persist_never").
                specificSupportedMode(new String[]{"com.huawei.camera2.mode.panorama.front.FrontPanoramaMode", "com.huawei.camera2.mode.panorama.back.BackPanoramaMode"}),
                ZoomExtension.ZoomType.UnSupported, R.string.tip_cannot_zoom_in_panorama, zoomRatioPersister, superZoomToastManager), config);

        // Aperture photo modes allow only the aperture lossless zoom type, yet keep a tip and
        // persist their ratio.
        register.registerFunction(new ZoomExtension(null, FunctionConfiguration.newInstance().
                name("zoom_extension").
                persistType("persist_on_awhile").
                supportedEntryType(48).
                supportedCamera(2).
                specificSupportedMode(new String[]{"com.huawei.camera2.mode.aperturephoto.AperturePhotoMode", "com.huawei.camera2.mode.aperturewhiteblack.ApertureWhiteBlackMode"}),
                ZoomExtension.ZoomType.ApertureLossless, R.string.tip_cannot_zoom_in_aperture, zoomRatioPersister, superZoomToastManager), config);

        // A slow-motion blocking variant is registered only when the custom configuration reports
        // that VGA slow motion does not support zoom.
        if (!CustomConfigurationUtil.isSlowMotionInVGASupportedZoom()) {
            register.registerFunction(new ZoomExtension(null, FunctionConfiguration.newInstance().
                    name("zoom_extension").
                    persistType("persist_never").
                    specificSupportedMode(new String[]{"com.huawei.camera2.mode.slowmotion.SlowMotionMode"}),
                    ZoomExtension.ZoomType.UnSupported, R.string.tip_cannot_zoom_in_slow_motion, zoomRatioPersister, superZoomToastManager), config);
        }
    }
}
