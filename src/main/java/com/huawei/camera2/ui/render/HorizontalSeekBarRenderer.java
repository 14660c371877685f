/*
 * Renders a range configuration as a wave horizontal seek bar pinned to the bottom centre of its
 * parent, and keeps the bar's value in step afterwards. render builds the bar once, stores it as
 * the configuration's view and registers for changes; every render then reinitialises the bar from
 * the configuration's range, step, drawables and descriptions. changed reads the bar back from the
 * configuration and pushes the new value into it.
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
import com.huawei.camera2.ui.element.WaveHorizontalBar;
import com.huawei.camera2.utils.Util;

/**
 * HorizontalSeekBarRenderer
 */
public class HorizontalSeekBarRenderer implements RangeConfigurationRender,
        MenuConfiguration.MenuConfigurationChangeListener {


    /**
     * the seek bar view for the wave horizontal bar
     */
    protected WaveHorizontalBar waveHorizontalBar;

    @Override
    public void changed(MenuConfiguration item) {
        // The value string is parsed as a float, so a non-numeric value throws
        // NumberFormatException before the bar sees the change.
        WaveHorizontalBar view = (WaveHorizontalBar) item.getView();
        view.setValueTo(Float.valueOf(item.getValue()), false);
        view.changed(item);
    }

    @Override
    public UiElement render(Context context, RangeConfiguration rangeConfig) {
        // The cast needs a RangeConfigurationImpl; any other RangeConfiguration implementation
        // throws ClassCastException here.
        RangeConfigurationImpl rangeConfiguration = (RangeConfigurationImpl) rangeConfig;
        if (rangeConfiguration.getView() == null) {
            waveHorizontalBar = new WaveHorizontalBar(context);
            // Wrap-content size, aligned to the parent's bottom and centred horizontally, with an
            // 18 dp bottom margin converted to pixels for the device.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.setMargins(0, 0, 0, Util.dpToPixel(18.0f, context));

            waveHorizontalBar.setLayoutParams(layoutParams);
            rangeConfiguration.setView(waveHorizontalBar);
            // The change listener is registered only when the view is first created, on the same
            // call that attaches the view.
            rangeConfiguration.addConfigurationChangeListener(this);
        } else {
            waveHorizontalBar = (WaveHorizontalBar) rangeConfiguration.getView();
        }

        // The middle value is optional: null gives 0, otherwise the string is parsed, so "50"
        // gives 50.0f.
        float mid = 0;
        if (rangeConfiguration.getSeekBarMidSize() == null) {
            mid = 0;
        } else {
            mid = Float.parseFloat(rangeConfiguration.getSeekBarMidSize());
        }
        // Unlike the middle value, minimum, maximum, step, current value and difference are parsed
        // with no null check, so those strings must be present and numeric; the difference must be
        // an integer string, so "1" parses but "1.5" throws.
        waveHorizontalBar.init(rangeConfiguration.getRank(), // rank
                Float.valueOf(rangeConfiguration.getSeekBarMinSize()),  // minimum value
                mid, // middle value
                Float.valueOf(rangeConfiguration.getSeekBarMaxSize()), // maximum value
                rangeConfiguration.getMinusDescription(), // content description Minimum value
                rangeConfiguration.getPlusDescription(),  // content description Maximum value
                rangeConfiguration.getValueDescription(), // content description of current value
                rangeConfiguration.getValueDescriptionType(), // content description type
                Float.valueOf(rangeConfiguration.getValue(rangeConfiguration.getDefaultValue())),  //current value
                Float.parseFloat(rangeConfiguration.getSeekBarStepValue()),  // step value
                Integer.parseInt(rangeConfiguration.getSeekBarDiffValue()),  // difference value
                rangeConfiguration.getProgressDrawable(),  // progress drawable
                rangeConfiguration.getMinusDrawable(), // minimum value drawable
                rangeConfiguration.getPlusDrawable(),  // maximum value drawable
                rangeConfiguration.getThumbDrawable(), // thumb drawable
                rangeConfiguration.getTitle(), // title of waveHorizontalBar
                rangeConfiguration.getMinMaxUiType(),
                rangeConfiguration.getTipVisibility(),  // tip visibility
                rangeConfiguration.getLevelVisibility(),    // level visibility
                rangeConfiguration.getFadeAbility(),  // enable  disable fade
                rangeConfiguration);
        // GONE rather than INVISIBLE, so a hidden bar takes no layout space; the element has no
        // title or second view.
        waveHorizontalBar.setVisibility(rangeConfiguration.isVisible() ? View.VISIBLE : View.GONE);
        UiElementImpl uiElement = new UiElementImpl(rangeConfiguration.getRank(),
                rangeConfiguration.getLocation(), waveHorizontalBar, null, null);
        rangeConfiguration.setUiElement(uiElement);
        return uiElement;
    }
}
