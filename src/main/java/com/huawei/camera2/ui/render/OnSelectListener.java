package com.huawei.camera2.ui.render;

/**
 * Listener : for button group select action
 */
public interface OnSelectListener {
    /**
     * Select one of the buttons
     * @param position position
     */
    void onSelect(int position);
}
