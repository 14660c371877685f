/*
 * Runs a one-shot photo capture on the legacy android.hardware.Camera API inside a SurfaceView.
 * The expected order is initCameraInfo(), then open(), then setListener(), then startPreview().
 * open() opens camera 0 on a background looper and caches its Parameters in mParameters.
 * startPreview() waits for the surface if it does not exist yet, writes preview and picture
 * settings into mParameters, commits them once, starts the preview and begins autofocus. When
 * focus completes or takePicture() is forced, the JPEG is reported to the Listener and saved
 * through RapidStorage, and each failing step reports onTakePictureFailure. Subclasses only supply
 * getRatio(), which steers the choice of picture size.
 */
package com.huawei.rapidcapture;

import android.content.Context;
import android.hardware.Camera;
import android.os.ConditionVariable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.huawei.camera2.function.bdreporter.ReporterWrap;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.HandlerThreadUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Size;

import java.io.IOException;
import java.util.List;

abstract class AbstractCameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
    Camera camera;
    Camera.Parameters mParameters = null;

    SurfaceHolder mPreviewHolder = null;
    protected Context mContext;

    /**
     * Set when startPreview is called before the surface exists, so surfaceCreated can replay the
     * start once a holder is available.
     */
    private boolean mNotReady = false;

    /**
     * Becomes true when the autofocus callback fires, whether or not focus succeeded, and is reset
     * at every preview start.
     */
    private boolean mFocused = false;

    /**
     * Asks for a capture as soon as focus completes; set by startPreview(beginCapture) or by a
     * takePicture call that had to wait for focus.
     */
    private boolean mCalledTakePicture = false;

    /**
     * Bound to the constructing thread's looper; it holds only the 5 s capture timeout, which the
     * JPEG callback clears.
     */
    private Handler mHandler = new Handler();

    private Handler mCameraOpenHandler = null;

    /**
     * Wall-clock ms taken just before takePicture; mShutterTime is the delay from that moment to
     * the shutter callback.
     */
    private long mStartShutterTime = -1L;
    private long mShutterTime = -1L;

    Camera.CameraInfo mInfo;
    Listener mListener;

    /**
     * Capture is forced with ignoreFocus=true, so a failed focus still leads to a picture instead
     * of another wait.
     */
    private Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback()
    {
        @Override
        public void onAutoFocus(boolean success, Camera camera)
        {
            Log.i("RapidCaptureService", "myAutoFocusCallback: " + success);
            mFocused = true;
            if (mCalledTakePicture)
            {
                takePicture(true);
            }
        }
    };

    private final CameraErrorCallback mErrorCallback = new CameraErrorCallback();

    public AbstractCameraSurfaceView(Context context)
    {
        super(context);
        init(context);
    }

    public AbstractCameraSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public AbstractCameraSurfaceView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Order matters: the display surface is set before startPreview, parameters are committed
     * before preview starts, and the one-shot frame callback is registered first so it catches the
     * very first frame. autoFocus comes last because the Camera API accepts it only while preview
     * is running. Each failure reports to the listener and stops.
     */
    private void _startPreview(SurfaceHolder holder)
    {
        Log.i("RapidCaptureService", "AbstractCameraSurfaceView.startPreview start");
        if (camera == null)
        {
            // camera is null here, just notify listener
            Log.e("RapidCaptureService", "_startPreview camera is null");
            mListener.onTakePictureFailure();
            return;
        }
        camera.setErrorCallback(mErrorCallback);

        // set preview display
        try
        {
            camera.setPreviewDisplay(holder);
        }
        catch (IOException e)
        {
            Log.e("RapidCaptureService", "setPreviewDisplay failed");
            mListener.onTakePictureFailure();
            return;
        }

        // set preview orientation
        int rotation = RapidOrientation.getDisplayRotation(mContext);
        // mInfo must already be filled by initCameraInfo(), since both preview orientation and
        // JPEG rotation read its facing.
        int orientation = CameraUtil.getDisplayOrientationOld(rotation, mInfo.facing);
        camera.setDisplayOrientation(orientation);
        Log.i("RapidCaptureService", "_startPreview setDisplayOrientation: " + orientation);

        // reset focused flag
        mFocused = false;

        // customize parameters.
        setLocalPreviewSize();
        setLocalPictureParameters();

        // update parameters.
        commitParameters();

        // notify listener on the first preview frame
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback()
        {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera)
            {
                mListener.onFirstFrame();
            }
        });

        // start preview
        try
        {
            camera.startPreview();
        }
        catch (RuntimeException e)
        {
            Log.e("RapidCaptureService", "takePicture failed" + e);
            mListener.onTakePictureFailure();
            return;
        }
        Log.i("RapidCaptureService", "AbstractCameraSurfaceView.startPreview end");
        autoFocus();
    }

    /**
     * Measures the shutter delay; for example, a start at 1000 ms and a shutter at 1180 ms report
     * 180 ms, together with the OIS flag.
     */
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
    {
        @Override
        public void onShutter()
        {
            mShutterTime = System.currentTimeMillis() - mStartShutterTime;
            ReporterWrap.reportRapidCapturePicture(mStartShutterTime, "auto", mShutterTime,
                    isOisSupported());
            RapidTimeUtils.stopTrace();
        }
    };

    /**
     * Passing null to removeCallbacksAndMessages drops every pending item on mHandler, which
     * cancels the 5 s failure timeout. The listener gets the bytes before RapidStorage writes
     * them, and onMediaSaved follows the write.
     */
    private Camera.PictureCallback jpegCallback = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            Log.e("RapidCaptureService", "AbstractCameraSurfaceView TakePicture !!!");
            mHandler.removeCallbacksAndMessages(null);
            mListener.onTakePictureSuccess(data);
            RapidStorage.save(mContext, data);
            mListener.onMediaSaved();
        }
    };

    private void _takePicture()
    {
        if (camera == null)
        {
            // camera is null here, just notify listener
            Log.e("RapidCaptureService", "takePicture camera is null");
            mListener.onTakePictureFailure();
            return;
        }
        try
        {
            mStartShutterTime = System.currentTimeMillis();
            camera.takePicture(shutterCallback, null, null, jpegCallback);
        }
        catch (RuntimeException e)
        {
            Log.e("RapidCaptureService", "takePicture failed" + e);
            mListener.onTakePictureFailure();
            return;
        }
        // Reports failure if no JPEG callback has cleared this runnable within 5000 ms of a
        // successful takePicture call.
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mListener.onTakePictureFailure();
            }
        }, 5000);
        Log.i("RapidCaptureService", "takePicture success");
    }

    private void autoFocus()
    {
        Log.i("RapidCaptureService", "enter: autoFocus");
        try
        {
            camera.autoFocus(myAutoFocusCallback);
        }
        catch (RuntimeException e)
        {
            Log.e("RapidCaptureService", "autoFocus failed" + e);
            mListener.onTakePictureFailure();
        }
    }

    private void commitParameters()
    {
        camera.setParameters(mParameters);
    }

    /**
     * Returns the supported size that exactly matches the configured rapid-capture size. It
     * returns null when no size is configured, when the list is null, or when nothing matches.
     */
    private Camera.Size getCustomSize(List<Camera.Size> list)
    {
        Size pSize = CustomConfigurationUtil.getRapidCapturePictureSize();
        if (pSize == null || list == null)
        {
            return null;
        }

        for (Camera.Size size :
                list)
        {
            if (pSize.mWidth == size.width && pSize.mHeight == size.height)
            {
                return size;
            }
        }
        return null;
    }

    /**
     * Keeps the tallest size whose width/height lies within 0.05 of the target. With a 4/3 target,
     * 4000x3000 (1.333) qualifies and 1920x1080 (1.778) does not. Because the comparison is a
     * strict '>', the first of two equally tall matches wins.
     */
    private Camera.Size getSizeWithRatio(List<Camera.Size> list, double targetRatio)
    {
        final double error = 0.05;
        int height = 0;
        Camera.Size result = null;
        if (null == list)
        {
            return null;
        }
        for (Camera.Size size : list)
        {
            if ((Math.abs(((double) size.width) / size.height - targetRatio) <= error)
                    && (size.height > height))
            {
                result = size;
                height = size.height;
            }
        }
        return result;
    }

    /**
     * Fallback that ignores ratio and returns the tallest size; an empty list yields null.
     */
    private Camera.Size getSizeWithoutRatio(List<Camera.Size> list)
    {
        int height = 0;
        Camera.Size result = null;
        if (null == list)
        {
            return null;
        }
        for (Camera.Size size : list)
        {
            if (size.height > height)
            {
                result = size;
                height = size.height;
            }
        }
        return result;
    }

    private void init(Context context)
    {
        this.mContext = context;
        Log.i("RapidCaptureService", "enter: AbstractCameraSurfaceView");
        getHolder().addCallback(this);
    }

    /**
     * Only the literal string "true" counts, and a missing key gives false. It reads mParameters,
     * so open() must have succeeded first.
     */
    private boolean isOisSupported()
    {
        String ois = mParameters.get("hw_ois_supported");
        Log.d("RapidCaptureService", "isOisSupported: " + ois);
        return "true".equals(ois);
    }

    private boolean isSupported(int w, int h, List<Camera.Size> sizes)
    {
        if (sizes == null || sizes.isEmpty())
        {
            return false;
        }
        for (Camera.Size s : sizes)
        {
            if (s.width == w && s.height == h)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The configured size wins over the ratio-based choice. The setter runs only when a size was
     * found and it differs from the current picture size.
     */
    private void setBestPictureSize(Camera.Parameters parameters)
    {
        List<Camera.Size> list = parameters.getSupportedPictureSizes();
        Camera.Size size = getCustomSize(list);
        if (size == null)
        {
            size = getOptimalSize(list, getRatio());
        }
        Camera.Size curPicSize = parameters.getPictureSize();
        if (curPicSize != null && !curPicSize.equals(size) && size != null)
        {
            Log.i("RapidCaptureService", "set picture size :" + size.width + " + " + size.height);
            parameters.setPictureSize(size.width, size.height);
        }
    }

    private void setDCM(Camera.Parameters parameters)
    {
        parameters.set("key_dcm", "dcm_edof");
    }

    private void setFlashMode(Camera.Parameters parameters)
    {
        parameters.setFlashMode("off");
    }

    private void setHwCameraFlag(Camera.Parameters parameters)
    {
        String KEY_HWCAMERA_FLAG = "hw-hwcamera-flag";
        String VALUE_HWCAMERA_FLAG = "on";
        parameters.set(KEY_HWCAMERA_FLAG, VALUE_HWCAMERA_FLAG);
    }

    private void setLocalPictureParameters()
    {
        setPictureSize(mParameters);
        setRotation(mParameters);
        setDCM(mParameters);
        setFlashMode(mParameters);
        setMuteIfNeeded(mParameters);
        setHwCameraFlag(mParameters);
    }

    /**
     * 1280x720 is applied only when the device lists it; otherwise the current preview size stays.
     * The two mode keys are set in every case.
     */
    private void setLocalPreviewSize()
    {
        List<Camera.Size> mPreviewSize = mParameters.getSupportedPreviewSizes();
        if (isSupported(1280, 720, mPreviewSize))
        {
            Log.d("RapidCaptureService", "set preview size 1280 x 720:");
            mParameters.setPreviewSize(1280, 720);
        }
        mParameters.set("zsl-mode", "on");
        mParameters.set("fast-snapshot-mode", "on");
    }

    private void setMuteIfNeeded(Camera.Parameters parameters)
    {
        if (RapidConfigUtil.shouldMute(mContext))
        {
            parameters.set("camera_sound_state", "0");
        }
    }

    private void setPictureSize(Camera.Parameters parameters)
    {
        setBestPictureSize(parameters);
    }

    /**
     * The JPEG rotation comes from the orientation compensation and the lens facing, then is
     * reduced into 0..359; for example, 450 becomes 90.
     */
    private void setRotation(Camera.Parameters parameters)
    {
        int rotation = RapidOrientation.getCompensation();
        int degree = CameraUtil.getJpegRotationOld(rotation, mInfo.facing);
        degree = degree % 360;
        parameters.setRotation(degree);
        Log.d("RapidCaptureService", "takePicture setRotation:" + degree);
    }

    /**
     * The error callback is removed before release so no error reaches the listener afterwards.
     * Nulling the field makes later preview or capture calls take their null-camera failure path.
     */
    public void close()
    {
        if (camera != null)
        {
            camera.setErrorCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Prefers the tallest size matching the ratio and falls back to the tallest size overall, so
     * it is null only for an empty or null list.
     */
    public Camera.Size getOptimalSize(List<Camera.Size> list, double targetRatio)
    {
        Camera.Size result = getSizeWithRatio(list, targetRatio);
        if (null == result)
        {
            result = getSizeWithoutRatio(list);
        }
        return result;
    }

    protected abstract double getRatio();

    // sets mInfo to the first back-facing camera
    public void initCameraInfo()
    {
        // Facing 0 is Camera.CameraInfo.CAMERA_FACING_BACK. If no camera has that facing, mInfo
        // keeps its previous value, which is null on first use.
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo[] info1 = new Camera.CameraInfo[numberOfCameras];
        for (int i = 0; i < numberOfCameras; i++)
        {

            info1[i] = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info1[i]);
            if (info1[i].facing == 0)
            {
                mInfo = info1[i];
                break;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        Log.i("RapidCaptureService", "enter: onLayout " + changed + " l: " + l + " t: " + t + " r: " + r + " b: " + b);
    }

    /**
     * Synchronous: the open runs on the shared HandlerThreadUtil looper while the calling thread
     * blocks. It returns false if the camera did not open or getParameters threw.
     */
    public boolean open()
    {
        final ConditionVariable mOpenSig = new ConditionVariable();
        // The condition starts closed, so block() below really waits for the posted runnable.
        mOpenSig.close();
        if (mCameraOpenHandler == null)
        {
            mCameraOpenHandler = new Handler(HandlerThreadUtil.getLooper());
        }
        mCameraOpenHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    camera = Camera.open(0);
                }
                catch (RuntimeException e)
                {
                    Log.e("RapidCaptureService", "open Camera failed,RuntimeException!", e);
                }
                catch (Exception e)
                {
                    Log.e("RapidCaptureService", "open Camera failed,Exception!", e);
                }
                finally
                {
                    // Signalled in finally so the blocked caller wakes even when Camera.open
                    // throws.
                    mOpenSig.open();
                }
            }
        });
        // Blocks with no timeout. Calling open() on the HandlerThreadUtil looper's own thread
        // would never return, because the posted runnable could not run.
        mOpenSig.block();
        Log.e("RapidCaptureService", "AbstractCameraSurfaceView openCamera end");
        if (camera == null)
        {
            return false;
        }
        try
        {
            mParameters = camera.getParameters();
        }
        catch (RuntimeException e)
        {
            Log.e("RapidCaptureService", "getParameters failed,RuntimeException!", e);
            return false;
        }
        return true;
    }

    public void setListener(Listener listener)
    {
        this.mListener = listener;
    }

    /**
     * Remembers whether capture should follow focus. Without a surface yet, it defers, and
     * surfaceCreated calls back in.
     */
    public void startPreview(boolean beginCapture)
    {
        mCalledTakePicture = beginCapture;
        if (mPreviewHolder != null)
        {
            _startPreview(mPreviewHolder);
        }
        else
        {
            mNotReady = true;
            Log.i("RapidCaptureService", "holder not ready");
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Log.i("RapidCaptureService", "enter: surfaceChanged");
    }

    /**
     * The holder is stored before the replay, so the replayed startPreview takes the immediate
     * path instead of deferring again.
     */
    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.i("RapidCaptureService", "enter: surfaceCreated");
        mPreviewHolder = holder;
        if (mNotReady)
        {
            startPreview(mCalledTakePicture);
            mNotReady = false;
        }
    }

    /**
     * Clearing the holder makes later startPreview calls defer. Only the preview stops here; the
     * camera stays open until close().
     */
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.i("RapidCaptureService", "enter: surfaceDestroyed");
        mPreviewHolder = null;
        if (camera == null)
        {
            return;
        }
        camera.stopPreview();
    }

    /**
     * Without completed focus and without force, it only records the request; the autofocus
     * callback then performs the capture.
     */
    public void takePicture(boolean ignoreFocus)
    {
        Log.i("RapidCaptureService", "enter: takePicture mFocused:" + mFocused + " mCalledTakePicture:" + mCalledTakePicture);
        if (!mFocused && !ignoreFocus)
        {
            mCalledTakePicture = true;
        }
        else
        {
            _takePicture();
        }
    }

    public interface Listener
    {
        void onTakePictureSuccess(byte[] data);

        void onTakePictureFailure();

        void onFirstFrame();

        void onMediaSaved();
    }

    /**
     * The listener is null-checked because errors can arrive before setListener has been called.
     */
    private class CameraErrorCallback implements Camera.ErrorCallback
    {

        @Override
        public void onError(int error, Camera camera)
        {
            Log.e("RapidCaptureService", "Rapid capture Got camera error callback. error=" + error);
            if (mListener != null)
            {
                mListener.onTakePictureFailure();
            }
        }
    }
}
