/*
 * Registers the camera's simple capture-request parameters as functions with the built-in plugin
 * register. start first builds one executor per parameter. The SettingWithSwitcherExecutor
 * instances cover mirror, watermark mirror, auto watermark, video stabilization and optical
 * stabilization, and some of them get SwitchMenuRes menu resources. The SettingExecutor instances
 * each carry one byte value for a request key. Each executor is then wrapped in a
 * SimpleParameterExtension together with a FunctionConfiguration that names the modes or mode
 * types it applies to, and registered under a PluginConfig. Many parameters come as an "on"
 * function limited to specific modes and an "off" function spread over whole mode types, with both
 * sharing one PluginConfig. Video stabilization also gets a listener that reacts to resolution
 * changes by hiding the option and forcing it off for some sizes.
 */
package com.huawei.camera2.function.simpleparameter;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;

import com.bumptech.glide.R;
import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.AvailableQuery;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.ResolutionService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CollectionUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.constant.UiRankConstant;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;

import java.util.EnumSet;

/**
 * The warning is suppressed because start creates an anonymous ExecutorListener inside an instance
 * method, which FindBugs would otherwise flag as an inner class that could be static.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
public class Activator implements BuiltinPluginActivator {
    /**
     * Availability check for video stabilization: the function counts as available only when the
     * camera's reported stabilization modes include CONTROL_VIDEO_STABILIZATION_MODE_ON. Reporting
     * only OFF therefore makes it unavailable.
     */
    private static class VideoStabilizationAvailableQuery implements AvailableQuery {

        @Override
        public boolean isAvailable(SilentCameraCharacteristics silentCameraCharacteristics) {
            return CollectionUtil.contains(
                    silentCameraCharacteristics.get(
                            CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES),
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
        }
    }

    /**
     * This is the end point where plugins are configured. We need to register
     * each of the plugins with their configuration.
     */
    @Override
    public void start(BuiltinPluginRegister register) {
        // Create the executors
        AvailableQuery videoStabilizationAvailableQuery = new VideoStabilizationAvailableQuery();
        // Mirror executor for the "photo_mirror" function. It is gated on the extension
        // mirror-supported characteristic, writes the extension mirror request key with the byte
        // values 1, 0 and 0, and gets a settings menu entry ranked by SettingsMenu.MIRROR.
        SettingWithSwitcherExecutor mirrorPlugin = new SettingWithSwitcherExecutor(
                "photo_mirror", null,
                CameraCharacteristicsEx.HUAWEI_CAPTURE_MIRROR_SUPPORTED,
                CaptureRequestEx.HUAWEI_CAPTURE_MIRROR, Byte.valueOf((byte) 1),
                Byte.valueOf((byte) 0), Byte.valueOf((byte) 0), false,
                new SwitchMenuRes(R.drawable.ic_camera_setting_mirrow, R.string.menu_item_mirror,
                        UiRankConstant.SettingsMenu.MIRROR.ordinal()));
        // Uses the same characteristic and request key as the mirror executor, but the third byte
        // is 1 instead of 0 and null is passed where the mirror executor passes menu resources. It
        // is registered only for the watermark mode.
        SettingWithSwitcherExecutor watermarkModePlugin = new SettingWithSwitcherExecutor(
                "watermark_mirror", null,
                CameraCharacteristicsEx.HUAWEI_CAPTURE_MIRROR_SUPPORTED,
                CaptureRequestEx.HUAWEI_CAPTURE_MIRROR, Byte.valueOf((byte) 1),
                Byte.valueOf((byte) 0), Byte.valueOf((byte) 1), false, null);
        // Auto watermark executor on the DM watermark keys. Its SwitchMenuRes uses the
        // four-argument form, which adds an information string after the title. It is only
        // registered further down when DM support is reported.
        SettingWithSwitcherExecutor autoWatermarkPlugin = new SettingWithSwitcherExecutor(
                "auto_watermark", null,
                CameraCharacteristicsEx.HUAWEI_DM_WATERMARK_SUPPORTED,
                CaptureRequestEx.HUAWEI_DM_WATERMARK_MODE, Byte.valueOf((byte) 1),
                Byte.valueOf((byte) 0), Byte.valueOf((byte) 0),
                true, new SwitchMenuRes(R.drawable.ic_camera_setting_autowatermark,
                        R.string.auto_add_watermark, R.string.auto_add_watermark_information,
                        UiRankConstant.SettingsMenu.AUTO_WATERMARK.ordinal()));
        // Video stabilization uses the standard camera2 keys plus the query above for
        // availability. ON is passed first, then OFF twice, then the extension default-on
        // characteristic. The extra listener ties the option to resolution changes.
        SettingWithSwitcherExecutor videoStabilizationPlugin = new SettingWithSwitcherExecutor(
                "video_stabilization", videoStabilizationAvailableQuery,
                CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES,
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON,
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF,
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF,
                CameraCharacteristicsEx.HUAWEI_VIDEO_STABILIZATION_DEFAULT_ON, true,
                new SwitchMenuRes(R.drawable.ic_camera_setting_antishake,
                        R.string.pref_camera_steady_video_title_758,
                        UiRankConstant.SettingsMenu.VIDEO_STABILIZER.ordinal()),
                new ExecutorListener() {
                    // Executor captured at attach. It stays null if attach receives some other
                    // FunctionExecutor type, and in that case the resolution callback skips
                    // re-applying.
                    private SettingWithSwitcherExecutor executor;
                    // Mode passed to executor.apply when a resolution change forces the value. It
                    // is cleared on detach.
                    private Mode mode;
                    // Kept so detach can look up the ResolutionService again and unregister the
                    // callback.
                    private PlatformService platformService;
                    // Option whose visibility and value the resolution callback rewrites. detach
                    // does not clear it; it only makes the option visible again.
                    private OptionConfiguration optionConfiguration;
                    // Held in a final field so the same instance is added in attach and removed in
                    // detach. A fresh callback object in detach would not match the registered
                    // one.
                    private final ResolutionService.ResolutionCallback updateOptionWhenResolutionChanged = new ResolutionService.ResolutionCallback() {
                        // Runs before the resolution switches. For example, size "1920x1080_60"
                        // ends with "_60", so the option is hidden and applied as "off". A size
                        // such as "1920x1080" keeps it visible and refreshes its value.
                        @Override
                        public void onPreChangeResolution(String size, boolean isFastMode) {
                            // A null size or a missing option (before attach) leaves everything
                            // untouched.
                            if (size != null && optionConfiguration != null) {
                                // stabilization is hidden and forced off for 60 fps and 4K sizes
                                boolean is60Fps = size.endsWith(
                                        "_60") || "3840x2160".equals(size);
                                // Visibility follows the size on every call, so moving back to a
                                // normal size shows the option again.
                                optionConfiguration.setVisible(!is60Fps);
                                // Stays null unless the value was overridden, which is what tells
                                // the restore step below whether to run.
                                String value = null;
                                if (is60Fps) {
                                    // The current user value is saved before it is overwritten, so
                                    // it can be put back after the forced value has been applied.
                                    value = optionConfiguration.getValue();
                                    // The literal "off" is written here rather than a request
                                    // constant; the applied request uses it.
                                    optionConfiguration.setValue("off", false);
                                } else {
                                    optionConfiguration.refreshValue();
                                }
                                // Selection is updated after the value is set, so the UI reflects
                                // the forced or refreshed value before the request is applied.
                                optionConfiguration.updateSelection(true);
                                // Applying needs both a SettingWithSwitcherExecutor and a mode
                                // from attach; without them only the option state changes.
                                if (executor != null && mode != null) {
                                    executor.apply(mode);
                                }
                                // The saved value is written back after the apply, so the request
                                // carries "off" while the option again holds the earlier user
                                // value.
                                if (value != null) {
                                    optionConfiguration.setValue(value, false);
                                }
                            }
                        }

                        // Nothing to do after the change; all the work happens before the new
                        // resolution takes effect.
                        @Override
                        public void onPostChangeResolution(String size, boolean isFastMode) {
                        }

                        @Override
                        public void onRestartFirstPreviewArrived(boolean isFastMode) {
                        }
                    };

                    // Stores the executor, mode, option and platform service, then registers the
                    // resolution callback. getService's result is used directly, so the platform
                    // is expected to provide a ResolutionService here.
                    @Override
                    public void attach(FunctionExecutor executor, Mode mode,
                                       OptionConfiguration config, PlatformService platformService) {
                        // The cast is guarded so another executor type leaves the executor field
                        // unchanged instead of throwing.
                        if (executor instanceof SettingWithSwitcherExecutor) {
                            this.executor = (SettingWithSwitcherExecutor) executor;
                        }
                        this.mode = mode;
                        this.optionConfiguration = config;
                        this.platformService = platformService;
                        // Registering happens last, after all fields are set, so a callback
                        // arriving right away finds the option and mode in place.
                        platformService.getService(ResolutionService.class)
                                .addResolutionCallback(updateOptionWhenResolutionChanged);
                    }

                    // Undoes attach: it drops the executor and mode, shows the option again in
                    // case a 60 fps or 4K size had hidden it, and unregisters the callback.
                    @Override
                    public void detach() {
                        this.executor = null;
                        this.mode = null;
                        // Null if detach runs before any attach.
                        if (this.optionConfiguration != null) {
                            this.optionConfiguration.setVisible(true);
                        }
                        // Skipped when attach never ran, since no callback was registered then.
                        if (this.platformService != null) {
                            this.platformService.getService(ResolutionService.class)
                                    .removeResolutionCallback(updateOptionWhenResolutionChanged);
                        }
                    }
                });
        // Optical stabilization passes ON, OFF and then ON again, along with the lens
        // optical-stabilization characteristic. Menu resources are given only on tablet products
        // and are null on other devices.
        SettingWithSwitcherExecutor optoStabilizationPlugin = new SettingWithSwitcherExecutor(
                "ois_stabilization", null,
                CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION,
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON,
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF,
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON, true,
                AppUtil.isTabletProduct() ? new SwitchMenuRes(R.drawable.ic_camera_setting_antishake,
                        R.string.optical_image_stabilization, UiRankConstant.SettingsMenu.OIS.ordinal()) :
                        null);
        // Pro mode executor: writes byte 1 to the extension professional-mode key, gated on the
        // professional-mode-supported characteristic.
        SettingExecutor proPhotoOnPlugin = new SettingExecutor(
                CameraCharacteristicsEx.HUAWEI_PROFESSIONAL_MODE_SUPPORTED,
                CaptureRequestEx.HUAWEI_PROFESSIONAL_MODE, Byte.valueOf((byte) 1),
                true, true);
        // Uses the same dual-primary characteristic and dual-sensor-mode key as dualBothPlugin;
        // the two differ only in the byte written (0 here, 3 there).
        SettingExecutor dualFirstPlugin = new SettingExecutor(
                CameraCharacteristicsEx.HUAWEI_AVAILABLE_DUAL_PRIMARY,
                CaptureRequestEx.HUAWEI_DUAL_SENSOR_MODE,
                Byte.valueOf((byte) 0), true, true);
        SettingExecutor dualBothPlugin = new SettingExecutor(
                CameraCharacteristicsEx.HUAWEI_AVAILABLE_DUAL_PRIMARY,
                CaptureRequestEx.HUAWEI_DUAL_SENSOR_MODE, Byte.valueOf((byte) 3),
                true, true);
        // The two scene-mode executors share the available-scene-modes characteristic and the
        // extension scene mode key, and differ only in the byte (33 versus 34).
        SettingExecutor sceneModeOnPlugin = new SettingExecutor(
                CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES,
                CaptureRequestEx.HUAWEI_EXT_SCENE_MODE, Byte.valueOf((byte) 33),
                true, true);
        SettingExecutor sceneModeHdrPlugin = new SettingExecutor(
                CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES,
                CaptureRequestEx.HUAWEI_EXT_SCENE_MODE,
                Byte.valueOf((byte) 34), true, true);
        // This form takes no characteristic key, only the request key and byte 0; it is registered
        // for all three mode types below.
        SettingExecutor sceneModeOffPlugin = new SettingExecutor(
                CaptureRequestEx.HUAWEI_EXT_SCENE_MODE,
                Byte.valueOf((byte) 0), true, true);
        // Burst on and off pass the same characteristic with byte 1 and the burst snapshot key,
        // and differ only in the written byte (1 versus 0). The same five-argument pattern is used
        // for refocus, best shot, aperture and food.
        SettingExecutor burstModeOnPlugin = new SettingExecutor(
                CameraCharacteristicsEx.HUAWEI_BURST_MODE_SUPPORTED,
                Byte.valueOf((byte) 1), CaptureRequestEx.HUAWEI_BURST_SNAPSHOT_MODE,
                Byte.valueOf((byte) 1), true, true);
        SettingExecutor burstModeOffPlugin = new SettingExecutor(
                CameraCharacteristicsEx.HUAWEI_BURST_MODE_SUPPORTED, Byte.valueOf((byte) 1),
                CaptureRequestEx.HUAWEI_BURST_SNAPSHOT_MODE, Byte.valueOf((byte) 0), true,
                true);
        // Refocus, best-shot and food pairs follow the burst pattern; refocus and best shot pass
        // false as the first boolean where burst passes true.
        SettingExecutor refocusModeOnPlugin = new SettingExecutor(
                CameraCharacteristicsEx.HUAWEI_ALLFOCUS_MODE_SUPPORTED,
                Byte.valueOf((byte) 1), CaptureRequestEx.HUAWEI_ALL_FOCUS_MODE,
                Byte.valueOf((byte) 1), false, true);
        SettingExecutor refocusModeOffPlugin = new SettingExecutor(
                CameraCharacteristicsEx.HUAWEI_ALLFOCUS_MODE_SUPPORTED,
                Byte.valueOf((byte) 1), CaptureRequestEx.HUAWEI_ALL_FOCUS_MODE,
                Byte.valueOf((byte) 0), false, true);
        SettingExecutor bestModeOnPlugin = new SettingExecutor(
                CameraCharacteristicsEx.HUAWEI_BEST_MODE_SUPPORTED,
                Byte.valueOf((byte) 1), CaptureRequestEx.HUAWEI_BEST_SHOT_MODE,
                Byte.valueOf((byte) 1), false, true);
        SettingExecutor bestModeOffPlugin = new SettingExecutor(
                CameraCharacteristicsEx.HUAWEI_BEST_MODE_SUPPORTED,
                Byte.valueOf((byte) 1), CaptureRequestEx.HUAWEI_BEST_SHOT_MODE,
                Byte.valueOf((byte) 0), false, true);
        // No characteristic key is given, so nothing here ties this executor to a capability. The
        // int from getJpegQuality is cast to byte; camera2 JPEG quality runs from 1 to 100, which
        // fits in a signed byte unchanged.
        SettingExecutor jpegQualityPlugin = new SettingExecutor(null, null,
                CaptureRequest.JPEG_QUALITY, Byte.valueOf((byte) CustomConfigurationUtil.getJpegQuality(0)), false,
                true);
        // Thumbnail quality is fixed at 70 on the 1 to 100 camera2 JPEG quality scale, with no
        // characteristic gating.
        SettingExecutor thumbnailQualityPlugin = new SettingExecutor(null, null,
                CaptureRequest.JPEG_THUMBNAIL_QUALITY, Byte.valueOf((byte) 70), false, true);
        // Writes byte 1 to the extension camera-flag key, with no characteristic key passed.
        SettingExecutor hwCameraFlagPlugin = new SettingExecutor(CaptureRequestEx.HUAWEI_CAMERA_FLAG,
                Byte.valueOf((byte) 1), true, true);
        // Aperture mode writes byte 1, gated on the big-aperture-supported characteristic with
        // byte 1.
        SettingExecutor apertureModePlugin = new SettingExecutor(
                CameraCharacteristicsEx.HUAWEI_BIG_APERTURE_SUPPORTED, Byte.valueOf((byte) 1),
                CaptureRequestEx.HUAWEI_APERTURE_MODE, Byte.valueOf((byte) 1), true,
                true);

        // Food on and off are registered under the same PluginConfig at the end of start: on only
        // for the food mode, off for single-capture and video-capture mode types.
        SettingExecutor foodModeOnPlugin = new SettingExecutor(
                CameraCharacteristicsEx.HUAWEI_NICE_FOOD_SUPPORTED,
                Byte.valueOf((byte) 1), CaptureRequestEx.HUAWEI_NICE_FOOD_MODE,
                Byte.valueOf((byte) 1), true, true);
        SettingExecutor foodModeOffPlugin = new SettingExecutor(
                CameraCharacteristicsEx.HUAWEI_NICE_FOOD_SUPPORTED, Byte.valueOf((byte) 1),
                CaptureRequestEx.HUAWEI_NICE_FOOD_MODE, Byte.valueOf((byte) 0), true,
                true);

        // Despite the variable name, this PluginConfig is shared by four registrations: mirror,
        // watermark mirror, video stabilization and optical stabilization.
        PluginConfig mirrorPluginConfig = new PluginConfig(
                "com.huawei.camera2.function.simpleparameter.SimpleParameterService", "1.0.0");
        // Mirror applies to single- and multi-capture mode types and passes 1 to supportedCamera.
        // Watermark mirror passes the same 1, and auto watermark passes 2.
        FunctionConfiguration mirrorPluginConfig1 = FunctionConfiguration.newInstance()
                .name(mirrorPlugin.getName())
                .supportedModeTypes(
                        EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE))
                .supportedCamera(1);
        // The function name comes from the executor, so the "photo_mirror" string given above is
        // what the configuration is registered under.
        register.registerFunction(new SimpleParameterExtension(null, mirrorPlugin, mirrorPluginConfig1),
                mirrorPluginConfig);

        // Watermark mirror is limited to one named mode class rather than to mode types.
        FunctionConfiguration mirrorPluginConfig2 = FunctionConfiguration.newInstance()
                .name(watermarkModePlugin.getName())
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.watermark.WaterMarkMode"})
                .supportedCamera(1);
        register.registerFunction(new SimpleParameterExtension(null, watermarkModePlugin, mirrorPluginConfig2),
                mirrorPluginConfig);

        // Video stabilization is limited to the normal and pro video modes, so the resolution
        // listener is attached only in those modes.
        FunctionConfiguration videoStabilizationConfig = FunctionConfiguration.newInstance()
                .name(videoStabilizationPlugin.getName())
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.video.VideoMode",
                        "com.huawei.camera2.mode.provideo.ProVideoMode"});
        register.registerFunction(new SimpleParameterExtension(
                null, videoStabilizationPlugin, videoStabilizationConfig),
                mirrorPluginConfig);

        // Optical stabilization covers all three mode types, with no specific-mode list.
        FunctionConfiguration optoStabilizationConfig = FunctionConfiguration.newInstance()
                .name(optoStabilizationPlugin.getName())
                .supportedModeTypes(
                        EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE, ModeType.VIDEO_CAPTURE));
        register.registerFunction(new SimpleParameterExtension(
                null, optoStabilizationPlugin, optoStabilizationConfig),
                mirrorPluginConfig);

        // The DM check is made once, during start; if it is false, the autoWatermarkPlugin built
        // above is never registered.
        if (CustomConfigurationUtil.isDMSupported()) {
            PluginConfig autoWatermarkPluginConfig = new PluginConfig(
                    "com.huawei.camera2.function.simpleparameter.AutoWatermark", "1.0.0");
            // Auto watermark is limited to the listed photo-type modes and passes 2 to
            // supportedCamera.
            FunctionConfiguration autoWatermarkPluginConfig1 = FunctionConfiguration.newInstance()
                    .name(autoWatermarkPlugin.getName())
                    .supportedCamera(2)
                    .specificSupportedMode(new String[]{"com.huawei.camera2.mode.photo.PhotoMode",
                            "com.huawei.camera2.mode.burst.BurstMode",
                            "com.huawei.camera2.mode.prophoto.ProPhotoMode",
                            "com.huawei.camera2.mode.whiteblack.WhiteBlackMode",
                            "com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode",
                            "com.huawei.camera2.mode.beauty.BeautyMode",
                            "com.huawei.camera2.mode.hdr.HDRMode",
                            "com.huawei.camera2.mode.aperturephoto.AperturePhotoMode",
                            "com.huawei.camera2.mode.aperturewhiteblack.ApertureWhiteBlackMode",
                            "com.huawei.camera2.mode.supernight.SuperNightMode",
                            "com.huawei.camera2.mode.food.FoodMode",
                            "com.huawei.camera2.mode.voicephoto.VoicePhotoMode"});
            register.registerFunction(new SimpleParameterExtension(
                    null, autoWatermarkPlugin, autoWatermarkPluginConfig1), autoWatermarkPluginConfig);
        }

        // Only an "on" function is registered for pro mode, limited to the three pro modes. Every
        // function from here on uses "persist_never".
        PluginConfig proPhotoPluginConfig = new PluginConfig(
                "com.huawei.camera2.function.simpleparameter.Promode", "1.0.0");
        FunctionConfiguration proPhotoOnPluginConfig = FunctionConfiguration.newInstance()
                .name("set_pro_on").specificSupportedMode(new String[]{
                        "com.huawei.camera2.mode.prophoto.ProPhotoMode",
                        "com.huawei.camera2.mode.provideo.ProVideoMode",
                        "com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode"})
                .persistType("persist_never");
        register.registerFunction(new SimpleParameterExtension(null, proPhotoOnPlugin,
                proPhotoOnPluginConfig), proPhotoPluginConfig);

        // Five registrations share this PluginConfig: two "set_dual_both_or_first" entries,
        // "set_dual_first", "set_dual_both", "set_dual_for_mono_mode" and "set_dual_mode_ignore".
        PluginConfig sensormodePluginConfig = new PluginConfig(
                "com.huawei.camera2.function.simpleparameter.Sensormode", "1.0.0");
        // Registered with a SettingDualBothOrFirstExecutor built with true, limited to the photo
        // mode.
        FunctionConfiguration dualBothOrFirstPluginOnPluginConfig = FunctionConfiguration.newInstance()
                .name("set_dual_both_or_first").specificSupportedMode(new String[]{
                        "com.huawei.camera2.mode.photo.PhotoMode"})
                .persistType("persist_never");
        register.registerFunction(new SimpleParameterExtension(null,
                new SettingDualBothOrFirstExecutor(true),
                dualBothOrFirstPluginOnPluginConfig), sensormodePluginConfig);

        // Same function name as the entry above, but built with false and spread over single- and
        // multi-capture mode types.
        FunctionConfiguration dualBothOrFirstPluginOff1PluginConfig = FunctionConfiguration
                .newInstance().name("set_dual_both_or_first").supportedModeTypes(
                        EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE))
                .persistType("persist_never");
        register.registerFunction(new SimpleParameterExtension(null,
                new SettingDualBothOrFirstExecutor(false),
                dualBothOrFirstPluginOff1PluginConfig), sensormodePluginConfig);

        // This configuration lists both specific modes and the video-capture mode type.
        FunctionConfiguration dualFirstSensorPluginConfig = FunctionConfiguration.newInstance()
                .name("set_dual_first").specificSupportedMode(new String[]{
                        "com.huawei.camera2.mode.supernight.SuperNightMode",
                        "com.huawei.camera2.mode.lightpainting.LightPaintingMode",
                        "com.huawei.camera2.mode.panorama.back.BackPanoramaMode",})
                .supportedModeTypes(EnumSet.of(ModeType.VIDEO_CAPTURE))
                .persistType("persist_never");
        register.registerFunction(new SimpleParameterExtension(
                null, dualFirstPlugin, dualFirstSensorPluginConfig), sensormodePluginConfig);

        // Dual-both is limited to the aperture photo, aperture black-and-white and aperture video
        // modes.
        FunctionConfiguration dualBothSensorPluginConfig = FunctionConfiguration.newInstance().name("set_dual_both")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.aperturephoto.AperturePhotoMode",
                        "com.huawei.camera2.mode.aperturewhiteblack.ApertureWhiteBlackMode",
                        "com.huawei.camera2.mode.aperturevideo.ApertureVideoMode"})
                .persistType("persist_never");
        register.registerFunction(new SimpleParameterExtension(
                null, dualBothPlugin, dualBothSensorPluginConfig), sensormodePluginConfig);

        // The mono modes get a MonoModeExecutor built with (true, false, false) under the
        // sensor-mode config; the mono-mode config below builds it with (false, true, ...).
        FunctionConfiguration setDualModeOnPluginConfig = FunctionConfiguration.newInstance()
                .name("set_dual_for_mono_mode").specificSupportedMode(new String[]{
                        "com.huawei.camera2.mode.whiteblack.WhiteBlackMode",
                        "com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode"})
                .persistType("persist_never");
        register.registerFunction(new SimpleParameterExtension(null,
                new MonoModeExecutor(true, false, false), setDualModeOnPluginConfig),
                sensormodePluginConfig);

        // In burst mode a plain FunctionBase with no SimpleParameterExtension executor is
        // registered under the name "set_dual_mode_ignore".
        FunctionConfiguration setDualModeOff1PluginConfig = FunctionConfiguration.newInstance()
                .name("set_dual_mode_ignore").specificSupportedMode(
                        new String[]{"com.huawei.camera2.mode.burst.BurstMode"})
                .persistType("persist_never");
        register.registerFunction(new FunctionBase(null, setDualModeOff1PluginConfig),
                sensormodePluginConfig);

        // Scene mode is set to the two special bytes in the photo and HDR modes, and to 0 across
        // all mode types through the "disable" entry.
        PluginConfig sceneModePluginConfig = new PluginConfig(
                "com.huawei.camera2.function.simpleparameter.Scenemode", "1.0.0");
        FunctionConfiguration sceneModeOnPluginConfig = FunctionConfiguration.newInstance()
                .name("set_scene_mode_smart").specificSupportedMode(new String[]{
                        "com.huawei.camera2.mode.photo.PhotoMode"})
                .persistType("persist_never");
        register.registerFunction(new SimpleParameterExtension(
                null, sceneModeOnPlugin, sceneModeOnPluginConfig), sceneModePluginConfig);

        FunctionConfiguration sceneModeHdrPluginConfig = FunctionConfiguration.newInstance()
                .name("set_scene_mode_hdr").specificSupportedMode(new String[]{
                        "com.huawei.camera2.mode.hdr.HDRMode"})
                .persistType("persist_never");
        register.registerFunction(new SimpleParameterExtension(
                null, sceneModeHdrPlugin, sceneModeHdrPluginConfig), sceneModePluginConfig);

        FunctionConfiguration sceneModeOffPluginConfig = FunctionConfiguration.newInstance()
                .name("set_scene_mode_disable").supportedModeTypes(
                        EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE, ModeType.VIDEO_CAPTURE))
                .persistType("persist_never");
        register.registerFunction(new SimpleParameterExtension(
                null, sceneModeOffPlugin, sceneModeOffPluginConfig), sceneModePluginConfig);

        // Mono mode on is limited to the two black-and-white modes and uses (false, true, true).
        // Mono mode off covers all three mode types with (false, true, false), and burst mode
        // again gets a bare FunctionBase.
        PluginConfig setMonoModePluginConfig = new PluginConfig(
                "com.huawei.camera2.function.simpleparameter.Monomode", "1.0.0");
        FunctionConfiguration monoModeOnPluginConfig = FunctionConfiguration.newInstance()
                .name("set_mono_mode_on").specificSupportedMode(new String[]{
                        "com.huawei.camera2.mode.whiteblack.WhiteBlackMode",
                        "com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode"})
                .persistType("persist_never");
        register.registerFunction(new SimpleParameterExtension(
                null, new MonoModeExecutor(false, true, true), monoModeOnPluginConfig),
                setMonoModePluginConfig);

        FunctionConfiguration monoModeOff1PluginConfig = FunctionConfiguration.newInstance()
                .name("set_mono_mode_off").supportedModeTypes(
                        EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE, ModeType.VIDEO_CAPTURE))
                .persistType("persist_never");
        register.registerFunction(new SimpleParameterExtension(
                null, new MonoModeExecutor(false, true, false), monoModeOff1PluginConfig),
                setMonoModePluginConfig);

        FunctionConfiguration monoModeMode1PluginConfig = FunctionConfiguration.newInstance()
                .name("set_mono_mode_ignore").specificSupportedMode(
                        new String[]{"com.huawei.camera2.mode.burst.BurstMode"})
                .persistType("persist_never");
        register.registerFunction(new FunctionBase(null, monoModeMode1PluginConfig),
                setMonoModePluginConfig);

        // Burst on is limited to the burst mode. The off entry covers single-capture and
        // video-capture types but not multi-capture.
        PluginConfig setBurstModePluginConfig = new PluginConfig(
                "com.huawei.camera2.function.simpleparameter.Burstmode", "1.0.0");
        FunctionConfiguration setBurstModeOnConfig = FunctionConfiguration.newInstance()
                .name("set_burst_mode_on").persistType("persist_never")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.burst.BurstMode"});
        register.registerFunction(new SimpleParameterExtension(
                null, burstModeOnPlugin, setBurstModeOnConfig), setBurstModePluginConfig);

        FunctionConfiguration setBurstModeOffConfig = FunctionConfiguration.newInstance()
                .name("set_burst_mode_off")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.VIDEO_CAPTURE))
                .persistType("persist_never");
        register.registerFunction(new SimpleParameterExtension(
                null, burstModeOffPlugin, setBurstModeOffConfig), setBurstModePluginConfig);

        // Refocus on is limited to the refocus mode. Unlike burst, the off entry also covers the
        // multi-capture type.
        PluginConfig setRefocusModePluginConfig = new PluginConfig(
                "com.huawei.camera2.function.simpleparameter.Refocusmode", "1.0.0");
        FunctionConfiguration setRefocusModeOnPluginConfig = FunctionConfiguration.newInstance()
                .name("set_refocus_mode_on")
                .persistType("persist_never")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.RefocusMode"});
        register.registerFunction(new SimpleParameterExtension(
                null, refocusModeOnPlugin, setRefocusModeOnPluginConfig), setRefocusModePluginConfig);

        FunctionConfiguration setRefocusModeOffPluginConfig = FunctionConfiguration.newInstance()
                .name("set_refocus_mode_off").supportedModeTypes(EnumSet.of(ModeType.MULTI_CAPTURE,
                        ModeType.VIDEO_CAPTURE, ModeType.SINGLE_CAPTURE))
                .persistType("persist_never");
        register.registerFunction(new SimpleParameterExtension(
                null, refocusModeOffPlugin, setRefocusModeOffPluginConfig),
                setRefocusModePluginConfig);

        // Best shot follows the burst layout: on in burst mode, off in single-capture and
        // video-capture types.
        PluginConfig setBestModePluginConfig = new PluginConfig(
                "com.huawei.camera2.function.simpleparameter.Bestmode", "1.0.0");
        FunctionConfiguration setBestModeOnPluginConfig = FunctionConfiguration.newInstance()
                .name("set_best_mode_on").persistType("persist_never")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.burst.BurstMode"});
        register.registerFunction(new SimpleParameterExtension(
                null, bestModeOnPlugin, setBestModeOnPluginConfig), setBestModePluginConfig);

        FunctionConfiguration setBestModeOffPluginConfig = FunctionConfiguration.newInstance()
                .name("set_best_mode_off")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.VIDEO_CAPTURE))
                .persistType("persist_never");
        register.registerFunction(new SimpleParameterExtension(
                null, bestModeOffPlugin, setBestModeOffPluginConfig), setBestModePluginConfig);

        // JPEG quality is registered for single-capture mode types only.
        PluginConfig jpegQualityPluginConfig = new PluginConfig(
                "com.huawei.camera2.function.simpleparameter.JpegQuality", "1.0.0");
        FunctionConfiguration jpegQualityPluginConfig1 = FunctionConfiguration.newInstance()
                .name("set_photo_jpeg_quality")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE))
                .persistType("persist_never");
        register.registerFunction(new SimpleParameterExtension(
                null, jpegQualityPlugin, jpegQualityPluginConfig1), jpegQualityPluginConfig);

        // Thumbnail quality is registered for all three mode types.
        PluginConfig thumbnailQualityPluginConfig = new PluginConfig(
                "com.huawei.camera2.function.simpleparameter.ThumbnailQuality", "1.0.0");
        FunctionConfiguration thumbnailQualityPluginConfig1 = FunctionConfiguration.newInstance()
                .name("set_photo_thumbnail_quality")
                .supportedModeTypes(
                        EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE, ModeType.VIDEO_CAPTURE))
                .persistType("persist_never");
        register.registerFunction(new SimpleParameterExtension(
                null, thumbnailQualityPlugin, thumbnailQualityPluginConfig1),
                thumbnailQualityPluginConfig);

        // The camera flag is registered for all three mode types, so its byte is written in every
        // mode of those types.
        PluginConfig hwCameraFlagPluginConfig = new PluginConfig(
                "com.huawei.camera2.function.simpleparameter.HwCameraFlag", "1.0.0");
        FunctionConfiguration hwCameraFlagPluginConfig1 = FunctionConfiguration.newInstance()
                .name("set_hwcamera_flag").supportedModeTypes(
                        EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE, ModeType.VIDEO_CAPTURE))
                .persistType("persist_never");
        register.registerFunction(new SimpleParameterExtension(
                null, hwCameraFlagPlugin, hwCameraFlagPluginConfig1), hwCameraFlagPluginConfig);

        // Aperture mode has only an "on" entry, limited to the aperture photo and aperture video
        // modes.
        PluginConfig apertureModePluginConfig = new PluginConfig(
                "com.huawei.camera2.function.simpleparameter.ApertureMode", "1.0.0");
        FunctionConfiguration apertureModePluginConfig1 = FunctionConfiguration.newInstance()
                .name("set_aperture_mode")
                .specificSupportedMode(new String[]{
                        "com.huawei.camera2.mode.aperturephoto.AperturePhotoMode",
                        "com.huawei.camera2.mode.aperturevideo.ApertureVideoMode"})
                .persistType("persist_never");
        register.registerFunction(new SimpleParameterExtension(
                null, apertureModePlugin, apertureModePluginConfig1), apertureModePluginConfig);

        // Food mode registration closes start and follows the on/off pair layout under one
        // PluginConfig.
        PluginConfig foodModePluginConfig = new PluginConfig(
                "com.huawei.camera2.function.simpleparameter.FoodMode", "1.0.0");
        FunctionConfiguration foodModeOnPluginConfig = FunctionConfiguration.newInstance()
                .name("set_food_mode_on")
                .specificSupportedMode(new String[]{"com.huawei.camera2.mode.food.FoodMode"})
                .persistType("persist_never");
        register.registerFunction(new SimpleParameterExtension(
                null, foodModeOnPlugin, foodModeOnPluginConfig), foodModePluginConfig);

        FunctionConfiguration foodModeOffPluginConfig = FunctionConfiguration.newInstance()
                .name("set_food_mode_off")
                .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.VIDEO_CAPTURE))
                .persistType("persist_never");
        register.registerFunction(new SimpleParameterExtension(
                null, foodModeOffPlugin, foodModeOffPluginConfig), foodModePluginConfig);
    }
}
