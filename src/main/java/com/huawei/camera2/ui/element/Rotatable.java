/*
 * A contract for views that turn to a given degree, with optional animation.
 */
package com.huawei.camera2.ui.element;

public interface Rotatable {
    void setOrientation(int degree, boolean animation);
}
