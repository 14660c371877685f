package com.huawei.camera2.mode.panorama.mode;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CaptureRequest;
import android.os.ConditionVariable;
import android.os.Handler;
import android.util.Size;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.internal.CaptureFlowImpl;
import com.huawei.camera2.api.internal.Key;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.mode.panorama.IPanoramaInterface;
import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;

import java.util.Iterator;
import java.util.List;

/**
 * Panorama capture progress class implementation
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("IS2_INCONSISTENT_SYNC")
public class PanoramaCaptureFlowImpl extends CaptureFlowImpl {
    /**
     * Callbacks fired by this flow: onPreCaptureHandlersFinished() once the pre-capture handlers
     * finish (its boolean result is ignored here), onStopCapture() when the shutter is pressed
     * while startTakePicture is set.
     */
    public interface PreCaptureHandlersFinishedCallback {
        boolean onPreCaptureHandlersFinished();
        void onStopCapture();
    }

    public interface ShowCaptureCallback {
        void onShowCapture();
    }

    private static final String TAG = "osgi NCAM_" + PanoramaCaptureFlowImpl.class.getSimpleName();
    protected Context context;
    protected IPanoramaModeContext iPanoramaModeContext;

    protected boolean onPreCaptureHandlersFinished = false;
    // 0 until the pre-capture handlers have run for the current capture
    protected int captureNumber = 0;
    // 35 is ImageFormat.YUV_420_888
    protected int imageFormat = 35;
    /**
     * Guards imageFormat so the capture size in setParameter always gets a format that is not
     * being changed by setImageFormat at the same moment.
     */
    protected Object mSyncObject = new Object();
    public PreCaptureHandlersFinishedCallback mPreCaptureHandlersFinishedCallback;
    public ShowCaptureCallback mShowCaptureCallback;
    protected IPanoramaInterface mPanoramaInterface;
    protected boolean isShowCaptureView = false;
    protected boolean isBackpressNotShowCaptureView = false;
    protected boolean startFrontPanoramaAlgoSuccess = false;
    /**
     * Bound to the Looper of the thread that constructs this flow; that thread must have one.
     */
    protected Handler mHandler = new Handler();
    /**
     * Starts open, so nothing blocks before the first capture; closed when pre-capture handlers
     * finish, reopened by setStartFrontPanoramaAlgoConditionOpen().
     */
    protected ConditionVariable mStartFrontPanoramaAlgoCondition = new ConditionVariable(true);
    protected boolean isAeLocked = false;
    protected boolean isAwbLocked = false;
    protected boolean startTakePicture = false;

    /**
     * [PanoramaCaptureFlowImpl the constructor]
     *
     * @param context context
     * @param iPanoramaModeContext IPanoramaModeContext
     * @param cameraService cameraService
     */
    public PanoramaCaptureFlowImpl(Context context, IPanoramaModeContext iPanoramaModeContext, CameraService cameraService) {
        super(context, cameraService);
        this.context = context;
        this.iPanoramaModeContext = iPanoramaModeContext;
        synchronized (mSyncObject) {
            imageFormat = 35;
            Log.d(TAG, "PanoramaCaptureFlowImpl imageFormat = " + imageFormat);
        }
    }

    /**
     * [setPreCaptureHandlersFinishedback function]
     *
     * @param callback callback
     * @return void
     */
    public void setPreCaptureHandlersFinishedback(PreCaptureHandlersFinishedCallback callback) {
        this.mPreCaptureHandlersFinishedCallback = callback;
    }

    /**
     * [setShowCaptureViewCallback function]
     * @param callback callback
     * @return void
     */
    public void setShowCaptureViewCallback(ShowCaptureCallback callback) {
        //Class not implement
    }

    /**
     * The guide bar is hidden on the UI thread; getContext() must return an Activity for the cast
     * to hold.
     */
    private void hideTipsForJiongJiong() {
        Log.d(TAG, "hideTipsForJiongJiong");
        // jiongjiong tip
        if (iPanoramaModeContext.getFrontPanoramaGuideBar() != null) {
            ActivityUtil.runOnUiThread((Activity) iPanoramaModeContext.getContext(), new Runnable() {
                @Override
                public void run() {
                    iPanoramaModeContext.getFrontPanoramaGuideBar().hide();
                }
            });
        }
    }

    /**
     * [capture the picture action]
     *
     * @param captureParameter captureParameter
     * @return int
     */
    @Override
    public int capture(CaptureParameter captureParameter) {
        Log.begin(TAG, "capture");
        // While a take-picture is running, the shutter stops it instead of starting a new capture;
        // the callback must be set by then.
        if (startTakePicture) {
            mPreCaptureHandlersFinishedCallback.onStopCapture();
            Log.d(TAG, "capture startTakePicture == true");
            return -2;
        }
        // Per-capture state is reset only for a fresh capture; captureNumber back to 0 makes the
        // next pass run the pre-capture handlers.
        if (!isInCaptureProcessing) {
            captureNumber = 0;
            Log.d(TAG, "capture captureNumber == " + captureNumber);
            hideTipsForJiongJiong();
            isAeLocked = false;
            isAwbLocked = false;
            isShowCaptureView = false;
            isBackpressNotShowCaptureView = false;
            // A null parameter is replaced so setRequestBuilder/setExtraObject below always have
            // an object.
            if (captureParameter != null) {
                this.captureParameter = captureParameter;
            } else {
                this.captureParameter = new CaptureParameter();
            }
            // The argument may still be null here; the overload works on this.captureParameter.
            return capture(preCaptureHandlers, captureParameter);
        }
        Log.d(TAG, "push shutterbutton too fast than panorama algo start"
                + " capture captureNumber == " + captureNumber);
        // A press during processing returns -2, the same value as a started capture.
        return  -2;
    }

    /**
     * Capture with the stored capture parameter
     * @param preCaptureHandlers list of deliverables handlers during capture preparation
     * @param parameter Picture take parameters, not used; the stored capture parameter is used instead.
     * @return -2 when the capture is started, -1 when capture is not available
     */
    @Override
    public int capture(List<Mode.CaptureFlow.PreCaptureHandler> preCaptureHandlers, CaptureParameter parameter) {
        Log.begin(TAG, "capture 2");
        // startTakePicture skips the availability check.
        if (startTakePicture || isCaptureAvailable()) {
            Log.begin(TAG, "capture isInCaptureProcessing == " + isInCaptureProcessing);
            // Set before the handlers run so capture(CaptureParameter) turns away further presses.
            isInCaptureProcessing = true;
            for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
                callback.onCaptureProcessPrepare();
            }
            captureParameter.setRequestBuilder(this.request);
            captureParameter.setExtraObject(cameraService.getCaptureImageReader());
            // First pass prepares (captureNumber 0 -> 1); every later pass, e.g.
            // panoramaCapture(), goes straight to doCapture.
            if (captureNumber == 0) {
                Log.d(TAG, "capture handlePreCapture captureNumber == " + captureNumber);
                handlePreCapture(preCaptureHandlers, captureParameter);
                captureNumber++;
            } else {
                Log.d(TAG, "capture doCapture captureNumber == " + captureNumber);
                doCapture(captureParameter.getRequestBuilder());
            }
            Log.end(TAG, "capture 2");
            return -2;
        }

        // Unavailable capture: callbacks are told preparation failed and -1 is returned.
        for (Mode.CaptureFlow.CaptureProcessCallback callback : captureProcessCallbacks) {
            callback.onCaptureProcessPrepareFailed();
        }
        return -1;
    }

    /**
     * Hook run after the algo condition is closed; does nothing here.
     */
    protected void setStartFrontPanoramaAlgoBlock() {
        //the class has not been to implement
    }

    /**
     * Capture with the given request builder
     * @param requestBuilder the current captured parameters
     * @return -1
     */
    protected int doCapture(CaptureRequestBuilder requestBuilder) {
        // Same monitor as setParameter, so the request is not changed while a capture reads it.
        // Here it only returns -1.
        synchronized (PanoramaCaptureFlowImpl.this) {
            Log.begin(TAG, "doCapture");
            return -1;
        }
    }

    /**
     * Reuses the request builder stored by the last capture pass.
     */
    public void doNormalCapture() {
        doCapture(captureParameter.getRequestBuilder());
    }

    /**
     * May report capture process completed.
     * @return void
     */
    public void reportCaptureProcessCompleted() {
        //Class not implement
    }

    /**
     *@return void
     */
    public void reportCaptureProcessCancelled() {
        //Class not implement
    }

    /**
     *get onPreCaptureHandlersFinished status
     * @return boolean
     */
    public boolean getPreCaptureHandlersFinished() {
        return onPreCaptureHandlersFinished;
    }

    /**
     * get isInCaptureProcessing statue
     * @return boolean
     */
    public boolean getisInCaptureProcessing() {
        Log.d(TAG, "isInCaptureProcessing == " + isInCaptureProcessing);
        return isInCaptureProcessing;
    }

    /**
     *@param requestBuilder requestBuilder
     * @return void
     */
    @Override
    protected void onPreCaptureHandlersFinished(CaptureRequestBuilder requestBuilder) {
        Log.begin(TAG, "onPreCaptureHandlersFinished");
        // Order matters: the success flag is reset and the condition closed before the callback,
        // so a waiter blocks until setStartFrontPanoramaAlgoConditionOpen().
        this.onPreCaptureHandlersFinished = true;
        this.startFrontPanoramaAlgoSuccess = false;
        mStartFrontPanoramaAlgoCondition.close();
        mPreCaptureHandlersFinishedCallback.onPreCaptureHandlersFinished();
        setStartFrontPanoramaAlgoBlock();
        Log.end(TAG, "onPreCaptureHandlersFinished");
    }

    /**
     * [set the specified capture parameter, it can be used for capture]
     *
     * @param key key
     * @param value value
     * @return void
     */
    @Override
    public <T> void setParameter(CaptureRequest.Key<T> key, T value){
        synchronized (PanoramaCaptureFlowImpl.this) {
            if (key != null) {
                // GPS location values are kept out of the log.
                if (!CaptureRequest.JPEG_GPS_LOCATION.equals(key)) {
                    Log.d(TAG, "setParameter[" + key.getName() + "," + value + "]");
                }

                // CONTROL_SIZE is not written to the request; value must be a Size and resizes the
                // capture output with the current imageFormat.
                if (Key.CONTROL_SIZE.equals(key)) {
                    Log.d(TAG, "setParameter [" + key.getName() + "," + value + "]");
                    synchronized (mSyncObject) {
                        cameraService.setCaptureSize((Size) value, imageFormat);
                    }
                } else if (request != null) {
                    // A key the HAL rejects is logged and dropped; other keys still apply.
                    try {
                        request.set(key, value);
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "[HAL unsupport]set parameter("
                                + key.getName() + ", " + value
                                + ") IllegalArgumentException: " + e.getMessage());
                    }
                } else {
                    // With no builder the value is dropped, not queued for later.
                    Log.w(TAG, "builder is null");
                    Util.printIgnoredMethod(getClass().getSimpleName(), "setParameter");
                }
            }
        }
    }

    /**
     * the the class panoramaCapture the picture
     * @return void
     */
    public void panoramaCapture() {
        capture(preCaptureHandlers, captureParameter);
    }

    /**
     * [cancel show capture view in present thread for backpress message in main thread]
     *
     * @param isShow isShow
     * @return void
     */
    public void cancelShowCaptureForBackpress(boolean isShow) {
        Log.begin(TAG, "isBackpressNotShowCaptureView isshow " + isShow);
        isBackpressNotShowCaptureView = isShow;
        Log.end(TAG, "isBackpressNotShowCaptureView isshow " + isShow);
    }

    /**
     * [set the panorama interface]
     *
     * @param panoramaInterface panoramaInterface
     * @return void
     */
    public void setPanoramaInterface(IPanoramaInterface panoramaInterface) {
        mPanoramaInterface = panoramaInterface;
    }

    /**
     * [setStartFrontPanoramaAlgoConditionOpen ]
     *
     * @return void
     */
    public void setStartFrontPanoramaAlgoConditionOpen() {
        // The flag is set before open() so a released waiter sees true.
        startFrontPanoramaAlgoSuccess = true;
        mStartFrontPanoramaAlgoCondition.open();
    }

    /**
     * [set lock of front panorama ae]
     *
     * @param isLock isLock
     * @return void
     */
    protected void setAELock(boolean isLock) {
        // Without a mode nothing changes, including isAeLocked.
        if (iPanoramaModeContext.getMode() == null) {
            return;
        }
        isAeLocked = isLock;
        Log.d(TAG, "setAELock locked == " + isLock);
        // The lock goes to both the preview flow and the capture request so preview and still use
        // the same setting.
        iPanoramaModeContext.getMode().getPreviewFlow().setParameter(CaptureRequest.CONTROL_AE_LOCK, isLock);
        setParameter(CaptureRequest.CONTROL_AE_LOCK, isLock);
        iPanoramaModeContext.getMode().getPreviewFlow().capture(null);
    }

    /**
     * [set lock of auto white balance]
     *
     * @param isLock isLock
     * @return void
     */
    protected void setAWBLock(boolean isLock) {
        // Without a mode nothing changes, including isAwbLocked.
        if (iPanoramaModeContext.getMode() == null) {
            return;
        }
        isAwbLocked = isLock;
        Log.d(TAG, "setAWBLock locked == " + isLock);
        iPanoramaModeContext.getMode().getPreviewFlow().setParameter(CaptureRequest.CONTROL_AWB_LOCK, isLock);
        setParameter(CaptureRequest.CONTROL_AWB_LOCK, isLock);
        iPanoramaModeContext.getMode().getPreviewFlow().capture(null);
    }

    /**
     * [Set the image format of the captured data, used when setting the capture size]
     *
     * @param format format
     * @return void
     */
    public void setImageFormat(int format) {
        synchronized (mSyncObject) {
            Log.d(TAG, "imageFormat = " + format);
            this.imageFormat = format;
        }
    }

    /**
     * Makes the next capture(CaptureParameter) stop the capture and capture(list, parameter) skip
     * the availability check.
     */
    public void setStartTakePicture(boolean start) {
        this.startTakePicture = start;
    }
}
