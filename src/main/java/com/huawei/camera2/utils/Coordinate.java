/*
 * Maps rectangles between driver and UI space and points from picture to preview or screen space,
 * notifying registered listeners on initialization and when the driver–UI matrix changes.
 */
package com.huawei.camera2.utils;

import android.graphics.Point;
import android.graphics.Rect;

public interface Coordinate {

    public interface StateChangeListener {
        void onDriverUiMatrixChanged();

        void onInitialized();
    }

    void addStateListener(StateChangeListener stateChangeListener);

    Rect driverToUi(Rect rect);

    Point pictureToPreview(Point point);

    Point pictureToScreen(Point point);

    void removeStateListener(StateChangeListener stateChangeListener);

    Rect uiToDriver(Rect rect);
}
