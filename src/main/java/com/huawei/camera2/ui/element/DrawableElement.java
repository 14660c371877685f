/*
 * Declares an element started with two int arguments and later stopped.
 */
package com.huawei.camera2.ui.element;

public interface DrawableElement {
    void start(int i, int i2);

    void stop();
}
