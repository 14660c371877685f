/*
 * Slide callback with X and Y velocities in pixels per second.
 */
package com.huawei.camera2.ui.gesture;

public interface OnSlideListener {
    boolean onSlide(float f, float f2);
}
