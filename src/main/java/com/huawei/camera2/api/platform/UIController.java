package com.huawei.camera2.api.platform;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View.OnTouchListener;

import com.huawei.camera2.api.uicontroller.ViewAnimation;

/**
 * Extends BusController, so every UI controller also exposes the event bus.
 */
public interface UIController extends BusController {

    void showPreviewAnimation(ViewAnimation viewAnimation);

    void showFullScreenView(FullScreenView view);

    void hideFullScreenView();

    /**
     * This is not recommended because its use can lead to difficulties in tracking down bugs.
     * Consider the bus, use subscribers if possible.
     *
     * @param onTouchListener : touch listener
     */
    void addPreviewTouchListener(OnTouchListener onTouchListener);

    /**
     * Pass the same listener instance that was given to addPreviewTouchListener.
     */
    void removePreviewTouchListener(OnTouchListener onTouchListener);

    // Get reachable touch position if it is acceptable and not in non-touch areas.
    Point getReachablePos(MotionEvent event, int orientationDegree);

    /**
     *
     * @param area: an unreachable rect
     */
    void setUnReachableArea(Rect area);

    /**
     * Clears the unreachable areas set through setUnReachableArea.
     */
    void clearUnReachableAreas();
}
