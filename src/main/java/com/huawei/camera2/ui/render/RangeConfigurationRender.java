package com.huawei.camera2.ui.render;

import android.content.Context;

import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.api.uicontroller.UiElement;

/**
 * A renderer interface for a {@link RangeConfiguration}.
 */
public interface RangeConfigurationRender {
    /**
     * A renderer method of {@link RangeConfiguration}.
     *
     * @param context Context
     * @param rangeConfiguration RangeConfiguration
     * @return UIElement (nullable)
     */
    UiElement render(Context context, RangeConfiguration rangeConfiguration);
}
