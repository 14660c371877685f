/*
 * Samples preview frames for a time-lapse recording: while started, it takes about one frame per
 * interval, converts it from NV21 to NV12 and queues it on the encoder. Once 1200 frames have been
 * taken, it halves the count, doubles the interval and tells the encoder to fold, so the sampling
 * rate drops as a recording grows. The promise is completed whenever one is given, so the preview
 * pipeline continues.
 */
package com.huawei.camera2.mode.timelapse.mode;

import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.Log;

public class TimeLapsePreviewFrameHandler implements Mode.CaptureFlow.PostCaptureHandler {
    private static final String TAG = ("osgi NCAM_" + TimeLapsePreviewFrameHandler.class.getSimpleName());
    private final AvcEncoder avcEncoder;
    private int frameInterval;
    private boolean isStarted;
    public long lastFrameTime;
    public int previewFrameCount;

    public TimeLapsePreviewFrameHandler(AvcEncoder avcEncoder) {
        this.avcEncoder = avcEncoder;
    }

    /**
     * Swaps each byte pair after the luma plane in place, turning interleaved VU into UV; e.g. for
     * a 4x2 frame the chroma starts at index 8, so bytes 8/9 and 10/11 are swapped. The input
     * array itself is modified and returned.
     */
    private byte[] convertNV21ToNV12(byte[] nv21, int width, int height) {
        for (int i = width * height; i < nv21.length; i += 2) {
            byte temp = nv21[i];
            nv21[i] = nv21[i + 1];
            nv21[i + 1] = temp;
        }
        return nv21;
    }

    @Override
    public void handle(CaptureData captureData, Promise promise) {
        if (this.isStarted) {
            // The 25 ms slack accepts a slightly early frame: with the initial 500 ms interval, a
            // frame is taken once more than 475 ms have passed, and lastFrameTime of 0 lets the
            // first frame through at once.
            if (System.currentTimeMillis() - this.lastFrameTime > ((long) (this.frameInterval - 25))) {
                this.previewFrameCount++;
                this.lastFrameTime = System.currentTimeMillis();
                byte[] nv21 = CameraUtil.getDataFromImage(captureData.getImage());
                byte[] nv12 = convertNV21ToNV12(nv21, captureData.getImage().getWidth(), captureData.getImage().getHeight());
                this.avcEncoder.queuePreviewFrame(nv12);
                Log.d(TAG, "previewFrameCount: " + this.previewFrameCount);
            }
            // Example: at 1200 frames with a 500 ms interval, the count becomes 600 and the
            // interval 1000 ms, so the next fold comes after another 600 frames at half the rate.
            if (this.previewFrameCount >= 1200) {
                this.previewFrameCount /= 2;
                this.frameInterval *= 2;
                Log.d(TAG, "start folding");
                this.avcEncoder.startFolding();
            }
        }
        if (promise != null) {
            promise.done();
        }
    }

    @Override
    public int getRank() {
        return 35;
    }

    /**
     * Resets the interval to 500 ms and clears the count, so each recording starts sampling at the
     * base rate.
     */
    public void start() {
        this.frameInterval = 500;
        this.previewFrameCount = 0;
        this.lastFrameTime = 0;
        this.isStarted = true;
    }

    public void stop() {
        this.isStarted = false;
    }
}
