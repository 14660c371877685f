/*
 * Turns a range configuration into a vertical zoom seek bar and keeps that bar in step with later
 * value changes. render builds the ZoomVerticalBar the first time a configuration is rendered,
 * stores it as the configuration's view and registers this object as its change listener; later
 * renders reuse that stored view. Every render re-initialises the bar from the configuration's
 * string-valued limits, step and drawables, then applies visibility and wraps the bar in a new UI
 * element that is saved back on the configuration. changed then pushes each new configuration
 * value into the bar found on the sender.
 */
package com.huawei.camera2.ui.render;

import android.content.Context;
import android.widget.RelativeLayout;

import com.huawei.camera2.api.internal.RangeConfigurationImpl;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.ui.element.ZoomVerticalBar;

public class VerticalSeekBarRenderer implements RangeConfigurationRender, MenuConfiguration.MenuConfigurationChangeListener {
    /**
     * Holds the bar from the most recent render call; one renderer can serve several
     * configurations, so this is overwritten on each render and changed does not rely on it.
     */
    protected ZoomVerticalBar zoomVerticalBar;
    private final PlatformService platformService;

    public VerticalSeekBarRenderer(PlatformService platformService) {
        this.platformService = platformService;
    }

    @Override
    public void changed(MenuConfiguration sender) {
        // The bar is taken from the sender rather than the field, so each configuration updates
        // its own bar even after another configuration was rendered later.
        ZoomVerticalBar seekBar = (ZoomVerticalBar) sender.getView();
        // The value is held as a string on the configuration; a non-numeric value makes
        // Float.valueOf throw here.
        Float value = Float.valueOf(sender.getValue());
        seekBar.setValueTo(value , false);
        seekBar.changed(sender);
    }

    @Override
    public UiElement render(Context context, RangeConfiguration rangeConfiguration) {
        RangeConfigurationImpl rangeConfigurationImp = (RangeConfigurationImpl) rangeConfiguration;
        // A null view means this configuration has never been rendered; creating the bar and
        // adding the listener only in this branch keeps one bar and one listener registration per
        // configuration across repeated renders.
        if (rangeConfigurationImp.getView() == null) {
            zoomVerticalBar = new ZoomVerticalBar(context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            zoomVerticalBar.setLayoutParams(layoutParams);
            // Pins the bar to the bottom of its RelativeLayout parent, with the bar sized to its
            // content.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rangeConfigurationImp.setView(zoomVerticalBar);
            rangeConfigurationImp.addConfigurationChangeListener(this);
        } else {
            zoomVerticalBar = (ZoomVerticalBar) rangeConfigurationImp.getView();
        }
        float midSize;
        // The mid size is optional and null becomes 0, while the min, max, step and diff strings
        // are parsed unconditionally and must hold valid numbers.
        if (rangeConfigurationImp.getSeekBarMidSize() == null) {
            midSize = 0 ;
        } else {
            midSize = Float.parseFloat(rangeConfigurationImp.getSeekBarMidSize()) ;
        }
        // init runs on both new and reused bars, so changes made to the configuration since the
        // previous render are applied again; the configuration itself and the user action service
        // are handed to the bar as well.
        zoomVerticalBar.init(Float.valueOf(rangeConfigurationImp.getSeekBarMinSize()),
        		midSize , Float.valueOf(rangeConfigurationImp.getSeekBarMaxSize()),
        		rangeConfigurationImp.getMinusDescription(), rangeConfigurationImp.getPlusDescription(),
        		rangeConfigurationImp.getValueDescription(), rangeConfigurationImp.getValueDescriptionType(),
        		Float.valueOf(rangeConfigurationImp.getValue(rangeConfigurationImp.getDefaultValue())),Float.parseFloat(rangeConfigurationImp.getSeekBarStepValue()),
        		Integer.parseInt(rangeConfigurationImp.getSeekBarDiffValue()), rangeConfigurationImp.getProgressDrawable(),
        		rangeConfigurationImp.getMinusDrawable(), rangeConfigurationImp.getPlusDrawable(), rangeConfigurationImp.getThumbDrawable(),
        		rangeConfigurationImp.getTitle(), rangeConfigurationImp.getMinMaxUiType(), rangeConfigurationImp.getTipVisibility(),
        		rangeConfigurationImp.getLevelVisibility(), rangeConfigurationImp.getFadeAbility(), rangeConfigurationImp,
                this.platformService.getService(UserActionService.class));
        // Visibility is applied on every render in both directions.
        if (rangeConfigurationImp.isVisible()) {
            zoomVerticalBar.show();
        } else {
            zoomVerticalBar.hide();
        }
        // A new UI element, with no title and no second view, is built on each render and stored
        // on the configuration, which therefore always points at the latest element.
        UiElementImpl uiElementImp = new UiElementImpl(rangeConfigurationImp.getRank(),
                rangeConfigurationImp.getLocation(),
                zoomVerticalBar, null, null);
        rangeConfigurationImp.setUiElement(uiElementImp);
        return uiElementImp;
    }


}
