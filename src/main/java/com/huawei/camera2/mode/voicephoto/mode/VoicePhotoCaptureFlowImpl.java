/*
 * Runs the still capture for the voice-photo mode and hands each captured image to the begin/end
 * handler, which runs the voice phase and reports back through a listener. The preview flow it is
 * given is restarted in non-real-stop state on activation and again after recording. It is stopped
 * for real after an image if VoiceRecordingState says recording cannot happen.
 * isInCaptureProcessing is the shared state: doCapture clears it on failure, the two recording
 * callbacks clear it on completion, and onBackPressed reports it, so the back key is held through
 * the whole capture-and-record cycle. Completion callbacks are posted to the UI thread through the
 * context, which is cast to Activity.
 */
package com.huawei.camera2.mode.voicephoto.mode;

import android.app.Activity;
import android.content.Context;
import android.media.ImageReader;
import android.media.ImageReader.OnImageAvailableListener;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.internal.CaptureFlowImpl;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.mode.voicephoto.OnVoicePhotoBeginEndHandler;
import com.huawei.camera2.mode.voicephoto.record.VoiceRecordingState;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.Log;

public class VoicePhotoCaptureFlowImpl extends CaptureFlowImpl {
    private static final String TAG = "osgi NCAM_" + VoicePhotoCaptureFlowImpl.class.getSimpleName();
    private final Mode.CaptureFlow previewFlow;
    private Context context;
    private OnVoicePhotoBeginEndHandler onVoicePhotoBeginEndHandler;

    /**
     * The VoicePhotoCaptureFlowImpl constructor function.
     * @param context the context
     * @param previewFlow the CaptureFlow
     * @param cameraService the CameraService
     * @param onVoicePhotoBeginEndHandler the OnVoicePhotoBeginEndHandler
     */
    public VoicePhotoCaptureFlowImpl(Context context,
                                     Mode.CaptureFlow previewFlow,
                                     CameraService cameraService,
                                     OnVoicePhotoBeginEndHandler onVoicePhotoBeginEndHandler) {
        super(context, cameraService);
        this.previewFlow = previewFlow;
        this.context = context;
        this.onVoicePhotoBeginEndHandler = onVoicePhotoBeginEndHandler;
    }

    /**
     * The VoicePhotoCaptureFlowImpl active function.
     * @return Whether to activate.
     */
    @Override
    public boolean active() {
        // stopCapture(false) only clears the preview flow's real-stop flag, and capture(null)
        // resends the repeating preview request. Together they clear any earlier real stop before
        // the base activation runs.
        previewFlow.stopCapture(false);
        previewFlow.capture(null);
        return super.active();
    }

    @Override
    public int capture(CaptureParameter captureParameter) {
        // A new shot first ends any voice recording still running from the previous one.
        if (onVoicePhotoBeginEndHandler.isVoiceRecoding) {
            onVoicePhotoBeginEndHandler.stopVoiceRecording();
        }

        return super.capture(captureParameter);
    }

    @Override
    public void deactive() {
        // Recording is stopped unconditionally here, without the flag check used in capture.
        this.onVoicePhotoBeginEndHandler.stopVoiceRecording();
        super.deactive();
    }

    @Override
    protected void onPreCaptureHandlersFinished(CaptureRequestBuilder requestBuilder) {
        Log.d(TAG, "[schedule] finish pre capture handler");
        doCapture(requestBuilder);
    }

    /**
     * Serialized on this instance. The image listener is installed on the capture reader before
     * the request is sent, so the still is handled by this flow. Callbacks are told the capture
     * started with all user events disabled. On success the processing flag stays set until a
     * recording callback clears it.
     */
    private int doCapture(CaptureRequestBuilder requestBuilder) {
        synchronized (this) {
            Log.begin(TAG, "doCapture");
            // Without a capture image reader the still has nowhere to arrive. The capture fails,
            // and the in-progress flag is cleared.
            if (cameraService.getCaptureImageReader() == null) {
                for (Mode.CaptureFlow.CaptureProcessCallback captureProcessCallback : captureProcessCallbacks) {
                    captureProcessCallback.onCaptureProcessFailed(null);
                }
                isInCaptureProcessing = false;
                Log.end(TAG, "doCapture");
                return -1;
            }
            cameraService.getCaptureImageReader().setOnImageAvailableListener(imageAvailableListener , getCaptureCallbackHandler());
            for (Mode.CaptureFlow.CaptureProcessCallback captureProcessCallback : captureProcessCallbacks) {
                captureProcessCallback.onCaptureProcessStarted(Mode.UserEventType.DisableAll);
            }
            Log.begin(TAG, "CaptureSession.capture");
            int captureID = cameraService.capture(requestBuilder.build(), captureCallback);
            // A capture id of -1 means the request was not submitted, so the callbacks get a
            // failure and the flag is cleared.
            if (captureID == -1) {
                Log.w(TAG, "capture image method returns wrong state.");
                for (Mode.CaptureFlow.CaptureProcessCallback captureProcessCallback : captureProcessCallbacks) {
                    captureProcessCallback.onCaptureProcessFailed(null);
                }
                isInCaptureProcessing = false;
            }
            Log.end(TAG, "CaptureSession.capture");
            Log.end(TAG, "doCapture");
            return -1;
        }
    }

    private OnImageAvailableListener imageAvailableListener = new OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Runs on the handler given with the listener in doCapture. The image is
            // post-processed first, then the preview may be really stopped, then the voice phase
            // starts with callbacks for both outcomes.
            Log.begin(TAG, "onImageAvailable begain");
            handlePostCapture(reader);
            if (!VoiceRecordingState.checkCanRecord(context)) {
                // A real stop halts the repeating preview at once and makes the preview flow watch
                // for a flash-off request.
                previewFlow.stopCapture(true);
            }
            VoicePhotoCaptureFlowImpl.this.onVoicePhotoBeginEndHandler.onImageAvailableVoicePhotoBeginHandler(new OnVoicePhotoBeginEndHandler.VoicePhotoRecordingLisenter() {
                @Override
                public void onVoiceRecordFinished() {
                    Log.begin(TAG, "onVoiceRecordFinished");
                    // The preview is restarted exactly as in active, now that recording has
                    // finished.
                    previewFlow.stopCapture(false);
                    previewFlow.capture(null);
                    // Each callback gets its own UI-thread post, while the flag is cleared on the
                    // current thread, possibly before those posts run.
                    for (Mode.CaptureFlow.CaptureProcessCallback stateCallback : captureProcessCallbacks) {
                        ActivityUtil.runOnUiThread((Activity)context, new Runnable() {
                            @Override
                            public void run() {
                                stateCallback.onCaptureProcessCompleted(captureParameter, totalCaptureResult);
                            }
                        });
                    }
                    Log.d(TAG, "[schedule] onVoiceRecordFinished onCaptureProcessCompleted");
                    isInCaptureProcessing = false;
                    Log.end(TAG, "onVoiceRecordFinished");
                }

                @Override
                public void onCannotVoiceRecordFinished() {
                    // A single post notifies every callback and then clears the flag on the UI
                    // thread, so back presses stay held until completion has been reported.
                    ActivityUtil.runOnUiThread((Activity)context, new Runnable() {
                        @Override
                        public void run() {
                            for (Mode.CaptureFlow.CaptureProcessCallback captureProcessCallback : captureProcessCallbacks) {
                                captureProcessCallback.onCaptureProcessCompleted(captureParameter, totalCaptureResult);
                            }
                            Log.d(TAG, "[schedule] onCannotVoiceRecordFinished onCaptureProcessCompleted");
                            isInCaptureProcessing = false;
                        }
                    });

                    Log.end(TAG, "onImageAvailable");
                }
            });
        }
    };

    /**
     * True exactly while isInCaptureProcessing is set, which makes VoicePhotoMode consume the back
     * key.
     */
    public boolean onBackPressed() {
        boolean backKeyCtrl = false;
        if (isInCaptureProcessing) {
            backKeyCtrl = true;
        }
        return backKeyCtrl;
    }
}
