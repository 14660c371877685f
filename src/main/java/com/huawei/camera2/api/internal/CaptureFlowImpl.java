/*
 * Runs one still capture at a time, with optional RAW frame streaming, on top of a camera service.
 * capture() checks that a capture may start, fills captureParameter and runs the pre-capture
 * handlers. When those handlers finish, onPreCaptureHandlersFinished calls doCapture, which hooks
 * the JPEG reader listener and submits the request with captureCallback. That callback forwards
 * session events and stores the TotalCaptureResult, which the image listener later hands to the
 * process callbacks on the UI thread before post-capture handling starts. isInCaptureProcessing is
 * set when a capture starts and cleared on failure, on cancel or when the image arrives, so
 * captures cannot overlap. A one-permit semaphore keeps RAW reader configuration, RAW image
 * delivery and reader closing from running at the same time.
 */
package com.huawei.camera2.api.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.CaptureImage;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.postprocess.PostCamera2;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2ex.CaptureRequestEx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * This class will manage capture flow.
 */
public class CaptureFlowImpl extends BaseFlow {
    private static final String TAG = "osgi NCAM_" + CaptureFlowImpl.class.getSimpleName();
    /**
     * Single permit guarding imageReaderForRaw: it is held from the addImageReader call until a
     * state callback fires, for each RAW image delivery, and while the reader is closed.
     */
    private Semaphore semaphore = new Semaphore(1);
    /**
     * Static, so every instance shares one RAW thread; getRawHandler creates it lazily under the
     * class lock.
     */
    private static HandlerThread backgroundThread = null;
    private static Handler backgroundHandler = null;
    /**
     * Null until the first RAW handler is added on a RAW-capable camera; one reader then serves
     * every registered RAW handler.
     */
    private ImageReader imageReaderForRaw;
    /**
     * Installed on the service's capture reader by doCapture before each capture request is sent.
     */
    protected ImageReader.OnImageAvailableListener imageAvailableListener;
    private ImageReader.OnImageAvailableListener rawImageAvailableListener;
    /**
     * Duplicates are rejected on add; once the list becomes empty, the RAW reader is removed from
     * the session and closed.
     */
    private List<Mode.CaptureFlow.RawDataPostProcessHandler> rawDataPostProcessHandlers = new ArrayList<>();
    private Context context;
    /**
     * True from capture() until the image arrives, the capture fails or the pre-capture handlers
     * cancel; isCaptureAvailable refuses new captures while it is set.
     */
    protected boolean isInCaptureProcessing;
    protected CameraCaptureSession.CaptureCallback captureCallback;

    public CaptureFlowImpl(Context context, CameraService cameraService) {
        super();
        // Completion is reported with captureParameter and the totalCaptureResult that
        // captureCallback stored; context must be an Activity for the cast to succeed.
        this.imageAvailableListener = new ImageReader.OnImageAvailableListener() {

            @Override
            public void onImageAvailable(ImageReader reader) {
                Log.begin(TAG, "onImageAvailable");
                // The flag is cleared only inside this UI runnable, so a new capture is refused
                // until the runnable has run.
                ActivityUtil.runOnUiThread((Activity) CaptureFlowImpl.this.context, new Runnable() {
                    @Override
                    public void run() {
                        for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
                            callback.onCaptureProcessCompleted(captureParameter, totalCaptureResult);
                        }
                        Log.d(TAG, "[schedule] onCaptureProcessCompleted");
                        isInCaptureProcessing = false;
                    }
                });
                handlePostCapture(reader);
                Log.end(TAG, "onImageAvailable");
            }

        };
        this.rawImageAvailableListener = new ImageReader.OnImageAvailableListener() {

            @Override
            public void onImageAvailable(ImageReader reader) {
                Log.begin(TAG, "rawImageAvailableListener onImageAvailable");
                try {
                    // Holding the permit stops closeRawImageReader from closing the reader
                    // mid-delivery; the early return for a null image still passes through the
                    // outer finally.
                    semaphore.acquire();
                    Image image = reader.acquireNextImage();
                    if (image == null) {
                        return;
                    }
                    try {
                        for (Mode.CaptureFlow.RawDataPostProcessHandler rawDataProcessHandler : rawDataPostProcessHandlers) {
                            // Only plane 0 is read because RAW_SENSOR images have a single plane;
                            // each handler receives its own unbuilt CaptureImage builder.
                            Image.Plane[] planes = image.getPlanes();
                            rawDataProcessHandler.handle(CaptureImage.builder()
                                    .data(CameraUtil.getDataFromImage(image))
                                    .width(image.getWidth())
                                    .height(image.getHeight())
                                    .pixelStride(planes[0].getPixelStride())
                                    .rowStride(planes[0].getRowStride()));
                        }
                    } finally {
                        // Closing after all handlers returns the buffer to the reader, whose queue
                        // holds at most five images.
                        image.close();
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "rawImageAvailableListener InterruptedException:" + e.getMessage());
                } finally {
                    semaphore.release();
                }
                Log.end(TAG, "rawImageAvailableListener onImageAvailable");
            }
        };
        // Relays every session event to the registered captureCallbacks, and also drives the
        // capture-process state.
        this.captureCallback = new CameraCaptureSession.CaptureCallback() {

            @Override
            public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                            CaptureResult partialResult) {
                super.onCaptureProgressed(session, request, partialResult);
                for (CameraCaptureSession.CaptureCallback callback : captureCallbacks) {
                    callback.onCaptureProgressed(session, request, partialResult);
                }
                Log.d(TAG, "onCaptureProgressed");
            }

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                           TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                // Stored before the fan-out so that the image listener can pass this result to
                // onCaptureProcessCompleted.
                totalCaptureResult = result;
                for (CameraCaptureSession.CaptureCallback callback : captureCallbacks) {
                    callback.onCaptureCompleted(session, request, result);
                }
                Log.d(TAG, "[schedule] onCaptureCompleted");
                Log.dmem(TAG, "onCaptureCompleted");
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureFailure failure) {
                super.onCaptureFailed(session, request, failure);
                for (CameraCaptureSession.CaptureCallback callback : captureCallbacks) {
                    callback.onCaptureFailed(session, request, failure);
                }
                for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
                    // Converts the framework failure into the plugin's CaptureFailure, keeping
                    // only the reason code.
                    callback.onCaptureProcessFailed(new com.huawei.camera2.api.plugin.core.CaptureFailure(failure.getReason()));
                }
                Log.d(TAG, "[schedule] onCaptureFailed");
                // Clearing the flag here lets a new capture start even though no image will
                // arrive.
                isInCaptureProcessing = false;
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId,
                                                   long frameNumber) {
                super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
                for (CameraCaptureSession.CaptureCallback callback : captureCallbacks) {
                    callback.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
                }
                Log.d(TAG, "onCaptureSequenceCompleted");
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                super.onCaptureSequenceAborted(session, sequenceId);
                for (CameraCaptureSession.CaptureCallback callback : captureCallbacks) {
                    callback.onCaptureSequenceAborted(session, sequenceId);
                }
                Log.d(TAG, "onCaptureSequenceAborted");
            }

            @Override
            public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request,
                                         long timestamp,
                                         long frameNumber) {
                super.onCaptureStarted(session, request, timestamp, frameNumber);
                Log.begin(TAG, "[schedule] onCaptureStarted");
                // Only this event is gated on isFlowActive; the other events are forwarded whether
                // the flow is active or not.
                if (isFlowActive) {
                    for (CameraCaptureSession.CaptureCallback callback : captureCallbacks) {
                        callback.onCaptureStarted(session, request, timestamp, frameNumber);
                    }
                }
                Log.end(TAG, "[schedule] onCaptureStarted");
            }
        };
        this.context = context;
        this.cameraService = cameraService;
    }

    /**
     * Takes the same permit as RAW delivery and configuration; if the wait is interrupted, the
     * reader stays open and non-null.
     */
    private void closeRawImageReader() {
        if (imageReaderForRaw == null) {
            return;
        }
        Log.d(TAG, "closeRawImageReader()");
        try {
            semaphore.acquire();
            imageReaderForRaw.close();
            imageReaderForRaw = null;
            semaphore.release();
        } catch (InterruptedException e) {
            Log.d(TAG, "interrupted while trying to acquire start stop lock." + e.getCause());
        }
    }

    /**
     * Locks the same monitor as setParameter, so the request cannot change while it is built. Both
     * branches return -1, and the real outcome reaches callers only through
     * captureProcessCallbacks.
     */
    private int doCapture(CaptureRequestBuilder builder) {
        synchronized (this) {
            Log.begin(TAG, "doCapture");
            if (cameraService.getCaptureImageReader() != null) {
                // The listener is re-registered on every capture and runs on the capture-callback
                // handler.
                cameraService.getCaptureImageReader().setOnImageAvailableListener(imageAvailableListener,
                        getCaptureCallbackHandler());
                for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
                    callback.onCaptureProcessStarted(Mode.UserEventType.DisableAll);
                }
                Log.begin(TAG, "CaptureSession.capture");
                // A -1 from the service means the request was not submitted, so the capture is
                // failed at once and the flag is cleared.
                if (cameraService.capture(builder.build(), captureCallback) == -1) {
                    Log.w(TAG, "capture image method returns wrong state.");
                    for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
                        callback.onCaptureProcessFailed(null);
                    }
                    isInCaptureProcessing = false;
                }
                Log.end(TAG, "CaptureSession.capture");
                Log.end(TAG, "doCapture");
                return -1;
            }
            // With no capture reader there is nowhere for the JPEG to land, so the capture is
            // failed without submitting a request.
            for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
                callback.onCaptureProcessFailed(null);
            }
            isInCaptureProcessing = false;
            Log.end(TAG, "doCapture");
            return -1;
        }
    }

    /**
     * The class lock ensures that concurrent first callers create only one RawThread and all
     * receive the same handler.
     */
    protected static Handler getRawHandler() {
        Handler handler;
        synchronized (CaptureFlowImpl.class) {
            if (backgroundThread == null) {
                backgroundThread = new HandlerThread("RawThread");
                backgroundThread.start();
                backgroundHandler = new Handler(backgroundThread.getLooper());
            }
            handler = backgroundHandler;
        }
        return handler;
    }

    @Override
    public void abortCaptures() {
        cameraService.abortCaptures();
    }

    @Override
    public boolean active() {
        // A fresh still-capture template on each activation; super.active() is called only after
        // it succeeds, so a null request leaves the flow inactive.
        request = cameraService.initCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        if (request == null) {
            Log.e(TAG, "flow active failed, preview request can not be null.");
            return false;
        }
        super.active();
        request.set(CaptureRequestEx.HUAWEI_API_VERSION, 2);
        isInCaptureProcessing = false;
        // when the flow is activated again, drop a raw image reader left from before
        if (imageReaderForRaw != null) {
            removeImageReader(imageReaderForRaw);
            closeRawImageReader();
        }
        return true;
    }

    @Override
    public boolean addImageReader(boolean needTriggerPreview, ImageReader imageReader,
                                  CameraCaptureSession.StateCallback callback) {
        return super.addImageReader(needTriggerPreview, imageReader, callback);
    }

    @Override
    public void addRawDataProcessHandler(boolean needTriggerPreview, final CameraCaptureSession.StateCallback callback, final Mode.CaptureFlow.RawDataPostProcessHandler handler) {
        // Ignores null, repeated or service-less calls; a second distinct handler only joins the
        // list and reuses the existing reader.
        if (handler == null || rawDataPostProcessHandlers.contains(handler) || cameraService == null) {
            return;
        }
        rawDataPostProcessHandlers.add(handler);
        if (imageReaderForRaw != null) {
            return;
        }
        SilentCameraCharacteristics characteristics = cameraService.getCameraCharacteristics();
        if (characteristics == null) {
            return;
        }
        Size rawSize = null;
        try {
            // Picks the largest RAW_SENSOR output by area when RAW capability is advertised, e.g.
            // 4000x3000 (12,000,000) wins over 3264x2448 (7,990,272).
            int[] cameraCapList = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            if (cameraCapList != null) {
                for (int index : cameraCapList) {
                    if (Integer.valueOf(index) == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW) {
                        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        rawSize = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.RAW_SENSOR)), new CompareSizesByArea());
                        Log.d(TAG, "width: " + rawSize.getWidth() + " height: " + rawSize.getHeight());
                        break;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            rawSize = null;
            Log.e(TAG, "Exception ex:REQUEST_AVAILABLE_CAPABILITIES_RAW:is not exist");
        }
        if (rawSize != null) {
            imageReaderForRaw = ImageReader.newInstance(rawSize.getWidth(), rawSize.getHeight(), ImageFormat.RAW_SENSOR, 5);
        }
        // addImageReader runs even without a RAW reader; in that case onConfigured finds
        // imageReaderForRaw null and reports onConfigureFailed to the caller.
        try {
            // The permit stays held until one of the three state callbacks below releases it; each
            // path releases it exactly once.
            semaphore.acquire();
            addImageReader(needTriggerPreview, imageReaderForRaw, new StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    if (imageReaderForRaw == null) {
                        if (callback != null) {
                            callback.onConfigureFailed(session);
                        }
                        semaphore.release();
                        return;
                    }
                    Log.d(TAG, "addRawDataProcessHandler configured");
                    // The listener is attached only after the session accepts the reader, and
                    // frames are delivered on the shared RawThread.
                    imageReaderForRaw.setOnImageAvailableListener(rawImageAvailableListener, getRawHandler());
                    if (callback != null) {
                        callback.onConfigured(session);
                    }
                    semaphore.release();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.d(TAG, "addRawDataProcessHandler onConfigureFailed");
                    rawDataPostProcessHandlers.remove(handler);
                    if (rawDataPostProcessHandlers.size() == 0
                            && imageReaderForRaw != null) {
                        removeImageReader(imageReaderForRaw);
                        // The permit is released before closeRawImageReader because that method
                        // acquires it again; doing it the other way round would block forever.
                        semaphore.release();
                        closeRawImageReader();
                    } else {
                        semaphore.release();
                    }
                    if (callback != null) {
                        callback.onConfigureFailed(session);
                    }
                }

                @Override
                public void onCanceled() {
                    semaphore.release();
                }
            });
        } catch (InterruptedException e) {
            Log.d(TAG, "interrupted while trying to acquire start stop lock." + e.getCause());
        }
    }

    @Override
    public int capture(CaptureParameter parameter) {
        // Uses the flow's registered pre-capture handlers.
        return capture(preCaptureHandlers, parameter);
    }

    @Override
    public int capture(List<Mode.CaptureFlow.PreCaptureHandler> preCaptureHandlers, CaptureParameter parameter) {
        Log.begin(TAG, "capture");
        // Rejection returns -1 after onCaptureProcessPrepareFailed; success returns -2 once
        // pre-capture handling has been launched, and the request itself is sent later from
        // doCapture.
        if (!isCaptureAvailable()) {
            for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
                callback.onCaptureProcessPrepareFailed();
            }
            return -1;
        }
        // Set before the handlers run, so a capture call made from a handler or callback is
        // refused.
        isInCaptureProcessing = true;
        for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
            callback.onCaptureProcessPrepare();
        }
        if (parameter != null) {
            this.captureParameter = parameter;
        } else {
            this.captureParameter = new CaptureParameter();
        }
        // The handlers receive the flow's shared request builder and the capture reader, so their
        // changes go into the request that doCapture builds.
        this.captureParameter.setRequestBuilder(request);
        this.captureParameter.setExtraObject(cameraService.getCaptureImageReader());
        Log.begin(TAG, "handlePreCapture");
        handlePreCapture(preCaptureHandlers, captureParameter);
        Log.end(TAG, "handlePreCapture");
        Log.end(TAG, "capture");
        return -2;
    }

    @Override
    protected void closeImage(CaptureData data) {
        // Accepts null data or a null image; exceptions from close are logged so post-capture
        // completion carries on.
        Image image = null;
        if (data != null) {
            image = data.getImage();
        }
        if (image != null) {
            try {
                image.close();
                Log.d(TAG, "close image.");
            } catch (Exception e) {
                Log.e(TAG, "close image exception." + e.getMessage());
            }
        }
    }

    @Override
    public void deactive() {
        // Only the handler list is cleared here; the RAW reader left behind is dropped on the next
        // active().
        rawDataPostProcessHandlers.clear();
        super.deactive();
    }

    @Override
    public CaptureRequestBuilder getRequestBuilder() {
        return request;
    }

    protected void handlePostCapture(ImageReader reader) {
        // acquireLatestImage drops older queued frames; a null image is still passed on, with a
        // timestamp of 0.
        Image image = reader.acquireLatestImage();
        if (image != null) {
            Log.d(TAG, "image is available in image capture");
        }
        Log.begin(TAG, "handlePostCapture");
        handlePostCapture(new CaptureData(image, 0L));
        Log.end(TAG, "handlePostCapture");
    }

    /**
     * Checks, in order, that the flow is active, that no capture is in progress, and that the
     * post-process layer reports at least one free snapshot slot.
     */
    protected boolean isCaptureAvailable() {
        if (!isFlowActive) {
            Log.d(TAG, "capture method is ignored, flow is closed.");
            return false;
        } else if (isInCaptureProcessing) {
            Log.d(TAG, "capture method is ignored, flow is in capture processing.");
            return false;
        } else if (PostCamera2.getAvailableSnapshotNum() <= 0) {
            Log.i(TAG, "HAL report support snapshot num is <= 1");
            return false;
        } else {
            return true;
        }
    }

    public boolean isInCaptureProcessing() {
        return this.isInCaptureProcessing;
    }

    @Override
    protected void onPostCaptureHandlerCancelled(CaptureData data) {
        super.onPostCaptureHandlerCancelled(data);
        closeImage(data);
    }

    @Override
    protected void onPostCaptureHandlerCompleted(CaptureData data) {
        // The image is closed only after the base handling has finished with the data.
        super.onPostCaptureHandlerCompleted(data);
        closeImage(data);
    }

    @Override
    protected void onPreCaptureHandlerCancelled() {
        // Clears the flag without notifying the process callbacks, so the next capture may start.
        super.onPreCaptureHandlerCancelled();
        isInCaptureProcessing = false;
    }

    @Override
    protected void onPreCaptureHandlersFinished(CaptureRequestBuilder builder) {
        Log.d(TAG, "[schedule] finish pre capture handler");
        doCapture(builder);
    }

    @Override
    public boolean removeImageReader(ImageReader imageReader) {
        return super.removeImageReader(imageReader);
    }

    @Override
    public void removeRawDataProcessHandler(Mode.CaptureFlow.RawDataPostProcessHandler handler) {
        Log.begin(TAG, "removeRawDataProcessHandler");
        // When the last handler goes, the reader is detached and closed; unlike the
        // configure-failure path, no permit is held here, so closeRawImageReader can acquire it.
        rawDataPostProcessHandlers.remove(handler);
        if (rawDataPostProcessHandlers.size() == 0
                && imageReaderForRaw != null) {
            removeImageReader(imageReaderForRaw);
            closeRawImageReader();
        }
        Log.end(TAG, "removeRawDataProcessHandler");
    }

    @Override
    public void restart() {
    }

    @Override
    public <T> void setParameter(CaptureRequest.Key<T> key, T value) {
        synchronized (this) {
            if (key == null) {
                return;
            }
            if (!CaptureRequest.JPEG_GPS_LOCATION.equals(key)) {
                Log.d(TAG, "setParameter[" + key.getName() + "," + value + "]");
            }
            // The capture size goes to the service as a JPEG output size and is never written into
            // the request.
            if (Key.CONTROL_SIZE.equals(key)) {
                cameraService.setCaptureSize((Size) value, ImageFormat.JPEG);
                return;
            }
            // The real JPEG size is both forwarded to the service and, because there is no return,
            // also written into the request.
            if (CaptureRequestEx.HUAWEI_REAL_JPEG_SIZE.equals(key)) {
                cameraService.setRealCaptureSize((int[]) value);
            }
            if (request != null) {
                try {
                    request.set(key, value);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG,
                            "[HAL unsupport]set parameter(" + key.getName() + ", " + value
                                    + ") IllegalArgumentException: " + e.getMessage());
                }
            } else {
                Log.w(TAG, "builder is null");
                Util.printIgnoredMethod(getClass().getSimpleName(), "setParameter");
            }
        }
    }

    /**
     * Orders sizes by pixel area; for example, 4000x3000 against 3264x2448 gives a difference of
     * 4,009,728, and signum returns 1.
     */
    static class CompareSizesByArea implements Comparator<Size>, Serializable {
        private static final long serialVersionUID = 1;

        @Override
        public int compare(Size lhs, Size rhs) {
            // Widening to long keeps large products and their difference from overflowing int, and
            // signum limits the result to -1, 0 or 1.
            return Long.signum((((long) lhs.getWidth()) * ((long) lhs.getHeight()))
                    - (((long) rhs.getWidth()) * ((long) rhs.getHeight())));
        }
    }
}
