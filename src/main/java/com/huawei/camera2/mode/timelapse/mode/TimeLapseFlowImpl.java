/*
 * Drives a time-lapse recording as a small state machine over preview frames, where each capture
 * request either starts or stops depending on the current state. Starting sets PRE_CAPTURE and
 * runs the pre-capture handlers with a fresh RecorderParams. When those handlers finish, the
 * encoder and the preview frame handler are started and the state becomes CAPTURING. Stopping
 * halts frame sampling, notifies completion and stops the encoder, whose transfer callback later
 * returns the flow to IDLE, runs post-capture handling and opens the condition that deactive waits
 * on. A one-permit semaphore keeps the state checks and transitions in startTimeLapse and stop
 * from interleaving.
 */
package com.huawei.camera2.mode.timelapse.mode;

import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.ConditionVariable;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.internal.BaseFlow;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.modebase.RecordStateCallback;
import com.huawei.camera2.modebase.Recorder;
import com.huawei.camera2.storageservice.RecorderParams;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.Log;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.concurrent.Semaphore;

public class TimeLapseFlowImpl extends BaseFlow implements Recorder {
    private static final String TAG = ("osgi NCAM_" + TimeLapseFlowImpl.class.getSimpleName());
    private final Bus bus;
    private CaptureState captureState;
    /**
     * Starts open; stop closes it when leaving CAPTURING and the transfer callback reopens it, so
     * deactive can block until that callback has run.
     */
    private ConditionVariable conditionPostCaptureFinished = new ConditionVariable(true);
    private final AvcEncoder avcEncoder;
    private final Mode.CaptureFlow previewFlow;
    private final TimeLapsePreviewFrameHandler previewFrameHandler;
    private RecorderParams recorderParams;
    /**
     * Single permit, so startTimeLapse and stop never run their state checks and transitions at
     * the same time.
     */
    private Semaphore startStopLock = new Semaphore(1);
    /**
     * Installed on the encoder in the constructor; both methods are driven by the encoder's
     * transfer outcome.
     */
    private final ItransferJpegToVideo transferCallback = new ItransferJpegToVideo() {
        @Override
        public void onError(int errorCode) {
            Log.d(TimeLapseFlowImpl.TAG, "Transfer onError " + errorCode);
            // Reuses the normal stop path, so state changes and callbacks match a user-initiated
            // stop.
            TimeLapseFlowImpl.this.stop();
        }

        @Override
        public void onTransferFinished(boolean isFinished) {
            Log.d(TimeLapseFlowImpl.TAG, "Transfer onTransferFinished " + isFinished);
            // Reset before post-capture work so that a new capture request can start once the
            // transfer has ended.
            TimeLapseFlowImpl.this.captureState = CaptureState.IDLE;
            if (isFinished) {
                // The CaptureData built here has a null first argument and a zero second one; only
                // the profile from the current recorderParams is attached.
                TimeLapseFlowImpl.this.handlePostCapture(new CaptureData(null, 0L).profile(TimeLapseFlowImpl.this.recorderParams.getProfile()));
            } else {
                TimeLapseFlowImpl.this.onPostCaptureHandlerCancelled(null);
            }
            // Opened last, so a thread blocked in deactive resumes only after post-capture
            // handling or cancellation has been dispatched.
            TimeLapseFlowImpl.this.conditionPostCaptureFinished.open();
        }
    };
    private int orientation;

    /**
     * Normal cycle is IDLE, then PRE_CAPTURE in start, CAPTURING in startTimeLapse, POST_CAPTURE
     * in stop, and IDLE again in the transfer callback; stop in PRE_CAPTURE or a cancelled
     * pre-capture goes straight back to IDLE.
     */
    private enum CaptureState {
        IDLE,
        PRE_CAPTURE,
        CAPTURING,
        POST_CAPTURE
    }

    /**
     * Acts as a toggle: a request while CAPTURING stops and one while IDLE starts, while requests
     * in PRE_CAPTURE or POST_CAPTURE are dropped so a transition already under way is not
     * disturbed.
     */
    private void handleCapture(CaptureParameter captureParameter) {
        if (this.captureState == CaptureState.CAPTURING) {
            Log.d(TAG, "handleCapture, intent = stop");
            stop();
        } else if (this.captureState == CaptureState.IDLE) {
            Log.d(TAG, "handleCapture, intent = start");
            start(captureParameter);
        } else {
            Log.d(TAG, "Current state is " + this.captureState.name() + ", handleCapture ignored");
        }
    }

    /**
     * Runs when pre-capture handlers finish; the state check under the lock discards the start if
     * stop already cancelled it, e.g. stop in PRE_CAPTURE sets IDLE, so this returns without
     * starting the encoder.
     */
    private void startTimeLapse(RecorderParams recorderParams, int rotation) {
        Log.begin(TAG, "startTimeLapse");
        try {
            this.startStopLock.acquire();
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted while waiting to start time lapse.\n" + e.getMessage());
        }
        if (this.captureState != CaptureState.PRE_CAPTURE) {
            Log.d(TAG, "Current state is " + this.captureState.name() + ", startTimeLapse ignored");
            Log.end(TAG, "startTimeLapse");
            this.startStopLock.release();
            return;
        }

        // The encoder is started before the frame handler, so frames queued by handle() reach an
        // encoder that has already been started.
        avcEncoder.start(recorderParams.getOutFile(), recorderParams.getProfile(), recorderParams.getLocation(), recorderParams.getMaxSize(), rotation);
        previewFrameHandler.start();
        for (Mode.CaptureFlow.CaptureProcessCallback c : this.captureProcessCallbacks) {
            c.onCaptureProcessStarted(Mode.UserEventType.DisableAll);
        }
        Log.d(TAG, "Notify onCaptureProcessStarted");
        // Set while the lock is held, so stop sees CAPTURING only after the encoder and frame
        // handler are running.
        this.captureState = CaptureState.CAPTURING;
        this.startStopLock.release();
        Log.end(TAG, "startTimeLapse");
    }

    /**
     * Hooks the transfer callback onto the encoder before creating the frame handler that feeds
     * that encoder.
     */
    public TimeLapseFlowImpl(Mode.CaptureFlow previewFlow, CameraService cameraService, Bus bus, StorageService storageService) {
        this.previewFlow = previewFlow;
        this.cameraService = cameraService;
        this.bus = bus;
        this.avcEncoder = new AvcEncoder(storageService);
        this.avcEncoder.setTransfer(this.transferCallback);
        this.previewFrameHandler = new TimeLapsePreviewFrameHandler(this.avcEncoder);
    }

    @Override
    public void addRecordStateCallback(RecordStateCallback callback) {
    }

    @Override
    public int capture(CaptureParameter captureParameter) {
        handleCapture(captureParameter);
        return -1;
    }

    @Override
    public int capture(List<Mode.CaptureFlow.PreCaptureHandler> preCaptureHandlers, CaptureParameter captureParameter) {
        handleCapture(captureParameter);
        return -1;
    }

    @Override
    public boolean isAllowTakePicture() {
        return false;
    }

    @Override
    public boolean isPauseResumeSupported() {
        return false;
    }

    @Override
    public <T> void setParameter(CaptureRequest.Key<T> captureKey, T t) {
    }

    @Override
    public boolean takePicture(ImageReader.OnImageAvailableListener onImageAvailableListener) {
        return false;
    }

    @Override
    public CaptureRequestBuilder getRequestBuilder() {
        return null;
    }

    @Override
    public boolean start(CaptureParameter captureParameter) {
        if (captureParameter == null) {
            this.captureParameter = new CaptureParameter();
        } else {
            this.captureParameter = captureParameter;
        }

        for (Mode.CaptureFlow.CaptureProcessCallback c : this.captureProcessCallbacks) {
            c.onCaptureProcessPrepare();
        }
        Log.d(TAG, "Notify onCaptureProcessPrepare");
        this.captureState = CaptureState.PRE_CAPTURE;
        recorderParams = new RecorderParams();
        // Pre-capture handlers get the preview flow's request builder, since getRequestBuilder
        // here returns null.
        this.captureParameter.setRequestBuilder(this.previewFlow.getRequestBuilder());
        this.captureParameter.setExtraObject(recorderParams);
        handlePreCapture(this.preCaptureHandlers, this.captureParameter);
        return true;
    }

    @Override
    public boolean stop() {
        Log.begin(TAG, "stopTimeLapse");
        try {
            this.startStopLock.acquire();
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted while waiting to stop time lapse.\n" + e.getMessage());
        }
        if (this.captureState == CaptureState.IDLE) {
            Log.d(TAG, "Current state is " + this.captureState.name() + ", stopTimeLapse ignored");
            this.startStopLock.release();
            Log.end(TAG, "stopTimeLapse");
            return false;
        }

        if ( this.captureState == CaptureState.PRE_CAPTURE) {
            for (Mode.CaptureFlow.CaptureProcessCallback c : this.captureProcessCallbacks) {
                c.onCaptureProcessCanceled();
            }
            Log.d(TAG, "Notify onCaptureProcessCanceled");
            this.captureState = CaptureState.IDLE;
        } else if (this.captureState == CaptureState.CAPTURING) {
            this.captureState = CaptureState.POST_CAPTURE;
            // Closed before the encoder is stopped so that deactive blocks until
            // onTransferFinished reopens it.
            this.conditionPostCaptureFinished.close();
            // Frame sampling stops before the encoder does, so no new frames are queued after the
            // encoder is told to stop.
            this.previewFrameHandler.stop();
            for (Mode.CaptureFlow.CaptureProcessCallback c : this.captureProcessCallbacks) {
                c.onCaptureProcessCompleted(this.captureParameter, null);
            }
            this.avcEncoder.stop();
            Log.d(TAG, "Notify onCaptureProcessCompleted");
        }
        this.startStopLock.release();
        Log.end(TAG, "stopTimeLapse");
        return true;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void restart() {
    }

    @Override
    protected void onPreCaptureHandlersFinished(CaptureRequestBuilder captureRequestBuilder) {
        // Rotation combines the latest device orientation received from the bus with the camera
        // characteristics.
        startTimeLapse(this.recorderParams, CameraUtil.getJpegRotation(this.orientation, this.cameraService.getCameraCharacteristics()));
    }

    @Override
    protected void onPreCaptureHandlerCancelled() {
        super.onPreCaptureHandlerCancelled();
        // Returning to IDLE lets a later capture request start again after cancellation.
        this.captureState = CaptureState.IDLE;
    }

    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged event) {
        // Read only when a recording starts, so changes during capture do not alter a running
        // recording's rotation.
        this.orientation = event.orientationChanged;
    }

    @Override
    public boolean active() {
        super.active();
        this.bus.register(this);
        // Attaching here routes preview frames to the handler, but it forwards them only between
        // its start and stop.
        this.previewFlow.addPostCaptureHandler(this.previewFrameHandler);
        this.captureState = CaptureState.IDLE;
        this.cameraService.setCaptureSize(null, 256);
        return true;
    }

    @Override
    public void deactive() {
        // stop comes first, then the wait: if a recording was in progress this blocks until the
        // transfer callback reopens the condition, otherwise the condition is already open.
        stop();
        this.conditionPostCaptureFinished.block();
        super.deactive();
        this.bus.unregister(this);
        this.previewFlow.removePostCaptureHandler(this.previewFrameHandler);
    }

    /**
     * Releases the encoder; called from TimeLapseModeImpl.destroy.
     */
    public void destroy() {
        Log.d(TAG, "avcEncoder destroy");
        if (this.avcEncoder != null) {
            this.avcEncoder.destroy();
        }
    }
}
