package com.huawei.camera2.ui.menu.item;

/**
 * Single-method contract for items whose divider can be shown or hidden.
 */
public interface MenuItem {
    /**
     * Set divider view visibility.
     *
     * @param visible true if visible; false if gone
     */
    void setDividerVisibility(boolean visible);
}
