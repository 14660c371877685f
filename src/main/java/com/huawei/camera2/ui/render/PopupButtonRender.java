/*
 * Builds a PopupButton for an OptionConfiguration, or reuses the one already attached to it, and
 * returns it as a tab-bar UiElement. The icon, description and content description of each option
 * are copied into parallel lists in option order. A new button is created only when the
 * configuration has no view, and it is stored with setView so later render calls reuse it. A
 * selection flows back through PopupSelectListener, which turns the chosen index into that
 * option's value and passes it to changeValue.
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
 * A PopupButton render.
 *
 */
public class PopupButtonRender implements MenuConfigurationRender {
    private final Bus bus;

    public PopupButtonRender(Bus bus) {
        this.bus = bus;
    }

    @Override
    public UiElement render(Context context, OptionConfiguration configuration) {
        List options = configuration.getOptions();
        List<Drawable> icons = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        List<String> contentDescriptions = new ArrayList<>();
        for (Object option : options) {
            icons.add(((OptionConfiguration.Option) option).getIcon());
            descriptions.add(((OptionConfiguration.Option) option).getDesc());
            contentDescriptions.add(((OptionConfiguration.Option) option).getContentDesc());
        }
        PopupButton popupButton;
        if (configuration.getView() == null) {
            popupButton = new PopupButton(context,
                    icons,
                    descriptions,
                    contentDescriptions,
                    options.indexOf(configuration.getSelectedOption()),
                    new PopupSelectListener(configuration, options),
                    bus);
            configuration.setView(popupButton);
        } else {
            popupButton = (PopupButton) configuration.getView();
        }
        // Registers the button so that later value or option changes reach its changed() callback.
        configuration.addConfigurationChangeListener(popupButton);
        // A hidden configuration is set to GONE, so the button takes no space in the tab bar.
        int visibility = configuration.isVisible() ? View.VISIBLE : View.GONE;
        popupButton.setVisibility(visibility);
        return new UiElementImpl(configuration.getRank(), Location.TAB_BAR, popupButton, null, null);
    }

    /**
     * Turns a popup index back into a configuration value, using the option list captured when the
     * button was built.
     */
    private static class PopupSelectListener implements OnSelectListener {
        private final OptionConfiguration item;
        private final List<OptionConfiguration.Option> options;

        public PopupSelectListener(OptionConfiguration item, List<OptionConfiguration.Option> options) {
            this.item = item;
            this.options = options;
        }

        @Override
        public void onSelect(int index) {
            item.changeValue(options.get(index).getValue());
        }
    }
}
