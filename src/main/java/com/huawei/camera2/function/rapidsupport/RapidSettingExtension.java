/*
 * Adds a single-choice rapid capture entry to the settings menu with three options and a default
 * of "startwithtake". init runs the base init, fills the option map from a string-array resource,
 * and only then builds the option configuration. initOptionConfiguration reads that map, so
 * building the configuration before the map is filled would yield an entry with no options.
 */
package com.huawei.camera2.function.rapidsupport;

import com.bumptech.glide.R;
import com.huawei.camera2.api.internal.OptionConfigurationBuilder;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.constant.UiRankConstant;

import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;

public class RapidSettingExtension extends FunctionBase {
    private static final String TAG = "osgi NCAM_" + RapidSettingExtension.class.getSimpleName();
    /**
     * Insertion order is kept, so options appear as startwithtake, startonly, rapidoff; keys are
     * stored values, values are the displayed labels.
     */
    private Map<String, String> rapidSettingMenu = new LinkedHashMap<String, String>();

    public RapidSettingExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        OptionConfigurationBuilder builder = getBaseOptionConfigurationBuilder()
                .title(pluginContext.getString(R.string.rapid_setting_menu_tittle))
                .remark(pluginContext.getString(R.string.pref_camera_rapid_capture_title_567))
                .icon(pluginContext.getDrawable(R.drawable.ic_camera_setting_double_click))
                .rank(UiRankConstant.SettingsMenu.RAPID_CAPTURE.ordinal())
                .defaultValue("startwithtake");
        // Passes the label first and the key second, following the map's value-to-display layout.
        for (Map.Entry<String, String> entry : rapidSettingMenu.entrySet()) {
            builder.option(entry.getValue(),entry.getKey());
        }

        return builder.singleChoice(Location.SETTINGS_MENU);
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        // The array must hold at least three items, matched by position; a shorter array throws
        // ArrayIndexOutOfBoundsException on the lines below.
        String[] rapidSettingArray = pluginContext.getResources().getStringArray(R.array.rapid_setting_item);
        rapidSettingMenu.put("startwithtake", rapidSettingArray[0]);
        rapidSettingMenu.put("startonly",rapidSettingArray[1]);
        rapidSettingMenu.put("rapidoff",rapidSettingArray[2]);
        // Rebuilt here because the map is empty until the puts above; a repeated init re-puts the
        // same three keys, so the map stays at three entries.
        optionConfiguration = initOptionConfiguration();
    }
}
