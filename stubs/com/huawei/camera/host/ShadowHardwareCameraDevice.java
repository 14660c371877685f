/*
 * Stand-in for the opened camera device behind android.hardware.camera2.impl.CameraDeviceImpl
 * (Robolectric's own device gives empty request templates and sessions that answer nothing).
 * Request templates carry the defaults a camera HAL fills in; a new capture session replaces the
 * device's previous one and its sensor starts streaming (ShadowHardwareCaptureSession); closing
 * the device stops it.
 */
package com.huawei.camera.host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraConstrainedHighSpeedCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowHardwareCameraDevice extends ShadowCameraDeviceImpl {
    @RealObject
    private CameraDeviceImpl realDevice;

    private ShadowHardwareCaptureSession currentSession;
    // The device numbers its frames on across its sessions, as a camera HAL does while open.
    private final java.util.concurrent.atomic.AtomicLong frameNumbers = new java.util.concurrent.atomic.AtomicLong();

    private String cameraId() {
        return ReflectionHelpers.getField(realDevice, "mCameraId");
    }

    @Override
    @Implementation
    protected CaptureRequest.Builder createCaptureRequest(int templateType) {
        // Robolectric's template is filled here with fixed values that are the same for every
        // camera, except the focus modes and the crop region. On a phone the camera HAL builds
        // each template for that device.
        CaptureRequest.Builder builder = super.createCaptureRequest(templateType);
        String id = cameraId();
        boolean autoFocus = CameraHardware.hasAutoFocus(id);
        int afMode;
        if (!autoFocus || templateType == CameraDevice.TEMPLATE_MANUAL) {
            afMode = CaptureRequest.CONTROL_AF_MODE_OFF;
        } else if (templateType == CameraDevice.TEMPLATE_RECORD || templateType == CameraDevice.TEMPLATE_VIDEO_SNAPSHOT) {
            afMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        } else {
            afMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        }
        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, templateType);
        builder.set(CaptureRequest.CONTROL_MODE, templateType == CameraDevice.TEMPLATE_MANUAL
                ? CaptureRequest.CONTROL_MODE_OFF : CaptureRequest.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        builder.set(CaptureRequest.CONTROL_AE_MODE, templateType == CameraDevice.TEMPLATE_MANUAL
                ? CaptureRequest.CONTROL_AE_MODE_OFF : CaptureRequest.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, templateType == CameraDevice.TEMPLATE_RECORD
                ? new Range<>(30, 30) : new Range<>(15, 30));
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
        builder.set(CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_OFF);
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
        builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
        builder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_FAST);
        builder.set(CaptureRequest.SCALER_CROP_REGION, CameraHardware.activeArray(id));
        builder.set(CaptureRequest.JPEG_QUALITY, (byte) 95);
        builder.set(CaptureRequest.JPEG_ORIENTATION, 0);
        builder.set(CaptureRequest.JPEG_THUMBNAIL_SIZE, new android.util.Size(320, 240));
        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
        // The vendor HAL's own defaults: no face beauty, no exposure compensation.
        builder.set(com.huawei.camera2ex.CaptureRequestEx.HUAWEI_FACE_BEAUTY_MODE, (byte) 0);
        builder.set(com.huawei.camera2ex.CaptureRequestEx.HUAWEI_EXPOSURE_COMP_VALUE, 0f);
        return builder;
    }

    @Override
    @Implementation(minSdk = 28)
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
            Handler handler) throws CameraAccessException {
        checkIfCameraClosedOrInError();
        CameraCaptureSessionImpl session = newSession(callback, executorOf(handler));
        // The session is always reported configured and its output surfaces are never used. A
        // phone's device configures its streams with them and can fail through onConfigureFailed.
        executorOf(handler).execute(() -> callback.onConfigured(session));
    }

    @Implementation(minSdk = 28)
    protected void createCaptureSessionByOutputConfigurations(List<OutputConfiguration> outputs,
            CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
        createCaptureSession(surfaces(outputs), callback, handler);
    }

    @Override
    @Implementation(minSdk = 28)
    protected void createCaptureSession(SessionConfiguration config) throws CameraAccessException {
        checkIfCameraClosedOrInError();
        CameraCaptureSession.StateCallback callback = config.getStateCallback();
        Executor executor = config.getExecutor();
        if (config.getSessionType() == SessionConfiguration.SESSION_HIGH_SPEED) {
            CameraCaptureSession session = newHighSpeedSession(callback, executor);
            executor.execute(() -> callback.onConfigured(session));
        } else {
            CameraCaptureSessionImpl session = newSession(callback, executor);
            executor.execute(() -> callback.onConfigured(session));
        }
    }

    @Implementation(minSdk = 28)
    protected void createConstrainedHighSpeedCaptureSession(List<Surface> outputs,
            CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
        checkIfCameraClosedOrInError();
        Executor executor = executorOf(handler);
        CameraCaptureSession session = newHighSpeedSession(callback, executor);
        executor.execute(() -> callback.onConfigured(session));
    }

    @Override
    @Implementation
    protected void close() {
        stopCurrentSession(false);
        super.close();
    }

    private CameraCaptureSessionImpl newSession(CameraCaptureSession.StateCallback callback, Executor executor) {
        stopCurrentSession(true);
        CameraCaptureSessionImpl session = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mStateCallback", callback);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mDeviceImpl", realDevice);
        currentSession = Shadow.extract(session);
        currentSession.frameNumbers = frameNumbers;
        currentSession.start(cameraId(), callback, executor);
        return session;
    }

    private CameraCaptureSession newHighSpeedSession(CameraCaptureSession.StateCallback callback, Executor executor) {
        CameraCaptureSessionImpl inner = newSession(callback, executor);
        CameraConstrainedHighSpeedCaptureSessionImpl session =
                Shadow.newInstanceOf(CameraConstrainedHighSpeedCaptureSessionImpl.class);
        ReflectionHelpers.setField(CameraConstrainedHighSpeedCaptureSessionImpl.class, session, "mSessionImpl", inner);
        ReflectionHelpers.setField(CameraConstrainedHighSpeedCaptureSessionImpl.class, session, "mCharacteristics",
                CameraHardware.characteristics(cameraId()));
        currentSession.setPublicSession(session);
        return session;
    }

    private void stopCurrentSession(boolean notify) {
        if (currentSession != null) {
            currentSession.stop(notify);
            currentSession = null;
        }
    }

    private static List<Surface> surfaces(List<OutputConfiguration> outputs) {
        List<Surface> surfaces = new ArrayList<>();
        for (OutputConfiguration output : outputs) {
            surfaces.addAll(output.getSurfaces());
        }
        return surfaces;
    }

    private static Executor executorOf(Handler handler) {
        // With no handler and no looper on the calling thread, the main looper is used here, while
        // a phone's CameraDeviceImpl throws IllegalArgumentException in that case.
        Handler target = handler != null ? handler : new Handler(Looper.myLooper() != null
                ? Looper.myLooper() : Looper.getMainLooper());
        return runnable -> target.post(runnable);
    }

    /**
     * The high-speed session's request lists: as many copies of the request as frames the sensor
     * runs for each preview frame (the request's top frame rate over 30), each marked as part of a
     * high-speed list.
     */
    @Implements(value = CameraConstrainedHighSpeedCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class ShadowHardwareHighSpeedSession {
        @Implementation
        protected List<CaptureRequest> createHighSpeedRequestList(CaptureRequest request) {
            Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
            int count = fps == null || fps.getUpper() > fps.getLower() ? 1 : Math.max(1, fps.getUpper() / 30);
            List<CaptureRequest> list = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                CaptureRequest.Builder builder = new CaptureRequest.Builder(
                        new CameraMetadataNative(), false, -1, request.getLogicalCameraId(), null);
                CaptureRequest copy = ReflectionHelpers.getField(builder, "mRequest");
                ShadowHardwareCaptureSession.copySettings(request,
                        ReflectionHelpers.getField(copy, "mLogicalCameraSettings"));
                // Every request in the list targets all of the request's surfaces. On a phone,
                // with both a preview and a recording surface, only the first request of the list
                // targets the preview, and the rest target the recording surface alone.
                for (Surface target : request.getTargets()) {
                    builder.addTarget(target);
                }
                builder.setTag(request.getTag());
                builder.setPartOfCHSRequestList(true);
                list.add(builder.build());
            }
            return Collections.unmodifiableList(list);
        }
    }
}
