/*
 * Defines a single-capture photo mode that is offered only when the camera reports big-aperture
 * support. init runs the base init, builds the tip configuration and fills the inherited
 * attributes. getConfiguration then hands the attributes and the tip to the plugin framework on
 * top of the base configuration, so init is expected to run before getConfiguration. isAvailable
 * decides availability from one camera characteristic alone.
 */
package com.huawei.camera2.mode.aperturephoto;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.TipConfigurationBuilder;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.modebase.AbstractPhotoMode;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.LocalizeUtil;
import com.huawei.camera2ex.CameraCharacteristicsEx;

import org.osgi.framework.BundleContext;

/**
 * Wide aperture photo mode
 */
public class AperturePhotoMode extends AbstractPhotoMode {


    public AperturePhotoMode(BundleContext bundleContext) {
        super(bundleContext);
    }

    @Override
    public Configuration getConfiguration() {
        // Adds the attributes and tip that init filled in to the configuration returned by the
        // base class.
        Configuration configuration = super.getConfiguration();
        configuration.add(attributes);
        configuration.add(tipConfiguration);
        return configuration;
    }

    @Override
    public void init(CameraEnvironment cameraEnv, PluginManagerController pluginManagerController) {
        // The base init runs first because every line below reads pluginContext, which this class
        // never assigns itself.
        super.init(cameraEnv, pluginManagerController);

        tipConfiguration = initTipConfiguration();

        attributes.modeName = AperturePhotoMode.class.getName();
        attributes.modeType = ModeType.SINGLE_CAPTURE;
        attributes.supportedEntryType = 48;
        attributes.supportedCamera = 2;
        attributes.modeTitle = pluginContext.getString(R.string.GridList_Preview_Large_aperture_photo2);
        attributes.shutterButtonPreviewDescription =
                pluginContext.getString(R.string.accessibility_take_big_aperture_photo);
        attributes.modeIcon = pluginContext.getDrawable(R.drawable.ic_shooting_mode_wide_aperture_dr);

        attributes.frontRank = AppUtil.getInteger(R.integer.front_wide_aperture_photo_rank);
        attributes.backRank = AppUtil.getInteger(R.integer.back_wide_aperture_photo_rank);
        attributes.isModeGroup = true;
        // The mode joins the normal photo mode's group and names a pro mode to switch to; it is
        // kept out of the mode menu and has no back-to mode.
        attributes.modeGroupName = "com.huawei.camera2.mode.photo.PhotoMode";
        attributes.proSwitchMode = "com.huawei.camera2.mode.prophoto.ProPhotoMode";
        attributes.showModeIndicator = false;
        attributes.showInModeMenu = false;
        attributes.backToModeName = null;
    }

    protected TipConfiguration initTipConfiguration() {
        // Starts from the base tip builder and adds only the localized aperture preview hint.
        TipConfigurationBuilder tipConfigurationBuilder = getBaseTipConfigurationBuilder();
        String tipHint = LocalizeUtil.getLocalizeString(pluginContext.getString(
            R.string.hwcamera_toast_aperturepreview_localize_tips), 2);
        return tipConfigurationBuilder.tipHint(tipHint);
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics silentCameraCharacteristics) {
        // Only a present value of exactly 1 makes the mode available; a missing key (null) or any
        // other byte, such as 0, gives false.
        Byte b = silentCameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_BIG_APERTURE_SUPPORTED);
        if (b != null && b.intValue() == 1) {
            return true;
        }
        return false;
    }
}
