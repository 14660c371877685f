/*
 * Opens, switches and closes a camera2 device and builds its capture sessions from one shared list
 * of output surfaces. Most state changes are posted to a single background HandlerThread, so
 * fields such as the surface list, sizes, image readers and session flags are changed there in
 * posting order. This includes preview and capture sizes, added or removed surfaces and image
 * reader requests. Callers first stage surface changes, which set hasSurfacesChanged, and then
 * call applySurfacesChange. That call recreates the session, reuses the current one, or defers
 * until a preview SurfaceHolder or SurfaceTexture arrives through onSurfaceAvailable. Replaced
 * surfaces and readers are queued and released only after the next session creation or a camera
 * close, and ConditionVariables make the caller, UI, background and image-callback threads wait
 * for one another where order matters.
 */
package com.huawei.camera2.cameraservice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.huawei.camera2.api.cameraservice.CameraController;
import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.BaseFlow;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.service.CameraDeviceService;
import com.huawei.camera2.cameraservice.exception.CameraErrorListener;
import com.huawei.camera2.event.CameraEvent.CameraCharacteristicsChanged;
import com.huawei.camera2.event.CameraEvent.CameraServiceAvailable;
import com.huawei.camera2.event.CameraEvent.PreviewSizeChanged;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CameraPerformanceRadar;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.ReflectClass;
import com.huawei.camera2.utils.ReflectMethod;
import com.huawei.camera2.utils.TempCameraPerformanceRadar;
import com.huawei.camera2.utils.radar.CameraBusinessMonitor;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.squareup.otto.Produce;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class used for getting or operating camera.
 */
public class CameraServiceInternal implements CameraService, CameraController {
    /**
     * Failure hook given to CameraRetryOpener. The implementation in doOpenCamera reports the
     * exception with openCamera=true, clears isCameraOpened and reopens waitOpenCameraDone, so a
     * closeCamera waiting on an open can proceed.
     */
    interface OpenCallback {
        void onFailure(Exception exception);
    }

    private static final String LOG_TAG_CAMERA_SERVICE = "osgi NCAM_CamSrvImp";

    /**
     * Reflective handle to CaptureRequest.getTargets. setRepeatingRequest uses it to reject a
     * request whose target collection is null or empty, returning -1 without touching the session.
     */
    private static ReflectMethod getTargets = new ReflectMethod(new ReflectClass("android.hardware.camera2.CaptureRequest"), "getTargets");
    private final Bus bus;
    private final CameraErrorListener cameraErrorListener;
    private final List<String> cameraIds;
    private final CameraManager manager;
    /**
     * Performs the actual asynchronous open for doOpenCamera. It reports success or device errors
     * to initRequestAfterOpened, and open failures to the OpenCallback.
     */
    private final CameraRetryOpener cameraRetryOpener;
    private final CameraStateCallback cameraStateCallback;
    /**
     * Output surfaces handed to createCaptureSession. Every staging method edits this list on the
     * background thread, and a change only reaches the camera when applySurfacesChange recreates
     * the session.
     */
    private final ArrayList<Surface> surfaces = new ArrayList<>();
    /**
     * Callback of the most recent session request. SessionCallback.onConfigured accepts a session
     * only if its own callback equals this one, so an older session that finishes configuring
     * after a newer request is routed to onConfigureFailed.
     */
    private CameraCaptureSession.StateCallback doCallback;
    private CameraCaptureSession captureSession;
    private CameraDevice cameraDevice;
    private CaptureRequestBuilder previewBuilder;
    private CaptureRequestBuilder captureBuilder;
    /**
     * Either a SurfaceHolder or a SurfaceTexture, received in onSurfaceAvailable and set back to
     * null in onSurfaceDestroyed. With any other type, createPreviewSurface returns null.
     */
    private Object previewSurfaceHolder;
    private ImageReader imageReaderForCapture;
    private ImageReader imageReaderForPreview;
    private Size previewSize;
    private Size captureSize;
    private boolean isCameraOpened;
    /**
     * Set when a preview size is known but no preview holder is available yet. It is also set when
     * the holder is destroyed while a size is known. onSurfaceAvailable consumes it by building
     * the preview surface.
     */
    private boolean needInitPreview;
    /**
     * Set by every staging call and cleared in createSession's finally block. applySurfacesChange
     * uses it to decide between recreating the session and reusing it.
     */
    private boolean hasSurfacesChanged;
    /**
     * True while a session request is deferred until a preview surface exists. onSurfaceAvailable
     * then calls createSession with doCallback.
     */
    private boolean needDoCallback;
    private ImageReaderCallback previewImageReaderCallback;
    private Surface previewSurface;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private Context context;
    private final CameraDeviceService cameraDeviceService;
    /**
     * Surfaces and readers waiting to be freed. releaseSurfaces drains both lists after a session
     * is rebuilt or the camera closes, so nothing is freed while the previous session may still
     * use it.
     */
    private List<Surface> surfacesToRelease = new CopyOnWriteArrayList<>();
    private List<ImageReader> imageReadersToClose = new CopyOnWriteArrayList<>();

    private List<SurfaceStateCallback> surfaceStateCallback = new CopyOnWriteArrayList<>();

    /**
     * Last surface size reported by onSurfaceChanged, guarded by sizeLock. createPreviewSurface
     * resets both values to 0 before changing the size, so only a later report can satisfy
     * waitForSurfaceSizeChanged.
     */
    private int currentWidth;
    private int currentHeight;
    private boolean forceCreateSession;
    /**
     * Used by removeImageReaderForPreview and removeCaptureSurface to wait until a marker posted
     * to the BaseFlow image or capture handler has run. Any reader callback already running there
     * has then finished.
     */
    private ConditionVariable previewCallbackDone = new ConditionVariable();
    private ConditionVariable captureCallbackDone = new ConditionVariable();
    /**
     * Opened by each onSurfaceChanged. waitForSurfaceSizeChanged closes it after every wake-up, so
     * each later wait needs a fresh size report.
     */
    private final ConditionVariable surfaceChangedDone = new ConditionVariable();
    /**
     * Starts open, so a closeCamera before any open does not block. doOpenCamera closes it, and
     * onOpened, onDisconnected, onError or the open failure hook reopen it.
     */
    private final ConditionVariable waitOpenCameraDone =  new ConditionVariable(true);

    private final Object sizeLock = new Object();
    ReflectClass surfaceClass = new ReflectClass("android.view.Surface");
    private SilentCameraCharacteristics characteristics;
    private List<CameraCaptureSession.StateCallback> noCreateSessionCallbacks =
            new CopyOnWriteArrayList<>();
    /**
     * Set on the caller's thread as soon as onSurfaceAvailable is called. It is cleared on the
     * background thread in onSurfaceDestroyed.
     */
    private boolean isSurfaceFirstAvailable = false;
    /**
     * Format of the current capture reader. setCaptureSize compares it so that a request with the
     * same size but a different format still rebuilds the reader.
     */
    private int captureImageFormat = ImageFormat.UNKNOWN;
    /**
     * Only compared and stored. A different array content marks surfaces as changed, which forces
     * the next applySurfacesChange to recreate the session.
     */
    private int[] realCaptureSize;

    public CameraServiceInternal(Context context, CameraStateCallback stateCallback,
            CameraDeviceService cameraDeviceService, Bus bus,
            CameraErrorListener cameraErrorListener,
            SharedPreferences preferences) {
        cameraIds = new ArrayList<>();
        this.bus = bus;
        cameraStateCallback = stateCallback;
        this.cameraErrorListener = cameraErrorListener;
        surfaces.clear();
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        cameraRetryOpener = new CameraRetryOpener(manager, 5);
        this.context = context;
        this.cameraDeviceService = cameraDeviceService;
        try {
            // If the id lookup throws, cameraIds stays empty, and both openCamera() and
            // prepareCamera() then return false.
            cameraIds.addAll(Arrays.asList(manager.getCameraIdList()));
        } catch (Exception e) {
            onException(e, "CameraManager getCameraIdList failed.\n" + e.getMessage(), false);
        }
        // The thread lives until onDestroy nulls backgroundHandler. After that, closeCamera,
        // onSurfaceAvailable, onSurfaceDestroyed and removeSurfaces check for null and return
        // early.
        startBackgroundThread();

        captureImageFormat = ImageFormat.UNKNOWN;

    }

    /**
     * Points the request builders at the live surfaces after a session is configured or reused.
     * The preview request gets the preview surface and the preview reader surface, if any. The
     * capture request gets the capture reader, the preview surface and the preview reader, but
     * only when both the capture builder and the capture reader exist.
     */
    private void applyTargets() {
        Log.begin(LOG_TAG_CAMERA_SERVICE, "applyTargets");
        if (previewBuilder != null) {
            previewBuilder.addTarget(previewSurface);
            if (imageReaderForPreview != null) {
                previewBuilder.addTarget(imageReaderForPreview.getSurface());
            }
        }
        if (captureBuilder != null && imageReaderForCapture != null) {
            captureBuilder.addTarget(imageReaderForCapture.getSurface());
            captureBuilder.addTarget(previewSurface);
            if (imageReaderForPreview != null) {
                captureBuilder.addTarget(imageReaderForPreview.getSurface());
            }
        }
        Log.end(LOG_TAG_CAMERA_SERVICE, "applyTargets");
    }

    /**
     * For a SurfaceHolder, the UI thread sets the fixed size and this thread blocks until that
     * runnable has run. It then waits up to 1000 ms for onSurfaceChanged to report exactly that
     * size; a timeout is only logged. Finally a separate Surface object is built with the
     * reflected no-arg constructor and transferFrom, given the holder's surface. A SurfaceTexture
     * only needs its default buffer size set before being wrapped in a new Surface.
     */
    private Surface createPreviewSurface(final Size preview) {
        final ConditionVariable condition = new ConditionVariable();
        Surface previewSurface;
        if (previewSurfaceHolder instanceof SurfaceHolder) {
            Log.begin(LOG_TAG_CAMERA_SERVICE, "createPreviewSurface SurfaceView");
            condition.close();
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.begin(LOG_TAG_CAMERA_SERVICE, "createPreviewSurface setFixedSize");
                    synchronized (sizeLock) {
                        currentHeight = currentWidth = 0;
                    }
                    ((SurfaceHolder) previewSurfaceHolder).setFixedSize(preview.getWidth(), preview.getHeight());
                    condition.open();
                    Log.end(LOG_TAG_CAMERA_SERVICE, "createPreviewSurface setFixedSize");
                }
            });
            condition.block();

            // Example: for a 1920x1080 preview, this returns true once onSurfaceChanged(1920,
            // 1080) arrives within 1000 ms. On false, the surface is still created at whatever
            // size it has.
            if (!waitForSurfaceSizeChanged(1000, preview.getWidth(), preview.getHeight())) {
                Log.e(LOG_TAG_CAMERA_SERVICE, "Error: waitForSurfaceSizeChanged failed!");
            }
            previewSurface = (Surface) surfaceClass.invokeCtor();
            surfaceClass.invoke(previewSurface, "transferFrom", ((SurfaceHolder) previewSurfaceHolder).getSurface());
            Log.end(LOG_TAG_CAMERA_SERVICE, "createPreviewSurface SurfaceView");
        } else if (previewSurfaceHolder instanceof SurfaceTexture) {
            Log.begin(LOG_TAG_CAMERA_SERVICE, "createPreviewSurface SurfaceTexture");
            ((SurfaceTexture) previewSurfaceHolder).setDefaultBufferSize(preview.getWidth(), preview.getHeight());
            previewSurface = new Surface((SurfaceTexture) previewSurfaceHolder);
            Log.end(LOG_TAG_CAMERA_SERVICE, "createPreviewSurface SurfaceTexture");
        } else {
            previewSurface = null;
            Log.e(LOG_TAG_CAMERA_SERVICE, "Exception: preview holder type error.");
        }
        return previewSurface;
    }

    /**
     * Fails the callback at once, with a null session, when no device is open. Otherwise it marks
     * the service unavailable and aborts and closes any current session. It then asks the device
     * for a normal or constrained high-speed session over the current surface list, with results
     * delivered through SessionCallback on backgroundHandler.
     */
    private void createSession(CameraCaptureSession.StateCallback callback, boolean isConstrainedHighSpeedVideo) {
        if (cameraDevice == null) {
            Log.w(LOG_TAG_CAMERA_SERVICE, "camera device is close!");
            callback.onConfigureFailed(null);
            return;
        }
        Log.begin(LOG_TAG_CAMERA_SERVICE, "createSession");
        CameraPerformanceRadar.reportCameraCreateCaptureSessionStart();
        cameraStateCallback.onSessionConfigStart();
        bus.post(new CameraServiceAvailable(false));
        try {
            if (captureSession != null) {
                abortCaptures();
                captureSession.close();
                captureSession = null;
                Log.d(LOG_TAG_CAMERA_SERVICE, "[schedule] abortCaptures()");
            }
            if (previewSurfaceHolder instanceof SurfaceTexture) {
                ((SurfaceTexture) previewSurfaceHolder).setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            }
            Log.d(LOG_TAG_CAMERA_SERVICE, "[schedule] create capture session, surfaces: [" + surfaces + "]");
            SessionCallback mySessionCallback = new SessionCallback(callback);
            if (isConstrainedHighSpeedVideo) {
                cameraDevice.createConstrainedHighSpeedCaptureSession(surfaces, mySessionCallback, backgroundHandler);
            } else {
                cameraDevice.createCaptureSession(surfaces, mySessionCallback, backgroundHandler);
            }
        } catch (Exception e) {
            // A synchronous failure is reported like an asynchronous one. The caller's callback
            // and every parked callback get onConfigureFailed(null), and the parked list is
            // emptied.
            onException(e, "Create capture session error.\n" + e.getMessage(), false);
            callback.onConfigureFailed(null);
            for (CameraCaptureSession.StateCallback noCreateSessionCallback : noCreateSessionCallbacks) {
                noCreateSessionCallback.onConfigureFailed(null);
            }
            noCreateSessionCallbacks.clear();
        } finally {
            // Runs on success and on failure. The pending change is consumed, and queued surfaces
            // and readers are freed now that the old session has been closed.
            hasSurfacesChanged = false;
            releaseSurfaces();
        }
        Log.end(LOG_TAG_CAMERA_SERVICE, "createSession");
    }

    /**
     * Does nothing unless a device is open. The session is aborted and dropped, the device is
     * closed, and all preview, capture and preview-reader outputs are detached and freed. When
     * clear is true, every message still queued on the background handler is dropped, so staged
     * work for the old device does not run.
     */
    private void doCloseCamera(boolean clear) {
        Log.begin(LOG_TAG_CAMERA_SERVICE, "doCloseCamera isCameraOpened = " + isCameraOpened);
        if (!isCameraOpened) {
            Log.end(LOG_TAG_CAMERA_SERVICE, "doCloseCamera");
            return;
        }
        cameraStateCallback.onCameraCloseStart();
        if (captureSession != null) {
            // The session is only aborted and its reference dropped here; the device close right
            // after is what shuts it down.
            abortCaptures();
            bus.post(new CameraServiceAvailable(false));
            captureSession = null;
        }
        if (cameraDevice != null) {
            Log.begin(LOG_TAG_CAMERA_SERVICE, "[schedule] cameraDevice.close() " + cameraDevice.getId());
            CameraPerformanceRadar.reportPerformanceRadar("JLID_CAMERA_CLOSECAMERA_BEGIN", "JLID_CAMERA_CLOSECAMERA_BEGIN");
            cameraDevice.close();
            CameraPerformanceRadar.reportPerformanceRadar("JLID_CAMERA_CLOSECAMERA_END", "JLID_CAMERA_CLOSECAMERA_END");
            Log.end(LOG_TAG_CAMERA_SERVICE, "[schedule] cameraDevice.close() " + cameraDevice.getId());
            cameraDevice = null;
        }
        // Order matters: the preview surface and preview reader are queued, while the capture
        // reader is closed at once after its handler drains. surfaces.clear and releaseSurfaces
        // then free everything that was queued.
        removePreviewSurface();
        removeCaptureSurface();
        removeImageReaderForPreview();
        surfaces.clear();
        releaseSurfaces();
        isCameraOpened = false;
        if (clear) {
            backgroundHandler.removeCallbacksAndMessages(null);
        }
        noCreateSessionCallbacks.clear();
        Log.end(LOG_TAG_CAMERA_SERVICE, "doCloseCamera");
    }

    /**
     * Replaces the capture reader with one of captureSize in the given format, holding at most one
     * image at a time. captureSize must be non-null. The new surface joins the session list, but
     * applyTargets adds it to the capture request only after the next session is configured.
     */
    private void initCaptureSurface(int imageFormat) {
        removeCaptureSurface();
        captureImageFormat = imageFormat;
        imageReaderForCapture = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(),
                imageFormat, 1);
        Log.d(LOG_TAG_CAMERA_SERVICE, "init capture surface: " + Integer.toHexString(
                imageReaderForCapture.getSurface().hashCode()));
        surfaces.add(imageReaderForCapture.getSurface());
        hasSurfacesChanged = true;
    }

    /**
     * Rebuilds the preview reader first, and only when a reader callback is registered. It then
     * queues the old preview surface for release, creates a new one at previewSize and adds it to
     * the session list. Subscribers are told the new size through PreviewSizeChanged.
     */
    private void initPreviewSurface() {
        Log.begin(LOG_TAG_CAMERA_SERVICE, "initPreviewSurface");
        updateImageReaderForPreview();
        removePreviewSurface();
        previewSurface = createPreviewSurface(previewSize);
        if (previewSurface != null) {
            Log.d(LOG_TAG_CAMERA_SERVICE, "init preview surface: " +
                    Integer.toHexString(previewSurface.hashCode()));
        }
        surfaces.add(previewSurface);
        hasSurfacesChanged = true;
        bus.post(new PreviewSizeChanged(previewSize));
        Log.end(LOG_TAG_CAMERA_SERVICE, "initPreviewSurface");
    }

    /**
     * The openCamera flag tells the error listener whether the failure happened while opening the
     * device.
     */
    private void onException(Exception e, String errMsg, boolean openCamera) {
        Log.e(LOG_TAG_CAMERA_SERVICE, errMsg);
        if (cameraErrorListener != null) {
            cameraErrorListener.onException(e, openCamera);
        }
    }

    /**
     * Refreshes characteristics and the persisted id first. The open itself always happens on the
     * background thread: it runs directly when already there, as in switchCamera, and is posted
     * otherwise.
     */
    private void openCamera(final String cameraId) {
        prepareCamera(cameraId);

        if (backgroundHandler == null) {
            return;
        }

        if (Thread.currentThread() != backgroundHandler.getLooper().getThread()) {
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    doOpenCamera(cameraId);
                }
            });

        } else {
            doOpenCamera(cameraId);
        }
    }

    /**
     * Persists the id for the current entry type and loads its characteristics. It returns false
     * when none are available, true when the vendor key is absent, and otherwise true only for the
     * value 0; for example, 1 gives false. If the lookup throws, characteristics keeps any value
     * from an earlier camera, so the null check only fails before a first successful lookup.
     */
    private boolean prepareCamera(String cameraId) {
        Log.begin(LOG_TAG_CAMERA_SERVICE, "prepareCamera " + cameraId);
        PreferencesUtil.writePersistCameraId(ActivityUtil.getCameraEntryType((Activity) context),
                cameraId);
        try {
            characteristics = new SilentCameraCharacteristics(manager.getCameraCharacteristics(cameraId));
        } catch (Exception e) {
            onException(e, "Get camera characteristics failed.\n" + e.getMessage(), false);
        }
        if (characteristics == null) {
            Log.e(LOG_TAG_CAMERA_SERVICE, "init SilentCameraCharacteristics failed");
            return false;
        }
        Byte isNotAllowed = characteristics.get(CameraCharacteristicsEx.HUAWEI_DONOT_SUPPORT_HWCAMERA);
        Log.end(LOG_TAG_CAMERA_SERVICE, "prepareCamera");
        if (isNotAllowed == null) {
            return true;
        }
        Log.i(LOG_TAG_CAMERA_SERVICE, "prepareCamera  CameraCharacteristicsEx.HUAWEI_DONOT_SUPPORT_HWCAMERA : " + isNotAllowed);
        return isNotAllowed == 0;
    }

    /**
     * Drains both deferred queues, releasing surfaces and closing readers. It is called after each
     * createSession and from doCloseCamera.
     */
    private void releaseSurfaces() {
        for (Surface surface : surfacesToRelease) {
            Log.d(LOG_TAG_CAMERA_SERVICE, "release preview surface: " + Integer.toHexString(surface.hashCode()));
            surface.release();
        }
        surfacesToRelease.clear();

        for (ImageReader imageReader : imageReadersToClose) {
            Log.d(LOG_TAG_CAMERA_SERVICE, "release image reader surface: " + Integer.toHexString(imageReader.getSurface().hashCode()));
            imageReader.close();
        }
        imageReadersToClose.clear();
    }

    /**
     * The capture reader is unhooked from the capture request, the session list and its listener.
     * Every pending message on the shared capture callback handler is dropped, not only this
     * reader's. A marker runnable is then posted and awaited, so a callback already running there
     * finishes before the reader is closed immediately.
     */
    private void removeCaptureSurface() {
        if (imageReaderForCapture != null) {
            if (captureBuilder != null) {
                captureBuilder.removeTarget(imageReaderForCapture.getSurface());
            }
            Log.d(LOG_TAG_CAMERA_SERVICE, "release capture surface: " + Integer.toHexString(imageReaderForCapture.getSurface().hashCode()));
            surfaces.remove(imageReaderForCapture.getSurface());
            imageReaderForCapture.setOnImageAvailableListener(null, null);
            BaseFlow.getCaptureCallbackHandler().removeCallbacksAndMessages(null);
            captureCallbackDone.close();
            BaseFlow.getCaptureCallbackHandler().post(new Runnable() {
                @Override
                public void run() {
                    captureCallbackDone.open();
                }
            });
            captureCallbackDone.block();
            imageReaderForCapture.close();
            imageReaderForCapture = null;
        }
    }

    /**
     * Stops the repeating request first, so no new frames reach the reader. It then detaches the
     * reader from both builders and the surface list and drains the image callback handler with
     * the same marker pattern. The reader is queued instead of closed, so it stays valid until the
     * next session or close. Returns whether a reader existed.
     */
    private boolean removeImageReaderForPreview() {
        if (imageReaderForPreview != null) {
            stopRepeating();
            if (previewBuilder != null) {
                previewBuilder.removeTarget(imageReaderForPreview.getSurface());
            }

            if (captureBuilder != null) {
                captureBuilder.removeTarget(imageReaderForPreview.getSurface());
            }

            surfaces.remove(imageReaderForPreview.getSurface());
            imageReaderForPreview.setOnImageAvailableListener(null, null);
            BaseFlow.getImageCallbackHandler().removeCallbacksAndMessages(null);

            previewCallbackDone.close();
            BaseFlow.getImageCallbackHandler().post(new Runnable() {
                @Override
                public void run() {
                    previewCallbackDone.open();
                }
            });
            previewCallbackDone.block();
            imageReadersToClose.add(imageReaderForPreview);
            imageReaderForPreview = null;

            return true;
        }

        return false;
    }

    private void removePreviewSurface() {
        if (previewSurface != null) {
            if (previewBuilder != null) {
                previewBuilder.removeTarget(previewSurface);
            }

            if (captureBuilder != null) {
                captureBuilder.removeTarget(previewSurface);
            }
            surfaces.remove(previewSurface);
            surfacesToRelease.add(previewSurface);
            previewSurface = null;
        }
    }

    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraDeviceThread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * quitSafely still runs messages that are already due before the looper stops, and join waits
     * for them. The handler fields are cleared only when join is not interrupted.
     */
    private void stopBackgroundThread() {
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only acts when a preview reader callback is registered. It then swaps in a YUV_420_888
     * reader at the current previewSize holding up to 3 images, and gives it to the callback so
     * the consumer always has the reader that matches the preview.
     */
    private void updateImageReaderForPreview() {
        if (previewImageReaderCallback != null) {
            removeImageReaderForPreview();

            imageReaderForPreview = ImageReader.newInstance(previewSize.getWidth(),previewSize.getHeight(),
                    ImageFormat.YUV_420_888, 3);
            Log.d(LOG_TAG_CAMERA_SERVICE, "update preview image reader surface: " + Integer.toHexString(
                    imageReaderForPreview.getSurface().hashCode()));
            previewImageReaderCallback.onChanged(imageReaderForPreview);
            surfaces.add(imageReaderForPreview.getSurface());
            hasSurfacesChanged = true;
        }
    }

    /**
     * Discards in-flight and repeating captures of the current session. A CameraAccessException is
     * only logged, so callers go on as if the abort worked.
     */
    @Override
    public void abortCaptures() {
        Log.d(LOG_TAG_CAMERA_SERVICE, "abortCaptures");
        if (captureSession == null) {
            Log.w(LOG_TAG_CAMERA_SERVICE, "abortCaptures  captureSession == null");
            return;
        }
        try {
            captureSession.abortCaptures();
        } catch (CameraAccessException e) {
            Log.d(LOG_TAG_CAMERA_SERVICE, "CaptureSession abortCaptures failed.\n" + e.getMessage());
        }
    }

    @Override
    public void acquirePreviewImageReader(final ImageReaderCallback callback) {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.begin(LOG_TAG_CAMERA_SERVICE, "do acquirePreviewImageReader");
                if (imageReaderForPreview == null && previewSize != null) {
                    imageReaderForPreview = ImageReader.newInstance(previewSize.getWidth(),
                            previewSize.getHeight(), ImageFormat.YUV_420_888, 3);
                    Log.d(LOG_TAG_CAMERA_SERVICE, "create inner image reader for preview: " +
                            Integer.toHexString(imageReaderForPreview.getSurface().hashCode()));
                    surfaces.add(imageReaderForPreview.getSurface());
                    hasSurfacesChanged = true;
                }
                if (imageReaderForPreview != null) {
                    callback.onChanged(imageReaderForPreview);
                }
                previewImageReaderCallback = callback;
                Log.end(LOG_TAG_CAMERA_SERVICE, "do acquirePreviewImageReader");
            }
        });
    }

    @Override
    public void addSurfaceStateCallback(SurfaceStateCallback callback) {
        if (callback == null) {
            return;
        }
        if (surfaceStateCallback.contains(callback)) {
            return;
        }
        surfaceStateCallback.add(callback);
    }

    @Override
    public void addSurfaces(final List<Surface> surfacesToAdd) {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG_CAMERA_SERVICE, "[session] addSurfaces surfacesToAdd = " + surfacesToAdd);
                surfaces.addAll(surfacesToAdd);
                hasSurfacesChanged = true;
            }
        });
    }

    @Override
    public void addSurfaces(final List<Surface> surfacesToAdd, boolean isTryToClear) {
        if (isTryToClear) {
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG_CAMERA_SERVICE, "[session] addSurfaces surfacesToAdd = " + surfacesToAdd);
                    surfaces.clear();
                    surfaces.add(previewSurface);
                    surfaces.addAll(surfacesToAdd);
                    hasSurfacesChanged = true;
                }
            });
        } else {
            addSurfaces(surfacesToAdd);
        }
    }

    @Override
    public void applySurfacesChange(final boolean needCreateSession, final CameraCaptureSession.StateCallback callback, final boolean isConstrainedHighSpeedVideo) {
        Log.begin(LOG_TAG_CAMERA_SERVICE, "applySurfacesChange");
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.begin(LOG_TAG_CAMERA_SERVICE, "do applySurfacesChange");
                if (!needCreateSession) {
                    Log.d(LOG_TAG_CAMERA_SERVICE, "don't create session");
                    if (!noCreateSessionCallbacks.contains(callback)) {
                        noCreateSessionCallbacks.add(callback);
                    }
                    if (callback instanceof BaseFlow.StateCallback) {
                        ((BaseFlow.StateCallback) callback).onCanceled();
                    }
                    Log.end(LOG_TAG_CAMERA_SERVICE, "do applySurfacesChange");
                    return;
                }
                Log.d(LOG_TAG_CAMERA_SERVICE, "[session] applySurfacesChange needInitPreview=" + needInitPreview + " hasSurfacesChanged=" + hasSurfacesChanged);
                // The caller is told onCanceled here, yet doCallback is kept, and
                // onSurfaceAvailable later calls createSession with it, always as a normal
                // session.
                if (needInitPreview) {
                    doCallback = callback;
                    needDoCallback = true;
                    if (callback instanceof BaseFlow.StateCallback) {
                        ((BaseFlow.StateCallback) callback).onCanceled();
                    }
                    Log.end(LOG_TAG_CAMERA_SERVICE, "do applySurfacesChange");
                    return;
                }
                // forceCreateSession is consumed here even when the session creation itself ends
                // up deferred.
                if (hasSurfacesChanged || forceCreateSession) {
                    forceCreateSession = false;
                    doCallback = callback;
                    if (previewSurface != null) {
                        createSession(callback, isConstrainedHighSpeedVideo);
                        needDoCallback = false;
                    } else {
                        // Nothing to show the preview in yet, so onSurfaceAvailable creates the
                        // session with doCallback.
                        needDoCallback = true;
                    }
                } else {
                    if (captureSession != null) {
                        // No session change is needed, so the builders are retargeted, and the
                        // caller and every parked callback get the existing session.
                        applyTargets();
                        callback.onConfigured(captureSession);
                        for (CameraCaptureSession.StateCallback noCreateSessionCallback :
                                noCreateSessionCallbacks) {
                            noCreateSessionCallback.onConfigured(captureSession);
                        }
                        noCreateSessionCallbacks.clear();
                    } else {
                        // No session exists yet, so the callback waits for the next configured or
                        // failed session.
                        if (!noCreateSessionCallbacks.contains(callback)) {
                            noCreateSessionCallbacks.add(callback);
                        }
                    }
                    needDoCallback = false;
                }
                Log.end(LOG_TAG_CAMERA_SERVICE, "do applySurfacesChange");
            }
        });
        Log.end(LOG_TAG_CAMERA_SERVICE, "applySurfacesChange");
    }

    @Override
    public int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback listener) {
        if (captureSession == null) {
            Log.w(LOG_TAG_CAMERA_SERVICE, "capture  captureSession == null");
            return -1;
        }
        try {
            if (captureSession instanceof CameraConstrainedHighSpeedCaptureSession) {
                List<CaptureRequest> requests = createHighSpeedRequestList(request);
                return captureSession.captureBurst(requests, listener, backgroundHandler);
            } else {
                return captureSession.capture(request, listener, backgroundHandler);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG_CAMERA_SERVICE, "CaptureSession capture failed.\n" + e.getMessage());
        }

        return -1;
    }

    @Override
    public int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback listener) {
        if (captureSession == null) {
            Log.w(LOG_TAG_CAMERA_SERVICE, "captureBurst  captureSession == null");
            return -1;
        }
        try {
            return captureSession.captureBurst(requests, listener, backgroundHandler);
        } catch (Exception e) {
            Log.e(LOG_TAG_CAMERA_SERVICE, "CaptureSession captureBurst failed.\n" + e.getMessage());
        }

        return -1;
    }

    @Override
    public void closeCamera(ConditionVariable singleFrameDone) {
        Log.begin(LOG_TAG_CAMERA_SERVICE, "closeCamera");
        if (backgroundHandler == null) {
            Log.d(LOG_TAG_CAMERA_SERVICE, "closeCamera, backgroundHandler == null");
            Log.end(LOG_TAG_CAMERA_SERVICE, "closeCamera");
            return;
        }
        if (Thread.currentThread() != backgroundHandler.getLooper().getThread()) {
            waitOpenCameraDone.block();
            ((CameraDeviceService.CameraDeviceCallback) cameraDeviceService).onCloseCamera();
            final ConditionVariable condition =
                    singleFrameDone != null ? singleFrameDone : new ConditionVariable();
            condition.close();
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    doCloseCamera(true);
                    condition.open();
                }
            });
            if (singleFrameDone == null) {
                condition.block();
            }
        } else {
            doCloseCamera(false);
        }
        Log.end(LOG_TAG_CAMERA_SERVICE, "closeCamera");
    }

    @Override
    public List<CaptureRequest> createHighSpeedRequestList(CaptureRequest request) throws CameraAccessException {
        Log.i(LOG_TAG_CAMERA_SERVICE, "captureSession createHighSpeedRequestList");
        if (captureSession == null) {
            Log.w(LOG_TAG_CAMERA_SERVICE, "createHighSpeedRequestList  captureSession == null");
            return null;
        }
        return ((CameraConstrainedHighSpeedCaptureSession) captureSession).createHighSpeedRequestList(request);
    }

    /**
     * Skips when a device is already open. waitOpenCameraDone is closed before the asynchronous
     * open starts, so closeCamera waits until onOpened, onDisconnected, onError or the failure
     * hook reopens it.
     */
    void doOpenCamera(final String cameraId) {
        Log.begin(LOG_TAG_CAMERA_SERVICE, "doOpenCamera " + cameraId + ", isCameraOpened = " + isCameraOpened);
        if (isCameraOpened) {
            Log.end(LOG_TAG_CAMERA_SERVICE, "doOpenCamera");
            return;
        }

        cameraStateCallback.onCameraOpenStart();

        TempCameraPerformanceRadar.reportPerformanceRadar("JLID_CAMERA_OPENCAMERA_BEGIN", "JLID_CAMERA_OPENCAMERA_BEGIN");
        waitOpenCameraDone.close();

        cameraRetryOpener.openCamera(cameraId, initRequestAfterOpened, backgroundHandler, new OpenCallback() {
            @Override
            public void onFailure(final Exception exception) {
                onException(exception, exception.getMessage(), true);
                isCameraOpened = false;
                waitOpenCameraDone.open();
            }
        });

        Log.end(LOG_TAG_CAMERA_SERVICE, "doOpenCamera");
    }

    @Override
    public void forceCreateSession() {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG_CAMERA_SERVICE, "forceCreateSession");
                forceCreateSession = true;
            }
        });
    }

    @Override
    public SilentCameraCharacteristics getCameraCharacteristics() {
        return characteristics;
    }

    /**
     * Returns the live list, so callers see and share the same instance.
     */
    public List<String> getCameraIds() {
        return cameraIds;
    }

    @Override
    public ImageReader getCaptureImageReader() {
        return imageReaderForCapture;
    }

    @Override
    public ImageReader getPreviewImageReader() {
        return imageReaderForPreview;
    }

    @Override
    public Surface getPreviewSurface() {
        return previewSurface;
    }

    @Override
    public CaptureRequestBuilder initCaptureRequest(int templateType) {
        try {
            captureBuilder = new CaptureRequestBuilder(
                    cameraDevice.createCaptureRequest(templateType));
            DefaultExtendParameters.applyToBuilder(characteristics, captureBuilder);
            Log.d(LOG_TAG_CAMERA_SERVICE, "create capture request: " +
                    Integer.toHexString(captureBuilder.hashCode()) + " template: " +
                    templateType);
        } catch (Exception e) {
            Log.w(LOG_TAG_CAMERA_SERVICE, "create capture request failed with template: " +
                    templateType + " exception: " + e.getMessage());
            return null;
        }
        captureBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        return captureBuilder;
    }

    @Override
    public CaptureRequestBuilder initPreviewRequest(int templateType) {
        try {
            previewBuilder = new CaptureRequestBuilder(
                    cameraDevice.createCaptureRequest(templateType));
            DefaultExtendParameters.applyToBuilder(characteristics, previewBuilder);
            Log.d(LOG_TAG_CAMERA_SERVICE, "create preview request: " +
                    Integer.toHexString(previewBuilder.hashCode()) + " template: " +
                    templateType);
            previewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        } catch (Exception e) {
            onException(e, "Init preview request error.\n" + e.getMessage(), false);
            return null;
        }
        return previewBuilder;
    }

    @Override
    public boolean isSurfaceFirstAvailable() {
        return isSurfaceFirstAvailable;
    }

    @Override
    public void onDestroy() {
        stopBackgroundThread();
    }

    @Override
    public void onSurfaceAvailable(final Object surface) {
        isSurfaceFirstAvailable = true;
        Log.begin(LOG_TAG_CAMERA_SERVICE, "onSurfaceAvailable");
        if (backgroundHandler == null) {
            Log.e(LOG_TAG_CAMERA_SERVICE, "onSurfaceAvailable backgroundHandler == null  , return");
            Log.end(LOG_TAG_CAMERA_SERVICE, "onSurfaceAvailable");
            return;
        }
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.begin(LOG_TAG_CAMERA_SERVICE, "do onSurfaceAvailable");
                previewSurfaceHolder = surface;
                if (needInitPreview) {
                    initPreviewSurface();
                    needInitPreview = false;
                }
                if (needDoCallback) {
                    createSession(doCallback, false);
                    needDoCallback = false;
                }
                Log.end(LOG_TAG_CAMERA_SERVICE, "do onSurfaceAvailable");
            }
        });
        Log.end(LOG_TAG_CAMERA_SERVICE, "onSurfaceAvailable");
    }

    @Override
    public void onSurfaceChanged(int newWidth, int newHeight) {
        Log.begin(LOG_TAG_CAMERA_SERVICE, "onSurfaceChanged");
        Log.i(LOG_TAG_CAMERA_SERVICE, "Surface Changed to: " + newWidth + "x" + newHeight);
        synchronized (sizeLock) {
            currentHeight = newHeight;
            currentWidth = newWidth;
        }
        surfaceChangedDone.open();
        Log.end(LOG_TAG_CAMERA_SERVICE, "onSurfaceChanged");
    }

    @Override
    public void onSurfaceDestroyed() {
        Log.begin(LOG_TAG_CAMERA_SERVICE, "onSurfaceDestroyed");
        if (backgroundHandler == null) {
            Log.e(LOG_TAG_CAMERA_SERVICE, "onSurfaceDestroyed backgroundHandler == null, return");
            Log.end(LOG_TAG_CAMERA_SERVICE, "onSurfaceDestroyed");
            return;
        }
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                previewSurfaceHolder = null;
                removePreviewSurface();
                needInitPreview = previewSize != null;
                isSurfaceFirstAvailable = false;
            }
        });
        Log.end(LOG_TAG_CAMERA_SERVICE, "onSurfaceDestroyed");
    }

    @Override
    public void onSurfaceUpdated() {
        for (SurfaceStateCallback callback : surfaceStateCallback) {
            callback.onSurfaceUpdated();
        }
    }

    @Override
    public boolean openCamera() {
        Log.begin(LOG_TAG_CAMERA_SERVICE, "openCamera");
        List<String> cameraIds = getCameraIds();
        if (cameraIds.size() > 0) {
            openCamera(PreferencesUtil.readPersistCameraId(ActivityUtil.getCameraEntryType
                    ((Activity) context), cameraIds.get(0)));
            return true;
        }
        Log.end(LOG_TAG_CAMERA_SERVICE, "openCamera");
        return false;
    }

    @Override
    public boolean prepareCamera() {
        List<String> cameraIds = getCameraIds();
        if (cameraIds.size() > 0) {
            return prepareCamera(PreferencesUtil.readPersistCameraId(ActivityUtil.getCameraEntryType
                    ((Activity) context), cameraIds.get(0)));
        }
        Log.e(LOG_TAG_CAMERA_SERVICE, "prepareCamera cameraIds empty");
        return false;
    }

    /**
     * Otto producer that gives new subscribers the current state. Returning null means no event,
     * so characteristics are only produced while a device is open.
     */
    @Produce
    public CameraCharacteristicsChanged produceCameraCharacteristicsChanged() {
        if (characteristics == null || cameraDevice == null) {
            return null;
        }
        return new CameraCharacteristicsChanged(characteristics);
    }

    /**
     * Reports whether a configured session exists right now.
     */
    @Produce
    public CameraServiceAvailable produceCameraServiceAvailable() {
        boolean available = captureSession != null;
        return new CameraServiceAvailable(available);
    }

    @Produce
    public PreviewSizeChanged producePreviewSizeChanged() {
        if (previewSize == null) {
            return null;
        }
        return new PreviewSizeChanged(previewSize);
    }

    @Override
    public void removeImageReaders(final List<ImageReader> imageReadersToRemove) {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG_CAMERA_SERVICE, "[session] removeImageReaders imageReaderToRemove = " + imageReadersToRemove);
                for (ImageReader imageReader : imageReadersToRemove) {
                    surfaces.remove(imageReader.getSurface());
                }
                hasSurfacesChanged = true;
                imageReadersToClose.addAll(imageReadersToRemove);
            }
        });
    }

    @Override
    public void removePreviewImageReader() {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.begin(LOG_TAG_CAMERA_SERVICE, "removePreviewImageReader");
                if (removeImageReaderForPreview()) {
                    hasSurfacesChanged = true;
                }
                previewImageReaderCallback = null;
                Log.end(LOG_TAG_CAMERA_SERVICE, "removePreviewImageReader");
            }
        });
    }

    @Override
    public void removeSurfaceStateCallback(SurfaceStateCallback callback) {
        if (callback == null) {
            return;
        }
        if (!surfaceStateCallback.contains(callback)) {
            return;
        }
        surfaceStateCallback.remove(callback);
    }

    @Override
    public void removeSurfaces(final List<Surface> surfacesToRemove) {
        if (backgroundHandler == null) {
            Log.e(LOG_TAG_CAMERA_SERVICE, "removeSurfaces: backgroundHandler is null");
            return;
        }
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG_CAMERA_SERVICE, "[session] removeSurfaces surfacesToRemove = " + surfacesToRemove);
                surfaces.removeAll(surfacesToRemove);
                hasSurfacesChanged = true;
                surfacesToRelease.addAll(surfacesToRemove);
            }
        });
    }

    @Override
    public void setCaptureSize(final Size size, final int imageFormat) {
        Log.begin(LOG_TAG_CAMERA_SERVICE, "setCaptureSize " + size);
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.begin(LOG_TAG_CAMERA_SERVICE, "do setCaptureSize");
                if (size == null) {
                    if (imageReaderForCapture != null) {
                        hasSurfacesChanged = true;
                    }
                    removeCaptureSurface();
                    captureSize = size;
                    Log.end(LOG_TAG_CAMERA_SERVICE, "do setCaptureSize remove capture surface");
                    return;
                }
                if (captureSize != null && size.equals(captureSize) &&
                        imageReaderForCapture != null && captureImageFormat == imageFormat) {
                    Log.end(LOG_TAG_CAMERA_SERVICE, "do setCaptureSize no change");
                    return;
                }
                captureSize = size;
                initCaptureSurface(imageFormat);
                Log.end(LOG_TAG_CAMERA_SERVICE, "do setCaptureSize");
            }
        });
        Log.end(LOG_TAG_CAMERA_SERVICE, "setCaptureSize");
    }

    @Override
    public void setPreviewSize(final Size size) {
        Log.begin(LOG_TAG_CAMERA_SERVICE, "setPreviewSize " + size);
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.begin(LOG_TAG_CAMERA_SERVICE, "do setPreviewSize");
                if (previewSize != null && size.equals(previewSize) &&
                        previewSurface != null) {
                    Log.end(LOG_TAG_CAMERA_SERVICE, "do setPreviewSize no change");
                    return;
                }
                previewSize = size;
                if (previewSurfaceHolder != null) {
                    initPreviewSurface();
                } else {
                    needInitPreview = true;
                }
                Log.end(LOG_TAG_CAMERA_SERVICE, "do setPreviewSize");
            }
        });
        Log.end(LOG_TAG_CAMERA_SERVICE, "setPreviewSize");
    }

    @Override
    public void setRealCaptureSize(final int[] realCaptureSize) {
        Log.d(LOG_TAG_CAMERA_SERVICE, "setRealCaptureSize " + Arrays.toString(realCaptureSize));
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (Arrays.equals(CameraServiceInternal.this.realCaptureSize, realCaptureSize)) {
                    return;
                }
                Log.d(LOG_TAG_CAMERA_SERVICE, "do setRealCaptureSize " + Arrays.toString(realCaptureSize));
                CameraServiceInternal.this.realCaptureSize = realCaptureSize;
                hasSurfacesChanged = true;
            }
        });
    }

    @Override
    public int setRepeatingBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback listener) {
        if (captureSession == null) {
            Log.w(LOG_TAG_CAMERA_SERVICE, "setRepeatingBurst  captureSession == null");
            return -1;
        }
        try {
            return captureSession.setRepeatingBurst(requests, listener, backgroundHandler);
        } catch (Exception e) {
            Log.e(LOG_TAG_CAMERA_SERVICE, "CaptureSession setRepeatingBurst failed.\n" + e.getMessage());
        }

        return -1;
    }

    @Override
    public int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener) {
        try {
            TempCameraPerformanceRadar.reportPerformanceRadar("JLID_CAMERA_STARTPREVIEW_BEGIN",
                    "JLID_CAMERA_STARTPREVIEW_BEGIN");
            if (captureSession == null) {
                return -1;
            }
            Collection<Surface> targetSurfaces = (Collection<Surface>) getTargets.invoke(request);
            if (targetSurfaces == null) {
                return -1;
            }
            if (targetSurfaces.size() == 0) {
                return -1;
            }
            return captureSession.setRepeatingRequest(request, listener, backgroundHandler);
        } catch (Exception e) {
            Log.e(LOG_TAG_CAMERA_SERVICE, "[schedule] CaptureSession setRepeatingRequest failed.\n" + e.getMessage());
        }
        return -1;
    }

    @Override
    public void stopRepeating() {
        if (captureSession == null) {
            Log.w(LOG_TAG_CAMERA_SERVICE, "stopRepeating  captureSession == null");
            return;
        }
        try {
            Log.begin(LOG_TAG_CAMERA_SERVICE, "stopRepeating");
            captureSession.stopRepeating();
            Log.end(LOG_TAG_CAMERA_SERVICE, "stopRepeating");
        } catch (Exception e) {
            Log.d(LOG_TAG_CAMERA_SERVICE, "CaptureSession stopRepeating failed.\n" + e.getMessage());
        }
    }

    @Override
    public boolean switchCamera() {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG_CAMERA_SERVICE, "switchCamera");
                long startTime = System.currentTimeMillis();

                String currentCameraId = "0";
                if (cameraDevice != null) {
                    currentCameraId = cameraDevice.getId();
                }
                closeCamera(null);

                boolean found = false;
                String nextCameraId = null;
                List<String> availableCameraIds = getCameraIds();

                // pick the id that follows the current one, falling back to the first id
                for (String cameraId : availableCameraIds) {
                    if (cameraId.equalsIgnoreCase(currentCameraId)) {
                        found = true;
                    } else if (found) {
                        nextCameraId = cameraId;
                        break;
                    }
                }

                if (nextCameraId != null) {
                    openCamera(nextCameraId);
                } else {
                    String firstCameraId = availableCameraIds.get(0);
                    openCamera(firstCameraId);
                }

                long switchTime = System.currentTimeMillis() - startTime;
                if (switchTime > 1500) {
                    // The timing report parses the current id as an integer, so this path needs
                    // numeric camera ids.
                    CameraBusinessMonitor.reportSwitchCameraTimeoutEvent(Integer.parseInt(currentCameraId), "switch camera costs " + switchTime + " ms");
                }
            }
        });
        return true;
    }

    /**
     * Rejects non-positive arguments and succeeds at once when the size already matches. Otherwise
     * it waits repeatedly for onSurfaceChanged and subtracts the time each wait took. Example:
     * with 1000 ms, a non-matching report after 300 ms leaves 700 ms for the next wait, and
     * silence until the deadline returns false.
     */
    public boolean waitForSurfaceSizeChanged(final int timeoutMs, final int expectWidth, final int expectHeight) {
        Log.begin(LOG_TAG_CAMERA_SERVICE, "waitForSurfaceSizeChanged");
        if (timeoutMs <= 0 || expectWidth <= 0 || expectHeight <= 0) {
            Log.end(LOG_TAG_CAMERA_SERVICE, "waitForSurfaceSizeChanged IllegalArgumentException");
            throw new IllegalArgumentException(String.format("timeout(%d), expectWidth(%d), and expectHeight(%d)" +
                    " should all be positive numbers", timeoutMs, expectWidth, expectHeight));
        }
        boolean result = false;
        int timeLeft = timeoutMs;

        synchronized (sizeLock) {
            if (expectWidth == currentWidth && expectHeight == currentHeight) {
                Log.end(LOG_TAG_CAMERA_SERVICE, "waitForSurfaceSizeChanged success without wait");
                return true;
            }
        }

        while (!result && timeLeft > 0) {
            long start = SystemClock.elapsedRealtime();

            if (!surfaceChangedDone.block(timeLeft)) {
                Log.e(LOG_TAG_CAMERA_SERVICE, "Wait for surface change timed out after " + timeoutMs + " ms");
                Log.end(LOG_TAG_CAMERA_SERVICE, "waitForSurfaceSizeChanged time out");
                return result;
            }
            // Closed after every wake-up, so the next iteration blocks until a newer size report
            // arrives.
            surfaceChangedDone.close();
            synchronized (sizeLock) {
                if (currentWidth == expectWidth && currentHeight == expectHeight) {
                    result = true;
                }
            }
            timeLeft -= (SystemClock.elapsedRealtime() - start);
        }
        Log.end(LOG_TAG_CAMERA_SERVICE, "waitForSurfaceSizeChanged " + (result ? "success" : "no expected surface"));
        return result;
    }

    /**
     * Wraps the caller's session callback and also settles the parked noCreateSession callbacks
     * with the same outcome. Only a session whose request is still the latest one is kept.
     */
    private class SessionCallback extends CameraCaptureSession.StateCallback {
        CameraCaptureSession.StateCallback callback;

        SessionCallback(CameraCaptureSession.StateCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onActive(CameraCaptureSession session) {
            Log.d(LOG_TAG_CAMERA_SERVICE, "[schedule] session onActive");
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // Marks the service unavailable, drops any stored session, and fails the caller and
            // every parked callback before emptying the parked list.
            Log.e(LOG_TAG_CAMERA_SERVICE, "[schedule] session config failed");
            bus.post(new CameraServiceAvailable(false));
            captureSession = null;
            callback.onConfigureFailed(session);
            for (CameraCaptureSession.StateCallback noCreateSessionCallback : noCreateSessionCallbacks) {
                noCreateSessionCallback.onConfigureFailed(session);
            }
            noCreateSessionCallbacks.clear();
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            CameraPerformanceRadar.reportCameraCreateCaptureSessionEnd();
            Log.begin(LOG_TAG_CAMERA_SERVICE, "CaptureSession.onConfigured");
            // A newer applySurfacesChange may have replaced doCallback while this session was
            // configuring; in that case the session is treated as failed.
            if (callback.equals(doCallback)) {
                Log.d(LOG_TAG_CAMERA_SERVICE, "session config success");
                // Targets are applied and the session stored before any callback runs, so
                // callbacks can start requests right away with builders that already point at the
                // session's surfaces.
                applyTargets();
                captureSession = session;
                cameraStateCallback.onSessionConfiged();
                callback.onConfigured(session);
                for (CameraCaptureSession.StateCallback noCreateSessionCallback : noCreateSessionCallbacks) {
                    noCreateSessionCallback.onConfigured(session);
                }
                noCreateSessionCallbacks.clear();
                bus.post(new CameraServiceAvailable(true));
            } else {
                onConfigureFailed(session);
            }
            Log.end(LOG_TAG_CAMERA_SERVICE, "CaptureSession.onConfigured");
        }

        @Override
        public void onReady(CameraCaptureSession session) {
            Log.d(LOG_TAG_CAMERA_SERVICE, "[schedule] session onReady");
        }

        @Override
        public void onSurfacePrepared(CameraCaptureSession session, Surface surface) {
            // Forwarded to the wrapped callback only, without touching the parked callbacks.
            callback.onSurfacePrepared(session, surface);
        }
    }

    /**
     * Device lifecycle handler. onOpened marks the camera open and builds the capture reader when
     * a capture size is known, and the preview surface when both size and holder are known. It
     * then posts the characteristics and releases closeCamera waiters. Disconnect and error reset
     * the device state, notify the error listener and release waiters too, while onClosed only
     * resets the state.
     */
    private final CameraDevice.StateCallback initRequestAfterOpened = new CameraDevice.StateCallback() {
        @Override
        public void onClosed(CameraDevice camera) {
            Log.d(LOG_TAG_CAMERA_SERVICE, "CameraDevice onClosed");
            cameraStateCallback.onCameraClosed();
            cameraDevice = null;
            captureSession = null;
            isCameraOpened = false;
            super.onClosed(camera);
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.e(LOG_TAG_CAMERA_SERVICE, "CameraDevice onDisconnected");
            cameraStateCallback.onCameraClosed();
            cameraDevice = null;
            captureSession = null;
            isCameraOpened = false;
            cameraErrorListener.onDisconnected();
            waitOpenCameraDone.open();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(LOG_TAG_CAMERA_SERVICE, "CameraDevice onError: " + error);
            cameraStateCallback.onCameraClosed();
            cameraDevice = null;
            captureSession = null;
            isCameraOpened = false;
            cameraErrorListener.onError(error);
            waitOpenCameraDone.open();
        }

        @Override
        public void onOpened(CameraDevice camera) {
            Log.begin(LOG_TAG_CAMERA_SERVICE, "[schedule] CameraOnOpened");
            TempCameraPerformanceRadar.reportPerformanceRadar("JLID_CAMERA_OPENCAMERA_END"
                    , "JLID_CAMERA_OPENCAMERA_END");
            isCameraOpened = true;
            cameraStateCallback.onCameraOpened();
            cameraDevice = camera;
            if (captureSize != null) {
                // Always builds the capture reader as JPEG, whatever format setCaptureSize last
                // used. captureImageFormat is updated to match.
                initCaptureSurface(ImageFormat.JPEG);
            }
            if (previewSize != null && previewSurfaceHolder != null) {
                initPreviewSurface();
            }
            bus.post(new CameraCharacteristicsChanged(characteristics));
            waitOpenCameraDone.open();
            Log.end(LOG_TAG_CAMERA_SERVICE, "[schedule] CameraOnOpened");
        }
    };
}
