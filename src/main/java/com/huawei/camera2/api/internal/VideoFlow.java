/*
 * Drives video recording on top of a preview capture flow: it builds a video-snapshot request,
 * creates a recorder, attaches the recorder's surface to the camera session and later detaches it,
 * moving through IDLE, PRE_PROCESS, RECORDING and PAUSED. start runs the inherited pre-capture
 * handlers with a fresh RecorderParams as the parameter's extra object. When they finish,
 * startRecording configures the recorder and reconfigures the session, and the session callback
 * completes the start. A one-permit semaphore is taken before startRecording and released only
 * when that asynchronous start ends, so stop and delayed resume wait behind an unfinished start.
 * Stopping detaches the surface, waits for the session to reconfigure and hands the finished
 * recording to post-capture handlers on a separate thread.
 */
package com.huawei.camera2.api.internal;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.CamcorderProfile;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.service.CameraDeviceService;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.modebase.RecordStateCallback;
import com.huawei.camera2.modebase.Recorder;
import com.huawei.camera2.storageservice.HwRecorder;
import com.huawei.camera2.storageservice.RecorderParams;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.CollectionUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.ReflectClass;
import com.huawei.camera2.utils.ReflectMethod;
import com.huawei.camera2.utils.radar.CameraBusinessMonitor;
import com.huawei.camera2ex.CaptureRequestEx;
import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

/**
 * Serves as the recorder interface for the mode and as the listener for recorder error and info
 * events, which are forwarded to the main thread.
 */
public class VideoFlow extends BaseFlow implements Recorder, MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
    static final String TAG = VideoFlow.class.getSimpleName();

    /**
     * Message codes handled by mHandler: one performs a delayed resume, the other re-enables start
     * after a stop.
     */
    private static final int MSG_RECORD_RESUME = 1;
    private static final int MSG_SET_CAPTURE_AVAILABLE = 2;
    /**
     * Resume runs 600 ms after resume() is called, and start is refused for 500 ms after a stop
     * that ended a recording.
     */
    private static final long DELAY_TIME_RECORD_RESUME = 600L;
    private static final long DELAY_TIME_CAPTURE_AVAILABLE = 500L;
    /**
     * Threshold in milliseconds for stopRecording; a stop taking longer than 249 ms is reported to
     * the business monitor.
     */
    private static final long TIME_3FRAME = 249L;

    private final Context context;
    private final Bus bus;
    private final CameraDeviceService cameraDeviceService;
    private final Mode.CaptureFlow previewFlow;
    private HwRecorder recorder;
    /**
     * Copy-on-write, so callbacks can be iterated on the handler thread and the stop path while
     * others are added; cleared on deactive.
     */
    private final List<RecordStateCallback> recordStateCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Updated from orientation events on the bus and turned into a JPEG rotation for both the
     * recorder and in-recording snapshots.
     */
    protected int orientation;
    protected long startTime = 0;
    /**
     * recorderStart is the wall-clock start of the current recording segment, or 0 while paused;
     * recorderDuration sums finished segments, so paused time is left out of the reported length.
     */
    private long recorderStart;
    private long recorderDuration;

    /**
     * Obtained from the recorder in startRecording; added as a target of both the snapshot request
     * and the preview request, and removed again on stop or on a failed start.
     */
    private Surface recordSurface;
    /**
     * Filled by the pre-capture handlers through the capture parameter's extra object before
     * startRecording reads the profile, output and limits from it.
     */
    private RecorderParams recorderParams;
    private CaptureRequestBuilder captureRequest;
    protected long pauseTime = 0;
    protected long pauseTotalDuration = 0;
    /**
     * Constructor flag, default true, that isAllowTakePicture returns unless a 60 fps preview
     * lacks callback support.
     */
    private boolean isAllowTakePicture = true;
    /**
     * Cleared by stop when it ends a recording and set again 500 ms later by
     * MSG_SET_CAPTURE_AVAILABLE; start refuses while it is false.
     */
    private boolean mIsCaptureAvailable = true;

    /**
     * One permit, held from onPreCaptureHandlersFinished until the asynchronous start succeeds or
     * fails, and taken by stop and by the delayed resume so they never act on a half-started
     * recording.
     */
    private Semaphore startStopRecordLock = new Semaphore(1);
    /**
     * Set only while onCloseCamera runs stop; stopRecording then skips waiting for the session
     * reconfiguration.
     */
    private boolean isInHandingCloseCamera = false;
    /**
     * Runs on the main looper.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECORD_RESUME:
                    try {
                        // The state is rechecked under the lock because a stop may have run after
                        // resume() queued this message.
                        startStopRecordLock.acquire();
                        if (recordState == RecordState.PAUSED) {
                            Log.d(TAG, "[schedule] resume recording");
                            recorder.resume();
                            // Opens a new segment; pause already added the previous one to
                            // recorderDuration.
                            recorderStart = System.currentTimeMillis();
                            recordState = RecordState.RECORDING;
                            for (RecordStateCallback callback : recordStateCallbacks) {
                                callback.onResumed();
                            }
                        }
                        startStopRecordLock.release();
                    } catch (InterruptedException e) {
                        Log.d(TAG, "interrupted while trying to acquire start stop lock." + e.getCause());
                    }
                    break;
                // Posted by stop; reopens start after the delay.
                case MSG_SET_CAPTURE_AVAILABLE:
                    mIsCaptureAvailable = true;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reflective handle on AudioSystem.isSourceActive(int), used before recording to check whether
     * the microphone or voice-communication source is already active.
     */
    private final ReflectMethod reflectIsSourceActive = new ReflectMethod(new ReflectClass("android.media.AudioSystem"), "isSourceActive",
            new Class[]{int.class});

    /**
     * When the camera device closes, any recording is stopped without waiting for the session, and
     * the flow is marked inactive so a later startRecording fails with reason 1.
     */
    private CameraDeviceService.CameraDeviceCallback cameraDeviceCallback = new CameraDeviceService.CameraDeviceCallback() {
        @Override
        public void onCloseCamera() {
            isInHandingCloseCamera = true;
            stop();
            isFlowActive = false;
            isInHandingCloseCamera = false;
        }
    };

    /**
     * IDLE means ready to start, and PRE_PROCESS means handlers or the asynchronous start are
     * running. In RECORDING and PAUSED the record surface is attached, and stop, takePicture and
     * pause or resume apply.
     */
    private enum RecordState {
        IDLE,
        PRE_PROCESS,
        RECORDING,
        PAUSED
    }

    /**
     * Null until active() sets IDLE; the switch statements in start, stop, pause and resume need
     * active() to have run first, since switching on a null enum throws NullPointerException.
     */
    private RecordState recordState;

    public VideoFlow(Context context, Mode.CaptureFlow previewFlow, CameraService cameraService, Bus bus,
                     CameraDeviceService cameraDeviceService) {
        this.context = context;
        this.previewFlow = previewFlow;
        this.cameraService = cameraService;
        this.bus = bus;
        this.cameraDeviceService = cameraDeviceService;

    }

    /**
     * Lets a caller forbid snapshots during recording.
     */
    public VideoFlow(Context context, Mode.CaptureFlow previewFlow, CameraService cameraService, Bus bus,
                     CameraDeviceService cameraDeviceService, boolean isAllowTakePicture) {
        this(context, previewFlow, cameraService, bus, cameraDeviceService);
        this.isAllowTakePicture = isAllowTakePicture;
    }

    @Override
    public boolean active() {
        // If the service returns no video-snapshot request, the flow stays inactive and nothing is
        // registered.
        captureRequest = cameraService.initCaptureRequest(CameraDevice.TEMPLATE_VIDEO_SNAPSHOT);
        if(captureRequest == null) {
            Log.e(TAG, "flow active failed, preview request can not be null.");
            return false;
        }

        super.active();

        // Sets the API version key to 2 on the snapshot request before it is used.
        captureRequest.set(CaptureRequestEx.HUAWEI_API_VERSION, 2);
        recordState = RecordState.IDLE;
        // Registration lets orientation events and camera-close notifications reach this flow;
        // deactive undoes both.
        bus.register(this);
        cameraDeviceService.addCallback(cameraDeviceCallback);
        return true;
    }

    @Override
    public void deactive() {
        // Stops any recording before the base class deactivates, then drops the state callbacks.
        stop();
        super.deactive();
        recordStateCallbacks.clear();
        bus.unregister(this);
        cameraDeviceService.removeCallback(cameraDeviceCallback);
    }

    @Override
    public CaptureRequestBuilder getRequestBuilder() {
        return captureRequest;
    }

    /**
     * Single-shot capture is not offered by this flow and always reports -1; snapshots during
     * recording go through takePicture.
     */
    @Override
    public int capture(CaptureParameter captureParameter) {
        return -1;
    }

    @Override
    public int capture(List<Mode.CaptureFlow.PreCaptureHandler> preCaptureHandlers, CaptureParameter captureParameter) {
        return -1;
    }

    @Override
    public void addRecordStateCallback(RecordStateCallback callback) {
        recordStateCallbacks.add(callback);
    }

    @Override
    public boolean isAllowTakePicture() {
        // Snapshots are refused when the preview runs at 60 fps without 60 fps callback support;
        // otherwise the constructor flag decides.
        boolean isFps60VideoOpen = previewFlow instanceof VideoPreviewFlowImpl && ((VideoPreviewFlowImpl) previewFlow).is60FpsVideo();
        if (isFps60VideoOpen && !((VideoPreviewFlowImpl) previewFlow).is60FpsCallbackSupported()) {
            return false;
        } else {
            return isAllowTakePicture;
        }
    }

    @Override
    public boolean isPauseResumeSupported() {
        // High-speed preview flows cannot pause or resume.
        if (previewFlow instanceof HighSpeedVideoPreviewFlowImpl) {
            return false;
        }
        return true;
    }

    @Override
    public boolean start(CaptureParameter captureParameter) {
        // Only IDLE can start; PRE_PROCESS, RECORDING and PAUSED fall through to the error log and
        // return false.
        switch (recordState) {
            case IDLE:
                Log.d(TAG, "[schedule] start recording prepare");
                // Refuses a restart within 500 ms of a stop that ended a recording.
                if (!mIsCaptureAvailable) {
                    Log.d(TAG, "not start recording mIsCaptureAvailable=" + mIsCaptureAvailable);
                    return false;
                }
                // Leaving IDLE here blocks a second start while the handlers run;
                // onPreCaptureHandlerCancelled and onRecordProcessFailed put it back.
                recordState = RecordState.PRE_PROCESS;
                for (CaptureProcessCallback callback : captureProcessCallbacks) {
                    callback.onCaptureProcessPrepare();
                }
                Log.d(TAG, "onCaptureProcessPrepare");
                // A new recorder is created for every start, and stop releases it.
                setupMediaRecorder();


                Log.begin(TAG, "[schedule] handlePreCapture in video capture");
                if (captureParameter != null) {
                    this.captureParameter = captureParameter;
                } else {
                    this.captureParameter = new CaptureParameter();
                }
                // A fresh RecorderParams rides on the parameter as its extra object, next to the
                // preview request builder. Pre-capture handlers can then fill the output and
                // profile before startRecording reads them.
                recorderParams = new RecorderParams();
                this.captureParameter.setRequestBuilder(previewFlow.getRequestBuilder());
                this.captureParameter.setExtraObject(recorderParams);
                // onPreCaptureHandlersFinished and onPreCaptureHandlerCancelled below continue
                // from here.
                handlePreCapture(preCaptureHandlers, this.captureParameter);
                Log.end(TAG, "[schedule] handlePreCapture in video capture");
                // True means the start was accepted, not that recording has begun; RECORDING is
                // set only after the session is reconfigured and the recorder starts.
                return true;
            default:
                Log.e(TAG, "current state is " + recordState + "can not execute start method");
                break;
        }
        return false;
    }

    @Override
    protected void onPreCaptureHandlerCancelled() {
        super.onPreCaptureHandlerCancelled();
        // Returns to IDLE so start can be called again.
        recordState = RecordState.IDLE;
    }

    @Override
    public boolean stop() {
        boolean stopResult = false;
        Log.d(TAG, "video flow stop");
        Log.dmem(TAG, "video flow stop");
        // A pending delayed resume is dropped so it cannot fire after the recorder is stopped.
        mHandler.removeMessages(MSG_RECORD_RESUME);
        try {
            // Waits for any start still holding the permit, so a stop during the asynchronous
            // start runs after that start succeeds or fails.
            startStopRecordLock.acquire();
            switch (recordState) {
                case RECORDING:
                case PAUSED:
                    // Capture is disabled now and re-enabled 500 ms later, which blocks an
                    // immediate restart.
                    mIsCaptureAvailable = false;
                    stopRecording();
                    mHandler.sendEmptyMessageDelayed(MSG_SET_CAPTURE_AVAILABLE, DELAY_TIME_CAPTURE_AVAILABLE);
                    stopResult = true;
                    break;
                default:
                    // Stopping from IDLE or PRE_PROCESS only logs and returns false.
                    Log.e(TAG, "current state is " + recordState + "can not execute stop method");
                    break;
            }
            startStopRecordLock.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // The recorder is released in every case, including when nothing was recording.
            releaseMediaRecorder();
        }
        return stopResult;
    }

    @Override
    public void pause() {
        switch (recordState) {
            case RECORDING:
                Log.d(TAG, "[schedule] pause recording");
                recorder.pause();
                // Closes the current segment: with recorderStart 1000 and now 4000,
                // recorderDuration grows by 3000. Setting recorderStart to 0 tells stopRecording
                // not to add another segment while paused.
                recorderDuration += System.currentTimeMillis() - recorderStart;
                recorderStart = 0;
                recordState = RecordState.PAUSED;
                for (RecordStateCallback callback : recordStateCallbacks) {
                    callback.onPaused();
                }
                break;
            default:
                Log.e(TAG, "current state is " + recordState + "can not execute pause method");
                break;
        }
    }

    @Override
    public void resume() {
        switch (recordState) {
            case PAUSED:
                // Resume is deferred 600 ms and then done by MSG_RECORD_RESUME under the
                // start/stop lock; a stop before then removes the message.
                mHandler.sendEmptyMessageDelayed(MSG_RECORD_RESUME, DELAY_TIME_RECORD_RESUME);
                break;

            default:
                Log.e(TAG, "current state is " + recordState + "can not execute resume method");
                break;
        }
    }

    @Override
    public void restart() {
    }

    @Override
    public boolean takePicture(ImageReader.OnImageAvailableListener listener) {
        // Synchronized with setParameter, so the snapshot request is not changed while it is
        // built.
        synchronized (this) {
            // Snapshots are taken only while the record surface is attached, that is in RECORDING
            // or PAUSED.
            if (recordState == RecordState.RECORDING || recordState == RecordState.PAUSED) {
                Log.d(TAG, "take picture in recording begin");
                // Image output goes to the caller's listener on the capture callback handler.
                cameraService.getCaptureImageReader().setOnImageAvailableListener(listener, getCaptureCallbackHandler());
                // Rotation comes from the last orientation event and the camera characteristics.
                int outputOrientation = CameraUtil.getJpegRotation(orientation, cameraService.getCameraCharacteristics());

                captureRequest.set(CaptureRequest.JPEG_ORIENTATION, outputOrientation);

                // The snapshot request also targets the record surface, added in
                // configureOrPrepareSuccess. The result is true unless the capture returns -1.
                int seq = cameraService.capture(captureRequest.build(), null);
                Log.d(TAG, "take picture in recording end");
                for (RecordStateCallback callback : recordStateCallbacks) {
                    callback.onCaptureWhenRecording();
                }
                return seq != -1;
            } else {
                return false;
            }
        }
    }

    @Override
    protected void onPreCaptureHandlersFinished(CaptureRequestBuilder builder) {
        // Takes the lock that the asynchronous start keeps until it finishes. A thrown exception,
        // such as a missing record surface, releases it and reports reason 0.
        try {
            startStopRecordLock.acquire();
            startRecording();
        } catch (Exception e) {
            startStopRecordLock.release();
            onRecordProcessFailed(0);
        }
    }

    private void setupMediaRecorder() {
        Log.d(TAG, "[schedule] setupMediaRecorder");
        // Only creates the recorder; startRecording configures it.
        recorder = new HwRecorder();
    }

    private void startRecording() throws Exception {
        Log.d(TAG, "[schedule] startRecording begin");
        // Reason 1: the flow was deactivated, for example by a camera close, before the handlers
        // finished.
        if (!isFlowActive) {
            onRecordProcessFailed(1);
            startStopRecordLock.release();
            return;
        }

        // Reason 2: the microphone or voice-communication source is reported active. A null result
        // from the reflective call counts as not active.
        Object invokeResultISO = reflectIsSourceActive.invokeS(MediaRecorder.AudioSource.MIC);
        Object invokeResultKaraok = reflectIsSourceActive.invokeS(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        if ((invokeResultISO != null && (boolean)invokeResultISO) || (invokeResultKaraok != null && (boolean)invokeResultKaraok)) {
            onRecordProcessFailed(2);
            startStopRecordLock.release();
            return;
        }

        // Other audio playback is stopped or paused before recording.
        AppUtil.stopFMRadioPlay();
        AppUtil.pauseAudioPlayback();
        // The profile, output descriptor or file, size and duration limits, storage choice and
        // location all come from the RecorderParams filled by the pre-capture handlers.
        recorder.setProfile(recorderParams.getProfile());
        recorder.setStorageRelatedParameters(
                recorderParams.getOutFd(),
                recorderParams.getOutFile(),
                recorderParams.getMaxSize(),
                recorderParams.getMaxDuration(),
                recorderParams.isSaveInternal(),
                recorderParams.getLocation());
        int outputOrientation = CameraUtil.getJpegRotation(orientation, cameraService.getCameraCharacteristics());
        recorder.setOrientatioin(outputOrientation);

        // The surface must exist before the session is reconfigured; a null surface throws, and
        // onPreCaptureHandlersFinished reports reason 0.
        recordSurface = recorder.getSurface();
        Log.d(TAG, "HwRecorder prepare");
        if (null == recordSurface) {
            throw new Exception("record surface create failed.");
        }
        Log.d(TAG, "MediaRecorder.setOnErrorListener");
        recorder.setOnErrorListener(this);
        Log.d(TAG, "MediaRecorder.setOnInforListener");
        recorder.setOnInfoListener(this);

        // Timers are reset here, and startTime is taken again once the session is configured.
        startTime = SystemClock.elapsedRealtime();
        pauseTime = 0;
        pauseTotalDuration = 0;

        Log.d(TAG, "add surface of recording");
        // The flag passed to both session calls is true only for HighSpeedVideoFlow.
        boolean secureSession = (VideoFlow.this instanceof HighSpeedVideoFlow);
        cameraService.addSurfaces(Collections.singletonList(recordSurface), secureSession);
        // The start continues in callback once the session is reconfigured, and the semaphore
        // stays held until then.
        cameraService.applySurfacesChange(true, callback, secureSession);
        Log.d(TAG, "[schedule] startRecording end");
    }

    /**
     * Session callback for adding the record surface; high speed sessions prepare the surface first.
     */
    CameraCaptureSession.StateCallback callback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            // Reconfiguration failed, so reason 0 is reported and the start lock is released.
            Log.d(TAG, "[schedule] onConfigure failed.");
            onRecordProcessFailed(0);
            startStopRecordLock.release();
        }

        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            // High-speed sessions prepare the record surface first. Repeating requests are blocked
            // meanwhile and unblocked in onSurfacePrepared or when prepare throws.
            if (previewFlow instanceof HighSpeedVideoPreviewFlowImpl) {
                Log.d(TAG, "high speed recording");
                previewFlow.blockSetRepeatingRequest(true);
                try {
                    cameraCaptureSession.prepare(recordSurface);
                } catch (CameraAccessException e) {
                    previewFlow.blockSetRepeatingRequest(false);
                    Log.e(TAG, "high speed recording exception.");
                    onRecordProcessFailed(0);
                    startStopRecordLock.release();
                }
            } else {
                Log.d(TAG, "recording");
                configureOrPrepareSuccess(cameraCaptureSession);
            }
        }

        @Override
        public void onSurfacePrepared(CameraCaptureSession session, Surface surface) {
            // Completion of the prepare started in onConfigured.
            Log.d(TAG, "surface prepared done");
            previewFlow.blockSetRepeatingRequest(false);
            configureOrPrepareSuccess(session);
        }
    };

    /**
     * Finishes a start once the session includes the record surface, and is the only place where a
     * successful start releases the lock.
     */
    private void configureOrPrepareSuccess(CameraCaptureSession cameraCaptureSession) {
        Log.d(TAG, "[schedule] onConfigure success");
        // startTime is taken again, so it marks the configured session rather than the request to
        // reconfigure.
        startTime = SystemClock.elapsedRealtime();
        // The record surface becomes a target of both the snapshot request and the preview
        // request, so frames from both requests reach the recorder.
        captureRequest.addTarget(recordSurface);
        CaptureRequestBuilder requestBuilder = previewFlow.getRequestBuilder();
        if (requestBuilder != null) {
            requestBuilder.addTarget(recordSurface);
        } else {
            Log.e(TAG, "[schedule] start requestBuilder is null!");
        }
        if (previewFlow instanceof HighSpeedVideoPreviewFlowImpl) {
            ((HighSpeedVideoPreviewFlowImpl)previewFlow).setRecording(true);
        }

        // The preview flow is asked to capture with the stored parameter after its targets change.
        previewFlow.capture(captureParameter);
        Log.begin(TAG, "[schedule] recorder.startRecording");
        for (CaptureProcessCallback callback : captureProcessCallbacks) {
            callback.onCaptureProcessStarted(Mode.UserEventType.DisableSwipe);
        }
        Log.d(TAG, "onCaptureProcessStarted");
        // If the recorder does not start, the surface and targets are removed and the session is
        // reconfigured. Preview capture is then called again, and reason 0 is reported.
        if (!recorder.startRecording()) {
            cameraService.removeSurfaces(Collections.singletonList(recordSurface));
            captureRequest.removeTarget(recordSurface);
            CaptureRequestBuilder removeBuilder = previewFlow.getRequestBuilder();
            if (removeBuilder != null) {
                removeBuilder.removeTarget(recordSurface);
            } else {
                Log.e(TAG, "requestBuilder is null! when removeTarget");
            }
            cameraService.applySurfacesChange(true, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    Log.e(TAG, "remove record surface error.");
                }

                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    Log.d(TAG, "remove record surface success.");
                    if (previewFlow instanceof HighSpeedVideoPreviewFlowImpl) {
                        ((HighSpeedVideoPreviewFlowImpl)previewFlow).setRecording(false);
                    }
                    previewFlow.capture(captureParameter);
                }
            }, false);
            onRecordProcessFailed(0);
        } else {
            // Success opens the first segment with an empty accumulated duration.
            recorderStart = System.currentTimeMillis();
            recorderDuration = 0;
            Log.d(TAG, "[schedule] start recording success.");
            recordState = RecordState.RECORDING;
        }
        Log.end(TAG, "[schedule] recorder.startRecording");
        // Released on both outcomes.
        startStopRecordLock.release();
    }

    private void stopRecording() {
        // This local startTime shadows the field and measures only how long this stop takes.
        final long startTime = System.currentTimeMillis();
        Log.d(TAG, "[schedule] stop recording begin");

        // Targets are removed from both requests before the surface leaves the session.
        CaptureRequestBuilder requestBuilder = previewFlow.getRequestBuilder();
        if (requestBuilder == null) {
            Log.e(TAG, "[schedule] stop requestBuilder is null!");
        } else {
            requestBuilder.removeTarget(recordSurface);
        }
        captureRequest.removeTarget(recordSurface);

        for (CaptureProcessCallback callback : captureProcessCallbacks) {
            // Completion callbacks get the stored parameter and the last total capture result kept
            // by the base class.
            callback.onCaptureProcessCompleted(captureParameter, totalCaptureResult);
        }
        Log.d(TAG, "onCaptureProcessCompleted");

        cameraService.removeSurfaces(Collections.singletonList(recordSurface));
        if (previewFlow instanceof HighSpeedVideoPreviewFlowImpl) {
            ((HighSpeedVideoPreviewFlowImpl)previewFlow).setRecording(false);
        }

        Log.begin(TAG, "[schedule] HwRecorder.stopRecording");
        // The recorder is stopped after the surface is detached; its result decides between
        // post-processing and a plain completion.
        boolean stopResult = recorder.stopRecording();
        Log.end(TAG, "[schedule] HwRecorder.stopRecording");

        for (RecordStateCallback callback : recordStateCallbacks) {
            callback.onStopped();
        }

        // Blocks until the session is reconfigured without the record surface; skipped while a
        // camera close is being handled.
        if (!isInHandingCloseCamera) {
            waitSessionConfigDone();
        }

        // Example: a stop that takes 300 ms exceeds 249 ms and is reported.
        long stopRecord2Hal = System.currentTimeMillis() - startTime;
        if (stopRecord2Hal > TIME_3FRAME) {
            CameraBusinessMonitor.reportStopRecordingTimeoutEvent("stop recording costs " + stopRecord2Hal + " ms");
        }

        if (stopResult) {
            Log.d(TAG, "[schedule] stop recording success ");
            // recorderStart is 0 when stopped while paused, so only a running segment is added.
            // Example: 3000 ms before a pause plus 2000 ms after resume gives 5000.
            if (recorderStart != 0) {
                recorderDuration += System.currentTimeMillis() - recorderStart;
            }

            CamcorderProfile profile = recorder.getProfile();
            // Handlers and callbacks are copied, so the post-stop thread works on fixed lists
            // regardless of later changes.
            List<PostCaptureHandler> postCaptureHandlers = CollectionUtil.copyArray(VideoFlow.this.postCaptureHandlers);
            List<CaptureProcessCallback> captureProcessCallbacks = CollectionUtil.copyArray(VideoFlow.this.captureProcessCallbacks);
            new PostStopRecorderThread(recorderDuration, profile,
                    postCaptureHandlers, captureProcessCallbacks).start();
        } else {
            Log.d(TAG, "[schedule] stop recording fail ");

            // A failed stop still ends post-processing for every callback.
            for (CaptureProcessCallback callback : captureProcessCallbacks) {
                callback.onCapturePostProcessCompleted();
            }
        }

        // IDLE on both outcomes; stop's finally then releases the recorder.
        recordState = RecordState.IDLE;
        Log.d(TAG, "[schedule] stop recording end");
    }

    private void waitSessionConfigDone() {
        // The condition opens on success and on failure alike, and both paths call preview capture
        // again, so block() returns once the session answers either way.
        final ConditionVariable condition = new ConditionVariable();
        cameraService.applySurfacesChange(true, new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                Log.d(TAG, "apply surface changed fail");
                previewFlow.capture(captureParameter);
                condition.open();
            }

            @Override
            public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                Log.d(TAG, "apply surface changed success");
                previewFlow.capture(captureParameter);
                condition.open();
            }
        }, false);
        condition.block();
    }

    /**
     * A second call finds recorder null and does nothing.
     */
    private void releaseMediaRecorder() {
        Log.d(TAG, "[schedule] releaseMediaRecorder");
        if (null != recorder) {
            recorder.releaseRecorder();
            recorder = null;
        }
    }

    /**
     * Every failure path ends in IDLE so start can be tried again. The reasons used here are 0 for
     * session or recorder failures, 1 for an inactive flow and 2 for busy audio sources.
     */
    private void onRecordProcessFailed(int reason) {
        recordState = RecordState.IDLE;
        for (CaptureProcessCallback callback : captureProcessCallbacks) {
            callback.onCaptureProcessFailed(new CaptureFailure(reason));
        }
        Log.d(TAG, "onCaptureProcessFailed " + reason);
    }

    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged event) {
        // Read later when computing the recorder and snapshot rotation.
        orientation = event.orientationChanged;
    }

    @Override
    public <T> void setParameter(CaptureRequest.Key<T> key, T value) {
        // Shares the monitor with takePicture.
        synchronized (this) {
            if (key != null) {
                Log.d(TAG, "setParameter(" + key.getName() + "," + value + ")");
                // Snapshot size changes the service's JPEG capture size rather than the request,
                // and high-speed flows ignore it.
                if (Key.VIDEO_SNAPSHOT_SIZE.equals(key)) {
                    if (this instanceof HighSpeedVideoFlow) {
                        return;
                    }
                    cameraService.setCaptureSize((Size) value, ImageFormat.JPEG);
                } else {
                    try {
                        // Other keys go to the snapshot request; a key the device rejects with
                        // IllegalArgumentException is logged and skipped.
                        captureRequest.set(key, value);
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "[HAL unsupport]set parameter("
                                + key.getName() + ", " + value + ") IllegalArgumentException: " + e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public void onError(MediaRecorder recorder, int what, final int extra) {
        Log.e(TAG, "MediaRecorder error what: "+ what + " extra: " + extra);
        // Recorder events are moved to the main thread before being acted on, the same thread that
        // runs the handler messages.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleError(what, extra);
            }
        });
    }

    @Override
    public void onInfo(MediaRecorder recorder, int what, final int extra) {
        Log.e(TAG, "MediaRecorder Info what: " + what + " extra: " + extra);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleInfo(what);
            }
        });
    }

    private void handleError(int what, int extra) {
        Log.e(TAG, "MediaRecorder error. what=" + what + ". extra=" + extra);
        // Only the unknown error stops the recording; other codes are just logged.
        if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN){
            stop();
        }
    }

    private void handleInfo(int what) {
        // Reaching the size or duration limit from RecorderParams ends the recording the same way
        // a user stop does.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED){
            stop();
        }
    }

    /**
     * Runs the post-capture handlers off the stopping thread, using the measured duration and
     * profile.
     */
    private static class PostStopRecorderThread extends Thread{
        long recorderDuration;
        final CamcorderProfile profile;
        final List<Mode.CaptureFlow.PostCaptureHandler> postHandlers;
        final List<Mode.CaptureFlow.CaptureProcessCallback> callbacks;
        PostStopRecorderThread(long recorderDuration,CamcorderProfile profile,
                               List<Mode.CaptureFlow.PostCaptureHandler> postHandlers,
                               List<Mode.CaptureFlow.CaptureProcessCallback> callbacks) {
            this.recorderDuration = recorderDuration;
            this.profile = profile;
            this.postHandlers = postHandlers;
            this.callbacks = callbacks;
        }
        /**
         * Runs the handler at index with a promise: done moves on to index + 1, while cancel
         * reports cancellation and ends the chain. Past the last handler, or with no handlers,
         * post-processing completes. Each later step runs on whichever thread calls done.
         */
        final void handlePostCaptureIner(final int index, final CaptureData captureData) {
            if (index < postHandlers.size()) {
                postHandlers.get(index).handle(captureData, new Promise() {
                    @Override
                    public void cancel() {
                        for (Mode.CaptureFlow.CaptureProcessCallback callback : callbacks) {
                            callback.onCapturePostProcessCanceled();
                        }
                        Log.w(TAG, getClass().getSimpleName() + " cancel to handle postCapture");
                    }

                    @Override
                    public void done() {
                        handlePostCaptureIner(index + 1, captureData);
                    }
                });
            } else {
                for (Mode.CaptureFlow.CaptureProcessCallback callback : callbacks) {
                    callback.onCapturePostProcessCompleted();
                }
            }
        }

        @Override
        public void run() {
            try {
                // The first argument is null, and the data carries the duration and the profile.
                // Exceptions thrown synchronously by the handlers are logged.
                handlePostCaptureIner(0, new CaptureData(null, recorderDuration).profile(profile));
            } catch (RuntimeException e) {
                Log.e(TAG, "[schedule] handle post capture exception.\n" + e.getCause());
            }
        }
    }
}
