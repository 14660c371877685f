/*
 * Builds a tab-bar SwitchButtonGroup from each option's icon and description. Taps are routed
 * through SimpleOnSelectListener to change the configuration's value. The group is created once
 * and kept as the configuration's view; later renders reuse it and refresh only its visibility and
 * UiElement.
 */
package com.huawei.camera2.ui.render;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.modebase.UiElementImpl;

import java.util.ArrayList;
import java.util.List;

public class SwitchButtonGroupRenderer implements MenuConfigurationRender {
    @Override
    public UiElement render(Context context, OptionConfiguration item) {
        SwitchButtonGroup switchButtonGroup = null;
        if (item.getView() == null) {
            List <Drawable> drawables = new ArrayList<>();
            List <String> descs = new ArrayList<>();
            for (OptionConfiguration.Option option : item.getOptions()) {
                drawables.add(option.getIcon());
                descs.add(option.getDesc());
            }
            // indexOf returns -1 when the selected option is not in the list, and the constructor
            // then starts at index 0.
            switchButtonGroup = new SwitchButtonGroup(context, drawables,
                    item.getOptions().indexOf(item.getSelectedOption()), descs, item.canRotation(),
                    new SimpleOnSelectListener(item, item.getOptions()));
            item.setView(switchButtonGroup);
        } else {
            switchButtonGroup = (SwitchButtonGroup) item.getView();
        }
        // This runs on every render, for newly built and reused groups alike.
        item.addConfigurationChangeListener(switchButtonGroup);
        switchButtonGroup.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
        UiElementImpl uiElement = new UiElementImpl(item.getRank(), Location.TAB_BAR, switchButtonGroup, item.getTitle(), null);
        item.setUiElement(uiElement);
        return uiElement;
    }
}
