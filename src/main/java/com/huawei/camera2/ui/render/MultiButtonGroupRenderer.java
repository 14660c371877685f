/*
 * Renders an option configuration as a MultiButtonGroup in the tab bar, one button per option
 * icon. The group is created once and stored as the configuration's view, and its selection
 * listener turns a button index into a value change on the configuration. Each render re-registers
 * the group for changes and reapplies visibility before wrapping it in a UI element.
 */
package com.huawei.camera2.ui.render;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.modebase.UiElementImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * MultiButtonGroupRenderer
 */
public class MultiButtonGroupRenderer implements MenuConfigurationRender {

    private final Bus bus;

    /**
     * MultiButtonGroupRenderer
     * @param bus bus
     */
    public MultiButtonGroupRenderer(Bus bus) {
        this.bus = bus;
    }

    @Override
    public UiElement render(Context activity, OptionConfiguration optionConfig) {
        // collect the icons of all options
        List<OptionConfiguration.Option> options = optionConfig.getOptions();
        // Icons are collected in option order, so button i corresponds to options.get(i).
        List<Drawable> drawables = new ArrayList<Drawable>();
        for (OptionConfiguration.Option option : options) {
            drawables.add(option.getIcon());
        }

        MultiButtonGroup buttonGroup;
        // The selection listener is bound to this configuration and to the options list fetched on
        // this call.
        if (optionConfig.getView() == null) {
            buttonGroup = new MultiButtonGroup(activity, drawables,
                    new MultiButtonOnSelectListener(optionConfig, options), bus);
            optionConfig.setView(buttonGroup);
        } else {
            buttonGroup = (MultiButtonGroup) optionConfig.getView();
        }
        // Registration happens on both branches, so each render of an existing group adds the
        // group as a listener again.
        optionConfig.addConfigurationChangeListener(buttonGroup);
        buttonGroup.setVisibility(optionConfig.isVisible() ? View.VISIBLE : View.GONE);
        // Placed in the tab bar by the configuration's rank, with no title or second view.
        UiElementImpl uiElement = new UiElementImpl(optionConfig.getRank(), Location.TAB_BAR, buttonGroup, null, null);
        optionConfig.setUiElement(uiElement);
        return uiElement;
    }

    /**
     * MultiButtonOnSelectListener
     */
    private static class MultiButtonOnSelectListener implements OnSelectListener {
        /**
         * item
         */
        private final OptionConfiguration item;

        /**
         * options
         */
        private final List<OptionConfiguration.Option> options;

        /**
         * MultiButtonOnSelectListener
         * @param item item
         * @param options options
         */
        public MultiButtonOnSelectListener(OptionConfiguration item, List<OptionConfiguration.Option> options) {
            this.item = item;
            this.options = options;
        }

        @Override
        public void onSelect(int index) {
            // The index must be inside the options list captured at construction; otherwise get
            // throws IndexOutOfBoundsException. With two options, index 1 applies the second
            // option's value to the configuration.
            item.changeValue(options.get(index).getValue());
        }
    }
}
