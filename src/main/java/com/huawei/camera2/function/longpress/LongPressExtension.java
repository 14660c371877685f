/*
 * Supplies a single-choice settings menu item with two options. The item is built in init from
 * FunctionBase's base builder and kept in optionConfiguration.
 */
package com.huawei.camera2.function.longpress;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.constant.UiRankConstant.SettingsMenu;

import org.osgi.framework.BundleContext;

/**
 * Offers the setting of what a long press on the shutter button does: "burst" shoots a burst,
 * "focus" leaves the press to focusing. CenterButtonArea reads the stored value at each long
 * press, so the setting needs no listener.
 */
public class LongPressExtension extends FunctionBase {
    public LongPressExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        // Built only in init, so optionConfiguration stays null until the function has been set
        // up.
        optionConfiguration = initOptionConfiguration();
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        // The rank places the item at the LONG_PRESS position in the settings menu order. Labels
        // and stored values pair by index, so the first label stands for "burst" and the second
        // for "focus". The default is the first option.
        return getBaseOptionConfigurationBuilder()
                .rank(SettingsMenu.LONG_PRESS.ordinal())
                .title(pluginContext.getString(R.string.menu_item_long_press))
                .defaultValue("burst")
                .options(new String[]{pluginContext.getString(R.string.long_press_burst),
                                pluginContext.getString(R.string.long_press_focus)},
                        new String[]{"burst", "focus"})
                .singleChoice(Location.SETTINGS_MENU);
    }
}
