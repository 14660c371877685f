/*
 * Shows a RangeConfiguration as a FoldingMenuBar on the effect bar. The first render builds the
 * bar, registers this renderer for changes and stores the bar as the item's view; later renders
 * reuse that view. Every render copies the value-visible flag, always-show flag, displayed icon
 * value and slider value from the item. changed() takes the bar from the changed item, shows or
 * hides it, copies the value again and then asks the bar to hide itself later.
 */
package com.huawei.camera2.ui.render;

import android.content.Context;

import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.ui.menu.item.FoldingMenuBar;

/**
 * RangeConfigurationRender display RangeConfiguration by FoldingMenuBar.
 *
 */
public class FoldingMenuConfigurationRender
        implements RangeConfigurationRender, MenuConfiguration.MenuConfigurationChangeListener {
    /**
     * Holds the bar from the latest render; changed() acts on the changed item's own bar.
     */
    private FoldingMenuBar foldingMenuBar = null;
    private final Bus bus;

    private final PlatformService platformService;

    public FoldingMenuConfigurationRender(Bus bus, PlatformService platformService) {
        this.bus = bus;
        this.platformService = platformService;
    }

    @Override
    public void changed(MenuConfiguration configuration) {
        if (!(configuration instanceof RangeConfiguration)) {
            return;
        }

        RangeConfiguration range = (RangeConfiguration)configuration;
        // Reads the bar from the item itself, so changes reach the right bar even after other
        // items have been rendered.
        FoldingMenuBar foldingMenuBar = (FoldingMenuBar)range.getView();

        if (configuration.isVisible()) {
            foldingMenuBar.show();
        } else {
            foldingMenuBar.hide();
        }
        // The value string is parsed as a float here and in initBar; a non-numeric value throws
        // NumberFormatException.
        foldingMenuBar.setIconValue((range.getShowValue(Float.parseFloat(range.getValue()))));
        foldingMenuBar.changed(range);
        foldingMenuBar.setValueTo(Float.valueOf(range.getValue()));
        foldingMenuBar.postHideMenuBar();
    }

    @Override
    public UiElement render(Context context, RangeConfiguration item) {
        initBar(context, item);
        foldingMenuBar.setFoldMenuBar(true, false);
        if (item.isVisible()) {
            foldingMenuBar.show();
        }

        // The item's title is passed with the bar, and the element is ordered by the item's rank.
        UiElementImpl uiElement = new UiElementImpl(item.getRank(), Location.EFFECT_BAR,
                foldingMenuBar, item.getTitle(), null);

        item.setUiElement(uiElement);
        return uiElement;
    }

    private void initBar(Context context, RangeConfiguration item) {
        // Registration and init happen only on first render, so re-rendering the same item does
        // not add this renderer as a listener twice.
        if (item.getView() == null) {
            foldingMenuBar = new FoldingMenuBar(context, bus, platformService, item.getName());
            item.addConfigurationChangeListener(this);
            item.setView(foldingMenuBar);
            foldingMenuBar.init(item);
            foldingMenuBar.setIcon(item.getThumbDrawable());
        } else {
            foldingMenuBar = (FoldingMenuBar)item.getView();
        }
        foldingMenuBar.setFoldIconValueVisiable(item.getValueVisible());
        foldingMenuBar.setIsAlwaysShow(item.getIsAlwaysShow());
        foldingMenuBar.setIconValue(item.getShowValue(Float.parseFloat(item.getValue())));
        foldingMenuBar.setValueTo(Float.valueOf(item.getValue()));
    }
}
