package com.huawei.cardreader.ui;

/**
 * The card reader's name for the slide callback of the camera's gesture recognizer; onSlide gets
 * the slide velocities in pixels per second.
 */
public interface OnSlideListener extends com.huawei.camera2.ui.gesture.OnSlideListener {
}
