/*
 * Defines a single-capture monochrome photo mode that sets the secondary-sensor-only flag while it
 * is active. It is offered only when the camera characteristics list the mono-mode value among the
 * dual-primary values. When the DM check passes, it also joins a mode group that has a pro
 * variant.
 */
package com.huawei.camera2.mode.whiteblack;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.modebase.AbstractPhotoMode;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2ex.CameraCharacteristicsEx;

import org.osgi.framework.BundleContext;

public class WhiteBlackMode extends AbstractPhotoMode {
    public WhiteBlackMode(BundleContext bundleContext) {
        super(bundleContext);
    }

    @Override
    public void active() {
        // The flag is raised before the base activation, so it is already set when the base mode
        // activates its capture flow.
        Util.setUsingSecondarySensorOnly(true);
        super.active();
    }

    @Override
    public void deactive() {
        super.deactive();
        // The flag is cleared only after the base deactivation, so it stays set until the mode has
        // fully shut down.
        Util.setUsingSecondarySensorOnly(false);
    }

    @Override
    public Configuration getConfiguration() {
        Configuration configuration = super.getConfiguration();
        configuration.add(new ConfigurationItem[] {attributes});
        return configuration;
    }

    @Override
    public void init(CameraEnvironment environment, PluginManagerController controller) {
        super.init(environment, controller);

        attributes.modeName = WhiteBlackMode.class.getName();
        attributes.modeType = ModeType.SINGLE_CAPTURE;
        attributes.supportedEntryType = 48;
        attributes.supportedCamera = 3;

        // Only on DM-supported devices does this mode get a pro switch target and a group named
        // after itself; otherwise those attributes keep their defaults.
        if (CustomConfigurationUtil.isDMSupported()) {
            attributes.proSwitchMode = "com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode";
            attributes.isModeGroup = true;
            attributes.modeGroupName = WhiteBlackMode.class.getName();
        }
        attributes.modeTitle = pluginContext.getString(R.string.capture_mode_black_white);
        attributes.modeDesc = pluginContext.getString(R.string.mode_desc_mono_photo);
        attributes.shutterButtonPreviewDescription = pluginContext.getString(R.string.click_to_capture);
        attributes.modeIcon = pluginContext.getDrawable(R.drawable.ic_camera_modes_monochrom);
        attributes.frontRank = AppUtil.getInteger(R.integer.front_whiter_black_photo_rank);
        attributes.backRank = AppUtil.getInteger(R.integer.back_whiter_black_photo_rank);
        attributes.backToModeName = this.getBackToModeName();
        attributes.modeTitleId = R.string.capture_mode_black_white;
        attributes.modeIconId = R.drawable.ic_camera_modes_monochrom;
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics cameraCharacteristics) {
        // Returns true only if both keys are present and the mono value matches one byte of the
        // dual-primary array. For example, mono 2 against {1, 2} gives true, while {1, 3}, or
        // either key missing, gives false.
        Byte mMonoModeSize = cameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_MONO_MODE_SUPPORTED);
        byte[] availableDualPrimary = cameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_AVAILABLE_DUAL_PRIMARY);
        if (mMonoModeSize != null && availableDualPrimary != null) {
            for (byte b : availableDualPrimary) {
                if (b == mMonoModeSize.byteValue()) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }
}
