package com.huawei.camera2.cameraservice;

import android.hardware.camera2.CameraCaptureSession.StateCallback;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;

import java.util.List;

/**
 * No camera device is open. This is the first state, and every close or device loss comes back
 * here. Requests are dropped, but the sizes and surfaces set up now are forwarded, because the
 * open uses them to build the capture reader and preview surface. A session asked for now is
 * answered by CameraServiceInternal with onConfigureFailed, as it has no device.
 */
public class ClosedState extends BaseState {

    public ClosedState(CameraServiceImpl cameraServiceImpl, CameraServiceInternal cameraServiceInternal) {
        super(cameraServiceImpl, cameraServiceInternal);
    }

    @Override
    public void onCameraOpened() {
        cameraServiceImpl.switchState(new SessionUnavailableState(cameraServiceImpl, cameraServiceInternal));
    }

    @Override
    public void removeImageReaders(List<ImageReader> inList) {
        cameraServiceInternal.removeImageReaders(inList);
    }

    @Override
    public void addSurfaces(List<Surface> outList) {
        cameraServiceInternal.addSurfaces(outList);
    }

    @Override
    public void removeSurfaces(List<Surface> inList) {
        cameraServiceInternal.removeSurfaces(inList);
    }

    @Override
    public void addSurfaces(List<Surface> outList, boolean isVideo) {
        cameraServiceInternal.addSurfaces(outList, isVideo);
    }

    @Override
    public void applySurfacesChange(boolean disconnect, StateCallback listener, boolean reConfiguration) {
        cameraServiceInternal.applySurfacesChange(disconnect, listener, reConfiguration);
    }

    @Override
    public void setCaptureSize(Size size, int imageFormat) {
        cameraServiceInternal.setCaptureSize(size, imageFormat);
    }

    @Override
    public void setPreviewSize(Size size) {
        cameraServiceInternal.setPreviewSize(size);
    }

    @Override
    public void setRealCaptureSize(int[] realSize) {
        cameraServiceInternal.setRealCaptureSize(realSize);
    }
}
