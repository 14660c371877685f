/*
 * Operations split between an assist role, shown and applied at a screen point, and a master role
 * that is kept, hidden or reset.
 */
package com.huawei.camera2.function.focus;

import android.graphics.Point;

public interface OperatorController {
    void applyAssistFunction(Point point);

    void hideAssist(boolean animation);

    void hideMaster();

    void keepMaster();

    void resetAssist(long delay);

    void resetMaster(long interval);

    void showAssist(Point point);
}
