/*
 * Runs still captures for the document recognition mode through the camera service's capture image
 * reader. When the pre-capture handlers finish, doCapture attaches the image listener, tells every
 * registered callback that capture started with all user events disabled, and sends the request.
 * If the reader is missing or the capture call fails, it reports failure and clears
 * isInCaptureProcessing. Arriving images go to handlePostCapture. Completion is reported
 * separately by reportCaptureProcessCompleted, which DRScanningState calls on resume while the
 * flag is still set; it clears the flag on the UI thread.
 */
package com.huawei.camera2.mode.documentrecognition.mode;

import android.app.Activity;
import android.content.Context;
import android.media.ImageReader;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.internal.CaptureFlowImpl;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.Log;

import java.util.Iterator;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS2_INCONSISTENT_SYNC")
public class DocumentRecognitionCaptureFlowImpl extends CaptureFlowImpl {
    private static final String TAG = "osgi NCAM_" + DocumentRecognitionCaptureFlowImpl.class.getSimpleName();
    /**
     * reportCaptureProcessCompleted casts this to Activity, so the context passed in must be an
     * Activity or that call throws ClassCastException.
     */
    protected Context context;
    private ImageReader.OnImageAvailableListener imageAvailableListener;

    public DocumentRecognitionCaptureFlowImpl(Context context, CameraService camservice) {
        super(context, camservice);
        // One listener is built here and reused for every capture. Each available image is passed
        // to handlePostCapture on the handler given when the listener is attached in doCapture.
        this.imageAvailableListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                Log.begin(DocumentRecognitionCaptureFlowImpl.TAG, "qwu onImageAvailable");
                DocumentRecognitionCaptureFlowImpl.this.handlePostCapture(imageReader);
                Log.end(DocumentRecognitionCaptureFlowImpl.TAG, "onImageAvailable");
            }
        };
        this.context = context;
    }

    /**
     * Runs under the instance lock. Without a capture image reader the callbacks get
     * onCaptureProcessFailed and the processing flag is cleared.
     */
    private int doCapture(CaptureRequestBuilder builder) {
        synchronized (this) {
            Log.begin(TAG, "doCapture");
            // The reader is checked before anything is attached, so callbacks never see a start
            // event on this path. They get only the failure.
            if (this.cameraService.getCaptureImageReader() == null) {
                Iterator it = this.captureProcessCallbacks.iterator();
                while (it.hasNext()) {
                    ((Mode.CaptureFlow.CaptureProcessCallback) it.next()).onCaptureProcessFailed(null);
                }
                this.isInCaptureProcessing = false;
                Log.end(TAG, "doCapture");
                return -1;
            }
            // The listener is attached again on each capture because the reader comes from the
            // camera service on every call, with callbacks delivered on the capture callback
            // handler.
            this.cameraService.getCaptureImageReader().setOnImageAvailableListener(this.imageAvailableListener, getCaptureCallbackHandler());
            Iterator it = this.captureProcessCallbacks.iterator();
            while (it.hasNext()) {
                ((Mode.CaptureFlow.CaptureProcessCallback) it.next()).onCaptureProcessStarted(Mode.UserEventType.DisableAll);
            }
            Log.begin(TAG, "CaptureSession.capture");
            // A -1 result comes after onCaptureProcessStarted has already fired, so callbacks see
            // a start followed by onCaptureProcessFailed. Clearing the flag lets a later capture
            // proceed.
            if (this.cameraService.capture(builder.build(), this.captureCallback) == -1) {
                Log.w(TAG, "capture image method returns wrong state.");
                Iterator it2 = this.captureProcessCallbacks.iterator();
                while (it2.hasNext()) {
                    ((Mode.CaptureFlow.CaptureProcessCallback) it2.next()).onCaptureProcessFailed(null);
                }
                this.isInCaptureProcessing = false;
            }
            Log.end(TAG, "CaptureSession.capture");
            Log.end(TAG, "doCapture");
            return -1;
        }
    }

    /**
     * DRScanningState reads this on resume to decide whether a pending capture still needs its
     * completion reported.
     */
    public boolean getisInCaptureProcessing() {
        Log.d(TAG, "isInCaptureProcessing == " + this.isInCaptureProcessing);
        return this.isInCaptureProcessing;
    }

    @Override
    protected void onPreCaptureHandlersFinished(CaptureRequestBuilder builder) {
        Log.d(TAG, "[schedule] finish pre capture handler");
        // This is the entry point into doCapture once the base flow's pre-capture handlers are
        // done. The returned status is dropped here.
        doCapture(builder);
    }

    public void reportCaptureProcessCompleted() {
        Log.begin(TAG, "reportCaptureProcessCompleted");
        // The callbacks and the flag reset run later, on the UI thread. Until that runnable
        // executes, getisInCaptureProcessing can still return true.
        ActivityUtil.runOnUiThread((Activity) this.context, new Runnable() {
            @Override
            public void run() {
                Iterator it = DocumentRecognitionCaptureFlowImpl.this.captureProcessCallbacks.iterator();
                while (it.hasNext()) {
                    ((Mode.CaptureFlow.CaptureProcessCallback) it.next()).onCaptureProcessCompleted(DocumentRecognitionCaptureFlowImpl.this.captureParameter, DocumentRecognitionCaptureFlowImpl.this.totalCaptureResult);
                }
                // A second pass is used so that every callback receives onCaptureProcessCompleted
                // before any callback receives onCapturePostProcessCompleted.
                Iterator it2 = DocumentRecognitionCaptureFlowImpl.this.captureProcessCallbacks.iterator();
                while (it2.hasNext()) {
                    ((Mode.CaptureFlow.CaptureProcessCallback) it2.next()).onCapturePostProcessCompleted();
                }
                Log.d(DocumentRecognitionCaptureFlowImpl.TAG, "[schedule] onCaptureProcessCompleted");
                DocumentRecognitionCaptureFlowImpl.this.isInCaptureProcessing = false;
            }
        });
        Log.end(TAG, "reportCaptureProcessCompleted");
    }
}
