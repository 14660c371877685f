/*
 * Stand-in for the camera hardware behind the old android.hardware.Camera API (Robolectric's own
 * shadow answers takePicture with empty arrays and never ends an autofocus). The parameters list
 * the same picture and preview sizes as the camera2 device; takePicture answers with the shutter
 * and a real JPEG of the picture size; autoFocus succeeds; while previewing, a preview texture
 * receives frames and preview callbacks receive NV21 frames, as from a sensor at 30 frames a second.
 */
package com.huawei.camera.host;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fills the parameters once with fixed size, focus, flash and zoom lists for each camera id.
 * Between startPreview and stopPreview it drives one daemon thread at a 33 ms period. It posts
 * every callback to a Handler on the looper of the thread that first needed one, or on the main
 * looper when that thread has none.
 */
@Implements(value = Camera.class)
public class ShadowHardwareLegacyCamera extends ShadowCamera {
    private static final long FRAME_INTERVAL_MS = 33;

    @RealObject
    private Camera realCamera;

    private boolean parametersFilled;
    private SurfaceTexture previewTexture;
    private Camera.PreviewCallback previewCallback;
    private boolean oneShot;
    private ScheduledExecutorService sensor;
    private Handler eventHandler;

    private String cameraId() {
        int id = ReflectionHelpers.getField(this, "id");
        return String.valueOf(id);
    }

    private Handler eventHandler() {
        if (eventHandler == null) {
            Looper looper = Looper.myLooper();
            eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        }
        return eventHandler;
    }

    @Override
    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (!parametersFilled) {
            parametersFilled = true;
            String id = cameraId();
            boolean back = CameraHardware.BACK.equals(id);
            parameters.set("picture-size-values", join(CameraHardware.jpegSizes(id)));
            parameters.setPictureSize(CameraHardware.jpegSizes(id)[0].getWidth(), CameraHardware.jpegSizes(id)[0].getHeight());
            List<Size> previews = new ArrayList<>();
            for (Size size : CameraHardware.previewSizes(id)) {
                if (size.getWidth() <= 1920) {
                    previews.add(size);
                }
            }
            parameters.set("preview-size-values", join(previews.toArray(new Size[0])));
            parameters.setPreviewSize(1440, 1080);
            parameters.set("focus-mode-values", back ? "auto,continuous-picture,continuous-video,macro,infinity" : "fixed");
            parameters.set("focus-mode", back ? "auto" : "fixed");
            parameters.set("flash-mode-values", back ? "off,auto,on,torch" : "off");
            parameters.set("flash-mode", "off");
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "30");
            parameters.set("zoom", "0");
            parameters.set("zoom-ratios", "100,110,120,130,140,150,160,170,180,190,200,220,240,260,280,300,"
                    + "320,340,360,380,400,450,500,550,600,650,700,750,800,850,900");
            parameters.set("picture-format", "jpeg");
            parameters.set("jpeg-quality", "95");
        }
        return parameters;
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, null, jpeg);
    }

    /**
     * No running preview is needed, so a picture is taken in any state. A phone's Camera accepts
     * takePicture only while preview is active and throws a RuntimeException otherwise.
     */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        String id = cameraId();
        System.out.println("[camera " + id + "] takePicture " + size.width + "x" + size.height);
        Handler handler = eventHandler();
        if (shutter != null) {
            handler.post(shutter::onShutter);
        }
        if (raw != null) {
            handler.post(() -> raw.onPictureTaken(null, realCamera));
        }
        if (postview != null) {
            handler.post(() -> postview.onPictureTaken(null, realCamera));
        }
        if (jpeg != null) {
            byte[] data = HardwareFrames.jpeg(id, size.width, size.height);
            handler.post(() -> jpeg.onPictureTaken(data, realCamera));
        }
        // Taking a picture stops the preview, as on the hardware.
        stopPreview();
    }

    @Override
    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        eventHandler().post(() -> {
            if (hasRequestedAutoFocus()) {
                invokeAutoFocusCallback(true, realCamera);
            }
        });
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        previewTexture = texture;
    }

    @Override
    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        previewCallback = callback;
        oneShot = false;
    }

    @Override
    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        super.setOneShotPreviewCallback(callback);
        previewCallback = callback;
        oneShot = true;
    }

    /**
     * Buffers added with addCallbackBuffer are never used here: each frame gets a new array, and
     * no frame is skipped. A phone delivers frames only into added buffers and drops frames when
     * none is left.
     */
    @Override
    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        previewCallback = callback;
        oneShot = false;
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        eventHandler();
        ShadowHardwareCaptureSession.STREAMING.add(cameraId());
        if (sensor == null) {
            String id = cameraId();
            sensor = new ScheduledThreadPoolExecutor(1, runnable -> {
                Thread thread = new Thread(runnable, "CameraSensor-legacy-" + id);
                thread.setDaemon(true);
                return thread;
            });
            sensor.scheduleAtFixedRate(this::frame, FRAME_INTERVAL_MS, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        ShadowHardwareCaptureSession.STREAMING.remove(cameraId());
        if (sensor != null) {
            sensor.shutdownNow();
            sensor = null;
        }
    }

    @Override
    @Implementation
    protected void release() {
        stopPreview();
        super.release();
    }

    private void frame() {
        SurfaceTexture texture = previewTexture;
        if (texture != null) {
            ShadowHardwareSurfaceTexture.frameAvailable(texture, cameraId(), System.nanoTime());
        }
        Camera.PreviewCallback callback = previewCallback;
        if (callback != null) {
            if (oneShot) {
                previewCallback = null;
            }
            Camera.Size size = getParameters().getPreviewSize();
            byte[] data = HardwareFrames.nv21(cameraId(), size.width, size.height);
            eventHandler.post(() -> callback.onPreviewFrame(data, realCamera));
        }
    }

    private static String join(Size[] sizes) {
        StringBuilder joined = new StringBuilder();
        for (Size size : sizes) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(size.getWidth()).append('x').append(size.getHeight());
        }
        return joined.toString();
    }
}
