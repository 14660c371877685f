/*
 * Declares camera session operations: adding and removing output surfaces and image readers,
 * building preview and capture requests, and submitting single, burst or repeating requests with
 * camera2 capture callbacks. Two nested callback interfaces let clients hear when the preview
 * image reader changes or a surface update happens.
 */
package com.huawei.camera2.api.cameraservice;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCaptureSession.StateCallback;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;

import java.util.List;

public interface CameraService {
    void addSurfaces(List<Surface> surfaces);

    void addSurfaces(List<Surface> surfaces, boolean needApply);

    void removeSurfaces(List<Surface> surfaces);

    CaptureRequestBuilder initPreviewRequest(int templateType);

    CaptureRequestBuilder initCaptureRequest(int templateType);

    int setRepeatingBurst(List<CaptureRequest> requests, CaptureCallback captureCallback);

    int setRepeatingRequest(CaptureRequest captureRequest, CaptureCallback captureCallback);

    int captureBurst(List<CaptureRequest> requests, CaptureCallback captureCallback);

    int capture(CaptureRequest captureRequest, CaptureCallback captureCallback);

    /**
     * The only method here that declares CameraAccessException, so callers must handle it at this
     * call.
     */
    List<CaptureRequest> createHighSpeedRequestList(CaptureRequest captureRequest) throws CameraAccessException;

    void stopRepeating();

    void abortCaptures();

    void removeImageReaders(List<ImageReader> imageReaders);

    void applySurfacesChange(boolean shouldRecreate, StateCallback stateCallback, boolean isSync);

    Surface getPreviewSurface();

    ImageReader getCaptureImageReader();

    void forceCreateSession();

    void addSurfaceStateCallback(SurfaceStateCallback callback);

    void removeSurfaceStateCallback(SurfaceStateCallback callback);

    void acquirePreviewImageReader(ImageReaderCallback callback);

    void removePreviewImageReader();

    ImageReader getPreviewImageReader();

    void setCaptureSize(Size size, int flag);

    void setPreviewSize(Size size);

    void setRealCaptureSize(int[] realPictureSize);

    /**
     * Returns the wrapper whose get logs and returns null instead of throwing.
     */
    SilentCameraCharacteristics getCameraCharacteristics();

    /**
     * Receives an ImageReader in onChanged; clients register it through acquirePreviewImageReader.
     */
    public interface ImageReaderCallback {
        void onChanged(ImageReader imageReader);
    }

    /**
     * Registered and removed through addSurfaceStateCallback and removeSurfaceStateCallback.
     */
    public interface SurfaceStateCallback {
        void onSurfaceUpdated();
    }
}
