/*
 * Preview flow for video that tracks the 60 fps and 4K request parameters and uses them on restart
 * to decide whether the preview image reader is attached. setParameter records both flags under
 * the instance lock before passing the value on, and deactive clears them. While 60 fps video is
 * enabled, setRepeating sends a repeating burst of two requests instead of one repeating request.
 */
package com.huawei.camera2.api.internal;

import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureRequest.Key;
import android.media.ImageReader;
import android.view.Surface;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2ex.CaptureRequestEx;

import java.util.ArrayList;
import java.util.List;

public class VideoPreviewFlowImpl extends PreviewFlowImpl {
    /**
     * is60FpsVideo and is4KVideo come from parameters and are read under the lock.
     * is60FpsCallbackSupported and is60FpsVideoEnabled are plain flags set and read without it.
     */
    private boolean is4KVideo;
    private boolean is60FpsCallbackSupported;
    private boolean is60FpsVideo;
    private boolean is60FpsVideoEnabled;

    public VideoPreviewFlowImpl(CameraService cameraService, int flowType) {
        super(cameraService, flowType);
    }

    public boolean is60FpsVideo() {
        boolean result;
        synchronized (this) {
            result = this.is60FpsVideo;
        }
        return result;
    }

    public boolean is60FpsCallbackSupported() {
        return this.is60FpsCallbackSupported;
    }

    public void set60FpsCallbackSupported(boolean supported) {
        this.is60FpsCallbackSupported = supported;
    }

    public void enable60FpsVideo(boolean enable) {
        this.is60FpsVideoEnabled = enable;
    }

    public boolean is4KVideo() {
        boolean result;
        synchronized (this) {
            result = this.is4KVideo;
        }
        return result;
    }

    @Override
    public <T> void setParameter(Key<T> key, T value) {
        boolean is4KMode = false;
        synchronized (this) {
            // Keys are compared by identity against the shared constants. A value of 60 sets the
            // flag; any other rate, such as 30, clears it, and so does null.
            if (key == CaptureRequestEx.HUAWEI_HIGH_VIDEO_FPS) {
                if (value == null) {
                    this.is60FpsVideo = false;
                } else {
                    boolean isSixtyFps;
                    if (((Integer) value).intValue() == 60) {
                        isSixtyFps = true;
                    } else {
                        isSixtyFps = false;
                    }
                    this.is60FpsVideo = isSixtyFps;
                }
            } else if (key == CaptureRequestEx.HUAWEI_4K_VIDEO_MODE) {
                if (value == null) {
                    this.is4KVideo = false;
                } else {
                    // Only the value 1 marks 4K mode. Any other integer, or null, clears the flag.
                    if (((Integer) value).intValue() == 1) {
                        is4KMode = true;
                    }
                    this.is4KVideo = is4KMode;
                }
            }
            // Delegation stays inside the same lock, so recording the flag and forwarding the
            // value happen as one step for other methods that lock this instance.
            super.setParameter(key, value);
        }
    }

    @Override
    public void deactive() {
        // Cleared outside the lock, in the same way its setter writes it.
        this.is60FpsVideoEnabled = false;
        synchronized (this) {
            this.is60FpsVideo = false;
            this.is4KVideo = false;
        }
        super.deactive();
    }

    @Override
    public void restart() {
        // With 60 fps or 4K active, the reader is attached if 4K is on or 60 fps callbacks are
        // supported, and removed for 60 fps without that support. Otherwise it is attached only
        // when post-capture handlers exist, and is left as it is when there are none.
        if (is60FpsVideo() || is4KVideo()) {
            if (this.is60FpsCallbackSupported || is4KVideo()) {
                acquirePreviewImageReader();
            } else {
                this.cameraService.removePreviewImageReader();
            }
        } else if (this.postCaptureHandlers.size() > 0) {
            acquirePreviewImageReader();
        }
        super.restart();
    }

    @Override
    protected int setRepeating(CaptureRequestBuilder builder, CaptureCallback listener) {
        if (!this.is60FpsVideoEnabled) {
            return super.setRepeating(builder, listener);
        }
        // The first burst request goes to every target on the builder. The second is built after
        // the preview surface and the preview reader surface are removed, so it reaches only the
        // remaining targets. Both surfaces are then added back, so later builds see the original
        // targets.
        List<CaptureRequest> captureRequests = new ArrayList();
        captureRequests.add(builder.build());
        Surface previewsurface = this.cameraService.getPreviewSurface();
        if (previewsurface != null) {
            builder.removeTarget(previewsurface);
        }
        ImageReader previewCallbackReader = this.cameraService.getPreviewImageReader();
        if (previewCallbackReader != null) {
            builder.removeTarget(previewCallbackReader.getSurface());
        }
        captureRequests.add(builder.build());
        if (previewsurface != null) {
            builder.addTarget(previewsurface);
        }
        if (previewCallbackReader != null) {
            builder.addTarget(previewCallbackReader.getSurface());
        }
        return this.cameraService.setRepeatingBurst(captureRequests, listener);
    }
}
