/*
 * Defines a single-capture black-and-white photo mode that is offered only when the camera
 * supports aperture mono. init runs the base init, then builds the tip and fills the attributes,
 * and getConfiguration reports both, so init comes first. active, after the base activation, sets
 * the aperture mono parameter to 1 on both the preview and capture flows and then calls capture on
 * the preview flow.
 */
package com.huawei.camera2.mode.aperturewhiteblack;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.TipConfigurationBuilder;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.modebase.AbstractPhotoMode;
import com.huawei.camera2.utils.LocalizeUtil;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;

import org.osgi.framework.BundleContext;

/**
 * Wide aperture black and white mode
 */
public class ApertureWhiteBlackMode extends AbstractPhotoMode {



    public ApertureWhiteBlackMode(BundleContext bundleContext) {
        super(bundleContext);
    }

    @Override
    public void active() {
        super.active();

        // Both flows get the same byte value of 1, so preview and still capture share one mono
        // setting.
        this.mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_APERTURE_MONO_MODE,
            Byte.valueOf((byte) 1));
        this.mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_APERTURE_MONO_MODE,
            Byte.valueOf((byte) 1));
        // The preview capture call comes only after both parameters are set, and it passes no
        // callback.
        this.mode.getPreviewFlow().capture(null);
    }

    @Override
    public Configuration getConfiguration() {
        Configuration configuration = super.getConfiguration();
        configuration.add(attributes);
        configuration.add(tipConfiguration);
        return configuration;
    }

    @Override
    public void init(CameraEnvironment cameraEnv, PluginManagerController pluginManagerController) {
        super.init(cameraEnv, pluginManagerController);

        tipConfiguration = initTipConfiguration();

        attributes.modeTitle = pluginContext.getString(R.string.capture_mode_black_white);
        attributes.modeName = ApertureWhiteBlackMode.class.getName();
        attributes.modeType = ModeType.SINGLE_CAPTURE;
        attributes.supportedEntryType = 48;
        attributes.supportedCamera = 2;
        attributes.shutterButtonPreviewDescription =
                pluginContext.getString(R.string.accessibility_take_big_aperture_photo);

        // Joins the black-and-white mode group, names a pro switch mode, stays out of the mode
        // menu and takes its back-to mode from the base class.
        attributes.isModeGroup = true;
        attributes.modeGroupName = "com.huawei.camera2.mode.whiteblack.WhiteBlackMode";
        attributes.proSwitchMode = "com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode";
        attributes.showInModeMenu = false;
        attributes.backToModeName = getBackToModeName();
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
        // Gated on the mono-aperture characteristic: true only for a present byte equal to 1,
        // false for null or any other value such as 0.
        Byte b = silentCameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_APERTURE_MONO_SUPPORTED);
        if (b != null && b.intValue() == 1) {
            return true;
        }
        return false;
    }
}
