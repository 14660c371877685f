/*
 * Holds one captured frame's bytes and geometry in builder style: a caller starts with builder(),
 * chains setters that each return the same instance, then reads the size and data, and release()
 * drops the byte array.
 */
package com.huawei.camera2.api.plugin.core;

/**
 * The class is used to describe the data of capturing.
 */
public class CaptureImage {
    private int pixelStride;
    private int rowStride;
    private int width;
    private int height;
    private byte[] data;

    public static CaptureImage builder() {
        return new CaptureImage();
    }

    public CaptureImage data(byte[] data) {
        // Copying the array keeps later changes by the caller out of the stored bytes. A null
        // argument throws NullPointerException.
        this.data = data.clone();
        return this;
    }

    public byte[] getData() {
        // Returns a fresh copy each call, or an empty array before data is set or after release().
        return null == data ? new byte[0] : data.clone();
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public CaptureImage height(int height) {
        this.height = height;
        return this;
    }

    public CaptureImage pixelStride(int pixelStride) {
        this.pixelStride = pixelStride;
        return this;
    }

    public void release() {
        this.data = null;
    }

    public CaptureImage rowStride(int rowStride) {
        this.rowStride = rowStride;
        return this;
    }

    public CaptureImage width(int width) {
        this.width = width;
        return this;
    }
}
