/*
 * Builds or reuses an HwSmoothSeekBar for a range configuration, loads it with the configuration's
 * string-valued limits, step, texts and drawables, and wraps it in a UiElement. On the first
 * render the bar becomes the configuration's view and this renderer registers as its change
 * listener, so later value changes arrive through changed. Later renders reuse that bar and load
 * it again from the current configuration.
 */
package com.huawei.camera2.ui.render;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.huawei.camera2.api.internal.RangeConfigurationImpl;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.ui.element.HwSmoothSeekBar;
import com.huawei.camera2.utils.Util;

/**
 * Render the seekBar
 */
public class SeekBarRenderer implements RangeConfigurationRender, MenuConfiguration.MenuConfigurationChangeListener {

    @Override
    public void changed(MenuConfiguration item) {
        // changed relies on render having stored an HwSmoothSeekBar as the view; the value string
        // is parsed with Float.valueOf, so a null or non-numeric value throws.
        HwSmoothSeekBar seekBar = (HwSmoothSeekBar) item.getView();
        seekBar.setValueTo(Float.valueOf(item.getValue()), false);
        seekBar.changed(item);
    }

    @Override
    public UiElement render(Context context, RangeConfiguration item) {
        RangeConfigurationImpl rangeConfiguration = (RangeConfigurationImpl) item;
        HwSmoothSeekBar seekBar;
        // A null view means this is the first render, so the listener is registered only here and
        // is not added again when the bar is reused.
        if (rangeConfiguration.getView() == null) {
            seekBar = new HwSmoothSeekBar(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The bar is anchored to the parent's bottom edge, 18 dp above it, converted to pixels
            // for the device density.
            params.setMargins(0, 0, 0, Util.dpToPixel(18.0F, context));
            seekBar.setLayoutParams(params);
            rangeConfiguration.setView(seekBar);
            rangeConfiguration.addConfigurationChangeListener(this);
        } else {
            seekBar = (HwSmoothSeekBar) rangeConfiguration.getView();
        }
        // Only the mid size may be null, which becomes 0. Min, max, step, value and diff are
        // parsed directly, so any of them being null or non-numeric throws. Diff goes through
        // Integer.parseInt, so a value such as "1.5" fails.
        String seekSizeMid = rangeConfiguration.getSeekBarMidSize();
        seekBar.init(Float.parseFloat(rangeConfiguration.getSeekBarMinSize()),
                seekSizeMid == null ? 0 : Float.parseFloat(seekSizeMid),
                Float.parseFloat(rangeConfiguration.getSeekBarMaxSize()),
                rangeConfiguration.getMinusDescription(), rangeConfiguration.getPlusDescription(),
                rangeConfiguration.getValueDescription(), rangeConfiguration.getValueDescriptionType(),
                Float.parseFloat(rangeConfiguration.getValue(rangeConfiguration.getDefaultValue())),
                Float.parseFloat(rangeConfiguration.getSeekBarStepValue()),
                Integer.parseInt(rangeConfiguration.getSeekBarDiffValue()),
                rangeConfiguration.getProgressDrawable(), rangeConfiguration.getMinusDrawable(),
                rangeConfiguration.getPlusDrawable(), rangeConfiguration.getThumbDrawable(),
                rangeConfiguration.getTitle(), rangeConfiguration.getMinMaxUiType(),
                rangeConfiguration.getTipVisibility(), rangeConfiguration.getLevelVisibility(),
                rangeConfiguration.getFadeAbility(), rangeConfiguration);
        seekBar.setVisibility(rangeConfiguration.isVisible() ? View.VISIBLE : View.GONE);
        // The location comes from the configuration rather than a fixed value, because the factory
        // registers this renderer for both EFFECT_BAR and TAB_BAR.
        UiElementImpl uiElement = new UiElementImpl(rangeConfiguration.getRank(), rangeConfiguration.getLocation(), seekBar, null, null);
        rangeConfiguration.setUiElement(uiElement);
        return uiElement;
    }

}
