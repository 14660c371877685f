/*
 * Registers callbacks that each receive a JPEG byte buffer and hand a byte array back in return.
 */
package com.huawei.camera2.api.platform.service;

public interface JpegProcessService {
    void addJpegProcessCallback(JpegProcessCallback jpegProcessCallback);

    void removeJpegProcessCallback(JpegProcessCallback jpegProcessCallback);

    interface JpegProcessCallback {
        byte[] onJpegProcessed(byte[] jpegBuffer);
    }
}
