/*
 * Wraps one android.hardware.Camera opened by id through openCamera and passes focus, parameter,
 * preview and capture calls straight to it. Only autoFocus, cancelAutoFocus and setParameters skip
 * the call once the camera is released. The rest call it directly, so they belong between
 * openCamera and release.
 */
package com.huawei.cardreader.device;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;

import com.huawei.camera2.utils.Log;

import java.io.IOException;

public class CardCameraManager {
    /**
     * Shared shutter callback that does nothing.
     */
    private static final ShutterCallback mShutterCallback = new ShutterCallback() {
        public void onShutter() {
        }
    };
    private Camera mCamera;

    private CardCameraManager(Camera camera, int cameraId) {
        this.mCamera = camera;
    }

    public static CardCameraManager openCamera(int cameraId) {
        return new CardCameraManager(Camera.open(cameraId), cameraId);
    }

    public void autoFocus(AutoFocusCallback callback) {
        if (this.mCamera != null) {
            Log.i("CardCameraManager", "mCamera.autoFocus");
            this.mCamera.autoFocus(callback);
        }
    }

    public void cancelAutoFocus() {
        if (this.mCamera != null) {
            Log.i("CardCameraManager", "mCamera.cancelAutoFocus");
            this.mCamera.cancelAutoFocus();
        }
    }

    public Parameters getParameters() {
        return this.mCamera.getParameters();
    }

    /**
     * Clearing mCamera turns the null-guarded methods into no-ops.
     */
    public void release() {
        this.mCamera.release();
        this.mCamera = null;
    }

    public void setDisplayOrientation(int degrees) {
        this.mCamera.setDisplayOrientation(degrees);
    }

    public void setParameters(Parameters parameters) {
        if (this.mCamera != null) {
            this.mCamera.setParameters(parameters);
            Log.i("CardCameraManager", "flash : " + parameters.getFlashMode());
            return;
        }
        Log.i("CardCameraManager", "setParameters invalid: mCamera is null");
    }

    public void setPreviewTexture(SurfaceTexture surfaceTexture) {
        try {
            // An IOException is printed and swallowed, so the method returns normally either way.
            this.mCamera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startPreview() {
        this.mCamera.startPreview();
    }

    public void stopPreview() {
        this.mCamera.stopPreview();
    }

    public void takePicture(PictureCallback callback) {
        // The raw callback is null and the given callback is the JPEG one, so it receives
        // compressed image bytes.
        this.mCamera.takePicture(mShutterCallback, null, callback);
    }
}
