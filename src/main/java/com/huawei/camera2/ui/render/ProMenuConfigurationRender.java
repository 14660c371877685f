/*
 * Creates views for a pro-mode option configuration and returns no UiElement; render returns null
 * on every path. Each option gets an OptionView from OptionViewFactory, stored on the option. An
 * option with a next-level configuration also gets views for its deeper levels: a level-3 view for
 * each sub-option that has its own next-level configuration, and a level-2 ConfigurationView tied
 * to the activity's pro_menu_layout and the option's view. Every view created this way is
 * registered as a change listener on its configuration. A first option that already has a view
 * stops the whole pass.
 */
package com.huawei.camera2.ui.render;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.bumptech.glide.R;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration.Option;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.ui.menu.item.ConfigurationView;
import com.huawei.camera2.ui.menu.item.ConfigurationViewFactory;
import com.huawei.camera2.ui.menu.item.OptionView;
import com.huawei.camera2.ui.menu.item.OptionViewFactory;
import com.huawei.camera2.ui.menu.item.ProSeekBarMenuItem;
import com.huawei.camera2.ui.menu.item.ProWaveMenuItem;
import com.huawei.camera2.utils.CustomConfigurationUtil;

import java.util.Iterator;
import java.util.List;

public class ProMenuConfigurationRender implements MenuConfigurationRender {

    /**
     * Picks a view by configuration type from ConfigurationViewFactory; if there is none, nothing
     * is bound.
     */
    @NonNull
    private void renderLevel2Menu(Context context, MenuConfiguration menuConfiguration, OptionView view) {
        if (!(menuConfiguration instanceof OptionConfiguration)) {
            return;
        }
        OptionConfiguration level2OptionConfiguration = (OptionConfiguration) menuConfiguration;
        ConfigurationView level2OptionView = ConfigurationViewFactory
                .getConfigurationView(level2OptionConfiguration.getType(), context);
        // The context must be an Activity, because the level-2 view is attached under its
        // pro_menu_layout.
        ConfigurationView config2menu = (ConfigurationView) ((Activity) context)
                .findViewById(R.id.pro_menu_layout);
        if (level2OptionView == null) {
            return;
        }
        level2OptionView.initView(config2menu, view, level2OptionConfiguration);
        level2OptionConfiguration.setView((View) level2OptionView);
        level2OptionConfiguration.addConfigurationChangeListener(
                (MenuConfiguration.MenuConfigurationChangeListener) level2OptionView);
    }

    /**
     * Gives each sub-option that has a next-level configuration its own view and registers that
     * view as the configuration's change listener.
     */
    private void renderLevel3Menu(Context context, MenuConfiguration menuConfiguration) {
        if (!(menuConfiguration instanceof OptionConfiguration)) {
            return;
        }
        Iterator iterator = ((OptionConfiguration) menuConfiguration).getOptions().iterator();
        while (iterator.hasNext()) {
            Option option = (Option) iterator.next();
            MenuConfiguration level3GroupConfiguration = option.getNextLevelConfiguration();
            if (level3GroupConfiguration != null) {
                ConfigurationView level3OptionView;
                // Uses a seek-bar view when isDMSupported() is true and a wave view otherwise;
                // both are set up with no parent or option view.
                if (CustomConfigurationUtil.isDMSupported()) {
                    level3OptionView = new ProSeekBarMenuItem(context);
                } else {
                    level3OptionView = new ProWaveMenuItem(context);
                }
                level3OptionView.initView(null, null, level3GroupConfiguration);
                level3GroupConfiguration.setView((View) level3OptionView);
                level3GroupConfiguration.addConfigurationChangeListener(
                        (MenuConfiguration.MenuConfigurationChangeListener) level3OptionView);
            }
        }
    }

    @Override
    public UiElement render(Context context, OptionConfiguration optionConfiguration) {
        List<Option> options = optionConfiguration.getOptions();
        Option firstOption = options.get(0);
        // A view on the first option means this configuration was rendered before, so it is not
        // rendered twice.
        if (firstOption.getView() != null) {
            return null;
        }
        for (Option option : options) {
            MenuConfiguration menuConfiguration = option.getNextLevelConfiguration();
            OptionView optionView = OptionViewFactory.getOptionView(option, context);
            // An option with neither an icon nor a name is skipped; its view is not initialised or
            // stored, and its deeper menus are not rendered.
            if (option.getIcon() == null) {
                if (option.getName() == null) {
                    continue;
                }
            }
            optionView.initView(optionConfiguration, menuConfiguration);
            option.setView((View) optionView);
            if (menuConfiguration != null) {
                renderLevel3Menu(context, menuConfiguration);
                renderLevel2Menu(context, menuConfiguration, optionView);
            }
        }
        return null;
    }
}
