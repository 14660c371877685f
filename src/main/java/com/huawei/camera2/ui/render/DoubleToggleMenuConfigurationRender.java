/*
 * Uses a DoubleToggleButtonMenuItem as the item's view, creating it and registering this object
 * for changes only when the item has no view yet; otherwise it reuses the existing view. In both
 * cases the item's remark is copied onto the view.
 */
package com.huawei.camera2.ui.render;

import android.content.Context;

import com.huawei.camera2.ui.menu.item.DoubleToggleButtonMenuItem;

/**
 * toggle switch render that uses a DoubleToggleButtonMenuItem.
 */
public class DoubleToggleMenuConfigurationRender extends ToggleMenuConfigurationRender {
    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
    protected void initToggleButtonMenuItem(Context context) {
        if (null != item) {
            if (null == item.getView()) {
                switchMenuItem = new DoubleToggleButtonMenuItem(context);
                item.setView(switchMenuItem);

                item.addConfigurationChangeListener(this);
            } else {
                // The cast requires any view already set on the item to be a
                // DoubleToggleButtonMenuItem.
                switchMenuItem = (DoubleToggleButtonMenuItem) item.getView();
            }
            ((DoubleToggleButtonMenuItem) switchMenuItem).setRemark(item.getRemark());
        }
    }
}
