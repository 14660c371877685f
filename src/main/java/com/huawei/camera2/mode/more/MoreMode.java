/*
 * Defines the single-capture More mode entry, with no availability check or activation logic of
 * its own. init runs the parent's setup, then builds a fresh attribute set holding name, type,
 * entry and camera values, title, icon and ranks. getConfiguration adds that set to the parent's
 * configuration, so init must run before it.
 */
package com.huawei.camera2.mode.more;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.modebase.AbstractPhotoMode;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;

import org.osgi.framework.BundleContext;

/**
 * More mode.
 */
public class MoreMode extends AbstractPhotoMode {

    /**
     * Constructor.
     *
     * @param context the context
     */
    public MoreMode(BundleContext context) {
        super(context);
    }

    @Override
    public Configuration getConfiguration() {
        Configuration configuration = super.getConfiguration();
        configuration.add(new ConfigurationItem[] {attributes});
        return configuration;
    }

    @Override
    public void init(CameraEnvironment environment, PluginManagerController pluginManager) {
        super.init(environment, pluginManager);
        // Replaces whatever attributes object super.init left, so none of its earlier field values
        // are kept for this mode.
        attributes = new ModeConfiguration();
        attributes.modeName = "com.huawei.camera2.mode.more.MoreMode";
        attributes.modeType = ModeType.SINGLE_CAPTURE;
        attributes.supportedEntryType = 16;
        attributes.supportedCamera = 3;
        // The title resource depends on the zone: one string when CustomConfigurationUtil reports
        // the Chinese zone, another otherwise.
        attributes.modeTitle = pluginContext.getString(CustomConfigurationUtil.isChineseZone() ?
                R.string.mode_menu_download : R.string.more_mode_download);
        attributes.modeIcon = pluginContext.getDrawable(R.drawable.ic_camera_modes_download);
        attributes.frontRank = AppUtil.getInteger(R.integer.front_more_mode_rank);
        attributes.backRank = AppUtil.getInteger(R.integer.back_more_mode_rank);
    }
}
