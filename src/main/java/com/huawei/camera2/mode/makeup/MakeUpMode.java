/*
 * Defines a single-capture photo mode that is offered only on cameras reporting the makeup
 * characteristic as 1, and that turns on the makeup request parameter while active. init fills the
 * inherited attributes with name, type, entry and camera values, texts, icon and ranks.
 * getConfiguration then hands those same attributes to the framework along with the parent's
 * items. active runs the parent's activation first, then sets the flag and re-issues the preview.
 */
package com.huawei.camera2.mode.makeup;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.modebase.AbstractPhotoMode;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;

import org.osgi.framework.BundleContext;

/**
 * MakeUp mode.
 */
public class MakeUpMode extends AbstractPhotoMode {
    protected static final String TAG = MakeUpMode.class.getSimpleName();

    /**
     * Constructor of MakeUpMode.
     * 
     * @param context frame work
     */
    public MakeUpMode(BundleContext context) {
        super(context);
    }

    @Override
    public void active() {
        super.active();
        // The flag goes on both flows so that preview frames and captured photos are both
        // requested in makeup mode.
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_MAKEUP_MODE, (byte) 1);
        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_MAKEUP_MODE, (byte) 1);
        // Called only after both parameters are set, so the preview request sent here already
        // carries the makeup flag.
        mode.getPreviewFlow().capture(null);
    }

    @Override
    public Configuration getConfiguration() {
        Configuration configuration = super.getConfiguration();
        // Relies on init having filled attributes before the configuration is requested.
        configuration.add(new ConfigurationItem[] {attributes});
        return configuration;
    }

    @Override
    public void init(CameraEnvironment environment, PluginManagerController pluginManager) {
        super.init(environment, pluginManager);
        attributes.isHidden = true;
        attributes.modeName = "com.huawei.camera2.mode.makeup.MakeUpMode";
        attributes.modeType = ModeType.SINGLE_CAPTURE;
        attributes.supportedEntryType = 48;
        attributes.supportedCamera = 1;
        attributes.modeTitle = pluginContext.getString(R.string.capture_mode_makeup);
        attributes.modeDesc = pluginContext.getString(R.string.mode_desc_makeup_photo);
        attributes.shutterButtonPreviewDescription = pluginContext.getString(R.string.click_to_capture);
        attributes.modeIcon = pluginContext.getDrawable(R.drawable.ic_camera_modes_makeup);
        attributes.frontRank = AppUtil.getInteger(R.integer.front_makeup_mode_rank);
        attributes.backRank = AppUtil.getInteger(R.integer.back_makeup_mode_rank);
        attributes.backToModeName = getBackToModeName();
        attributes.modeTitleId = R.string.capture_mode_makeup;
        attributes.modeIconId = R.drawable.ic_camera_modes_makeup;
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics silentCameraCharacteristics) {
        Byte isHuaweiMakeUpSupported = silentCameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_MAKEUP_SUPPORTED);
        // The null check must come first because unboxing a missing Byte for the comparison would
        // throw; a missing value or a value of 0 both make the mode unavailable.
        return isHuaweiMakeUpSupported != null && isHuaweiMakeUpSupported == 1;
    }
}
