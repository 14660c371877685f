/*
 * Keeps a camera preview running as a repeating capture request and fans out its results, images
 * and surface events to registered listeners. active() builds the preview request from the camera
 * service and registers for surface updates. capture() and finished pre-capture handlers both go
 * through setRequest(), which installs the builder as the repeating request. When the builder
 * carries one-shot triggers or flags, setRequest() also sends the triggered request once as a
 * single capture. restart() lets pre-restart handlers swap image readers, reapplies the session
 * surfaces and resubmits the preview, then reports the first frame of the new sequence. A block
 * flag can stop any submission until a restart's session callback clears it.
 */
package com.huawei.camera2.api.internal;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.utils.CollectionUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.ReflectClass;
import com.huawei.camera2.utils.ReflectMethod;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * flow which use the cyclic CaptureRequest to achieve the continuity preview
 */

public class PreviewFlowImpl extends BaseFlow implements CameraService.SurfaceStateCallback {
    private static final String TAG = "osgi NCAM_" + PreviewFlowImpl.class.getSimpleName();
    /**
     * Reflective handle to a method on CaptureResult, looked up by name; it is called on each
     * completed result only after every listener has received that result.
     */
    protected static final ReflectMethod releaeNativeMetadata = new ReflectMethod(new ReflectClass("android.hardware.camera2.CaptureResult"),
            "releaeNativeMetadata");
    /**
     * Passed to initPreviewRequest on every active(), so each activation starts from a fresh
     * request of this template.
     */
    private final int templateType;
    /**
     * Set by restart() and cleared by active(); while true, adding a post-capture handler also
     * reapplies surfaces and resubmits the preview.
     */
    private boolean hasRestart = false;
    /**
     * Copy-on-write so onSurfaceUpdated can iterate while callbacks are being added; nulls and
     * duplicates are rejected on add.
     */
    private List<CameraService.SurfaceStateCallback> surfaceStateCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Filled during a restart with the surfaces of added readers whose flag was true. onConfigured
     * adds them as request targets and then empties the list. It stays null until a restart adds
     * readers.
     */
    private List<Surface> surfacesToAddAsTarget = null;
    /**
     * Updated only when the size key is set through setParameter, and passed to each pre-restart
     * handler.
     */
    protected Size previewSize = null;
    /**
     * Sequence id returned by the capture that a restart submits; results with a lower id belong
     * to the old sequence.
     */
    private int restartSequenceId = -1;
    /**
     * Starts true so nothing is reported before the first restart, which sets it false just before
     * resubmitting.
     */
    private boolean isFirstFrameArrivedOnRestart = true;

    /**
     * Cleared in active() and set by the first completed result; it only gates a one-time log
     * line.
     */
    protected boolean isFirstPreviewFrame;

    /**
     * forwards the preview images to the post capture handlers
     */
    private ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireNextImage can return null when no frame is queued, and then there is nothing
            // to forward.
            Image image = reader.acquireNextImage();
            if (image == null) {
                return;
            }
            try {
                // Preview frames are wrapped with a 0 timestamp, not the sensor time.
                handlePostCapture(new CaptureData(image, 0L));
            } finally {
                // Closing in finally returns the buffer to the reader even if a handler throws; a
                // failure in close is printed rather than propagated.
                try {
                    image.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Passed with every repeating and single request this flow submits, so every result passes
     * through here first.
     */
    protected CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            if (!isFirstPreviewFrame) {
                isFirstPreviewFrame = true;
                Log.d(TAG, "[schedule] setRepeatingRequest, first onCaptureCompleted");
            }
            // Example: a restart's capture returns id 7; results with ids 5 or 6 are skipped, and
            // the first result with id 7 or more notifies each preview state callback once. If
            // that capture returned -1, the next result of any id matches.
            if (!isFirstFrameArrivedOnRestart && result.getSequenceId() >= restartSequenceId) {
                isFirstFrameArrivedOnRestart = true;
                for (Mode.CaptureFlow.PreviewStateCallback callback : previewStateCallbacks) {
                    callback.onRestartFirstPreviewArrived();
                }
            }
            for (CameraCaptureSession.CaptureCallback callback : captureCallbacks) {
                callback.onCaptureCompleted(session, request, result);
            }
            //Clear the native metadata of result for memory leak
            releaeNativeMetadata.invoke(result);
        }

        // Each remaining event is handed to the platform base method and then relayed unchanged to
        // every registered capture callback.
        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            for (CameraCaptureSession.CaptureCallback callback : captureCallbacks) {
                callback.onCaptureFailed(session, request, failure);
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
            for (CameraCaptureSession.CaptureCallback callback : captureCallbacks) {
                callback.onCaptureProgressed(session, request, partialResult);
            }
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
            for (CameraCaptureSession.CaptureCallback callback : captureCallbacks) {
                callback.onCaptureSequenceAborted(session, sequenceId);
            }
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            for (CameraCaptureSession.CaptureCallback callback : captureCallbacks) {
                callback.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            }
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
            for (CameraCaptureSession.CaptureCallback callback : captureCallbacks) {
                callback.onCaptureStarted(session, request, timestamp, frameNumber);
            }
        }
    };

    /**
     * While true, setRequest returns -1 without submitting anything. active() and both outcomes of
     * a restart's session configuration clear it.
     */
    private boolean mBlockSetRepeatingRequest = false;

    public PreviewFlowImpl(CameraService cameraService, int templateType) {
        this.cameraService = cameraService;
        this.templateType = templateType;
    }

    /**
     * Append the PostCaptureHandler and acquire the preview image reader,
     * re-applying the surfaces if the flow has been restarted
     */
    @Override
    public void addPostCaptureHandler(Mode.CaptureFlow.PostCaptureHandler postCaptureHandler) {
        // The handler is registered before the reader is acquired, so frames that arrive as soon
        // as the listener is set already reach it.
        super.addPostCaptureHandler(postCaptureHandler);
        acquirePreviewImageReader();
        // After a restart, the surfaces are applied again and the preview is resubmitted once the
        // session is configured, so the reader's surface is included. capture(null) goes through
        // capture(CaptureParameter), which ignores its argument.
        if (hasRestart) {
            cameraService.applySurfacesChange(true, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    capture(null);
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, false);
        }
    }

    @Override
    public void removePostCaptureHandler(Mode.CaptureFlow.PostCaptureHandler postCaptureHandler) {
        super.removePostCaptureHandler(postCaptureHandler);
    }

    protected void acquirePreviewImageReader() {
        cameraService.acquirePreviewImageReader(new CameraService.ImageReaderCallback() {
            @Override
            public void onChanged(ImageReader reader) {
                // Set on each reader the service reports, including replacements, with delivery on
                // the flow's image callback handler.
                reader.setOnImageAvailableListener(imageAvailableListener, getImageCallbackHandler());
            }
        });
    }

    @Override
    public boolean active() {
        // Flags are reset before the request is built. If the service returns no request, the flow
        // stays inactive and is not registered for surface updates.
        hasRestart = false;
        mBlockSetRepeatingRequest = false;
        request = cameraService.initPreviewRequest(templateType);
        if (request == null) {
            Log.e(TAG, "flow active failed, preview request can not be null.");
            return false;
        }
        super.active();
        isFirstPreviewFrame = false;
        // Registration comes after the request exists, so surface updates relayed from here never
        // meet a null request.
        cameraService.addSurfaceStateCallback(this);
        return true;
    }

    @Override
    public void deactive() {
        super.deactive();
        cameraService.removeSurfaceStateCallback(this);
    }

    @Override
    public CaptureRequestBuilder getRequestBuilder() {
        return request;
    }

    @Override
    public int capture(List<Mode.CaptureFlow.PreCaptureHandler> handlers, CaptureParameter parameter) {
        return -1;
    }

    @Override
    protected void onPreCaptureHandlersFinished(CaptureRequestBuilder requestBuilder) {
        // The builder the pre-capture handlers produced becomes the new repeating request through
        // the same trigger handling.
        setRequest(requestBuilder);
    }

    @Override
    public int capture(CaptureParameter parameter) {
        // Returns -1, the same value as a blocked or failed submission, so callers can't tell
        // these cases apart.
        if (!isFlowActive) {
            Log.w(TAG, "capture method is ignored, flow is closed.");
            return -1;
        }
        return setRequest(request);
    }

    @Override
    public boolean addImageReader(final boolean needPostCaptureHandle, final ImageReader imageReader, final CameraCaptureSession.StateCallback stateCallback) {
        return super.addImageReader(needPostCaptureHandle, imageReader, stateCallback);
    }

    @Override
    public boolean removeImageReader(ImageReader imageReader) {
        return super.removeImageReader(imageReader);
    }

    @Override
    public void addSurfaceStateCallback(CameraService.SurfaceStateCallback callback) {
        // Null and already registered callbacks are ignored, so each listener is notified at most
        // once per update.
        if (null == callback) {
            return;
        }
        if (surfaceStateCallbacks.contains(callback)) {
            return;
        }
        surfaceStateCallbacks.add(callback);
    }

    @Override
    public void onSurfaceUpdated() {
        // Relays each surface update from the camera service to the listeners registered on this
        // flow.
        for (CameraService.SurfaceStateCallback callback : surfaceStateCallbacks) {
            callback.onSurfaceUpdated();
        }
    }

    @Override
    public void restart() {
        // Runs first so reader removals and surface additions are already handed to the camera
        // service before it applies the surface change.
        handlePreRestartHandlers();
        cameraService.applySurfacesChange(true, new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                Log.d(TAG, "[schedule] start preview");
                // Unblocked before capture(null); otherwise setRequest would return -1 and the
                // preview would not restart.
                blockSetRepeatingRequest(false);
                // The new surfaces become request targets only after the session has been
                // configured with them.
                if (!CollectionUtil.isEmptyCollection(surfacesToAddAsTarget)) {
                    for (Surface surface : surfacesToAddAsTarget) {
                        request.addTarget(surface);
                    }
                    surfacesToAddAsTarget.clear();
                }
                // The flag is cleared before submitting, and the returned id tells the capture
                // callback which results belong to the new sequence.
                isFirstFrameArrivedOnRestart = false;
                restartSequenceId = capture(null);
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                Log.e(TAG, "session configure failed, can not start preview");
                // Unblocked even on failure so that later setRequest calls still go through.
                blockSetRepeatingRequest(false);
            }
        }, false);
        // Set as soon as the change is scheduled, without waiting for the session to finish
        // configuring.
        hasRestart = true;
    }


    // handle the pre-restart handlers list
    private void handlePreRestartHandlers() {
        // Uses the same lock as setRequest and setParameter, so request targets never change in
        // the middle of a submission.
        synchronized (this) {
            ArrayList<ImageReader> imageReadersToRemove = new ArrayList<>();
            Map<ImageReader, Boolean> imageReadersToAdd = new HashMap<>();
            List<ImageReader> imageReadersToRemoveInner = new ArrayList<>();
            Map<ImageReader, Boolean> imageReadersToAddInner = new HashMap<>();
            // Each handler gets cleared scratch collections, and its output is merged only if
            // handle returns true. If two handlers add the same reader, the later handler's flag
            // wins.
            for (Mode.CaptureFlow.PreRestartHandler handler : preRestartHandlers) {
                imageReadersToRemoveInner.clear();
                imageReadersToAddInner.clear();
                if (handler.handle(imageReadersToRemoveInner, imageReadersToAddInner, previewSize)) {
                    imageReadersToRemove.addAll(imageReadersToRemoveInner);
                    imageReadersToAdd.putAll(imageReadersToAddInner);
                }
            }
            if (!imageReadersToRemove.isEmpty()) {
                for (ImageReader imageReader : imageReadersToRemove) {
                    // Each removed reader stops being a target and leaves the external list before
                    // the service releases them all in one call.
                    request.removeTarget(imageReader.getSurface());
                    externalImageReaders.remove(imageReader);
                }
                cameraService.removeImageReaders(imageReadersToRemove);
            }
            List<Surface> surfacesToAdd = new ArrayList<>();
            if (!imageReadersToAdd.isEmpty()) {
                // Replaced only when readers are added. A true flag makes the surface a request
                // target after configuration; false only adds it to the session.
                surfacesToAddAsTarget = new ArrayList<>();
                for (Map.Entry<ImageReader, Boolean> entry : imageReadersToAdd.entrySet()) {
                    surfacesToAdd.add(entry.getKey().getSurface());
                    externalImageReaders.add(entry.getKey());
                    if (entry.getValue()) {
                        surfacesToAddAsTarget.add(entry.getKey().getSurface());
                    }
                }
                cameraService.addSurfaces(surfacesToAdd);
            }
        }
    }

    /**
     * START and CANCEL count as one-shot triggers; IDLE or an unset key does not.
     */
    private boolean hasAeTrigger(CaptureRequestBuilder request) {
        Integer aeTrigger = request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER);
        if (aeTrigger != null && (aeTrigger == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START
                || aeTrigger == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL)) {
            return true;
        }
        return false;
    }

    private boolean hasAfTrigger(CaptureRequestBuilder request) {
        Integer afTrigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        if (afTrigger != null && (afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_START
                || afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL)) {
            return true;
        }
        return false;
    }

    private boolean hasAfTriggerLock(CaptureRequestBuilder request) {
        Byte value = null;
        try {
            value = request.get(CaptureRequestEx.HUAWEI_AF_TRIGGER_LOCK);
        } catch (Exception e) {
            // key not available, treated as unset
        }
        // Only exactly 1 counts as set.
        if (value != null && value == 1) {
            return true;
        }
        return false;
    }

    private boolean hasPreCaptureFlag(CaptureRequestBuilder request) {
        Byte value = null;
        try {
            value = request.get(CaptureRequestEx.HUAWEI_PREPARE_CAPTURE_FLAG);
        } catch (Exception e) {
            // key not available, treated as unset
        }
        // Unlike the other vendor flags, any positive value counts as set.
        if (value != null && value > 0) {
            return true;
        }
        return false;
    }

    private boolean hasPreLcdFlashFlag(CaptureRequestBuilder request) {
        Byte value = null;
        try {
            value = request.get(CaptureRequestEx.HUAWEI_PRE_LCD_FLASH);
        } catch (Exception e) {
            // key not available, treated as unset
        }
        if (value != null && value == 1) {
            return true;
        }
        return false;
    }

    /**
     * False when the service or its characteristics are absent or the value isn't 1. When it is 1,
     * setRequest leaves the prepare-capture flag set.
     */
    private boolean isFastNotifySupported() {
        Byte value = null;
        if (null != cameraService && null != cameraService.getCameraCharacteristics()) {
            value = cameraService.getCameraCharacteristics().get(CameraCharacteristicsEx.HUAWEI_FAST_NOTIFY_SUPPORTED);
        }
        if (value != null && value == 1) {
            return true;
        }
        return false;
    }

    // just set the request
    protected int setRequest(CaptureRequestBuilder builder) {
        synchronized (this) {
            if (mBlockSetRepeatingRequest) {
                Log.i(TAG, "setRequest is blocked");
                return -1;
            }
            // Built before the resets below, so this request keeps the original triggers and flags
            // for the one-shot capture.
            CaptureRequest request = builder.build();
            boolean triggerCancel = false;
            if (hasAfTrigger(builder)) {
                MeteringRectangle[] meteringRectangles = builder.get(CaptureRequest.CONTROL_AF_REGIONS);
                MeteringRectangle meteringRectangle = null;
                if (meteringRectangles != null && meteringRectangles.length > 0) {
                    meteringRectangle = meteringRectangles[0];
                }
                Log.d(TAG, "af_trigger: " + builder.get(CaptureRequest.CONTROL_AF_TRIGGER)
                        + " af_mode: " + builder.get(CaptureRequest.CONTROL_AF_MODE)
                        + " af_region: " + meteringRectangle
                );
                // setParameter writes to the flow's own request field, not necessarily to builder,
                // and does nothing while the flow is inactive. The lock is reentrant, so calling
                // it here does not deadlock.
                setParameter(CaptureRequest.CONTROL_AF_TRIGGER, 0);
                triggerCancel = true;
            }
            if (hasAeTrigger(builder)) {
                MeteringRectangle[] meteringRectangles = builder.get(CaptureRequest.CONTROL_AE_REGIONS);
                MeteringRectangle meteringRectangle = null;
                if (meteringRectangles != null && meteringRectangles.length > 0) {
                    meteringRectangle = meteringRectangles[0];
                }
                Log.d(TAG, "ae_trigger " + builder.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER)
                        + " ae_mode: " + builder.get(CaptureRequest.CONTROL_AE_MODE)
                        + " ae_region: " + meteringRectangle);
                setParameter(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, 0);
                triggerCancel = true;
            }
            if (!isFastNotifySupported() && hasPreCaptureFlag(builder)) {
                Log.d(TAG, "set prepare capture flag success");
                setParameter(CaptureRequestEx.HUAWEI_PREPARE_CAPTURE_FLAG, (byte) 0);
                triggerCancel = true;
            }
            if (hasPreLcdFlashFlag(builder)) {
                Log.d(TAG, "set prepare lcd flash flag success");
                setParameter(CaptureRequestEx.HUAWEI_PRE_LCD_FLASH, (byte) 0);
                triggerCancel = true;
            }
            if (hasAfTriggerLock(builder)) {
                Log.d(TAG, "set af trigger lock success");
                setParameter(CaptureRequestEx.HUAWEI_AF_TRIGGER_LOCK, (byte) 0);
                triggerCancel = true;
            }
            // setRepeating builds the builder again, picking up any resets made above when builder
            // is the flow's request.
            int sequenceId = setRepeating(builder, captureCallback);
            if (-1 != sequenceId) {
                Log.d(TAG, "[schedule] setRepeatingRequest with builder: "
                        + Integer.toHexString(builder.hashCode()) + " sequenceId: " + sequenceId);
            }
            if (!triggerCancel) {
                return sequenceId;
            }
            // The single capture is sent even if the repeating request returned -1.
            sequenceId = capture(request, captureCallback);
            Log.d(TAG, "[schedule] capture with builder: " + Integer.toHexString(builder.hashCode()) + " sequenceId: " + sequenceId);
            return sequenceId;
        }
    }

    @Override
    public <T> void setParameter(CaptureRequest.Key<T> key, T value) {
        synchronized (this) {
            if (key == null) {
                Log.w(TAG, "setParameter method is ignored, key is null");
                return;
            }
            if (!isFlowActive) {
                Log.w(TAG, "setParameter method is ignored, flow is closed.");
                return;
            }
            Log.d(TAG, "setParameter [" + key.getName() + ", " + value + "]");
            // The size key goes to the camera service and previewSize instead of the request.
            if (Key.CONTROL_SIZE.equals(key)) {
                cameraService.setPreviewSize((Size) value);
                previewSize = (Size) value;
            } else {
                try {
                    request.set(key, value);
                } catch (IllegalArgumentException ex) {
                    // Only IllegalArgumentException is caught and logged, leaving the request
                    // unchanged; other exceptions propagate.
                    Log.w(TAG, "[HAL unsupport]set parameter(" + key.getName() + ", " + value + ") IllegalArgumentException: " + ex.getMessage());
                }
            }
        }
    }

    // just set the repeating request
    protected int setRepeating(CaptureRequestBuilder captureBuilder, CameraCaptureSession.CaptureCallback captureCallback) {
        // Builds a new CaptureRequest from the builder on every call.
        return cameraService.setRepeatingRequest(captureBuilder.build(), captureCallback);
    }

    /**
     * Sends a prebuilt request once and returns the id the camera service reports.
     */
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback captureCallback) {
        return cameraService.capture(request, captureCallback);
    }

    @Override
    public void stopCapture(boolean keep) {
        // Only logs; the repeating preview keeps running.
        Log.d(TAG, "stopCapture.");
    }

    @Override
    public void blockSetRepeatingRequest(boolean value) {
        // Applies to setRequest only; setParameter still writes into the request while blocked.
        mBlockSetRepeatingRequest = value;
    }
}
