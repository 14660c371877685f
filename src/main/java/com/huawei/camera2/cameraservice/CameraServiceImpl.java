/*
 * Front object of the camera service. Every public call either passes to the current BaseState or
 * goes straight to CameraServiceInternal. The step callbacks from CameraServiceInternal also pass
 * to the current state, which may call switchState to hand over. Callers therefore get -1, null or
 * false from requests, builders and switchCamera in states that keep BaseState's defaults. Open,
 * close, surface lifecycle, image reader and characteristics calls reach CameraServiceInternal in
 * every state. The only state shared across threads is currentState.
 */
package com.huawei.camera2.cameraservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCaptureSession.StateCallback;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.ConditionVariable;
import android.util.Size;
import android.view.Surface;

import com.huawei.camera2.api.cameraservice.CameraController;
import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.service.CameraDeviceService;
import com.huawei.camera2.cameraservice.exception.CameraErrorListener;
import com.huawei.camera2.utils.Log;

import java.util.List;

/**
 * The camera service the app and its plugins use, as both CameraService and CameraController.
 * It owns the CameraServiceInternal that drives the device and hears its steps as its
 * CameraStateCallback: it starts in ClosedState, an opened device moves it to
 * SessionUnavailableState and a configured session to SessionAvailableState; a new session
 * configuration or a close moves it back. The calls whose effect depends on the device state go
 * through the current state; the rest go straight to CameraServiceInternal.
 */
public class CameraServiceImpl implements CameraService, CameraController, CameraStateCallback {
    private static final String TAG = "osgi NCAM_" + CameraServiceImpl.class.getSimpleName();

    /**
     * Created here and kept for the object's lifetime. The states get the same instance, so their
     * forwarding and the direct calls below act on one device.
     */
    private final CameraServiceInternal cameraServiceInternal;
    /**
     * Kept only so onDestroy can unregister the internal service.
     */
    private final Bus bus;

    /**
     * Replaced on the camera thread, read on any thread.
     */
    private volatile BaseState currentState;

    /**
     * Builds the CameraServiceInternal with this object as its state callback and registers it on
     * the bus, which it answers with its producers.
     *
     * @param context the camera activity
     * @param cameraDeviceService the platform's camera device service
     * @param bus the app's bus
     * @param cameraErrorListener hears device errors and open failures
     * @param preferences the app's preferences
     */
    public CameraServiceImpl(Context context, CameraDeviceService cameraDeviceService, Bus bus,
            CameraErrorListener cameraErrorListener, SharedPreferences preferences) {
        this.bus = bus;
        // Passing this makes the internal service's step callbacks arrive in the methods below,
        // which route them to currentState.
        cameraServiceInternal = new CameraServiceInternal(context, this, cameraDeviceService, bus,
                cameraErrorListener, preferences);
        // ClosedState matches a device that is not yet opened; it leaves only when onCameraOpened
        // is reported.
        currentState = new ClosedState(this, cameraServiceInternal);
        // onDestroy is the only place that takes the internal service off the bus again.
        bus.register(cameraServiceInternal);
    }

    /**
     * Called by the states to hand over to the next one.
     *
     * @param state the new state
     */
    public void switchState(BaseState state) {
        // The old state is read before the field is replaced, so the log shows for example
        // ClosedState -> SessionUnavailableState.
        Log.d(TAG, "switchState " + currentState.getClass().getSimpleName() + " -> "
                + state.getClass().getSimpleName());
        // ClosedState calls this from inside its own onCameraOpened. The callback in progress
        // finishes in the old state object, and the next call goes to the new one.
        currentState = state;
    }

    @Override
    public void onCameraOpenStart() {
        // Each step callback reads currentState once and hands the step to it; the state alone
        // decides whether the step moves it on.
        currentState.onCameraOpenStart();
    }

    @Override
    public void onCameraOpened() {
        currentState.onCameraOpened();
    }

    @Override
    public void onCameraCloseStart() {
        currentState.onCameraCloseStart();
    }

    @Override
    public void onCameraClosed() {
        currentState.onCameraClosed();
    }

    @Override
    public void onSessionConfigStart() {
        currentState.onSessionConfigStart();
    }

    @Override
    public void onSessionConfiged() {
        currentState.onSessionConfiged();
    }

    /**
     * Surface calls go through the state even though BaseState only forwards them, so a state can
     * override them.
     */
    @Override
    public void addSurfaces(List<Surface> surfaces) {
        currentState.addSurfaces(surfaces);
    }

    @Override
    public void addSurfaces(List<Surface> surfaces, boolean needApply) {
        currentState.addSurfaces(surfaces, needApply);
    }

    @Override
    public void removeSurfaces(List<Surface> surfaces) {
        currentState.removeSurfaces(surfaces);
    }

    /**
     * With BaseState's default the result is null, so callers must check it before building a
     * request.
     */
    @Override
    public CaptureRequestBuilder initPreviewRequest(int templateType) {
        return currentState.initPreviewRequest(templateType);
    }

    @Override
    public CaptureRequestBuilder initCaptureRequest(int templateType) {
        return currentState.initCaptureRequest(templateType);
    }

    /**
     * The int results of the four request calls come from the state; -1 from BaseState means the
     * request was dropped and not sent.
     */
    @Override
    public int setRepeatingBurst(List<CaptureRequest> requests, CaptureCallback captureCallback) {
        return currentState.setRepeatingBurst(requests, captureCallback);
    }

    @Override
    public int setRepeatingRequest(CaptureRequest captureRequest, CaptureCallback captureCallback) {
        return currentState.setRepeatingRequest(captureRequest, captureCallback);
    }

    @Override
    public int captureBurst(List<CaptureRequest> requests, CaptureCallback captureCallback) {
        return currentState.captureBurst(requests, captureCallback);
    }

    @Override
    public int capture(CaptureRequest captureRequest, CaptureCallback captureCallback) {
        return currentState.capture(captureRequest, captureCallback);
    }

    @Override
    public List<CaptureRequest> createHighSpeedRequestList(CaptureRequest captureRequest)
            throws CameraAccessException {
        return currentState.createHighSpeedRequestList(captureRequest);
    }

    /**
     * Unlike abortCaptures, stopping the repeating request bypasses the state and reaches
     * CameraServiceInternal in every state.
     */
    @Override
    public void stopRepeating() {
        cameraServiceInternal.stopRepeating();
    }

    @Override
    public void abortCaptures() {
        currentState.abortCaptures();
    }

    @Override
    public void removeImageReaders(List<ImageReader> imageReaders) {
        currentState.removeImageReaders(imageReaders);
    }

    @Override
    public void applySurfacesChange(boolean shouldRecreate, StateCallback stateCallback, boolean isSync) {
        currentState.applySurfacesChange(shouldRecreate, stateCallback, isSync);
    }

    /**
     * The preview surface, capture reader, forced session, surface callback and preview image
     * reader calls below all go straight to CameraServiceInternal, whatever the state.
     */
    @Override
    public Surface getPreviewSurface() {
        return cameraServiceInternal.getPreviewSurface();
    }

    @Override
    public ImageReader getCaptureImageReader() {
        return cameraServiceInternal.getCaptureImageReader();
    }

    @Override
    public void forceCreateSession() {
        cameraServiceInternal.forceCreateSession();
    }

    @Override
    public void addSurfaceStateCallback(SurfaceStateCallback callback) {
        cameraServiceInternal.addSurfaceStateCallback(callback);
    }

    @Override
    public void removeSurfaceStateCallback(SurfaceStateCallback callback) {
        cameraServiceInternal.removeSurfaceStateCallback(callback);
    }

    @Override
    public void acquirePreviewImageReader(ImageReaderCallback callback) {
        cameraServiceInternal.acquirePreviewImageReader(callback);
    }

    @Override
    public void removePreviewImageReader() {
        cameraServiceInternal.removePreviewImageReader();
    }

    @Override
    public ImageReader getPreviewImageReader() {
        return cameraServiceInternal.getPreviewImageReader();
    }

    /**
     * The sizes go through the state so a state could override them; BaseState forwards them
     * unchanged, so they are set up before an open as well.
     */
    @Override
    public void setCaptureSize(Size size, int flag) {
        currentState.setCaptureSize(size, flag);
    }

    @Override
    public void setPreviewSize(Size size) {
        currentState.setPreviewSize(size);
    }

    @Override
    public void setRealCaptureSize(int[] realPictureSize) {
        currentState.setRealCaptureSize(realPictureSize);
    }

    @Override
    public SilentCameraCharacteristics getCameraCharacteristics() {
        return cameraServiceInternal.getCameraCharacteristics();
    }

    /**
     * Opening does not switch the state itself; the state changes only when CameraServiceInternal
     * reports onCameraOpened.
     */
    @Override
    public boolean openCamera() {
        return cameraServiceInternal.openCamera();
    }

    @Override
    public void closeCamera(ConditionVariable closeConditionVariable) {
        // Closing likewise only asks the internal service; the return to ClosedState follows from
        // the step callbacks.
        cameraServiceInternal.closeCamera(closeConditionVariable);
    }

    @Override
    public void onSurfaceAvailable(Object surface) {
        cameraServiceInternal.onSurfaceAvailable(surface);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        cameraServiceInternal.onSurfaceChanged(width, height);
    }

    @Override
    public void onSurfaceUpdated() {
        cameraServiceInternal.onSurfaceUpdated();
    }

    @Override
    public void onSurfaceDestroyed() {
        cameraServiceInternal.onSurfaceDestroyed();
    }

    /**
     * Stops the camera thread and takes the internal service off the bus again.
     */
    @Override
    public void onDestroy() {
        cameraServiceInternal.onDestroy();
        bus.unregister(cameraServiceInternal);
    }

    @Override
    public boolean switchCamera() {
        // The answer depends on the state; BaseState answers false, meaning no switch was made.
        return currentState.switchCamera();
    }

    @Override
    public boolean prepareCamera() {
        return cameraServiceInternal.prepareCamera();
    }

    @Override
    public boolean isSurfaceFirstAvailable() {
        return cameraServiceInternal.isSurfaceFirstAvailable();
    }
}
