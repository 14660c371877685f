/*
 * Chooses the configuration view for the two pro scale option types: ProScaleMenuItem in DM mode,
 * otherwise ProScrollMenuItem. Every other type, including null, yields null, so callers must
 * check the result.
 */
package com.huawei.camera2.ui.menu.item;

import android.content.Context;

import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.utils.CustomConfigurationUtil;

public class ConfigurationViewFactory {
    public static ConfigurationView getConfigurationView(OptionConfiguration.Type type, Context context) {
        // Builds a new instance on each call.
        if (OptionConfiguration.Type.PRO_SCALE_IMAGE.equals(type) || OptionConfiguration.Type.PRO_SCALE_TEXT.equals(type)) {
            ConfigurationView configurationView;
            if (CustomConfigurationUtil.isDMSupported()) {
                configurationView = new ProScaleMenuItem(context);
            } else {
                configurationView = new ProScrollMenuItem(context);
            }
            return configurationView;
        }
        return null;
    }
}
