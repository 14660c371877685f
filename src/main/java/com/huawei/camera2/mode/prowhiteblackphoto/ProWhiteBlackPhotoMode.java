/*
 * Defines a professional black-and-white photo mode on top of the shared photo mode base. init
 * lets the base set up first, then swaps the mode's attributes for a configuration subclass whose
 * next target mode comes from stored preferences, carrying over the two shutter drawables the base
 * had set. getConfiguration adds whichever attributes object is current, so it returns the
 * replaced one only after init has run. While the mode is active, a global flag restricts the
 * camera to the secondary sensor, and isAvailable gates the mode on device customization and
 * camera characteristics.
 */
package com.huawei.camera2.mode.prowhiteblackphoto;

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
import com.huawei.camera2.utils.Util;
import com.huawei.camera2ex.CameraCharacteristicsEx;

import org.osgi.framework.BundleContext;

@TargetApi(value = 21)
@edu.umd.cs.findbugs.annotations.SuppressWarnings({"URF_UNREAD_FIELD", "UWF_UNWRITTEN_FIELD", "NP_UNWRITTEN_FIELD",
        "SIC_INNER_SHOULD_BE_STATIC_ANON"})
public class ProWhiteBlackPhotoMode extends AbstractPhotoMode {

    /**
     * constructor of class
     * @param context context.
     */
    public ProWhiteBlackPhotoMode(BundleContext context) {
        super(context);
    }

    @Override
    public void active() {
        // The flag is raised before the base activation and cleared only after the base
        // deactivation, so it holds for the whole span in which the base class treats the mode as
        // active.
        Util.setUsingSecondarySensorOnly(true);
        super.active();
    }

    @Override
    public void deactive() {
        super.deactive();
        Util.setUsingSecondarySensorOnly(false);
    }

    @Override
    public Configuration getConfiguration() {
        Configuration configuration = super.getConfiguration();
        configuration.add(new ConfigurationItem[]{this.attributes});
        return configuration;
    }

    @Override
    public void init(CameraEnvironment environment, PluginManagerController controller) {
        super.init(environment, controller);
        // save the shutter button drawables before replacing the mode configuration.
        ModeConfiguration.ShutterButtonDrawable shutterButtonPreviewDrawable
                = this.attributes.shutterButtonPreviewDrawable;
        ModeConfiguration.ShutterButtonDrawable shutterButtonCapturingDrawable
                = this.attributes.shutterButtonCapturingDrawable;

        // Replaces the attributes object built by super.init(); any field of the old object that
        // is not reassigned below, other than the two shutter drawables saved above, is lost.
        this.attributes = new ProModeConfiguration();
        this.attributes.modeName = "com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode";
        this.attributes.modeType = ModeType.SINGLE_CAPTURE;
        this.attributes.supportedEntryType = 48;
        this.attributes.supportedCamera = 2;
        this.attributes.isProMode = true;
        // With the DM customization on, the mode joins the WhiteBlackMode group, names it as its
        // pro switch target and is hidden from the mode menu; otherwise these fields keep the
        // values of a fresh ProModeConfiguration.
        if (CustomConfigurationUtil.isDMSupported()) {
            this.attributes.proSwitchMode = "com.huawei.camera2.mode.whiteblack.WhiteBlackMode";
            this.attributes.isModeGroup = true;
            this.attributes.modeGroupName = "com.huawei.camera2.mode.whiteblack.WhiteBlackMode";
            this.attributes.showInModeMenu = false;
        }
        // The same check picks the title: the plain black-and-white string when grouped, the
        // professional black-and-white string otherwise.
        this.attributes.modeTitle = CustomConfigurationUtil.isDMSupported()
                ? pluginContext.getString(R.string.capture_mode_black_white)
                : pluginContext.getString(R.string.capture_mode_professional_whiteblack_photo);

        // reuse the value saved before.
        this.attributes.shutterButtonPreviewDrawable = shutterButtonPreviewDrawable;
        this.attributes.shutterButtonCapturingDrawable = shutterButtonCapturingDrawable;

        this.attributes.shutterButtonPreviewDescription
                = pluginContext.getString(R.string.click_to_capture);
        this.attributes.modeIcon = pluginContext.getDrawable(R.drawable.ic_camera_modes_photo);
        // Front and back ranks are read from integer resources rather than fixed here.
        this.attributes.frontRank = AppUtil.getInteger(R.integer.front_pro_whiter_black_photo_rank);
        this.attributes.backRank = AppUtil.getInteger(R.integer.back_pro_whiter_black_photo_rank);
        this.attributes.backToModeName = getBackToModeName();
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics characteristics) {
        // Availability needs all of: DM customization on, professional mode reported as 1, and the
        // mono mode value present in the dual primary list; any null characteristic along the way
        // yields false.
        if (!CustomConfigurationUtil.isDMSupported()) {
            return false;
        }
        Byte professionalModeSupported = characteristics.get(
                CameraCharacteristicsEx.HUAWEI_PROFESSIONAL_MODE_SUPPORTED);
        // A missing (null) value and any value other than 1 both count as unsupported.
        if (professionalModeSupported == null || professionalModeSupported != 1) {
            return false;
        }
        Byte monoModeSupported = characteristics.get(CameraCharacteristicsEx.HUAWEI_MONO_MODE_SUPPORTED);
        byte[] dualFacingMode = characteristics.get(CameraCharacteristicsEx.HUAWEI_AVAILABLE_DUAL_PRIMARY);
        if (monoModeSupported == null || dualFacingMode == null) {
            return false;
        }
        // Linear search of the dual primary list for the mono value; e.g. mono 3 with list {1, 3}
        // matches on the second entry and returns true, while an empty list falls through to
        // false.
        for (byte param : dualFacingMode) {
            if (param == monoModeSupported) {
                return true;
            }
        }
        return false;
    }

    // Mode configuration whose next target mode is read from the persist_forever preferences under
    // key_pro_whiteblack_drag_down_mode, with the VideoMode name passed as the default.
    private static class ProModeConfiguration extends ModeConfiguration {
        @Override
        public String getNextTargetMode() {
            return PreferencesUtil.readString("persist_forever",
                    "key_pro_whiteblack_drag_down_mode", "com.huawei.camera2.mode.video.VideoMode");
        }
    }
}
