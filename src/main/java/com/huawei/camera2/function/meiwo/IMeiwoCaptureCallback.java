/*
 * Receives the bytes of one preview frame requested through capturePreview.
 */
package com.huawei.camera2.function.meiwo;

public interface IMeiwoCaptureCallback {
    void onPreviewFrame(byte[] previewData);
}
