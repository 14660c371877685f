package com.huawei.camera2.api.uicontroller;

import android.view.View;

/**
 * Define the Generic UI Elements that will be bound to different
 * planes in UI (e.g. TabBar, IndicatorBar, PreviewAreaView).
 *
 */
public interface UiElement {
    /**
     * Get the location in camera to which the view is bound and should be in.
     * @return the location in camera to which the view is bound and should be in.
     */
    Location getLocation();

    /**
     * Get the order of the location.
     * @return the order of the location
     */
    int getRank();

    /**
     * Get the child view
     * @return the child view
     */
    View getChildView();

    /**
     * Get the root view
     * @return the root view
     */
    View getView();
}
