/*
 * Turns an OptionConfiguration into a FoldButtonGroup placed on the tab bar. It collects each
 * option's icon and description in option order. It creates the group on the first render and
 * stores it as the item's view, and reuses that view on later renders. Each render registers the
 * group for changes, applies the item's visibility, folds the group and wraps it in a
 * UiElementImpl with the item's rank, which is also stored on the item.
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
 * Renders an OptionConfiguration as a FoldButtonGroup on the tab bar.
 *
 */
public class FoldButtonGroupRenderer implements MenuConfigurationRender {
    private final Bus bus;

    /**
     * FoldButtonGroupRenderer.
     *
     * @param bus bus
     */
    public FoldButtonGroupRenderer(Bus bus) {
        this.bus = bus;
    }

    @Override
    public UiElement render(Context context, OptionConfiguration item) {
        List<OptionConfiguration.Option> options = item.getOptions();
        List<Drawable> drawables = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        for (OptionConfiguration.Option option : options) {
            drawables.add(option.getIcon());
            descriptions.add(option.getDesc());
        }

        FoldButtonGroup buttonGroup;
        if (item.getView() == null) {
            buttonGroup = new FoldButtonGroup(context, drawables, descriptions,
                    options.indexOf(item.getSelectedOption()), new FoldOnSelectListener(item, options), bus);
            item.setView(buttonGroup);
        } else {
            buttonGroup = (FoldButtonGroup)item.getView();
        }

        item.addConfigurationChangeListener(buttonGroup);

        buttonGroup.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
        buttonGroup.fold();

        UiElementImpl elementImpl = new UiElementImpl(item.getRank(), Location.TAB_BAR, buttonGroup, null, null);

        item.setUiElement(elementImpl);
        return elementImpl;
    }

    /**
     * Turns an index picked in the group into a value change on the item, using the option list
     * captured when the group was created.
     */
    private static class FoldOnSelectListener implements OnSelectListener {
        private final OptionConfiguration item;
        private final List<OptionConfiguration.Option> options;

        public FoldOnSelectListener(OptionConfiguration item, List<OptionConfiguration.Option> options) {
            this.item = item;
            this.options = options;
        }

        @Override
        public void onSelect(int index) {
            OptionConfiguration.Option option = options.get(index);
            item.changeValue(option.getValue());
        }
    }
}
