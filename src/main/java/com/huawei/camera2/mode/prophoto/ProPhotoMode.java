/*
 * Configures the professional photo mode. init replaces the parent's attributes with a subclass
 * whose next target mode comes from a persisted preference, and it carries over only the shutter
 * preview drawable. When isDMSupported is true, the mode joins the PhotoMode group, is hidden from
 * the mode menu, and switches back to PhotoMode. isAvailable first requires the camera
 * characteristics flag to equal 1 and then defers to the parent's check. getConfiguration appends
 * the attributes object built by init to the parent's configuration.
 */
package com.huawei.camera2.mode.prophoto;

import android.annotation.TargetApi;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.modebase.AbstractPhotoMode;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2ex.CameraCharacteristicsEx;

import org.osgi.framework.BundleContext;

/**
 * ProPhotoMode --- professional photo mode.
 */
@TargetApi(21)
@edu.umd.cs.findbugs.annotations.SuppressWarnings({"URF_UNREAD_FIELD", "UWF_UNWRITTEN_FIELD", "NP_UNWRITTEN_FIELD",
        "SIC_INNER_SHOULD_BE_STATIC_ANON"})
public class ProPhotoMode extends AbstractPhotoMode {
    public ProPhotoMode(BundleContext binding) {
        super(binding);
    }

    @Override
    public Configuration getConfiguration() {
        // Returns the parent's configuration with this mode's ProModeConfiguration added, so init
        // must already have replaced attributes.
        Configuration configuration = super.getConfiguration();
        ConfigurationItem[] items = new ConfigurationItem[1];
        items[0] = attributes;
        configuration.add(items);
        return configuration;
    }

    @Override
    public void init(CameraEnvironment env, PluginManagerController controller) {
        super.init(env, controller);
        // Read before attributes is reassigned on the next line. Reading it afterwards would
        // return the new object's value and lose the drawable that super.init left in place.
        ModeConfiguration.ShutterButtonDrawable savedCaptureImg = attributes.shutterButtonPreviewDrawable;
        // Every field not set below starts from the ModeConfiguration defaults. Only
        // getNextTargetMode differs from the base class.
        attributes = new ProModeConfiguration();
        attributes.modeName = "com.huawei.camera2.mode.prophoto.ProPhotoMode";
        attributes.modeType = ModeType.SINGLE_CAPTURE;
        attributes.supportedEntryType = 48;
        attributes.supportedCamera = 2;
        attributes.isProMode = true;

        // Under isDMSupported the pro mode becomes a hidden member of the PhotoMode group, with no
        // mode indicator, and its switch target is PhotoMode. This mirrors PhotoMode's
        // proSwitchMode.
        if (CustomConfigurationUtil.isDMSupported()) {
            attributes.proSwitchMode = "com.huawei.camera2.mode.photo.PhotoMode";
            attributes.isModeGroup = true;
            attributes.modeGroupName = "com.huawei.camera2.mode.photo.PhotoMode";
            attributes.showModeIndicator = false;
            attributes.showInModeMenu = false;
        }

        attributes.modeTitle = pluginContext.getString(R.string.capture_mode_professional_photo);
        attributes.modeDesc = pluginContext.getString(R.string.mode_desc_pro_photo);
        attributes.shutterButtonPreviewDescription = pluginContext.getString(R.string.click_to_capture);
        attributes.modeIcon = pluginContext.getDrawable(R.drawable.ic_camera_modes_pro_camera);
        attributes.shutterButtonPreviewDrawable = savedCaptureImg;
        attributes.frontRank = AppUtil.getInteger(R.integer.front_pro_photo_rank);
        attributes.backRank = AppUtil.getInteger(R.integer.back_pro_photo_rank);
        // When the mode is grouped under PhotoMode, there is no back-to mode. Otherwise the
        // parent's getBackToModeName supplies it.
        attributes.backToModeName = CustomConfigurationUtil.isDMSupported() ? null : getBackToModeName();

        attributes.modeTitleId = R.string.capture_mode_professional_photo;
        attributes.modeIconId = R.drawable.ic_camera_modes_pro_camera;
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics silentCameraCharacteristics) {
        // get professional mode support flag HUAWEI_PROFESSIONAL_MODE_SUPPORTED from SilentCameraCharacteristics
        // if this flag is not set to 1, the pro photo mode is not available
        Byte hwProfessionalModeSupported = silentCameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_PROFESSIONAL_MODE_SUPPORTED);
        // 1 means professional mode is supported
        if (hwProfessionalModeSupported == null || hwProfessionalModeSupported != 1) {
            return false;
        }
        // Passing the flag check only makes the mode eligible; the parent's isAvailable still
        // decides the result.
        return super.isAvailable(silentCameraCharacteristics);
    }

    /**
     * ProModeConfiguration.
     */
    private static class ProModeConfiguration extends ModeConfiguration {
        /**
         * Reads the drag-down target from the persist_forever store under
         * key_pro_photo_drag_down_mode, falling back to PhotoMode's name when nothing is stored.
         * Because it reads on every call, a changed preference takes effect without rebuilding the
         * configuration.
         */
        @Override
        public String getNextTargetMode() {
            return PreferencesUtil.readString("persist_forever", "key_pro_photo_drag_down_mode",
                    "com.huawei.camera2.mode.photo.PhotoMode");
        }
    }
}
