/*
 * Immutable width and height in pixels; toString joins them with "x", so new Size(1920, 1080)
 * prints "1920x1080".
 */
package com.huawei.camera2.utils;

/**
 * A width and height in pixels, read through the public fields.
 */
public class Size {
    public final int mWidth;
    public final int mHeight;

    public Size(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
