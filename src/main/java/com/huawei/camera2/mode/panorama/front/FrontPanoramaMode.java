/*
 * Runs the front-camera panorama shooting mode as a plugin mode. init builds the mode
 * implementation, attributes, guide bar, saving bar and capture view; active switches the camera
 * flows into panorama mode and starts a small state machine; deactive and destroy take those steps
 * apart again. The current state (help, preview, capturing or saving) lives in mCurrentState and
 * is replaced through changeState, which gets fresh objects from FrontPanoramaStateFactory. Bus
 * events and the resolution and countdown callbacks feed sizes, location and orientation into
 * shared fields. Orientation and focus changes go out through the shared FrontPanoramaParameter
 * and come back to onParameterChanged. init must run before active, because active uses the mode
 * and parameter objects that init creates.
 */
package com.huawei.camera2.mode.panorama.front;

import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera.model.capture.beautyme.BeautyMeImpl;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.CountDownService;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.platform.service.FullScreenPageService;
import com.huawei.camera2.api.platform.service.ResolutionService;
import com.huawei.camera2.api.platform.service.ThumbnailService;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.event.CameraEvent;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.mode.panorama.PanoramaMode;
import com.huawei.camera2.mode.panorama.PanoramaShutterButtonAction;
import com.huawei.camera2.mode.panorama.ParameterChangedListener;
import com.huawei.camera2.mode.panorama.algo.front.FrontPanorama;
import com.huawei.camera2.mode.panorama.algo.front.FrontPanoramaBeautyAlgo;
import com.huawei.camera2.mode.panorama.mode.FrontPanoramaModeImp;
import com.huawei.camera2.mode.panorama.mode.PanoramaCaptureFlowImpl;
import com.huawei.camera2.mode.panorama.state.AbstractPanoramaState;
import com.huawei.camera2.mode.panorama.state.IPanoramaStateChanger;
import com.huawei.camera2.mode.panorama.state.PanoramaPreviewState;
import com.huawei.camera2.mode.panorama.ui.PanoramaCaptureView;
import com.huawei.camera2.mode.panorama.ui.front.FrontPanoramaGuideBar;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.storageservice.MediaSaveManager;
import com.huawei.camera2.ui.element.SavingBar;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;
import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Besides being a mode, it changes panorama states, listens to parameter changes, and receives
 * resolution and countdown callbacks.
 */
public class FrontPanoramaMode extends PanoramaMode implements IPanoramaStateChanger, ParameterChangedListener,
        ResolutionService.ResolutionCallback, CountDownService.CountDownCallback {
    private static final String TAG = "osgi NCAM_" + FrontPanoramaMode.class.getSimpleName();

    private RelativeLayout mFrontPanoramaGuideBarLayout;
    private boolean mCaptureAvailable;
    /**
     * Main-looper handler created in active on each entry to post the delayed help-state start;
     * deactive uses it to cancel that start.
     */
    private Handler mStartStateHandler;
    /**
     * Shared by all instances and set only by loadFrontPanoramaLib; it stays false after a failed
     * load, so a later call tries again.
     */
    private static boolean mFrontPanoramaLibLoaded;
    /**
     * Mirrors the last HUAWEI_PANORAMA_MODE value written to the flows: 1 while the mode is
     * active, 0 otherwise. It stays unchanged when mode is null.
     */
    private byte isPanoramaMode = 0;

    static {
        // Loading is tried once when the class is first used; isFrontPanoramaSupported tries again
        // if this attempt failed.
        loadFrontPanoramaLib();
    }

    /**
     * This class's constructor.
     *
     * @param context BundleContext
     */
    public FrontPanoramaMode(BundleContext context) {
        super(context);
        this.mCaptureAvailable = true;
    }

    /**
     * active posts this with a 600 ms delay to start the help state it has just installed;
     * deactive removes it so it cannot fire after the mode is left.
     */
    private Runnable mStartStateRunnable = new Runnable() {
        @Override
        public void run() {
            FrontPanoramaMode.this.onStart();
        }
    };

    /**
     * Starts whatever state is current; active always sets mCurrentState before posting the
     * runnable that calls this.
     */
    public void onStart() {
        mCurrentState.onStart();
    }

    @Override
    public void active() {
        super.active();

        // The guard stops a re-entry from sending 1 again when the flows already carry it.
        if (isPanoramaMode == 0) {
            setPanoramaModeValue((byte) 1);
        }

        // Registers the @Subscribe handlers below (GPS, orientation, preview sizes); deactive
        // unregisters them as its first step.
        if (bus != null) {
            bus.register(this);
        }

        // Re-read from the current characteristics on every entry; when it is supported,
        // post-processing is switched off in both flows.
        mIsPostProcessSupported = isPostProcessSupported(cameraCharacteristics);
        if (mIsPostProcessSupported) {
            closeImagePostProcess();
        }

        // Reset to -1 so that the first orientation event after entry always differs and triggers
        // a notification.
        mCurrentOrientation = -1;
        // A fresh FrontPanorama is built on every entry and handed to the capture flow, whose
        // start flag is cleared. A capture still marked as in progress is reported complete before
        // the new session begins.
        mPanoramaInterface = new FrontPanorama(mContext, this);
        if (mode.getCaptureFlow() instanceof PanoramaCaptureFlowImpl) {
            ((PanoramaCaptureFlowImpl) mode.getCaptureFlow()).setPanoramaInterface(mPanoramaInterface);
            ((PanoramaCaptureFlowImpl) mode.getCaptureFlow()).setStartTakePicture(false);
            if (((PanoramaCaptureFlowImpl) mode.getCaptureFlow()).getisInCaptureProcessing()) {
                Log.d(TAG, "isInCaptureProcessing == true");
                ((PanoramaCaptureFlowImpl) mode.getCaptureFlow()).reportCaptureProcessCompleted();
            }
        }

        // Paired with removeResolutionCallback in deactive; while registered,
        // onPostChangeResolution keeps mPostPictureSize current.
        if (platformService != null) {
            platformService.getService(ResolutionService.class).addResolutionCallback(this);
        }
        mPanoramaStateFactory = new FrontPanoramaStateFactory();
        // This registration routes orientation and focus-lost notifications into
        // onParameterChanged; a second add of the same listener is ignored.
        this.frontPanoramaParameter.addParameterChangedListener(this);

        if (mFrontPanoramaGuideBar != null) {
            mFrontPanoramaGuideBar.hide();
        }

        ((FrontPanorama) mPanoramaInterface).registerSensor();
        // If mCurrentState is not null, it is saving state or preview state.
        if (mCurrentState != null) {
            // A returning preview or help state is replaced by a new help state, started 600 ms
            // later. Any other state, such as saving, is kept and not restarted.
            if ((mCurrentState instanceof PanoramaPreviewState) || (mCurrentState instanceof FrontPanoramaHelpState)) {
                mCurrentState = mPanoramaStateFactory.getState(this, mContext, this, FrontPanoramaHelpState.class);
                mStartStateHandler = new Handler(Looper.getMainLooper());
                mStartStateHandler.postDelayed(mStartStateRunnable, 600);
            } else {
                Log.d(TAG, "now is saving");
            }
        }
        // If mCurrentState is null, it is the first time.
        if (mCurrentState == null) {
            mCurrentState = mPanoramaStateFactory.getState(this, mContext, this, FrontPanoramaHelpState.class);
            mStartStateHandler = new Handler(Looper.getMainLooper());
            mStartStateHandler.postDelayed(mStartStateRunnable, 600);
        }
    }

    @Override
    public void changeState(Class state) {
        // The factory builds a new object on every call. The old state's onStop runs before the
        // new state's onStart, so the two are never active together.
        AbstractPanoramaState targetState = mPanoramaStateFactory.getState(this, mContext, this, state);
        if (mCurrentState == targetState) {
            Log.w(TAG, "changeState same state : " + mCurrentState);
            return;
        }
        if (mCurrentState != null) {
            mCurrentState.onStop();
        }
        Log.i(TAG, "changeState from : " + mCurrentState + " to : " + targetState);
        mCurrentState = targetState;
        mCurrentState.onStart();
    }

    @Override
    public void deactive() {
        // Unregistering first stops bus events from reaching the mode while it is torn down.
        if (bus != null) {
            bus.unregister(this);
        }
        if (isPanoramaMode == 1) {
            setPanoramaModeValue((byte) 0);
        }

        // Teardown order: the algorithm is deactivated, then onPause unregisters its sensor and
        // hides the landscape hint. Next, pending help-state work and the delayed start are
        // cancelled, listeners are removed and the store-image interceptor is released. The base
        // class runs last.
        mPanoramaInterface.deactive();
        onPause();
        Log.d(TAG, "deactive mCurrentState ==" + mCurrentState);
        if (mCurrentState instanceof FrontPanoramaHelpState) {
            ((FrontPanoramaHelpState) mCurrentState).cleanRunnable();
        }
        mStartStateHandler.removeCallbacks(mStartStateRunnable);
        if (platformService != null) {
            platformService.getService(ResolutionService.class).removeResolutionCallback(this);
        }
        this.frontPanoramaParameter.removeParameterChangedListener(this);
        MediaSaveManager.instance().setStoreImageInterceptor(false);
        super.deactive();
    }

    @Override
    public void destroy() {
        // The countdown callback added in init is removed only here, so countdown events still
        // arrive between deactive and destroy; the two forwarders ignore them unless the help
        // state is current.
        if (platformService != null) {
            platformService.getService(CountDownService.class).removeCallback(this);
        }
        if (mFrontPanoramaGuideBar != null) {
            mFrontPanoramaGuideBar.destroy();
        }
        if (mPanoramaInterface != null) {
            mPanoramaInterface.destroy();
        }
        super.destroy();
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    @Override
    public List<UiElement> getUiElements() {
        // Exposes the guide bar as the only UI element, placed in the preview area with rank 0.
        UiElementImpl frontPanoramaGuideBar = new UiElementImpl(0, Location.PREVIEW_AREA, mFrontPanoramaGuideBar, null, null);
        return Collections.singletonList((UiElement) frontPanoramaGuideBar);
    }

    @Override
    public void init(CameraEnvironment environment, PluginManagerController controller) {
        // Order matters: mode is created first because active and the flow helpers read it, and
        // frontPanoramaParameter.init must run before active adds listeners to its list.
        super.init(environment, controller);
        mode = new FrontPanoramaModeImp(context, this, cameraService);

        attributes.modeName = "com.huawei.camera2.mode.panorama.front.FrontPanoramaMode";
        attributes.modeType = ModeType.SINGLE_CAPTURE;
        attributes.supportedEntryType = 48;
        attributes.supportedCamera = 1;
        attributes.modeTitle = pluginContext.getString(R.string.GridList_Shotmode_list_Panorama);
        attributes.modeDesc = pluginContext.getString(R.string.mode_desc_front_panorama);
        attributes.shutterButtonPreviewDescription = pluginContext.getString(R.string.click_to_capture);
        attributes.modeIcon = pluginContext.getDrawable(R.drawable.ic_camera_modes_panaroma);
        attributes.frontRank = AppUtil.getInteger(R.integer.front_front_panorama_rank);
        attributes.backRank = AppUtil.getInteger(R.integer.back_front_panorama_rank);
        attributes.backToModeName = getBackToModeName();

        attributes.modeTitleId = R.string.GridList_Shotmode_list_Panorama;
        attributes.modeIconId = R.drawable.ic_camera_modes_panaroma;

        // Without a platform service, these lookups and the countdown registration are skipped.
        if (platformService != null) {
            mStorageService = platformService.getService(StorageService.class);
            mTipService = platformService.getService(TipsPlatformService.class);
            mThumbnailService = platformService.getService(ThumbnailService.class);
            mFullScreenPageService = platformService.getService(FullScreenPageService.class);
            platformService.getService(CountDownService.class).addCallback(this);
            mFocusExecutor = platformService.getService(FocusService.class);
        }

        // The mode is its own IPanoramaModeContext and is passed to the states as mContext.
        mContext = this;
        mPanoramaShutterButtonAction = new PanoramaShutterButtonAction(bus);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The guide bar is looked up inside the inflated layout; if the id is missing it stays
        // null, and later calls check for that.
        mFrontPanoramaGuideBarLayout = (RelativeLayout) inflater.inflate(R.layout.frontpanorama_guide_bar, null, false);
        mFrontPanoramaGuideBar = (FrontPanoramaGuideBar) mFrontPanoramaGuideBarLayout.findViewById(R.id.frontpanorama_guide_bar);

        frontPanoramaParameter = new FrontPanoramaParameter();
        this.frontPanoramaParameter.init();
        if (mFrontPanoramaGuideBar != null) {
            mFrontPanoramaGuideBar.hide();
            // Hidden before init(this) so it starts invisible; active hides it again on every
            // entry.
            mFrontPanoramaGuideBar.init(this);
        }

        savingBar = (SavingBar) View.inflate(context, R.layout.saving_bar, null);
        savingBar.init(bus);

        panoramaCaptureView = (PanoramaCaptureView) LayoutInflater.from(context).
                inflate(R.layout.panorama_capture_view, null, false);
        initPanoramaCaptureView();
        tipConfiguration = initTipConfiguration();
    }

    /**
     * The captureView's initialization.
     */
    public void initPanoramaCaptureView() {
        // Does nothing if the capture view was not inflated.
        if (panoramaCaptureView != null) {
            FrameLayout mCircleImageView = (FrameLayout) panoramaCaptureView.findViewById(R.id.capture_circle_parent);
            // Consumes every touch on the capture view, so touches are not handled by the views
            // behind it.
            panoramaCaptureView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            if (mCircleImageView != null) {
                Log.d(TAG, "circleImageView != null");
                // The up event of a touch on the circle runs a full press-and-release of the
                // shutter action. Every touch event is consumed.
                mCircleImageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Down and move events are consumed without any action, so one tap gives
                        // exactly one press and release.
                        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
                            return true;
                        }
                        Log.d(TAG, "takePicture() start");
                        mPanoramaShutterButtonAction.press("shutterButton");
                        mPanoramaShutterButtonAction.release("shutterButton");
                        return true;
                    }
                });
            }
        }

    }

    protected TipConfiguration initTipConfiguration() {
        // Tips for this mode are always shown, as a toast, built on the base tip builder.
        return getBaseTipConfigurationBuilder().tipShowType("tip_show_always").tipToast();
    }

    public static boolean isFrontPanoramaBeautySupport() {
        // True when the front panorama beauty algorithm is supported; otherwise the answer falls
        // back to BeautyMe support.
        if (!FrontPanoramaBeautyAlgo.isFrontPanoramaBeautySupported()) {
            return BeautyMeImpl.instance().isBeautyMeSupported();
        } else {
            return true;
        }
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics cc) {
        // Side effect: stores post-process support in mIsPostProcessSupported. The mode is
        // available only when the native library is loaded and the characteristic reports 1; a
        // missing library gives false whatever the characteristic says.
        mIsPostProcessSupported = isPostProcessSupported(cc);
        return isFrontPanoramaSupported() ? mIsPostProcessSupported : false;
    }

    private static void loadFrontPanoramaLib() {
        // After a success, later calls return at once. After a failure the flag stays false, and
        // each call tries again and logs the error.
        if (mFrontPanoramaLibLoaded) {
            return;
        }
        try {
            System.loadLibrary("jni_front_panorama_camera2");
            mFrontPanoramaLibLoaded = true;
        } catch (java.lang.UnsatisfiedLinkError e) {
            mFrontPanoramaLibLoaded = false;
            Log.i(TAG, "can't loadLibrary \r\n" + e.getMessage());
        }

    }

    public static boolean isFrontPanoramaSupported() {
        loadFrontPanoramaLib();
        return mFrontPanoramaLibLoaded;
    }

    public boolean isPostProcessSupported(SilentCameraCharacteristics cc) {
        Byte value = cc.get(CameraCharacteristicsEx.HUAWEI_POST_PROCESS_SUPPORTED);
        // A missing key gives null, and any value other than 1 gives false. The null check comes
        // first because comparing the Byte to 1 unboxes it.
        if (value != null && value == 1) {
            return true;
        }
        return false;
    }

    @Override
    public void onCaptureAvailable() {
        this.mCaptureAvailable = true;
    }

    @Override
    public void onCountDownStart(int arg0) {
        // Countdown events matter only while the help state is current; in any other state they
        // are dropped.
        if (mCurrentState instanceof FrontPanoramaHelpState) {
            ((FrontPanoramaHelpState) this.mCurrentState).onCountDownStart();
        }
    }

    @Override
    public void onCountDownStop(int arg0) {
        if (mCurrentState instanceof FrontPanoramaHelpState) {
            ((FrontPanoramaHelpState) mCurrentState).onCountDownStop();
        }
    }

    @Subscribe
    public void onGpsLocationChanged(GlobalChangeEvent.GpsLocationChanged event) {
        // Null events are ignored; the latest location replaces the previous one.
        if (event == null) {
            return;
        }
        this.currentLocation = event.location;
    }

    @Override
    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged event) {
        // The new value is stored first, so onParameterChanged, reached through the notification
        // below, reads it. Listeners are notified only on a change: 90 after 0 notifies, a
        // repeated 90 does not.
        mOrientation = event.orientationChanged;
        if (mCurrentOrientation != mOrientation) {
            frontPanoramaParameter.notifyParameterChanged(null, "screen_orientation_parameter");
            mCurrentOrientation = mOrientation;
        }
    }

    @Override
    public void onParameterChanged(Class source, String key) {
        // Orientation is applied through the inherited onOrientationChanged(int) with the stored
        // value. Focus loss goes to the current state when there is one. Other keys, such as
        // show_Parameter, are ignored here.
        if ("screen_orientation_parameter".equals(key)) {
            onOrientationChanged(mOrientation);
            Log.d(TAG, "onParameterChanged()");
        } else if ("window_focus_lost_parameter".equals(key)) {
            if (mCurrentState != null) {
                mCurrentState.onFocusLost();
            }
            Log.d(TAG, "onFocusLost()");
        }
    }

    @Override
    public void onPause() {
        // Undoes the registerSensor call from active; the hint text is looked up from the plugin
        // context so it matches the text of the shown hint.
        super.onPause();
        ((FrontPanorama) mPanoramaInterface).unRegisterSensor();

        // hide the landscape toast while pause
        mContext.getTipService().hideHint(mContext.getPluginContext().getString(R.string.Toast_FrontCameraPanorama_LandscapePrompt));
    }

    @Override
    public void onPostChangeResolution(String resolution, boolean restartResult) {
        // Stores the picture size that follows a resolution change; onPreChangeResolution does
        // nothing.
        this.mPostPictureSize = convertStringToSize(resolution);
    }

    @Subscribe
    public void onPreviewLayoutSizeChanged(GlobalChangeEvent.PreviewLayoutSizeChanged event) {
        if (event == null) {
            return;
        }
        this.mPreviewLayoutSize = event.size;
    }

    @Subscribe
    public void onPreviewSizeChanged(CameraEvent.PreviewSizeChanged event) {
        if (event == null) {
            return;
        }
        this.mPreviewSize = event.size;
    }

    @Override
    public void onPreChangeResolution(String resolution, boolean restartResult) {
    }

    @Override
    public void onRestartFirstPreviewArrived(boolean success) {
    }

    /**
     * configure with mode when entering mode,<br>
     * should clear this data block when exiting mode).
     */
    private void setPanoramaModeValue(byte value) {
        if (mode == null) {
            return;
        }
        // The flag is set first, and the preview and capture flows get the same value; the preview
        // capture(null) call comes after both writes.
        isPanoramaMode = value;
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_PANORAMA_MODE, value);
        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_PANORAMA_MODE, value);
        mode.getPreviewFlow().capture(null);
        Log.d(TAG, "setPanoramaModeValue value:" + value);
    }

    private void closeImagePostProcess(){
        // Post-processing is set to 0 in both flows, followed by a preview capture, in the same
        // way as setPanoramaModeValue.
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_IMAGE_POST_PROCESS_MODE, (byte) 0);
        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_IMAGE_POST_PROCESS_MODE, (byte) 0);
        mode.getPreviewFlow().capture(null);
        Log.d(TAG,"closeImagePostProcess");
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("DM_BOXED_PRIMITIVE_FOR_PARSING")
    private static Size convertStringToSize(String pictureSize) {
        // Expects WIDTHxHEIGHT: "1920x1080" splits into "1920" and "1080" and gives Size(1920,
        // 1080). A string with no x, or with a part that is not a number, throws.
        String[] sizeArray = pictureSize.split("x");
        return new Size(Integer.valueOf(sizeArray[0]), Integer.valueOf(sizeArray[1]));
    }
}
