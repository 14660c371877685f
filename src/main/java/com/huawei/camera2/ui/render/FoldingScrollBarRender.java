/*
 * Builds or reuses a folding scroll bar and its secondary item for an option configuration, places
 * them in the effect bar, and keeps them in step with later value changes. render creates both
 * views only when the configuration has no view yet, and stores them on the configuration so later
 * renders and changed can read them back from it. changed takes the views from the configuration
 * that fired, not from the fields, so it acts on whichever configuration changed.
 */
package com.huawei.camera2.ui.render;

import android.content.Context;

import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.ui.menu.item.FoldingScrollBar;
import com.huawei.camera2.ui.menu.item.FoldingScrollBarItem;

/**
 * FoldingScrollBarRender
 */
public class FoldingScrollBarRender implements MenuConfigurationRender,
        MenuConfiguration.MenuConfigurationChangeListener {
    /**
     * foldingScrollBar
     */
    private FoldingScrollBar foldingScrollBar = null;

    /**
     * foldingScrollBarItem
     */
    private FoldingScrollBarItem foldingScrollBarItem = null;

    /**
     * bus
     */
    private final Bus bus;

    /**
     * platform service
     */
    private final PlatformService platformService;

    /**
     * FoldingScrollBarRender
     * @param bus the bus
     * @param platformService the platformService
     */
    public FoldingScrollBarRender(Bus bus, PlatformService platformService) {
        this.bus = bus;
        this.platformService = platformService;
    }

    /**
     * Ignores anything that is not an OptionConfiguration; otherwise refreshes the bar's icon
     * value, reinitialises the second view from the updated configuration, and then posts hiding
     * of the menu bar.
     */
    @Override
    public void changed(MenuConfiguration item) {
        if (!(item instanceof OptionConfiguration)) {
            return;
        }
        OptionConfiguration menuItem = (OptionConfiguration)item;
        ((FoldingScrollBar) menuItem.getView()).setIconValue(menuItem.getValue());
        ((FoldingScrollBarItem) menuItem.getSecondView()).initView(null, null, menuItem);
        ((FoldingScrollBar) menuItem.getView()).postHideMenuBar();
    }

    @Override
    public UiElement render(Context context, OptionConfiguration optionConfig) {
        // The listener is added only on this creation branch, so rendering the same configuration
        // again does not register it from here a second time.
        if (optionConfig.getView() == null) {
            foldingScrollBar = new FoldingScrollBar(context, bus, platformService, optionConfig.getName());
            optionConfig.addConfigurationChangeListener(this);
            optionConfig.setView(foldingScrollBar);
            foldingScrollBarItem = new FoldingScrollBarItem(context);
            foldingScrollBarItem.initView(null, null, optionConfig);
            // The item is stored as the second view so that changed and later renders can cast
            // getSecondView back to FoldingScrollBarItem.
            foldingScrollBar.setSecondMenuItem(foldingScrollBarItem);
            optionConfig.setSecondView(foldingScrollBarItem);
        } else {
            // Both casts need views of these exact types on the configuration; any other view type
            // throws ClassCastException.
            foldingScrollBar = (FoldingScrollBar) optionConfig.getView();
            foldingScrollBarItem = (FoldingScrollBarItem) optionConfig.getSecondView();
        }

        // Icon, value and fold state are applied on every render, on both branches; the bar is
        // shown only when visible and never hidden here.
        foldingScrollBar.setIcon(optionConfig.getIcon());
        foldingScrollBar.setIconValue(optionConfig.getValue());
        foldingScrollBar.setFoldMenuBar(true, false);
        if (optionConfig.isVisible()) {
            foldingScrollBar.show();
        }

        // The element carries the configuration's rank, title and second item, and is stored back
        // on the configuration before it is returned.
        UiElementImpl foldingScrollBarElement = new UiElementImpl(
                optionConfig.getRank(),
                Location.EFFECT_BAR,
                foldingScrollBar,
                optionConfig.getTitle(),
                foldingScrollBarItem);
        optionConfig.setUiElement(foldingScrollBarElement);
        return foldingScrollBarElement;
    }
}
