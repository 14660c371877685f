/*
 * Runs a burst capture in which one capture() call starts a repeating request and the next one
 * stops it. A start runs the pre-capture handlers, and onPreCaptureHandlersFinished then calls
 * doStartBurst to reset the counters and issue the repeating request. Each frame reaches
 * handlePostCapture through the ImageReader listener, where it is either processed and counted or
 * discarded. A stop, whether from the user, the frame limit in onCaptureStarted or a full save
 * queue, runs stopBurstRunnable, which stops repeating and polls on the main-thread handler until
 * the UI count matches the processed frames. doCaptureProcessCompleted then reports the final
 * burstCount to the process callbacks after a 100 ms delay.
 */
package com.huawei.camera2.api.internal;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageReader.OnImageAvailableListener;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.event.CameraEvent.CameraCharacteristicsChanged;
import com.huawei.camera2.postprocess.PostCamera2;
import com.huawei.camera2.storageservice.MediaSaveManager;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;
import com.squareup.otto.Subscribe;

/**
 * burst shooting flow implementation
 *
 */
public class BurstFlowImpl extends CaptureFlowImpl {
    private static final String TAG = BurstFlowImpl.class.getSimpleName();
    private BurstCountListener listener;
    private Bus bus;
    /**
     * Default JPEG quality for burst frames. onCameraCharacteristics replaces it with any reported
     * value from 1 to 100, and capture() applies it at each burst start.
     */
    private byte burstQuality = (byte) 70;
    /**
     * Frames processed in the current burst. doStartBurst resets it, and it is compared with the
     * UI count and with burstAvailableNum to decide when to stop or complete.
     */
    private int receivedValidImageCount = 0;
    /**
     * Read from the camera characteristics in active(). It bounds both the frames that are
     * processed and the burstCount that is reported.
     */
    private int maxBurstCountSupported;
    /**
     * Holds 100 until active() replaces it with the smaller of the post-processing capacity and
     * maxBurstCountSupported.
     */
    private int burstAvailableNum = 100;
    /**
     * True from the start of a burst until the completion runnable or deactive clears it;
     * capture() uses it to choose between starting and stopping.
     */
    private boolean isBursting = false;
    private TipConfiguration tipConfiguration;
    private TipsPlatformService tipService;
    /**
     * Main-looper handler, so the stop polling after its first pass and the delayed completion run
     * on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by stopBurst and cleared by doStartBurst; while it is set, frames that are still
     * arriving are discarded.
     */
    private boolean isRepeatingStopped = false;
    private Runnable stopBurstRunnable = new Runnable() {
        // Persists across reposts of this runnable and is reset only when it completes, so one
        // stop waits at most 15 extra passes of 30 ms.
        private int mWaitTimes = 0;

        @Override
        public void run() {
            int animationCount = listener.getBurstCount();
            Log.d(TAG, "stopBurstRunnable animation count = " + animationCount);
            // Repeating is stopped only once the UI shows at least two frames, and it is stopped
            // again on every later pass.
            if (animationCount >= 2) {
                stopBurst();
                Log.d(TAG, "stopBurstRunnable, stopAnimation");
                listener.stopAnimation();
            }
            Log.d(TAG, "stopBurstRunnable, mWaitTimes: " + mWaitTimes);
            // Keeps polling while the UI count differs from the processed frames. For example, UI
            // 10 and received 8 reposts until they match or 15 waits pass, about 450 ms, and then
            // completion is triggered.
            if ((animationCount < 2 || animationCount != receivedValidImageCount) &&
                    mWaitTimes < 15) {
                ++mWaitTimes;
                handler.postDelayed(this, 30L);
            } else {
                mWaitTimes = 0;
                Log.d(TAG, "[burstshot] StopBurstRunnableCompleted trigger BurstProcessCompleted.");
                doCaptureProcessCompleted();
            }
        }
    };

    /**
     * image available listener
     */
    private OnImageAvailableListener imageAvailableListener = new OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Frames are handled on the handler passed to setOnImageAvailableListener in
            // doStartBurst.
            handlePostCapture(reader);
        }
    };

    /**
     * Forwards every camera callback to the registered captureCallbacks and adds the
     * burst-specific stop and completion checks.
     */
    private final CaptureCallback captureCallback = new CaptureCallback() {

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            Log.d(TAG, "[burstshot] on Capture Sequence Completed");
            Log.dmem(TAG, "on Capture Sequence Completed");
            for (CaptureCallback captureCallback : captureCallbacks) {
                captureCallback.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            }
            // Completes here only when the processed frames have caught up with the UI count;
            // otherwise stopBurstRunnable's polling triggers completion.
            if ((receivedValidImageCount >= listener.getBurstCount()) && isBursting) {
                Log.d(TAG, "[burstshot] CaptureSequenceCompleted trigger BurstProcessCompleted.");
                doCaptureProcessCompleted();
            }
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
            Log.d(TAG, "[burstshot] on Capture Started.");
            // Enforces the frame limit. For example, with burstAvailableNum 100, the first capture
            // started after 100 processed frames stops the burst.
            if (receivedValidImageCount >= burstAvailableNum && isBursting) {
                Log.d(TAG, "[burstshot] on Capture Started to stop burst because UI BurstCount" +
                        " more than burstAvailableNum = " + burstAvailableNum);
                doStopBurst();
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult totalCaptureResult) {
            super.onCaptureCompleted(session, request, totalCaptureResult);
            // Keeps the latest result so that doCaptureProcessCompleted can pass it to the process
            // callbacks.
            BurstFlowImpl.this.totalCaptureResult = totalCaptureResult;
            Log.d(TAG, "[burstshot] on Capture Completed.");
            for (CaptureCallback captureCallback : captureCallbacks) {
                captureCallback.onCaptureCompleted(session, request, totalCaptureResult);
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            for (CaptureCallback captureCallback : captureCallbacks) {
                captureCallback.onCaptureFailed(session, request, failure);
            }
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
            for (CaptureCallback captureCallback : captureCallbacks) {
                captureCallback.onCaptureSequenceAborted(session, sequenceId);
            }
        }
    };

    /**
     * construction
     *
     * @param context          application context
     * @param cameraService    camera services
     * @param bus              global event bus
     * @param tipConfiguration tip configuration
     * @param environment      camera environment
     * @param listener         burst count listener
     */
    public BurstFlowImpl(Context context, CameraService cameraService, Bus bus,
                         TipConfiguration tipConfiguration, CameraEnvironment environment, BurstCountListener listener) {
        super(context, cameraService);
        this.bus = bus;
        this.tipConfiguration = tipConfiguration;
        this.listener = listener;
        // tipService stays null when there is no platform service, and the queue-full listener
        // checks for that.
        PlatformService platformService = environment.get(PlatformService.class);
        if (platformService != null) {
            this.tipService = platformService.getService(TipsPlatformService.class);
        }
    }

    /**
     * restart the flow
     */
    @Override
    public void restart() {
    }

    /**
     * active the flow
     */
    @Override
    public boolean active() {
        if (super.active()) {
            maxBurstCountSupported = cameraService
                    .getCameraCharacteristics().get(CameraCharacteristicsEx
                            .HUAWEI_BURST_COUNT_SUPPORTED);
            // For example, a post-processing capacity of 80 with a hardware maximum of 100 gives
            // 80.
            burstAvailableNum = Math.min(PostCamera2.getAvailableBurstNum(), maxBurstCountSupported);

            // Registered here and removed in deactive, so the queue-full listener is attached only
            // while the flow is active.
            MediaSaveManager.instance().addQueueFullListener(mListener);
            bus.register(this);
            Log.d(TAG, "BurstFlowImpl active");
            return true;
        }
        return false;
    }

    /**
     * start to capture
     * 
     * @param captureParameter capture parameter
     */
    @Override
    public int capture(CaptureParameter captureParameter) {
        Log.d(TAG, "[burstshot] capture called " + isBursting);
        if (isBursting) {
            // A second capture() during a burst acts as the stop request.
            doStopBurst();
        } else {
            // A new burst starts only when the UI count is zero; otherwise the call does nothing.
            if (listener.getBurstCount() == 0) {
                // Set before prepareStartBurst so that the request built by the pre-capture
                // handlers carries them.
                setParameter(CaptureRequestEx.HUAWEI_API_VERSION, 2);
                setParameter(CaptureRequest.JPEG_QUALITY, burstQuality);
                this.captureParameter = captureParameter;
                prepareStartBurst();
                isBursting = true;
            }
        }
        // Returns -2 on every path.
        return -2;
    }

    /**
     * on pre-capture handlers finished, start the burst.
     * 
     * @param requestBuilder builder
     */
    @Override
    protected void onPreCaptureHandlersFinished(CaptureRequestBuilder requestBuilder){
        int sequenceId = doStartBurst(requestBuilder);
        // A -1 sequence id is treated as a failed start, but completion is still posted so that
        // callbacks leave the started state.
        if (-1 == sequenceId) {
            Log.d(TAG, "[burstshot] StartBurstFailed trigger BurstProcessCompleted.");
            doCaptureProcessCompleted();
        }
    }

    /**
     * get the maximum bursting count
     *
     * @return the size
     */
    public int getMaxBurstingCount() {
        // Returns the limit used for auto-stop, not the hardware maximum.
        return burstAvailableNum;
    }

    /**
     * post capture handler
     *
     * @param reader image reader
     */
    @Override
    protected void handlePostCapture(ImageReader reader) {
        // acquireNextImage takes the oldest queued frame, so each callback handles one frame in
        // order.
        Image image = reader.acquireNextImage();
        if (image != null) {
            Log.d(TAG, "image is available in image capture");
        }
        int animationCount = listener.getBurstCount();
        Log.d(TAG, "animation count = " + animationCount);
        // Discarded frames still go to the post-capture handlers as CaptureData with a null image
        // and -1, and they are not counted.
        if (isRepeatingStopped || receivedValidImageCount > maxBurstCountSupported) {
            try {
                handlePostCapture(new CaptureData(null, -1L));
            } finally {
                closeImage(image);
            }
            Log.d(TAG, "[burstshot] on image received. don't handle image");
            return;
        }
        // The UI count is advanced before the frame is processed, which is why stopBurstRunnable
        // waits for the processed count to catch up.
        listener.updateBurstNum();
        try {
            handlePostCapture(new CaptureData(image, 0L));
        } finally {
            // The image is closed even if a post-capture handler throws, which frees the reader
            // for the next frame.
            closeImage(image);
        }
        receivedValidImageCount++;
        // Fires once per burst, because the counter is reset at each start and only ever increases
        // by one.
        if (receivedValidImageCount == 50) {
            for (Mode.CaptureFlow.CaptureCountStatisticsCallback callback : captureCountStatisticsCallbacks) {
                callback.onCaptureCountProbeCompleted();
            }
        }
        Log.d(TAG, "[burstshot] on image received. receivedValidImageCount = " + receivedValidImageCount);
    }

    /**
     * deactive the flow
     */
    @Override
    public void deactive() {
        Log.begin(TAG, "BurstFlowImpl deactive");
        if (isBursting) {
            // Deactivating mid-burst stops repeating and reports failure with a null argument
            // instead of completion.
            isBursting = false;
            stopBurst();
            Log.d(TAG, "[burstshot] captureProcessCallbacks onCaptureProcessFailed.");
            for (Mode.CaptureFlow.CaptureProcessCallback captureProcessCallback : captureProcessCallbacks) {
                captureProcessCallback.onCaptureProcessFailed(null);
            }
        }
        MediaSaveManager.instance().removeQueueFullListener(mListener);
        // Drops any pending stop poll. A completion already posted is guarded by isFlowActive
        // instead.
        handler.removeCallbacks(stopBurstRunnable);
        bus.unregister(this);
        // Base deactivation runs last, after the burst-specific listeners are detached.
        super.deactive();
        Log.end(TAG, "BurstFlowImpl deactive");
    }

    @Subscribe
    public void onCameraCharacteristics(CameraCharacteristicsChanged event) {
        if (event == null) {
            return;
        }
        int quality = event.characteristics.get(CameraCharacteristicsEx.HUAWEI_BURST_JPEG_QUALITY);
        Log.d(TAG, "Burst Jpeg Quality = " + quality);
        // Values outside 1 to 100 are ignored and the previous quality is kept.
        if (quality > 0 && quality <= 100) {
            this.burstQuality = (byte) quality;
        }
    }

    /**
     * real start the capture
     * 
     * @param builder request builder
     * @return int sequenceId
     */
    private int doStartBurst(CaptureRequestBuilder builder) {
        synchronized (this) {
            Log.d(TAG, "[burstshot] do start burst.");
            // Resets the counters and cancels any leftover stop poll before the new repeating
            // request can deliver frames.
            receivedValidImageCount = 0;
            isRepeatingStopped = false;
            handler.removeCallbacks(stopBurstRunnable);
            Log.d(TAG, "burst available number : " + burstAvailableNum);
            // The listener is attached at every start, so frames are routed to handlePostCapture
            // on the capture callback handler.
            cameraService.getCaptureImageReader().setOnImageAvailableListener(imageAvailableListener,
                    getCaptureCallbackHandler());
            for (Mode.CaptureFlow.CaptureProcessCallback captureProcessCallback : captureProcessCallbacks) {
                // Callbacks are told to disable all user events for the duration of the burst.
                captureProcessCallback.onCaptureProcessStarted(Mode.UserEventType.DisableAll);
            }
            for (Mode.CaptureFlow.CaptureCountStatisticsCallback callback : captureCountStatisticsCallbacks) {
                callback.onCaptureCountProbeStarted();
            }
            // Frames keep coming until stopBurst calls stopRepeating.
            int sequenceId = cameraService.setRepeatingRequest(builder.build(), captureCallback);
            Log.d(TAG, "[burstshot] do setRepeatingRequest, sequenceId = " + sequenceId);
            return sequenceId;
        }
    }


    /**
     * real stop the capture
     *
     */
    private void doStopBurst() {
        Log.d(TAG, "[burstshot] do stop burst, thread = " + Thread.currentThread().getName());
        // The first pass runs on the calling thread; any reposts run on the main handler.
        stopBurstRunnable.run();
    }

    /**
     * prepare to start the capture
     * 
     */
    private void prepareStartBurst() {
        Log.d(TAG, "[burstshot] prepare start burst.");
        for (Mode.CaptureFlow.CaptureProcessCallback captureProcessCallback : captureProcessCallbacks) {
            captureProcessCallback.onCaptureProcessPrepare();
        }
        Log.d(TAG, "[burstshot] do start burst pre caputure handler");
        // Uses a default parameter when capture() was given null, so later steps can add the
        // burstCount.
        if (captureParameter == null) {
            captureParameter = new CaptureParameter();
        }
        // request is the flow's shared builder, which already holds the API version and JPEG
        // quality set in capture().
        captureParameter.setRequestBuilder(request);
        captureParameter.setExtraObject(cameraService.getCaptureImageReader());
        handlePreCapture(preCaptureHandlers, captureParameter);
    }

    /**
     * stop the capture
     * 
     */
    private void stopBurst() {
        Log.d(TAG, "[burstshot] real stop burst stopBurst. ");
        // The flag is set before stopRepeating, so frames still in flight are discarded and not
        // counted.
        isRepeatingStopped = true;
        cameraService.stopRepeating();
    }

    /**
     * Exceptions from close are logged rather than thrown, so the finally blocks in
     * handlePostCapture cannot mask the handler's own result.
     */
    private void closeImage(Image image) {
        try {
            if (image != null) {
                image.close();
            } else {
                Log.d(TAG,"image is null, can't close!");
            }
        } catch (Exception e){
            Log.e(TAG,e.getMessage());
        }
    }

    private void doCaptureProcessCompleted() {
        Log.d(TAG, "[burstshot] doCaptureProcessCompleted");
        // Delayed by 100 ms. The isFlowActive check keeps a deactivated flow from reporting
        // completion.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFlowActive) {
                    isBursting = false;
                    int burstCount = listener.getBurstCount();
                    // Caps the reported count. For example, a UI count of 120 with a maximum of
                    // 100 reports "100".
                    if (burstCount > maxBurstCountSupported) {
                        burstCount = maxBurstCountSupported;
                    }
                    captureParameter.addParameter("burstCount", String.valueOf(burstCount));
                    for (Mode.CaptureFlow.CaptureProcessCallback captureProcessCallback : captureProcessCallbacks) {
                        captureProcessCallback.onCaptureProcessCompleted(captureParameter, totalCaptureResult);
                    }
                    Log.d(TAG, "[burstshot] doCaptureProcessCompleted Success");
                }
            }
        }, 100);

    }

    /**
     * Stops an active burst when the save queue reports full and shows a cache-full tip for 2000
     * ms.
     */
    private MediaSaveManager.OnQueueFullListener mListener = new MediaSaveManager.OnQueueFullListener() {

        @Override
        public void onnQueueFullStatus(boolean isFull) {
            Log.d(TAG, "[burstshot] onnQueueFullStatus, isFull = " + isFull);
            // Only the full state matters; a report that the queue has drained does nothing.
            if (!isFull) {
               return;
            }
            if (isBursting) {
                doStopBurst();
            }
            if (tipService != null) {
                tipService.show(tipConfiguration,
                        AppUtil.getContext().getResources().getString(R.string.bursting_cache_full_saving_photos), 2000);
            }
        }
    };

    /**
     * UI-side counter that the flow queries and advances: getBurstCount drives the start, stop and
     * completion checks, and updateBurstNum runs once per processed frame.
     */
    public interface BurstCountListener {
        void stopAnimation();
        void updateBurstNum();
        int getBurstCount();
    }
}
