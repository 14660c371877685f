package com.huawei.camera2.ui.render;

import android.content.Context;

import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.uicontroller.UiElement;

/**
 * MenuConfigurationRender
 */
public interface MenuConfigurationRender {
    /**
     * render
     * @param context the context
     * @param item the item
     * @return return UiElement
     */
    UiElement render(Context context, OptionConfiguration item);

}
