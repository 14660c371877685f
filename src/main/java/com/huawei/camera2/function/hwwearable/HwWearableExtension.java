/*
 * Mirrors the phone camera onto a connected watch: it streams small YUV preview frames, handles
 * snap and focus requests given in watch coordinates, and sends square photo thumbnails and state
 * messages back. init binds the local wear service and registers lifecycle, mode-switch and
 * full-screen-page callbacks. attach starts the wear connection and calls initWatchEnviroment,
 * which works only once a watch is reported connected; it adds a small ImageReader to the preview
 * flow along with capture and focus callbacks, and detach removes them through
 * destroyWatchEnviroment. Flags such as mIsCapturePrepared, mIsBlackScreen, mHasPreview and
 * mIsApi1Enable are shared across callbacks and decide which messages reach the watch. Every
 * outgoing message goes through sendMessageToWearHelper, which drops it when no watch node is
 * connected.
 */
package com.huawei.camera2.function.hwwearable;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageReader.OnImageAvailableListener;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Size;

import com.google.android.gms.wearable.DataMap;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.ConfigurationBuilder;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.ActivityLifeCycleService;
import com.huawei.camera2.api.platform.service.BlackScreenService;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.platform.service.FullScreenPageService;
import com.huawei.camera2.api.platform.service.ModeSwitchService;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.event.CameraEvent.PreviewSizeChanged;
import com.huawei.camera2.event.GlobalChangeEvent.OrientationChanged;
import com.huawei.camera2.event.GlobalChangeEvent.PreviewLayoutSizeChanged;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.HandlerThreadUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.QuickThumbnailUtil;
import com.huawei.camera2ex.CaptureRequestEx;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Implements both callback interfaces so that the wear support object and the bound local service
 * can call into it, through do_snap, do_focus, exit, onConnectedStateChanged and the other
 * overrides.
 */
public class HwWearableExtension extends FunctionBase implements EMUICameraWearSupport.ICameraWearSupport, EMUIWearLocalService.PlugInCallback{
    /* ===========================    Field    =================================== */

    private static final String TAG = "HwWearableExtension";
    /**
     * Side length of the square small preview, used when the preview is 1:1; postCaptureHandler
     * scales thumbnails to the same 400 with a literal.
     */
    private static final int WEAR_VIEW_ROOTSIZE = 400;
    /**
     * Path sent with no payload from startWorking and onServiceConnected.
     */
    private static final String CONNECTED_STATE = "check_watch_state";
    /**
     * mode_state values: WEAR_STATE is sent when a full-screen page hides, WEAR_STATE_BACK when
     * one shows.
     */
    private static final String WEAR_STATE = "available";
    private static final String WEAR_STATE_BACK = "unavailable";
    /**
     * front_or_back values, chosen by sendStateToWear from mLensFacing.
     */
    private static final String WEAR_CAMERA_DIRECTION_FRONT = "front";
    private static final String WEAR_CAMERA_DIRECTION_BACK = "back";

    /**
     * Minimum gap in milliseconds between thumbnails sent to the watch; see needSendSnapResult.
     */
    private static final int TIME_BETWEEN_SNAPS = 500;

    private PlatformService mPlatformService;

    private BlackScreenService mBlackScreenService;
    /**
     * Last preview size from PreviewSizeChanged; compared against new events so the small size is
     * recomputed only on change.
     */
    private int mPreviewHeight = 0;
    private int mPreviewWidth = 0;
    /**
     * Size of the watch preview stream, set by setSmallPreviewSize; it stays 0 until a known
     * aspect ratio is seen. initWatchEnviroment and setImageReaderAvailable size their ImageReader
     * from it.
     */
    private int mPreviewSmallWidth = 0;
    private int mPreviewSmallHeight = 0;
    /**
     * Preview view size from PreviewLayoutSizeChanged, used by getCalCoordinate to map watch taps.
     */
    private int mViewWidth = 0;
    private int mViewHeight = 0;
    private EMUICameraWearSupport mEMUISupport = null;
    private ActivityLifeCycleService mActivityLifeCycleService = null;
    private ModeSwitchService mModeSwitchService = null;
    private FullScreenPageService mFullScreenPageService = null;
    /**
     * Holds CameraCharacteristics.LENS_FACING after onCameraOpened; the initial 100 matches
     * neither front nor back, so sendStateToWear sends nothing before a camera opens.
     */
    private int mLensFacing = 100;
    /**
     * Target mode from onSwitchModeBegin; while null, isInSupportMode accepts any mode.
     */
    private String mTargetModeName= null;
    /**
     * True from onCaptureProcessPrepare until the next start or cancel; do_snap refuses a new
     * capture while it is set, and the page callbacks suppress mode_state.
     */
    private boolean mIsCapturePrepared= false;
    private boolean mIsBlackScreen= false;
    /**
     * ImageReader callbacks are delivered on this handler's looper.
     */
    private Handler handler = new Handler(HandlerThreadUtil.getLooper());

    /**
     * Set by exit so that onPause does not report the pause caused by finishing the activity;
     * onResume clears it.
     */
    private  boolean mExitFromWatch = false;

    /**
     * Readers attached to the current preview session; preRestartHandler hands them to the remove
     * list.
     */
    private List<ImageReader> mOldImgReaders = new ArrayList<ImageReader>();
    /**
     * Replacement reader built by setImageReaderAvailable, handed to the add map on restart.
     */
    private List<ImageReader> mNewImgReaders = new ArrayList<ImageReader>();
    /**
     * The reader currently feeding imageAvailableListener.
     */
    private ImageReader mImgReader = null;
    /**
     * False while a full-screen page without preview is shown; preview frames are not forwarded
     * then.
     */
    private boolean mHasPreview = true;
    private EMUIWearLocalService mService = null;
    private MyServiceConnection mConn = new MyServiceConnection();
    /**
     * When true, onPause skips the pause notification and onHide sends no available state;
     * onResume clears it.
     */
    private boolean mIsApi1Enable = false;
    /**
     * Watch connection state from onConnectedStateChanged; initWatchEnviroment does nothing while
     * it is false, and frames are forwarded only while it is true.
     */
    private  boolean mWatchConnectState = false;
    /**
     * Guards initWatchEnviroment and destroyWatchEnviroment so that readers and callbacks are
     * added and removed once per pair.
     */
    private  boolean mInitialized = false;
    private FocusService mFocusService;
    /**
     * Marks that the pending autofocus came from do_focus, so that this one focus result is
     * reported to the watch.
     */
    private  boolean mIsFocusFromWear = false;
    /**
     * Watch screen size from the last do_focus, used as the quick-thumbnail resolution in do_snap;
     * it is 400x400 until the first focus request.
     */
    private int mWearHeight = 400;
    private int mWearWidth = 400;
    /**
     * elapsedRealtime of the last thumbnail sent, for the TIME_BETWEEN_SNAPS throttle.
     */
    private long mLastSnapTime = 0;
    /**
     * Device orientation in degrees from OrientationChanged; getCalCoordinate handles 0, 90, 180
     * and 270, and the thumbnail JPEG rotation uses it.
     */
    private int mOrientation;


    /**
     * Keeps mIsBlackScreen current, which stops onShow from sending the unavailable state, and
     * forwards enter and exit to the watch.
     */
    private BlackScreenService.BlackScreenStateCallback blackScreenStateCallback = new BlackScreenService.BlackScreenStateCallback() {
        @Override
        public void onEnter() {
            Log.d(TAG,"blackScreenStateCallback : enter");
            mIsBlackScreen = true;
            sendMessageToWearHelper("information_from_phone",
                    "black_screen_state",
                    "enter");
        }

        @Override
        public void onExit() {
            mIsBlackScreen = false;
            Log.d(TAG,"blackScreenStateCallback : exit");
            sendMessageToWearHelper("information_from_phone",
                    "black_screen_state",
                    "exit");
        }
    };


    /**
     * Resume notifies the bound service and clears the API1 and exit flags. Pause notifies only
     * when neither flag is set, so a pause caused by exit() is not reported. Destroy drops the
     * wear connection.
     */
    private ActivityLifeCycleService.LifeCycleCallback lifeCycleCallback = new ActivityLifeCycleService.LifeCycleCallback(){
        @Override
        public void onResume() {

            if(null != mService){
                mService.notifyCameraResume();
            }
            mIsApi1Enable = false;
            mExitFromWatch = false;
            Log.d(TAG, "lifeCycleCallback onResume mIsApi1Enable " + mIsApi1Enable);
        }
        @Override
        public void onPause() {
           Log.d(TAG, "lifeCycleCallback onPause mIsApi1Enable " + mIsApi1Enable);
            if(null != mService && !mIsApi1Enable && !mExitFromWatch){
                 mService.notifyCameraPause();
            }
        }
        @Override
        public void onDestroy() {
            if (mEMUISupport != null) {
                mEMUISupport.disConnect();
            }
        }
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            //donothing
        }
    };

    /**
     * Reports a focus result only for focus started by do_focus, then clears the flag so that
     * later phone-driven focus is not reported; it returns false in every case.
     */
    private FocusService.FocusStateCallback focusStateCallback = new FocusService.FocusStateCallback() {
        @Override
        public boolean onFocused(boolean success, boolean focusLock) {
            Log.d(TAG, "focusStateCallBack : onFocused success: " + success + " mIsFocusFromWear :" + mIsFocusFromWear);
            if(!mIsFocusFromWear) return false;
            if (success) {
                sendMessageToWearHelper("focus_result", "result", "success");
            } else {
                sendMessageToWearHelper("focus_result", "result", "fail");
            }
            mIsFocusFromWear = false;
            return false;
        }

        @Override
        public void onStart(android.graphics.Point point, boolean isTouchFocus) {
            Log.d(TAG, "focusStateCallBack : onStart point = " + point + " isFromUser= " + isTouchFocus);
        }

        @Override
        public void onEnterMeteringSeparate(boolean enter) {
        }

        @Override
        public void onManualFocusDistanceChanged(float distance) {
        }

        @Override
        public void onFocusModeChanged(FocusService.FocusMode focusMode) {

        }

        @Override
        public void onUnLocked() {

        }
    };


    private ModeSwitchService.ModeSwitchCallback modeSwitchCallback = new ModeSwitchService.ModeSwitchCallback() {
        @Override
        public void onSwitchModeBegin(String mode1, final String mode2) {
            // Stored before isInSupportMode runs, because that method compares against
            // mTargetModeName; the watch is then told whether the new mode is supported.
            mTargetModeName = mode2;
            boolean enable = isInSupportMode();
            if (mEMUISupport != null) {
                mEMUISupport.notifyModeChangedToWatch(enable);
            }
            Log.d(TAG, " onModeChanged currentMode : " + mode1 + " targetMode : " + mode2 + " isSupported : " + enable);
        }
        @Override
        public void onSwitchModeEnd() {

        }
    };

    /**
     * onShow takes hasPreview from the page, keeping the old value for a null view, and reports
     * unavailable unless the screen is black or a capture is prepared. onHide restores the preview
     * flag and reports available unless the API1 flag or a prepared capture blocks it.
     */
    private FullScreenPageService.FullScreenPageCallBack fullScreenPageCallBack = new FullScreenPageService.FullScreenPageCallBack() {
        @Override
        public void onShow(FullScreenView view) {
            if(view == null) {
            } else {
                mHasPreview = view.hasPreview();
            }

            if(!mIsBlackScreen && !mIsCapturePrepared){
                sendMessageToWearHelper("information_from_phone",
                        "mode_state",
                        WEAR_STATE_BACK);
            }

            Log.d(TAG, "onShow() hasPreview:" + mHasPreview + ",mIsBlackScreen:" + mIsBlackScreen + ",mIsCapturePrepared:" + mIsCapturePrepared);
        }

        @Override
        public void onHide() {
            mHasPreview = true;
            if (!mIsApi1Enable && !mIsCapturePrepared) {
                sendMessageToWearHelper("information_from_phone",
                        "mode_state",
                        WEAR_STATE);
            }

            Log.d(TAG, "onHide() hasPreview:" + mHasPreview + ",isApi1Enable:" + mIsApi1Enable + ",mIsCapturePrepared:" + mIsCapturePrepared);
        }
    };


    /**
     * Turns a captured image into a square thumbnail for the watch, at most one per
     * TIME_BETWEEN_SNAPS.
     */
    private Mode.CaptureFlow.PostCaptureHandler postCaptureHandler = new Mode.CaptureFlow.PostCaptureHandler() {
        @Override
        public int getRank() {
            // Rank 55 places this handler among the capture flow's post-capture handlers.
            return 55;
        }

        @Override
        public void handle(CaptureData captureData, Promise promise) {
            // On these two early returns the promise is not completed.
            if (captureData == null) {
                return;
            }
            Image image = captureData.getImage();
            if (image == null) {
                return;
            }
            boolean needSend = needSendSnapResult();
            if (needSend) {
                // Decodes the image bytes into a bitmap rotated for the current orientation and
                // camera characteristics.
                Bitmap bmp = QuickThumbnailUtil.createBitmap(CameraUtil.getDataFromImage(image),
                        CameraUtil.getJpegRotation(mOrientation, cameraService.getCameraCharacteristics()));
                int newWidth = 0;
                int newHeight = 0;
                // Scales so the shorter side becomes 400 while keeping the aspect ratio: 4000x3000
                // gives 533x400, since 400*4000/3000 truncates to 533, and getRectBitmap then
                // crops the centre 400x400.
                if (bmp.getWidth() > bmp.getHeight()) {
                    newHeight = 400;
                    newWidth = 400 * bmp.getWidth() / bmp.getHeight();
                } else {
                    newWidth = 400;
                    newHeight = 400 * bmp.getHeight() / bmp.getWidth();
                }
                Bitmap newbmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);
                Bitmap rectBmp = getRectBitmap(newbmp);
                if (mEMUISupport != null) {
                    mEMUISupport.sendPhotoToWatch(rectBmp);
                }


                Log.d(TAG, "postCaptureHandler()"
                        + " needSend:" + needSend
                        + ", image.w:" +image.getWidth()
                        + ", image.h:" +image.getHeight()
                        + "\nQuickThumbnail"
                        + " image.w:" +bmp.getWidth()
                        + ",image.h:" +bmp.getHeight()
                        + "\nrectBmp.w:" + rectBmp.getWidth() + ", rectBmp.h:" + rectBmp.getHeight());
            }
            if (promise != null) {
                promise.done();
            }
        }
    };


    OnImageAvailableListener imageAvailableListener = new OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            // Each frame is closed in finally, so that the reader, created with room for three
            // images, can keep delivering frames.
            Image image = reader.acquireNextImage();
            if (image == null) {
                return;
            }

            Log.v(TAG,"imageAvailableListener image.w :" + image.getWidth() + " image.h :" + image.getHeight()
                    + "mOrientation :" + mOrientation + " mLensFacing :" + mLensFacing);

            try {
                // Forwards a frame only while a watch is connected, the environment is initialised
                // and a preview is visible.
                if (mWatchConnectState && null != mEMUISupport && mHasPreview && mInitialized) {
                    mEMUISupport.processPreviewData(image,
                            mPreviewSmallWidth,
                            mPreviewSmallHeight,
                            mOrientation,
                            mLensFacing);
                }
            } finally {
                image.close();
            }
        }
    };

    /**
     * Runs before the preview restarts with a new size. When a reader is attached, it builds one
     * for the new small size, puts the old readers in remove and the new one in add, and returns
     * true. With no attached reader it returns false and changes nothing.
     */
    private Mode.CaptureFlow.PreRestartHandler preRestartHandler = new Mode.CaptureFlow.PreRestartHandler() {
        @Override
        public boolean handle(List<ImageReader> remove, Map<ImageReader, Boolean> add, Size size) {

            if(mOldImgReaders.isEmpty()){
                return false;
            }

            int w = size.getWidth();
            int h = size.getHeight();
            // The small size must be set first, because setImageReaderAvailable builds the reader
            // from it.
            setSmallPreviewSize(w, h);
            setImageReaderAvailable();

            Log.d(TAG, "preRestartHandler mOldImgReaders : " + mOldImgReaders
                    + " mNewImgReaders : " + mNewImgReaders
                    + " shouldRemove :" + remove
                    + " shouldAdd :" + add
                    + " size.w :" + w
                    + " size.h :" + h);

            for (ImageReader Reader : mOldImgReaders){
                Log.d(TAG, "preRestartHandler mOlderReaders.imageReader.getSurface :" + Reader.getSurface());
            }

            for(ImageReader newReaders : mNewImgReaders){
                Log.d(TAG, "preRestartHandler mNewImgReaders.imageReader.getSurface :" + newReaders.getSurface());
            }


            if(null != remove){
                remove.addAll(mOldImgReaders);
            }

            if(null != add && !mNewImgReaders.isEmpty()){
                for (ImageReader Reader : mNewImgReaders){
                    add.put(Reader, true);
                }
            }
            // After the swap, the new reader becomes the only old one, so the next restart removes
            // it.
            mNewImgReaders.clear();
            mOldImgReaders.clear();
            mOldImgReaders.add(mImgReader);
            return true;
        }
    };

    /**
     * Tracks whether a capture sits between prepare and start or cancel, and tells the watch a
     * snap failed when a capture is cancelled.
     */
    private Mode.CaptureFlow.CaptureProcessCallback captureProcessCallback = new CameraCaptureProcessCallback() {

        @Override
        public void onCaptureProcessStarted(Mode.UserEventType type) {
            mIsCapturePrepared = false;
            Log.d(TAG, "captureProcessCallback : onCaptureProcessStarted mIsCapturePrepared " + mIsCapturePrepared);
        }

        @Override
        public void onCaptureProcessPrepare() {
            mIsCapturePrepared = true;
            Log.d(TAG, "captureProcessCallback : onCaptureProcessPrepare mIsCapturePrepared " + mIsCapturePrepared);
        }

        @Override
        public void onCaptureProcessFailed(CaptureFailure captureFailure) {
            Log.d(TAG,"captureProcessCallback : onCaptureProcessFailed");
        }

        @Override
        public void onCaptureProcessCompleted(CaptureParameter params, TotalCaptureResult result) {
            Log.d(TAG,"captureProcessCallback : onCaptureProcessCompleted");
        }

        @Override
        public void onCaptureProcessCanceled() {
            mIsCapturePrepared = false;
            Log.d(TAG,"captureProcessCallback : onCaptureProcessCanceled");
            sendMessageToWearHelper("snap_result", "result", "fail");
        }

    };

    /* ===========================    Constructor    =============================== */

    public HwWearableExtension(BundleContext bundleContext, FunctionConfiguration config) {
        super(bundleContext, config);
        Log.d(TAG, "HwWearableExtension");
    }

    /* ===========================    Override    ================================= */

    @Override
    public void init(CameraEnvironment cameraEnv) {
        super.init(cameraEnv);
        Log.d(TAG, "init");

        // The wear support gets this object as its callback target.
        mEMUISupport = new EMUICameraWearSupport(context, this);

        mPlatformService = cameraEnv.get(PlatformService.class);
        mFocusService = mPlatformService.getService(FocusService.class);

        Intent intent = new Intent(context, EMUIWearLocalService.class);
        // Binding is asynchronous: mService stays null until
        // MyServiceConnection.onServiceConnected, so later code checks it for null.
        context.bindService(intent, mConn, Context.BIND_AUTO_CREATE);

        // Each platform service may be absent; callbacks are registered only for the services
        // returned.
        mActivityLifeCycleService = mPlatformService.getService(ActivityLifeCycleService.class);
        if (mActivityLifeCycleService != null){
            mActivityLifeCycleService.addCallback(lifeCycleCallback);
        }

        mModeSwitchService = mPlatformService.getService(ModeSwitchService.class);
        if (mModeSwitchService != null) {
            Log.d(TAG, " getModeChangedService !");
            mModeSwitchService.addModeSwitchCallback(modeSwitchCallback);
        }

        mFullScreenPageService = mPlatformService.getService(FullScreenPageService.class);
        if (mFullScreenPageService != null) {
            Log.d(TAG, "getFullScreenPageService");
            mFullScreenPageService.addFullScreenPageCallBack(fullScreenPageCallBack);
        }
    }


    @Override
    public void destroy() {
        super.destroy();
        Log.d(TAG, "destroy");

        // Unbinds the connection bound in init.
        context.unbindService(mConn);
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        Log.d(TAG, "attach mode " + mode + " mService : " + mService);
        // Registered on each attach and removed in detach.
        mBlackScreenService = mPlatformService.getService(BlackScreenService.class);
        if (mBlackScreenService != null) {
            mBlackScreenService.addCallback(blackScreenStateCallback);
        }

        if (mEMUISupport != null) {
            // tryToConnected starts the wear connection. initWatchEnviroment below does nothing
            // until onConnectedStateChanged reports a connected watch, and that callback calls it
            // again.
            mEMUISupport.tryToConnected();
        }
        bus.register(this);

        initWatchEnviroment();

        // Covers a service that bound before attach; onServiceConnected registers this object when
        // binding finishes later.
        if (null != mService) {
            mService.addPlugInCallback(this);
        }

        // Lets the wear reader follow preview size changes on restart.
        if (mode.getPreviewFlow() != null) {
            mode.getPreviewFlow().addPreRestartHandler(preRestartHandler);
        }

    }

    @Override
    public void detach() {
        Log.d(TAG, "detach");
        // Undoes attach: the black-screen callback, the bus, the watch environment, the
        // connection, and then the base class.
        if (mBlackScreenService != null) {
            mBlackScreenService.removeCallback(blackScreenStateCallback);
        }
        bus.unregister(this);

        destroyWatchEnviroment();

        if (mEMUISupport != null) {
            mEMUISupport.disConnect();
        }

        super.detach();
    }

    /* ===========================  interface Override  =============================== */

    @Override
    public Configuration getConfiguration() {
        return ConfigurationBuilder.of(new ConfigurationItem[]{functionConfiguration});
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics characteristics){
        // API level 18 or above is required; lower levels make the function unavailable.
        int currentapiVersion = Build.VERSION.SDK_INT;
        Log.d(TAG,"currentapiVersion="+currentapiVersion);
        if (currentapiVersion < 18) {
            Log.d(TAG,"android SDK version too low");
            return false;
        }
        return true;
    }

    @Override
    public void startWorking() {
        Log.d(TAG,"StartWorking");
        // A message without a key is sent with a null payload.
        sendMessageToWearHelper(CONNECTED_STATE,null, null);
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics silentCameraCharacteristics) {
        super.onCameraOpened(silentCameraCharacteristics);

        // A null characteristics object leaves mLensFacing unchanged.
        if(null == silentCameraCharacteristics){
            return;
        }

        Log.d(TAG, "onCameraOpened : " + silentCameraCharacteristics);
        mLensFacing = silentCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        Log.d(TAG, "mCameraId = " + mLensFacing);
    }

    @Override
    public int exit() {
        Log.d(TAG,"exit");
        // Set before finishing so onPause skips notifying the service; the context must be an
        // Activity for the cast.
        mExitFromWatch = true;
        if (context != null) {
            ((Activity)context).finish();
        }
        return 0;
    }

    @Override
    public int do_snap() {
        // Acknowledges the request first, even if the capture is refused below.
        sendMessageToWearHelper("snap_received", null, null);

        // Copies the pre-capture handlers except those of rank 3, and the capture below runs with
        // only the copied list.
        List<Mode.CaptureFlow.PreCaptureHandler> handlers = mode.getCaptureFlow().getPreCaptureHandlers();
        List<Mode.CaptureFlow.PreCaptureHandler> updatedHandlers = new ArrayList<Mode.CaptureFlow.PreCaptureHandler>();

        if(handlers !=null){
            Log.d(TAG,"do_snap preCaptureHandlers.size=" + handlers.size());
            for (Mode.CaptureFlow.PreCaptureHandler handler : handlers) {
                if (3 != handler.getRank()) {
                    updatedHandlers.add(handler);
                }
            }
        }

        // A snap while a capture is prepared is dropped; the watch gets snap_received but no snap
        // result.
        if(mIsCapturePrepared){
            Log.d(TAG, "do_snap Capture is preparing catpure canceled ");
            return 0;
        }

        CaptureParameter captureParams = new CaptureParameter();
        int[] quickthumbnailSize = new int[2];
        // Requests a quick thumbnail at the watch size from the last do_focus, 400x400 by default.
        quickthumbnailSize[0] = mWearWidth;
        quickthumbnailSize[1] = mWearHeight;
        mode.getCaptureFlow().setParameter( CaptureRequestEx.HUAWEI_QUICKTHUMBNAIL_RESOLUTION,
                                            quickthumbnailSize);

        mode.capture(updatedHandlers, captureParams);
        return 0;
    }

    @Override
    public int do_focus(float f, float y, float watchWidth, float watchHeight) {
        // Set before autoFocus so that focusStateCallback reports this result.
        mIsFocusFromWear = true;
        mWearHeight = (int)watchHeight;
        mWearWidth = (int)watchWidth;
        Log.d(TAG, "do_focus mIsFocusFromWear :" + mIsFocusFromWear);
        if (mFocusService != null) {
            boolean success = mFocusService.autoFocus(getCalCoordinate(f, y, watchWidth, watchHeight), focusStateCallback);
            Log.d(TAG, " do_focus success ? " + success);
        }
        return 0;
    }


    @Override
    public void getCameraDirection() {
        Log.d(TAG, "getCameraDirection ");
        sendStateToWear();
    }

    @Override
    public boolean isInSupportMode() {
        if(functionConfiguration == null){
            Log.d(TAG, "isInSupportMode attr is null");
            return false;
        }
        if(functionConfiguration.specificSupportedMode == null){
            Log.d(TAG, "isInSupportMode attr.specificSupportedMode is null");
            return false;
        }

        for (int i = 0; i < functionConfiguration.specificSupportedMode.length; i++) {
            if(mTargetModeName != null && mTargetModeName.equals(functionConfiguration.specificSupportedMode[i])){
                return true;
            }else if(mTargetModeName == null){
                return true;
            }
        }
        return false;
    }


    @Override
    public void onConnectedStateChanged(boolean connectState, boolean isWatchOrMobile) {
        mWatchConnectState = connectState;
        Log.d(TAG, "onConnectedStateChanged  : " + mWatchConnectState  + " isWatchState :" + isWatchOrMobile);
        // Only a connected watch (isWatchOrMobile true) triggers the size request and environment
        // setup. A disconnect only clears the flag, which stops frame forwarding but leaves the
        // reader attached.
        if(connectState && isWatchOrMobile) {
            sendMessageToWearHelper("size", null, null);
            initWatchEnviroment();
        }
    }

    /* ===========================    Events    ==================================== */

    @Subscribe
    public void onOrientationChanged(OrientationChanged event) {
        // Stored for the thumbnail rotation and for the tap mapping in getCalCoordinate.
        mOrientation = event.orientationChanged;
    }

    @Subscribe
    public void onPreviewLayoutSizeChanged(PreviewLayoutSizeChanged event) {
        if (event == null) {
            return;
        }

        mViewHeight = event.size.getHeight();
        mViewWidth = event.size.getWidth();
        Log.d(TAG, "onPreviewLayoutSizeChanged  width=" + mViewWidth + " height=" + mViewHeight );
    }


    @Subscribe
    public void onPreviewSizeChanged(PreviewSizeChanged event) {
        if (event == null) {
            return;
        }
        int max = event.size.getWidth();
        int min = event.size.getHeight();
        Log.d(TAG,"onPreviewSizeChanged width :" + max + " height :" + min + " previewWidth :" + mPreviewWidth
                    + " previewHeight :" + mPreviewHeight);
        // setSmallPreviewSize runs only when the size differs from the last one seen.
        if(mPreviewWidth != max || mPreviewHeight != min){
            mPreviewWidth = max;
            mPreviewHeight = min;
            setSmallPreviewSize(mPreviewWidth, mPreviewHeight);
        }
    }

    /* ======================================================================== */

    private void initWatchEnviroment(){
        Log.d(TAG, "initWatchEnviroment mode = " + mode + " mInitialized " + mInitialized + " mWatchConnectState " + mWatchConnectState);
        // Runs at most once between destroys, and only with a mode and a connected watch.
        if(null == mode || mInitialized  || !mWatchConnectState){
            return;
        }
        // Tells the watch which camera is active before streaming starts.
        sendStateToWear();

        if (mode.getCaptureFlow() != null) {
            mode.getCaptureFlow().addPostCaptureHandler(postCaptureHandler);
            mode.getCaptureFlow().addCaptureProcessCallback(captureProcessCallback);
        }


        if(mode.getPreviewFlow() != null){
            // A reader of the current small size buffering up to three YUV frames. It becomes
            // mImgReader, and an old reader, only once the session is configured, so until then
            // preRestartHandler returns false.
            final ImageReader reader = ImageReader.newInstance(mPreviewSmallWidth, mPreviewSmallHeight, ImageFormat.YUV_420_888, 3);
            boolean ret =  mode.getPreviewFlow().addImageReader(true ,reader, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    mImgReader = reader;
                    mImgReader.setOnImageAvailableListener(imageAvailableListener, handler);
                    mOldImgReaders.add(mImgReader);
                    Log.d(TAG, "add ImageRead success");
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    Log.e(TAG, "add ImageReader Failed");
                }
            } );

            Log.d(TAG, "addImageReaderProxy add imageReader ret : " + ret);
        }

        if (mFocusService != null) {
            mFocusService.addStateCallback(focusStateCallback);
        }
        // Set even if adding the reader failed, so a second call does not add it again.
        mInitialized = true;
    }

    private void destroyWatchEnviroment(){
        Log.d(TAG, "destroyWatchEviroment mode :" + mode + " mInitialized :" + mInitialized);
        if(null == mode || !mInitialized){
            return;
        }

        if(mode.getPreviewFlow() != null && mImgReader != null){
            // mImgReader is cleared only when the flow confirms removal; its listener is detached
            // either way, so no further frames are forwarded.
            boolean ret =  mode.getPreviewFlow().removeImageReader(mImgReader);
            mImgReader.setOnImageAvailableListener(null, null);
            if(ret){
                mImgReader = null;
            }
            Log.d(TAG, "removeImageReaderProxy ret : " + ret);
        }


        if (mode.getCaptureFlow() != null) {
            mode.getCaptureFlow().removePostCaptureHandler(postCaptureHandler);
            mode.getCaptureFlow().removeCaptureProcessCallback(captureProcessCallback);
        }
        if (mFocusService != null) {
            mFocusService.removeStateCallback(focusStateCallback);
        }
        mInitialized = false;
    }

    /**
     * Picks a fixed stream size by aspect ratio: square gives 400x400, 16:9 gives 736x414 (for
     * 1920x1080, 1080*16 = 1920*9 = 17280), and 4:3 gives 544x408. Width must be the longer side
     * for the last two checks to match, and any other ratio keeps the previous size.
     */
    private void setSmallPreviewSize(int width, int height){
        if(height == width){
            mPreviewSmallWidth = WEAR_VIEW_ROOTSIZE;
            mPreviewSmallHeight = WEAR_VIEW_ROOTSIZE;
        } else if(height * 16 == width * 9){
            mPreviewSmallHeight = 414;
            mPreviewSmallWidth = 736;
        } else if( height * 4 == width * 3){

            mPreviewSmallHeight = 408;
            mPreviewSmallWidth = 544;
        }
        Log.d(TAG,"SetSmallPreviewSize SmallWidth=" + mPreviewSmallWidth + " SmallHeight=" + mPreviewSmallHeight
                + " mImgReader=" + mImgReader);
    }
    /**
     * Builds the replacement reader and makes it current at once; the preview flow receives it
     * through preRestartHandler's add map. Any earlier pending replacement is dropped from the
     * list.
     */
    private void setImageReaderAvailable(){
        final ImageReader reader = ImageReader.newInstance(mPreviewSmallWidth, mPreviewSmallHeight, ImageFormat.YUV_420_888, 3);
        mImgReader = reader;
        mImgReader.setOnImageAvailableListener(imageAvailableListener, handler);

        if(!mNewImgReaders.isEmpty() ){
            mNewImgReaders.clear();
        }

        mNewImgReaders.add(mImgReader);
        Log.d(TAG,"SetSmallPreviewSize imageReader.getSurface :" + reader.getSurface());
    }

    /**
     * Maps a watch point to preview view coordinates, rotated by mOrientation. Both axes scale by
     * mViewWidth, and the centred offset from getCutPreview is added to y. Example at 0 degrees
     * with a 1080x1920 view, a 400x400 watch and a tap at (200,100): offset 420, x = 200*1080/400
     * = 540, y = 420 + 100*1080/400 = 690. Any other orientation yields (0,0).
     */
    private Point getCalCoordinate(float x, float y, float watchWidth, float watchHeight){

        float afterX = 0;
        float afterY = 0;

        float tx = (float)getCutPreview(mViewHeight, mViewWidth);
        Log.d(TAG,"getCalCoordinate : cut= " + tx );
        switch (mOrientation){
            case 0:
                afterX = (x * mViewWidth)/watchWidth;
                afterY = tx + (y * mViewWidth)/watchHeight;
                break;
            case 90:
                afterX = (y * mViewWidth)/watchWidth;
                afterY = tx + ((watchHeight - x) * mViewWidth)/watchHeight;
                break;
            case 180:
                afterX = ((watchWidth - x) * mViewWidth)/watchWidth;
                afterY = tx + ((watchHeight - y) * mViewWidth)/watchHeight;
                break;
            case 270:
                afterX = ((watchWidth - y) * mViewWidth)/watchWidth;
                afterY = tx + (x * mViewWidth)/watchHeight;
                break;
            default:
                break;
        }
        Log.d(TAG,"getCalCoordinate : afterX= " + afterX + " afterY="+afterY);
        Point point = new Point();
        point.set((int)afterX, (int)afterY);
        return point;
    }

    /**
     * Half the difference between the two sides, whichever is larger: 1920 and 1080 give 420.
     */
    private double getCutPreview(int height, int Width) {
        if (height > Width) {
            return (double) (height - Width) / 2;
        } else {
            return (double) (Width - height) / 2;
        }
    }

    /**
     * Crops the centred square whose side is the shorter dimension. A 533x400 bitmap uses the
     * source rect (66,0,466,400) and yields 400x400; a null input is returned as is.
     */
    private Bitmap getRectBitmap(Bitmap bmp){
        if(bmp == null){
            return bmp;
        }

        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int r = 0;
        Rect src;
        if(w > h){
            src = new Rect((w-h)/2, 0, h+(w-h)/2, h);
            r = h;
        } else {
            src = new Rect(0, (h-w)/2, w, w+(h-w)/2);
            r = w;
        }

        Bitmap rectBitmap = Bitmap.createBitmap(r, r, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rectBitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        RectF dst = new RectF(0, 0, r, r);
        canvas.drawBitmap(bmp, src, dst, paint);
        return  rectBitmap;
    }

    /**
     * Only front or back facing produces a message; any other value, including the initial 100,
     * sends nothing.
     */
    private void sendStateToWear(){
        Log.d(TAG,"sendWhichCamera mLensFacing : " + mLensFacing);
        if(mLensFacing == CameraCharacteristics.LENS_FACING_FRONT){
            sendMessageToWearHelper("information_from_phone", "front_or_back", WEAR_CAMERA_DIRECTION_FRONT);
        }else if(CameraCharacteristics.LENS_FACING_BACK == mLensFacing){
            sendMessageToWearHelper("information_from_phone", "front_or_back", WEAR_CAMERA_DIRECTION_BACK);
        }
    }

    /**
     * Drops the message when there is no wear support or no connected node. With a key, the
     * key/value pair is serialised as a DataMap byte array, and exceptions are logged and
     * swallowed. Without a key, the path is sent with a null payload and that call is not wrapped
     * in a try.
     */
    private void sendMessageToWearHelper(String path, String key, String value) {
        Log.d(TAG, "sendMessageToWearHelper() : command = " + path + " key = " + key
            + " value = " + value);
        if(mEMUISupport == null) {
            Log.e(TAG, "sendMessageToWearHelper() : mEMUISupport = null.");
            return;
        }

        boolean isConnected = mEMUISupport.isNodeConnected();
        Log.d(TAG, "sendMessageToWearHelper() : isConnected = " + isConnected);
        if(isConnected == false) {
            return;
        }

        if(key != null) {
            try{
                DataMap dataMap = new DataMap();
                dataMap.putString(key, value);
                mEMUISupport.sendMessageToWatch(path, dataMap.toByteArray());
                dataMap.clear();
                dataMap = null;
            } catch(IllegalStateException exception) {
                Log.e(TAG, "sendMessageToWearHelper() : IllegalStateException");
            } catch(Exception exception) {
                Log.e(TAG, "sendMessageToWearHelper() : Exception");
            }
        } else {
            mEMUISupport.sendMessageToWatch(path, null);
        }
    }

    /**
     * Updates mLastSnapTime only when it returns true, so gaps are measured from the last
     * thumbnail sent. After a send at 1000 ms, a capture at 1300 ms is skipped (300 < 500) and one
     * at 1600 ms is sent (600).
     */
    private boolean needSendSnapResult(){
        long thisSnapTime = SystemClock.elapsedRealtime();
        long intervalTime =  thisSnapTime - mLastSnapTime;
        Log.d(TAG, "needSendSnapResult() thisSnapTime:" + thisSnapTime
                + " mLastSnapTime:" + mLastSnapTime
                + " snapSpace:" + intervalTime);

        if(intervalTime < TIME_BETWEEN_SNAPS) {
            return false;
        }else{
            mLastSnapTime = thisSnapTime;
            return true;
        }
    }

    /* ===========================    Service Connection    ================================ */

    private class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            EMUIWearLocalService.LocalBinder binder = (EMUIWearLocalService.LocalBinder) service;
            if (binder != null) {
                mService = binder.getService();
                mService.addPlugInCallback(HwWearableExtension.this);
                sendMessageToWearHelper(CONNECTED_STATE,null, null);
            }
            Log.d(TAG, "onServiceConnected " + mService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
            Log.d(TAG, "onServiceDisconnected");
        }
    }
}
