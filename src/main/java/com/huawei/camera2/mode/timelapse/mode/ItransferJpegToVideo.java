/*
 * Callback for reporting an error code, or the end of a transfer with a flag saying whether it
 * finished.
 */
package com.huawei.camera2.mode.timelapse.mode;

public interface ItransferJpegToVideo {
    void onError(int errorCode);
    void onTransferFinished(boolean isFinished);
}
