/*
 * Contract for views that turn their content to a given orientation, optionally animated.
 */
package com.huawei.watermark.ui.element;

/**
 * A view that turns its content to follow the device orientation.
 */
public interface Rotatable {
    void setOrientation(int orientation, boolean isAnimation);
}
