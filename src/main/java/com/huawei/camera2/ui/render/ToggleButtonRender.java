/*
 * Renders a configuration with exactly two options as a ToggleButtonItem in the effect bar. The
 * item is created once and kept as the configuration's view, then registered as a change listener
 * and wrapped in a UiElement.
 */
package com.huawei.camera2.ui.render;

import android.content.Context;

import com.huawei.camera2.api.internal.OptionConfigurationImpl;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.ui.menu.item.ToggleButtonItem;

public class ToggleButtonRender implements MenuConfigurationRender {
    private OptionConfigurationImpl item;
    private ToggleButtonItem toggleButtonItem;

    @Override
    public UiElement render(Context context, OptionConfiguration configuration) {
        this.item = (OptionConfigurationImpl) configuration;
        // Any option count other than two returns null without creating or touching a view.
        if (item.getOptions().size() != 2) {
            return null;
        }
        if (item.getView() == null) {
            toggleButtonItem = new ToggleButtonItem(context, item);
            item.setView(toggleButtonItem);
        } else {
            toggleButtonItem = (ToggleButtonItem) item.getView();
        }
        item.addConfigurationChangeListener(toggleButtonItem);
        // show is called only when the configuration is visible; nothing in this method hides the
        // item.
        if (item.isVisible()) {
            toggleButtonItem.show();
        }
        UiElementImpl uiElement = new UiElementImpl(item.getRank(), Location.EFFECT_BAR, toggleButtonItem, item.getTitle(), null);
        item.setUiElement(uiElement);
        return uiElement;
    }
}
