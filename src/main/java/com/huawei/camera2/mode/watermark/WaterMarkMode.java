/*
 * Defines a hidden single-capture photo mode that adds nothing to the base photo mode except
 * filling its attributes with watermark titles, icons, ranks, and entry and camera values, then
 * publishing those attributes through the configuration.
 */
package com.huawei.camera2.mode.watermark;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.modebase.AbstractPhotoMode;
import com.huawei.camera2.utils.AppUtil;

import org.osgi.framework.BundleContext;

public class WaterMarkMode extends AbstractPhotoMode {
    public WaterMarkMode(BundleContext bundleContext) {
        super(bundleContext);
    }

    @Override
    public Configuration getConfiguration() {
        Configuration configuration = super.getConfiguration();
        // Appends this mode's attributes to the items the base configuration already holds, so the
        // base items are kept.
        configuration.add(new ConfigurationItem[] {attributes});
        return configuration;
    }

    @Override
    public void init(CameraEnvironment environment, PluginManagerController controller) {
        // The base init must run first, because it builds the capture mode and sets the
        // shutter-button drawable on the same attributes object that the lines below extend.
        super.init(environment, controller);
        attributes.isHidden = true;
        attributes.modeName = WaterMarkMode.class.getName();
        attributes.modeType = ModeType.SINGLE_CAPTURE;
        attributes.supportedEntryType = 48;
        attributes.supportedCamera = 3;
        attributes.modeTitle = pluginContext.getString(R.string.water_mark_attention_dialog_title);
        attributes.modeDesc = pluginContext.getString(R.string.mode_desc_watermark);
        attributes.shutterButtonPreviewDescription = pluginContext.getString(R.string.click_to_capture);
        attributes.modeIcon = pluginContext.getDrawable(R.drawable.ic_camera_modes_watermark);
        // Front and back ranks come from separate integer resources, so this mode's order can
        // differ per camera side.
        attributes.frontRank = AppUtil.getInteger(R.integer.front_water_mark_rank);
        attributes.backRank = AppUtil.getInteger(R.integer.back_water_mark_rank);
        attributes.backToModeName = this.getBackToModeName();
        attributes.modeTitleId = R.string.water_mark_attention_dialog_title;
        attributes.modeIconId = R.drawable.ic_camera_modes_watermark;
    }
}
