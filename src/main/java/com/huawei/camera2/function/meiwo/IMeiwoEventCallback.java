/*
 * Receives key events passed on by the host while this callback is set.
 */
package com.huawei.camera2.function.meiwo;

import android.view.KeyEvent;

public interface IMeiwoEventCallback {
    void onKeyEvent(KeyEvent event);
}
