/*
 * Repeating-preview flow for the voice-photo mode that can stop the preview for real while still
 * letting one flash-off request through. stopCapture(true) stops repeating at once and sets
 * realstop; stopCapture(false) only clears it. While realstop holds, a flash-mode parameter of 0
 * marks the next capture. That capture's sequence id is remembered, its completion stops repeating
 * again, and a 50 ms main-thread stop is also scheduled. The capture callback forwards every
 * session event to the registered captureCallbacks and releases native metadata for each completed
 * frame.
 */
package com.huawei.camera2.mode.voicephoto.mode;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.internal.Key;
import com.huawei.camera2.api.internal.PreviewFlowImpl;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.utils.Log;

public class VoicePhotoPreviewFlowImpl extends PreviewFlowImpl {
    private static final String TAG = "osgi NCAM_" + VoicePhotoPreviewFlowImpl.class.getSimpleName();
    /**
     * Each event is passed to the base handling and then fanned out to captureCallbacks.
     * onCaptureCompleted instead skips the super call and adds first-frame logging, metadata
     * release and the flash-off stop check.
     */
    private CameraCaptureSession.CaptureCallback captureCallbackVoicePhoto = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Only the first completion seen while the flag is false is logged, and it flips the
            // flag.
            if (!isFirstPreviewFrame) {
                isFirstPreviewFrame = true;
                Log.d(TAG, "[schedule] setRepeatingRequest, first onCaptureCompleted");
            }

            for (CameraCaptureSession.CaptureCallback callback : captureCallbacks) {
                callback.onCaptureCompleted(session, request, result);
            }

            // Runs after every callback has read the result, so the listeners see it before its
            // native metadata is released.
            releaeNativeMetadata.invoke(result);
            // Stops repeating when the tracked flash-off request completes. For example, if
            // capture returned sequence id 7 for that request, the first completed frame with
            // sequence id 7 while realstop is set halts the preview.
            if (realstop && flashCaptureSequenceId == result.getSequenceId()) {
                Log.d(TAG, "onCaptureCompleted. after close flash realstop == true");
                cameraService.stopRepeating();
            }
        }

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
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, final long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);

            for (CameraCaptureSession.CaptureCallback callback : captureCallbacks) {
                callback.onCaptureStarted(session, request, timestamp, frameNumber);
            }
        }
    };

    /**
     * Sequence id of the last flash-off preview request sent during a real stop; starts at -1.
     */
    private int flashCaptureSequenceId = -1;
    /**
     * Set by setParameter when flash mode 0 arrives under realstop, and consumed and cleared by
     * the next capture.
     */
    private boolean isFlashParameter = false;
    /**
     * Holds the argument of the last stopCapture call.
     */
    private boolean realstop = false;
    private Runnable stopPreviewRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "cameraService.stopRepeating(); ");
            cameraService.stopRepeating();
        }
    };
    private Handler mStopPreviewHandler;

    /**
     * The VoicePhotoPreviewFlowImpl constructor function.
     * @param cameraService the CameraService
     * @param scheduleExtension the scheduleExtension
     */
    public VoicePhotoPreviewFlowImpl(CameraService cameraService,int scheduleExtension) {
        super(cameraService, scheduleExtension);
        // Bound to the main looper, so the delayed stop runs on the main thread whatever thread
        // schedules it.
        mStopPreviewHandler = new Handler(Looper.getMainLooper());

    }

    private void stopPreviewAfterFlashClose() {
        Log.d(TAG, "stopPreviewAfterFlashClose ");
        // Cancelling first keeps at most one delayed stop pending, so a second flash-off capture
        // within 50 ms pushes the stop back rather than adding another.
        cancelUnlock();
        mStopPreviewHandler.postDelayed(stopPreviewRunnable, 50);
    }

    /**
     * Removes a pending delayed stop of the preview.
     */
    public void cancelUnlock() {
        mStopPreviewHandler.removeCallbacks(stopPreviewRunnable);
    }


    @Override
    public int capture(CaptureParameter captureParameter) {
        Log.d(TAG, "capture capture.");
        // An inactive flow ignores the call and returns -1; otherwise the shared request built up
        // by setParameter is sent as it stands.
        if(!isFlowActive) {
            Log.w(TAG, "capture method is ignored, flow is closed.");
            return -1;
        }
        Log.d(TAG, "[schedule] invoke preview capture");
        int sequenceId = setRequest(request);

        // Only the first capture after a flash-off parameter under realstop is tracked; clearing
        // the flag leaves later captures untracked.
        if (realstop && isFlashParameter) {
            Log.d(TAG, "close flash flashCaptureSequenceId sequenceId == " + sequenceId);
            flashCaptureSequenceId = sequenceId;
            isFlashParameter = false;
            stopPreviewAfterFlashClose();
        }
        return sequenceId;
    }

    @Override
    public <T> void setParameter(CaptureRequest.Key<T> key, T value) {
        // A null key or an inactive flow returns before anything changes.
        synchronized(this) {
            if (key == null) {
                Log.w(TAG, "setParameter method is ignored, key is null");
                return;
            }
            if(!isFlowActive) {
                Log.w(TAG, "setParameter method is ignored, flow is closed.");
                return;
            }
            Log.d(TAG, "setParameter ["+ key.getName() + ", " + value + "]");
            // CONTROL_SIZE goes to the camera service and previewSize instead of into the request.
            if (Key.CONTROL_SIZE.equals(key)) {
                cameraService.setPreviewSize((Size)value);
                previewSize = (Size)value;
                return ;
            }
            // Matched by key name. With realstop set, a value of 0 (flash off) arms the tracked
            // capture, and the value is still written into the request below. The cast expects an
            // Integer value for this key.
            if ("android.flash.mode".equals(key.getName()) && realstop){
                if(((Integer) value).intValue() == 0) {
                    isFlashParameter = true;
                }
                Log.d(TAG, "stop capture, close flash parameter ");

            }
            // A key the HAL rejects with IllegalArgumentException is logged and skipped, leaving
            // the request unchanged for that key.
            try {
                request.set(key, value);
            } catch(IllegalArgumentException illegalArgEx) {
                Log.w(TAG, "[HAL unsupport]set parameter(" + key.getName() +", " + value + ") IllegalArgumentException: " + illegalArgEx.getMessage());
            }
        }
    }

    @Override
    public void stopCapture(boolean realstop) {
        // true stops repeating immediately; false leaves the preview repeating and only clears the
        // flag, so no flash-off tracking happens.
        if (realstop) {
            cameraService.stopRepeating();
        }
        Log.d(TAG, "stopCapture. realstop == " + realstop);
        this.realstop = realstop;
    }

}
