/*
 * Holds a view, an optional child view, a location and a rank for the UiElement interface. All
 * values are fixed in the constructor and returned exactly as passed.
 */
package com.huawei.camera2.modebase;

import android.view.View;

import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;

public class UiElementImpl implements UiElement {
    private final String title;
    private final Location location;
    private final View view;
    private final View childView;
    private final int rank;

    /**
     * Arguments are stored without null checks or copying.
     */
    public UiElementImpl(int rank, Location location, View view, String title, View childView) {
        this.rank = rank;
        this.location = location;
        this.view = view;
        this.title = title;
        this.childView = childView;
    }

    @Override
    public View getChildView() {
        return childView;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public int getRank() {
        return rank;
    }

    @Override
    public View getView() {
        return view;
    }
}
