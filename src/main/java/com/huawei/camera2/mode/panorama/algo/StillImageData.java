/*
 * One captured picture passed between CaptureState and the algorithm: an ID, a status, and its
 * bytes.
 */
package com.huawei.camera2.mode.panorama.algo;

public interface StillImageData {
    int getPictureID();

    int getStatus();

    void setStillImageData(byte[] bArr);
}
