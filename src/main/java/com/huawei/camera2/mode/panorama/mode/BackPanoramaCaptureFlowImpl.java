/*
 * Runs back-camera panorama capture by streaming JPEG frames from the camera service's capture
 * ImageReader into the panorama algorithm. doCapture registers the frame listener on that reader,
 * tells the callbacks that capture started, and submits the request. The first frame that arrives
 * requests AE and AWB locks. Each frame is converted to bytes and passed to captureFrameHandle.
 * The cancel and complete paths release the locks, clear isInCaptureProcessing and notify the
 * callbacks on the UI thread.
 */
package com.huawei.camera2.mode.panorama.mode;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.Log;

/**
 * Back panorama captureflow.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("IS2_INCONSISTENT_SYNC")
public class BackPanoramaCaptureFlowImpl extends PanoramaCaptureFlowImpl {
    private static final String TAG = "osgi NCAM_" + BackPanoramaCaptureFlowImpl.class.getSimpleName();

    /**
     * Runs on the capture callback handler given at registration. The lock flags are checked
     * first, so a lock is requested only while it is not already held.
     */
    private ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Log.begin(TAG, "onImageAvailable");
            if (!isAeLocked) {
                setAELock(true);
            }
            if (!isAwbLocked) {
                setAWBLock(true);
            }
            //Show more info for debug
            Image image = reader.acquireLatestImage();
            if (image == null) {
                Log.d(TAG, "image is null in image capture");
                return;
            }
            Log.d(TAG, "image getHeight == " + image.getHeight());
            Log.d(TAG, "image getWidth ==" + image.getWidth());

            try {
                Log.begin(TAG, "captureFrameHandle");
                byte[] data = CameraUtil.getDataFromImage(image);
                mPanoramaInterface.captureFrameHandle(data);
                Log.end(TAG, "captureFrameHandle");
            } finally {
                // Closing in finally returns the buffer to the reader even if conversion or frame
                // handling throws. Otherwise the reader's image slots would fill up and later
                // frames would stop arriving.
                try {
                    image.close();
                } catch (Exception e) {
                    Log.e(TAG, "image close exception.");
                }
            }
            Log.end(TAG, "onImageAvailable");
        }
    };

    public BackPanoramaCaptureFlowImpl(Context context, IPanoramaModeContext modeContextParam, CameraService cameraServiceParam) {
        super(context, modeContextParam, cameraServiceParam);
        // Set after the parent constructor, so it replaces any format the parent assigned.
        imageFormat = ImageFormat.JPEG;
    }

    @Override
    protected int doCapture(CaptureRequestBuilder builder) {
        synchronized (this) {
            Log.begin(TAG, "doCapture");
            // Without a capture reader, frames have nowhere to go, so no request is sent and the
            // capture fails.
            if (null == cameraService.getCaptureImageReader()) {
                for (Mode.CaptureFlow.CaptureProcessCallback eachCallback : captureProcessCallbacks) {
                    eachCallback.onCaptureProcessFailed(null);
                }
                isInCaptureProcessing = false;
                Log.end(TAG, "doCapture");
                return -1;
            }
            // The listener is attached before the request is sent, so the first delivered frame is
            // not missed.
            cameraService.getCaptureImageReader().setOnImageAvailableListener(imageAvailableListener,
                                                                              getCaptureCallbackHandler());
            // Callbacks are told to disable all user events before the request is submitted.
            for (Mode.CaptureFlow.CaptureProcessCallback eachCallback : captureProcessCallbacks) {
                eachCallback.onCaptureProcessStarted(Mode.UserEventType.DisableAll);
            }
            Log.begin(TAG, "CaptureSession.capture");
            int ret = cameraService.capture(builder.build(), captureCallback);
            // If submission fails, the started notification has already gone out, so it is
            // followed by a failure notification and the processing flag is cleared.
            if (ret == -1) {
                Log.w(TAG, "capture image method returns wrong state.");
                for (Mode.CaptureFlow.CaptureProcessCallback eachCallback : captureProcessCallbacks) {
                    eachCallback.onCaptureProcessFailed(null);
                }
                isInCaptureProcessing = false;
            }
            Log.end(TAG, "CaptureSession.capture");
            Log.end(TAG, "doCapture");
            return -1;
        }
    }

    @Override
    public void reportCaptureProcessCancelled() {
        super.reportCaptureProcessCancelled();
        // The locks and the processing flag are reset on the calling thread. Only the callback
        // notification is posted to the UI thread, which requires context to be an Activity.
        if (isAeLocked) {
            setAELock(false);
        }
        if (isAwbLocked) {
            setAWBLock(false);
        }
        isInCaptureProcessing = false;
        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
            @Override
            public void run() {
                for (Mode.CaptureFlow.CaptureProcessCallback eachCallback : captureProcessCallbacks) {
                    eachCallback.onCaptureProcessCanceled();
                }
                Log.d(TAG, "[schedule] onCaptureProcessCanceled");
            }
        });
    }

    @Override
    public void reportCaptureProcessCompleted() {
        Log.d(TAG, "reportCaptureProcessCompleted begin");
        // The flag is cleared and the locks released before the UI notification is posted.
        // captureParameter and totalCaptureResult are read when the runnable runs, not when it is
        // posted.
        isInCaptureProcessing = false;
        if (isAeLocked) {
            setAELock(false);
        }
        if (isAwbLocked) {
            setAWBLock(false);
        }
        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
            @Override
            public void run() {
                // The completed callbacks all fire before any post-process-completed callback.
                for (Mode.CaptureFlow.CaptureProcessCallback eachCallback : captureProcessCallbacks) {
                    eachCallback.onCaptureProcessCompleted(captureParameter, totalCaptureResult);
                }
                Log.d(TAG, "[schedule] onCaptureProcessCompleted");
                for (Mode.CaptureFlow.CaptureProcessCallback eachCallback : captureProcessCallbacks) {
                    eachCallback.onCapturePostProcessCompleted();
                }
                Log.d(TAG, "[schedule] onCaptureProcessCompleted");
            }
        });

    }

    @Override
    protected void setStartFrontPanoramaAlgoBlock() {
        // The posted loop waits on the condition in 100 ms slices until
        // startFrontPanoramaAlgoSuccess turns true. While it waits, it holds mHandler's thread, so
        // later posts to that handler wait as well.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                while (!startFrontPanoramaAlgoSuccess) {
                    mStartFrontPanoramaAlgoCondition.block(100);
                }
            }
        });
    }
}
