/*
 * Configures the professional video mode on top of the video mode base. init saves both shutter
 * drawables left by the parent, swaps in a subclass whose next target mode comes from a persisted
 * preference, then fills in strings, icons, ranks and the drawables it saved. When isDMSupported
 * is true, the mode joins the VideoMode group, hidden from the mode menu, with VideoMode as its
 * switch target, and it shows the plain video title. isAvailable requires the camera
 * characteristics flag to equal 1 before deferring to the parent. getConfiguration appends the
 * attributes object built by init.
 */
package com.huawei.camera2.mode.provideo;

import android.annotation.TargetApi;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.modebase.AbstractVideoMode;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2ex.CameraCharacteristicsEx;

import org.osgi.framework.BundleContext;

/**
 * ProVideoMode --- professional video mode.
 */
@TargetApi(21)
@edu.umd.cs.findbugs.annotations.SuppressWarnings({"URF_UNREAD_FIELD", "UWF_UNWRITTEN_FIELD", "NP_UNWRITTEN_FIELD",
        "SIC_INNER_SHOULD_BE_STATIC_ANON"})
public class ProVideoMode extends AbstractVideoMode {
    public ProVideoMode(BundleContext binding) {
        super(binding);
    }

    @Override
    public Configuration getConfiguration() {
        // Returns the parent's configuration with this mode's attributes added; it relies on init
        // having replaced attributes first.
        Configuration configuration = super.getConfiguration();
        ConfigurationItem[] items = new ConfigurationItem[1];
        items[0] = attributes;
        configuration.add(items);
        return configuration;
    }

    @Override
    public void init(CameraEnvironment env, PluginManagerController controller) {
        super.init(env, controller);
        // Both drawables are read before attributes is reassigned, so the new object can be given
        // the idle and recording shutter images that super.init had prepared. Reading them after
        // the swap would take them from the fresh object instead.
        ModeConfiguration.ShutterButtonDrawable savedCaptureImg = attributes.shutterButtonPreviewDrawable;
        ModeConfiguration.ShutterButtonDrawable savedRecordingImg = attributes.shutterButtonCapturingDrawable;
        // The new object starts from ModeConfiguration defaults and overrides only
        // getNextTargetMode. The fields set below and the two saved drawables are all that carry
        // over.
        attributes = new ProModeConfiguration();
        attributes.modeName = "com.huawei.camera2.mode.provideo.ProVideoMode";
        attributes.modeType = ModeType.VIDEO_CAPTURE;
        attributes.supportedEntryType = 48;
        attributes.supportedCamera = 2;
        attributes.isProMode = true;

        // Under isDMSupported this mode joins the VideoMode group and is hidden from the mode
        // menu. Unlike ProPhotoMode, it leaves showModeIndicator untouched.
        if (CustomConfigurationUtil.isDMSupported()) {
            attributes.proSwitchMode = "com.huawei.camera2.mode.video.VideoMode";
            attributes.isModeGroup = true;
            attributes.modeGroupName = "com.huawei.camera2.mode.video.VideoMode";
            attributes.showInModeMenu = false;
        }

        // The title is chosen by the same flag: the plain video title when grouped under
        // VideoMode, and the professional video title otherwise.
        attributes.modeTitle = CustomConfigurationUtil.isDMSupported() ?
                pluginContext.getString(R.string.capture_mode_video) : pluginContext.getString(R.string.capture_mode_professional_video);
        attributes.modeDesc = pluginContext.getString(R.string.mode_desc_pro_video);
        attributes.shutterButtonPreviewDescription = pluginContext.getString(R.string.accessibility_record_video);
        attributes.shutterButtonCapturingDescription = pluginContext.getString(R.string.accessibility_stop_recording_video);
        attributes.modeIcon = pluginContext.getDrawable(R.drawable.ic_camera_modes_provideo);
        attributes.shutterButtonPreviewDrawable = savedCaptureImg;
        attributes.shutterButtonCapturingDrawable = savedRecordingImg;
        attributes.frontRank = AppUtil.getInteger(R.integer.front_pro_video_rank);
        attributes.backRank = AppUtil.getInteger(R.integer.back_pro_video_rank);
        // Unlike ProPhotoMode, the back-to mode comes from the parent in both branches, including
        // when isDMSupported is true.
        attributes.backToModeName = getBackToModeName();
        attributes.modeTitleId = R.string.capture_mode_professional_video;
        attributes.modeIconId = R.drawable.ic_camera_modes_provideo;
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics silentCameraCharacteristics) {
        // get professional mode support flag HUAWEI_PROFESSIONAL_MODE_SUPPORTED from SilentCameraCharacteristics
        // if this flag is not set to 1, the pro video mode is not available
        Byte hwProfessionalModeSupported = silentCameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_PROFESSIONAL_MODE_SUPPORTED);
        // 1 means professional mode is supported
        if (hwProfessionalModeSupported == null || hwProfessionalModeSupported != 1) {
            return false;
        }
        // Passing the flag check only makes the mode eligible; the parent's isAvailable gives the
        // final answer.
        return super.isAvailable(silentCameraCharacteristics);
    }

    /**
     * ProModeConfiguration.
     */
    private static class ProModeConfiguration extends ModeConfiguration {
        /**
         * Reads the drag-down target from the persist_forever store under
         * key_pro_video_drag_down_mode, defaulting to VideoMode's name. The value is read on every
         * call, so a changed preference applies at once.
         */
        @Override
        public String getNextTargetMode() {
            return PreferencesUtil.readString("persist_forever", "key_pro_video_drag_down_mode",
                    "com.huawei.camera2.mode.video.VideoMode");
        }
    }
}
