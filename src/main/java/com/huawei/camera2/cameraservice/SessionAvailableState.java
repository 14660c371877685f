/*
 * Acts as the camera service's state while a capture session is available, passing request,
 * capture, surface and size calls straight through to the shared CameraServiceInternal. Lifecycle
 * events make it ask CameraServiceImpl to switch to a new state object built with the same two
 * collaborators. Either close event leads to ClosedState, and the start of session configuration
 * leads to SessionUnavailableState. That state returns here once configuration finishes. Nothing
 * is stored here beyond the two references inherited from BaseState.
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

public class SessionAvailableState extends BaseState {

    public SessionAvailableState(CameraServiceImpl cameraServiceImpl, CameraServiceInternal cameraServiceInternal) {
        super(cameraServiceImpl, cameraServiceInternal);
    }

    /**
     * Both close events switch to ClosedState, so a close that starts and then completes builds a
     * new ClosedState twice.
     */
    @Override
    public void onCameraCloseStart() {
        cameraServiceImpl.switchState(new ClosedState(cameraServiceImpl, cameraServiceInternal));
    }

    @Override
    public void onCameraClosed() {
        cameraServiceImpl.switchState(new ClosedState(cameraServiceImpl, cameraServiceInternal));
    }

    /**
     * Reconfiguring the session leaves this state, and SessionUnavailableState switches back here
     * from onSessionConfiged.
     */
    @Override
    public void onSessionConfigStart() {
        cameraServiceImpl.switchState(new SessionUnavailableState(cameraServiceImpl, cameraServiceInternal));
    }

    /**
     * Any CameraAccessException from the internal service reaches the caller unchanged.
     */
    @Override
    public List<CaptureRequest> createHighSpeedRequestList(CaptureRequest request) throws CameraAccessException {
        return cameraServiceInternal.createHighSpeedRequestList(request);
    }

    @Override
    public CaptureRequestBuilder initPreviewRequest(int templateType) {
        return cameraServiceInternal.initPreviewRequest(templateType);
    }

    @Override
    public CaptureRequestBuilder initCaptureRequest(int templateType) {
        return cameraServiceInternal.initCaptureRequest(templateType);
    }

    /**
     * Of the two session states, only this one overrides the repeating, capture, burst and abort
     * calls, so these reach the camera only while a session is available. The int result is passed
     * back unchanged.
     */
    @Override
    public int setRepeatingRequest(CaptureRequest request, CaptureCallback listener) {
        return cameraServiceInternal.setRepeatingRequest(request, listener);
    }

    @Override
    public int setRepeatingBurst(List<CaptureRequest> requests, CaptureCallback listener) {
        return cameraServiceInternal.setRepeatingBurst(requests, listener);
    }

    @Override
    public int capture(CaptureRequest request, CaptureCallback listener) {
        return cameraServiceInternal.capture(request, listener);
    }

    @Override
    public int captureBurst(List<CaptureRequest> requests, CaptureCallback listener) {
        return cameraServiceInternal.captureBurst(requests, listener);
    }

    @Override
    public void abortCaptures() {
        cameraServiceInternal.abortCaptures();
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

    /**
     * The disconnect, listener and reConfiguration arguments are forwarded untouched, and the
     * internal service decides how the session is rebuilt.
     */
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

    @Override
    public boolean switchCamera() {
        return cameraServiceInternal.switchCamera();
    }
}
