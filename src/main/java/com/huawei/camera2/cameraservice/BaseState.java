/*
 * Base of the device states that CameraServiceImpl delegates to. Each subclass overrides only the
 * step callbacks that move it on, calling cameraServiceImpl.switchState with its successor, and
 * only the request calls it allows. Every call a state leaves alone falls to the defaults here. So
 * a new request method needs a default here and an override in each state that should allow it.
 */
package com.huawei.camera2.cameraservice;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCaptureSession.StateCallback;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;

import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;

import java.util.List;

/**
 * One state of the camera device as CameraServiceImpl sees it. CameraServiceImpl hands each call
 * to its current state, and each state forwards to CameraServiceInternal only what the device
 * can take in that state. By default a state ignores the step callbacks and drops the calls: the
 * request methods return -1 and the builders null, as CameraServiceInternal does without a
 * session. The sizes and surfaces are forwarded in every state, as the next open or session uses
 * them.
 */
public abstract class BaseState implements CameraStateCallback {
    /**
     * The owner of the state machine; states call its switchState to hand over, as ClosedState
     * does on onCameraOpened.
     */
    protected CameraServiceImpl cameraServiceImpl;
    /**
     * The same instance is shared with CameraServiceImpl and every other state, so all forwarded
     * calls act on one device service.
     */
    protected CameraServiceInternal cameraServiceInternal;

    public BaseState(CameraServiceImpl cameraServiceImpl, CameraServiceInternal cameraServiceInternal) {
        this.cameraServiceImpl = cameraServiceImpl;
        this.cameraServiceInternal = cameraServiceInternal;
    }

    /**
     * All six steps are no-ops here, so a step a state does not override leaves the state
     * unchanged.
     */
    @Override
    public void onCameraOpenStart() {
    }

    @Override
    public void onCameraOpened() {
    }

    @Override
    public void onCameraCloseStart() {
    }

    @Override
    public void onCameraClosed() {
    }

    @Override
    public void onSessionConfigStart() {
    }

    @Override
    public void onSessionConfiged() {
    }

    /**
     * Returns null rather than an empty list, so callers must check for null before iterating.
     */
    public List<CaptureRequest> createHighSpeedRequestList(CaptureRequest request) throws CameraAccessException {
        return null;
    }

    public CaptureRequestBuilder initPreviewRequest(int templateType) {
        return null;
    }

    public CaptureRequestBuilder initCaptureRequest(int templateType) {
        return null;
    }

    public int setRepeatingRequest(CaptureRequest request, CaptureCallback listener) {
        return -1;
    }

    public int setRepeatingBurst(List<CaptureRequest> requests, CaptureCallback listener) {
        return -1;
    }

    public int capture(CaptureRequest request, CaptureCallback listener) {
        return -1;
    }

    public int captureBurst(List<CaptureRequest> requests, CaptureCallback listener) {
        return -1;
    }

    /**
     * Does nothing by default; an abort reaches the device only from a state that overrides this.
     */
    public void abortCaptures() {
    }

    /**
     * From here on the defaults forward, so these calls reach CameraServiceInternal even in
     * ClosedState.
     */
    public void removeImageReaders(List<ImageReader> inList) {
        cameraServiceInternal.removeImageReaders(inList);
    }

    public void addSurfaces(List<Surface> outList) {
        cameraServiceInternal.addSurfaces(outList);
    }

    public void addSurfaces(List<Surface> outList, boolean isVideo) {
        cameraServiceInternal.addSurfaces(outList, isVideo);
    }

    public void removeSurfaces(List<Surface> inList) {
        cameraServiceInternal.removeSurfaces(inList);
    }

    public void applySurfacesChange(boolean disconnect, StateCallback listener, boolean reConfiguration) {
        cameraServiceInternal.applySurfacesChange(disconnect, listener, reConfiguration);
    }

    public void setCaptureSize(Size size, int imageFormat) {
        cameraServiceInternal.setCaptureSize(size, imageFormat);
    }

    public void setPreviewSize(Size size) {
        cameraServiceInternal.setPreviewSize(size);
    }

    public void setRealCaptureSize(int[] realSize) {
        cameraServiceInternal.setRealCaptureSize(realSize);
    }

    /**
     * false means no switch was made; switching works only in a state that overrides this.
     */
    public boolean switchCamera() {
        return false;
    }
}
