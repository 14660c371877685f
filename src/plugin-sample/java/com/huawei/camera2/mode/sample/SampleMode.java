/*
 * Stand-in for a mode plugin offered by the plugin market: a photo mode whose texts, icon and menu
 * place come from the plugin file's own resources.
 */
package com.huawei.camera2.mode.sample;

import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.modebase.AbstractPhotoMode;

import org.osgi.framework.BundleContext;

/**
 * A photo mode built on AbstractPhotoMode; its attributes are filled in init.
 */
public class SampleMode extends AbstractPhotoMode {
    public SampleMode(BundleContext bundleContext) {
        super(bundleContext);
    }

    @Override
    public Configuration getConfiguration() {
        Configuration configuration = super.getConfiguration();
        // The item added is the same attributes object that init fills, so it carries the values
        // written there.
        configuration.add(new ConfigurationItem[] {attributes});
        return configuration;
    }

    @Override
    public void init(CameraEnvironment environment, PluginManagerController controller) {
        super.init(environment, controller);
        // The fully qualified class name serves as the mode's name.
        attributes.modeName = SampleMode.class.getName();
        attributes.modeType = ModeType.SINGLE_CAPTURE;
        attributes.supportedEntryType = 48;
        attributes.supportedCamera = 3;
        // Strings, icon and ranks are looked up through pluginContext rather than the host. The
        // ids of the title and the icon are stored as well as the resolved values.
        attributes.modeTitle = pluginContext.getString(R.string.capture_mode_title);
        attributes.modeDesc = pluginContext.getString(R.string.capture_mode_description);
        attributes.shutterButtonPreviewDescription = pluginContext.getString(R.string.click_to_capture);
        attributes.modeIcon = pluginContext.getDrawable(R.drawable.ic_camera_modes_sample);
        // Front and back ranks are read separately as integer resources.
        attributes.frontRank = pluginContext.getResources().getInteger(R.integer.front_sample_mode_rank);
        attributes.backRank = pluginContext.getResources().getInteger(R.integer.back_sample_mode_rank);
        attributes.backToModeName = getBackToModeName();
        attributes.modeTitleId = R.string.capture_mode_title;
        attributes.modeIconId = R.drawable.ic_camera_modes_sample;
    }
}
