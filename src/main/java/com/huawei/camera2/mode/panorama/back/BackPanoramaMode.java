/*
 * Provides the back-camera panorama capture mode: it declares the mode's attributes, a
 * horizontal/vertical direction option, a guide bar and a capture view, and feeds a small YUV
 * preview stream to a MorphoPanorama processor. init builds the views and the option. isAvailable
 * stores the camera characteristics that active later uses to create the processor and to size the
 * small preview. active registers for bus events, sets the panorama request parameter, installs a
 * pre-restart handler that adds an ImageReader to the preview session, and posts a delayed start
 * of the preview state; deactive undoes these steps. Direction and orientation changes arrive as
 * BackPanoramaParameter notifications and set the restart flag, while changeState swaps the
 * current AbstractPanoramaState and informs the guide bar.
 */
package com.huawei.camera2.mode.panorama.back;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.OptionConfigurationBuilder;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.platform.service.FullScreenPageService;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.platform.service.ResolutionService;
import com.huawei.camera2.api.platform.service.ThumbnailService;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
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
import com.huawei.camera2.mode.panorama.algo.back.MorphoPanorama;
import com.huawei.camera2.mode.panorama.algo.back.YUVUtil;
import com.huawei.camera2.mode.panorama.mode.BackPanoramaModeImpl;
import com.huawei.camera2.mode.panorama.mode.PanoramaCaptureFlowImpl;
import com.huawei.camera2.mode.panorama.state.AbstractPanoramaState;
import com.huawei.camera2.mode.panorama.state.IPanoramaStateChanger;
import com.huawei.camera2.mode.panorama.state.PanoramaPreviewState;
import com.huawei.camera2.mode.panorama.ui.PanoramaCaptureView;
import com.huawei.camera2.mode.panorama.ui.back.BackPanoramaGuideBar;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.storageservice.MediaSaveManager;
import com.huawei.camera2.ui.element.SavingBar;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.HandlerThreadUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;
import com.morpho.core.MorphoPanoramaGP;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

public class BackPanoramaMode extends PanoramaMode implements IPanoramaStateChanger, ParameterChangedListener,
        ResolutionService.ResolutionCallback {
    private static final String TAG = "osgi NCAM_" + BackPanoramaMode.class.getSimpleName();
    /**
     * Milliseconds added to firstEnterDelay when active posts the delayed start: the first
     * activation after init waits 500 + 300 = 800 ms, and later ones wait 500 ms because the
     * runnable zeroes firstEnterDelay.
     */
    private int ShowGuideBarDelay = 500;
    private ImageReader imageReader;
    private Size smallPreviewSize;
    private Size previewUiSize;
    private Handler smallPreviewhandler;
    /**
     * Holds the last value sent as HUAWEI_PANORAMA_MODE, 1 after active and 0 after deactive, so
     * each transition is sent only once.
     */
    private byte isPanoramaMode = (byte) 0;
    private SilentCameraCharacteristics cameraCharacteristics;
    private int HORIZONTAL_DIRETION = R.drawable.ic_btn_shootmode_panorama_horizontal;
    private int VERTICAL_DIRECTION = R.drawable.ic_btn_shootmode_panorama_vertical;
    private OptionConfiguration directionOptionConfiguration;
    private int firstEnterDelay = 300;
    /**
     * True once the guide bar has been initialised for the current activation; active resets it so
     * getUiElements runs init again.
     */
    private boolean setBackPanoramaGuideBar = false;
    private RelativeLayout mBackPanoramaGuideBarLayout;
    /**
     * Runs on the main looper; active posts the runnable here and deactive removes it, so a
     * pending start cannot fire after the mode is left.
     */
    private Handler mShowBackPanoramaGuideBarHandler = new Handler(Looper.getMainLooper());
    private Runnable mShowBackPanoramaGuideBarRunnable = new Runnable() {
        @Override
        public void run() {
            Activity activity = (Activity) mContext.getContext();
            ActivityUtil.runOnUiThread(activity, new Runnable() {
                @Override
                public void run() {
                    // Zeroing the delay means only the first activation after init pays the extra
                    // 300 ms, then onStart enters the preview state.
                    firstEnterDelay = 0;
                    onStart();
                }
            });
        }
    };
    /**
     * Set on direction and orientation changes to mark the stitching setup as no longer matching
     * the current direction or orientation.
     */
    private boolean mNeedRestartMorphoPanorama = false;
    private boolean mCaptureAvailable = true;
    private boolean mIsCaptureFinished = false;
    private String mCurrentDirection;

    public BackPanoramaMode(BundleContext bundleContext) {
        super(bundleContext);
    }

    @Override
    public void init(CameraEnvironment env, PluginManagerController pluginManagerController) {
        super.init(env, pluginManagerController);
        // mode
        this.mode = new BackPanoramaModeImpl(context, this, this.cameraService);

        // attributes
        this.attributes.modeName = "com.huawei.camera2.mode.panorama.back.BackPanoramaMode";
        this.attributes.modeType = ModeType.SINGLE_CAPTURE;
        this.attributes.supportedEntryType = 48;
        this.attributes.supportedCamera = 2;
        this.attributes.modeTitle = this.pluginContext.getString(R.string.capture_mode_panorama);
        this.attributes.modeDesc = this.pluginContext.getString(R.string.mode_desc_back_panorama);
        this.attributes.shutterButtonPreviewDescription = this.pluginContext.getString(R.string.click_to_capture);
        this.attributes.modeIcon = this.pluginContext.getDrawable(R.drawable.ic_camera_modes_panaroma);
        this.attributes.frontRank = AppUtil.getInteger(R.integer.front_back_panorama_rank);
        this.attributes.backRank = AppUtil.getInteger(R.integer.back_back_panorama_rank);
        this.attributes.backToModeName = getBackToModeName();
        this.attributes.modeTitleId = R.string.capture_mode_panorama;
        this.attributes.modeIconId = R.drawable.ic_camera_modes_panaroma;
        if (platformService != null) {
            mStorageService = platformService.getService(StorageService.class);
            mTipService = platformService.getService(TipsPlatformService.class);
            mThumbnailService = platformService.getService(ThumbnailService.class);
            mFullScreenPageService = platformService.getService(FullScreenPageService.class);
            mFocusExecutor = platformService.getService(FocusService.class);
        }
        // mContext refers to this mode itself; it is passed as the context argument to the state
        // factory, the processor and BackPanoramaParameter.
        mContext = (BackPanoramaMode) this;
        mPanoramaShutterButtonAction = new PanoramaShutterButtonAction(bus);
        // Inflated without a parent; getUiElements looks up the guide bar inside this layout.
        mBackPanoramaGuideBarLayout = (RelativeLayout) LayoutInflater.from(context).inflate(
                R.layout.backpanorama_guide_bar, null, false);
        // The saving bar is wired to the same event bus as the mode.
        savingBar = (SavingBar) View.inflate(context, R.layout.saving_bar, null);
        savingBar.init(bus);
        panoramaCaptureView = (PanoramaCaptureView) LayoutInflater.from(context).inflate(
                R.layout.panorama_capture_view, null, false);

        // The direction option must exist before active, which sets its value and view visibility.
        initOptionConfiguration();
        // Reset on each init so the first delayed start after init again waits ShowGuideBarDelay
        // plus 300 ms.
        firstEnterDelay = 300;

        tipConfiguration = initTipConfiguration();
    }

    @Override
    public void deactive() {
        if (bus != null) {
            bus.unregister(this);
        }
        // Clears the panorama request parameter only if active set it, which avoids an extra
        // preview capture request.
        if (isPanoramaMode == 1) {
            setPanoramaMode((byte) 0);
        }
        // The processor is created in active, so deactive expects active to have run first.
        mPanoramaInterface.deactive();
        onPause();
        BackPanoramaParameter.instance().removeParameterChangedListener(this);
        if (mBackPanoramaGuideBar != null) {
            mBackPanoramaGuideBar.onHide();
        }
        // These three base-class flags are turned off in active and restored here for the next
        // mode.
        needPlaySound = true;
        needShowPreviewAnimation = true;
        needJepgRotation = true;
        MediaSaveManager.instance().setStoreImageInterceptor(false);
        if (platformService != null) {
            platformService.getService(ResolutionService.class).removeResolutionCallback(this);
        }
        // Drops a start still pending from active so onStart cannot run after deactivation.
        mShowBackPanoramaGuideBarHandler.removeCallbacks(mShowBackPanoramaGuideBarRunnable);
        super.deactive();
    }

    @Override
    public void destroy() {
        YUVUtil.recycleSmallPreviewBitmap();
        // Null-checked because destroy can follow init with no active call, when no processor
        // exists.
        if (mPanoramaInterface != null) {
            mPanoramaInterface.destroy();
        }
        super.destroy();
    }

    @Override
    public void active() {
        super.active();
        // Turns on the panorama request parameter and sends a preview capture so it takes effect.
        if (isPanoramaMode == 0) {
            setPanoramaMode((byte) 1);
        }
        setBackPanoramaGuideBar = false;
        if (bus != null) {
            bus.register(this);
        }
        // Re-evaluated from the characteristics stored by isAvailable; when supported, the vendor
        // image post-processing is switched off in both flows.
        mIsPostProcessSupported = isPostProcessSupported(cameraCharacteristics);
        if (mIsPostProcessSupported) {
            closeImagePostProcess();
        }
        if (platformService != null) {
            platformService.getService(ResolutionService.class).addResolutionCallback(this);
        }
        // Set to -1 so the next orientation event with any other value counts as a change and is
        // forwarded.
        this.mCurrentOrientation = -1;
        // A new processor is made on each activation; the pre-restart handler below reads its
        // image listener when the preview restarts.
        mPanoramaInterface = new MorphoPanorama(mContext, (BackPanoramaMode) this, cameraCharacteristics);
        // Created once and kept, so image callbacks run on the shared HandlerThreadUtil looper
        // rather than the main thread.
        if (null == smallPreviewhandler) {
            smallPreviewhandler = new Handler(HandlerThreadUtil.getLooper());
        }
        newSmallPreviewFlow();
        // The processor is handed to the capture flow only when that flow is a
        // PanoramaCaptureFlowImpl.
        if (mode.getCaptureFlow() instanceof PanoramaCaptureFlowImpl) {
            PanoramaCaptureFlowImpl panoramaCaptureFlowImpl = (PanoramaCaptureFlowImpl) mode.getCaptureFlow();
            panoramaCaptureFlowImpl.setPanoramaInterface(mPanoramaInterface);
        }
        mPanoramaStateFactory = new BackPanoramaStateFactory();
        BackPanoramaParameter.instance().addParameterChangedListener(this);
        // Shows the persisted direction in the option, then refreshes it.
        directionOptionConfiguration.setValue(
                BackPanoramaParameter.instance().readBackPanoramaDirectionValue(), false);
        directionOptionConfiguration.update();
        if (directionOptionConfiguration.getView() != null) {
            directionOptionConfiguration.getView().setVisibility(View.VISIBLE);
        }
        // Turns off the base shutter sound, preview animation and JPEG rotation while this mode
        // runs; deactive turns them back on.
        needPlaySound = false;
        needShowPreviewAnimation = false;
        needJepgRotation = false;
        mShowBackPanoramaGuideBarHandler.postDelayed(mShowBackPanoramaGuideBarRunnable,
                ShowGuideBarDelay + firstEnterDelay);
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics characteristics) {
        // Besides answering, this stores the characteristics that active and getSmallPreviewSize
        // read. The mode is offered only when the Morpho library reports support and
        // HUAWEI_POST_PROCESS_SUPPORTED equals 1.
        mIsPostProcessSupported = isPostProcessSupported(characteristics);
        boolean isFunctionSupported = MorphoPanoramaGP.isMorphoPanoramaGPSupported();
        this.cameraCharacteristics = characteristics;
        return isFunctionSupported && mIsPostProcessSupported;
    }

    @Override
    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged event) {
        mOrientation = event.orientationChanged;
        // Forwards only real changes. The notification reaches onParameterChanged, and from there
        // onOrientationChanged(int), before mCurrentOrientation is updated.
        if (this.mCurrentOrientation != mOrientation) {
            BackPanoramaParameter.instance().notifyParameterChanged(null, "screen_orientation_parameter");
            this.mCurrentOrientation = mOrientation;
        }
    }

    @Subscribe
    public void onGpsLocationChanged(GlobalChangeEvent.GpsLocationChanged event) {
        if (event == null) {
            return;
        }
        currentLocation = event.location;
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    /**
     * get UI Element
     *
     * @return UiElement
     */
    @Override
    public List<UiElement> getUiElements() {
        // Looked up on every call, but init and hiding happen once per activation, guarded by
        // setBackPanoramaGuideBar.
        mBackPanoramaGuideBar = (BackPanoramaGuideBar) mBackPanoramaGuideBarLayout.findViewById(R.id.backpanorama_guide_bar);
        if (mBackPanoramaGuideBar != null && !setBackPanoramaGuideBar) {
            mBackPanoramaGuideBar.init(this);
            mBackPanoramaGuideBar.setVisibility(View.INVISIBLE);
            setBackPanoramaGuideBar = true;
        }
        // The capture view gets its touch handlers here, but only the guide bar is returned,
        // placed in the preview area.
        initPanoramaCaptureView();
        return Collections.<UiElement>singletonList(new UiElementImpl(0,
                Location.PREVIEW_AREA, mBackPanoramaGuideBar, null, null));
    }

    protected void initOptionConfiguration() {
        // Builds a tab-bar switch with values "true" for horizontal and "false" for vertical,
        // defaulting to the persisted direction; each option's accessibility text names the
        // direction it switches to.
        directionOptionConfiguration = OptionConfigurationBuilder.builder()
                .rank(19)
                .name("back_panorama_orientation")
                .menuConfigurationService(platformService.getService(MenuConfigurationService.class))
                .defaultValue(BackPanoramaParameter.instance().readBackPanoramaDirectionValue())
                .rotation(false)
                .option("horizontal direction", "true",
                        pluginContext.getDrawable(HORIZONTAL_DIRETION), context.getString(R.string
                                .accessibility_switch_to_panorama_vertical))
                .option("vertical direction", "false",
                        pluginContext.getDrawable(VERTICAL_DIRECTION), context.getString(R.string
                                .accessibility_switch_to_panorama_horizontal))
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                    @Override
                    public void onValueChanged(String value) {
                        // Persists the choice, picks the matching entry hint, then notifies
                        // listeners, which makes onParameterChanged set the restart flag.
                        mCurrentDirection = value;
                        BackPanoramaParameter.instance().writeBackPanoramaDirectionValue(mContext, value);
                        if (BackPanoramaParameter.instance().isHorizontalShot(mContext)) {
                            BackPanoramaParameter.instance().setHintID(R.string.hint_when_enter_panorama);
                        } else {
                            BackPanoramaParameter.instance().setHintID(R.string.hint_when_enter_panorama_vertical);
                        }
                        BackPanoramaParameter.instance().notifyParameterChanged(null, "panorama_direction_parameter");
                    }
                })
                .switchButton(Location.TAB_BAR);
        directionOptionConfiguration.setVisible(true);
    }

    public void initPanoramaCaptureView() {
        if (panoramaCaptureView != null) {
            FrameLayout captureCircleParent = (FrameLayout) panoramaCaptureView.findViewById(R.id.capture_circle_parent);
            // The capture view consumes every touch so that touches do not reach the views beneath
            // it.
            panoramaCaptureView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });
            if (captureCircleParent != null) {
                // Each touch-up event delivered to the circle parent issues a shutter press
                // immediately followed by a release.
                captureCircleParent.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            mPanoramaShutterButtonAction.press("shutterButton");
                            mPanoramaShutterButtonAction.release("shutterButton");
                        }
                        return true;
                    }
                });
            }
        }
    }

    public void newSmallPreviewFlow() {
        mContext.getMode().getPreviewFlow().addPreRestartHandler(new Mode.CaptureFlow.PreRestartHandler() {

            @Override
            public boolean handle(List<ImageReader> addedReaders, Map<ImageReader,
                    Boolean> restartRequired, Size previewSurfaceSize) {
                Log.d(TAG, "newSmallPreviewFlow handle");
                // Scales the surface size so its height equals the screen width: on a 1080-wide
                // screen a 1920x1440 surface gives ratio 0.75 and a UI size of 1440x1080, while a
                // 1440x1080 surface is kept as is.
                int width = previewSurfaceSize.getWidth();
                int height = previewSurfaceSize.getHeight();
                if (height == AppUtil.getScreenWidth()) {
                    previewUiSize = new Size(width, height);
                } else {
                    float ratio = (1.0f * AppUtil.getScreenWidth()) / height;
                    previewUiSize = new Size((int) (width * ratio), (int) (height * ratio));
                }
                smallPreviewSize = getSmallPreviewSize();
                // The reader from an earlier restart is passed in addedReaders before the field is
                // replaced by a new one.
                if (imageReader != null) {
                    Log.d(TAG, "imageReader != null, remove");
                    addedReaders.add(imageReader);
                }
                // The reader takes YUV_420_888 frames at the small size and holds up to 3 images
                // at a time.
                imageReader = ImageReader.newInstance(smallPreviewSize.getWidth(),
                        smallPreviewSize.getHeight(),
                        ImageFormat.YUV_420_888, 3);
                // Frames go to the processor's listener on the smallPreviewhandler thread.
                imageReader.setOnImageAvailableListener(mPanoramaInterface.getImageAvailableListener(),
                        smallPreviewhandler);
                // Marks the new reader as needing a session restart; returning true reports that
                // the handler changed the reader set.
                restartRequired.put(imageReader, Boolean.valueOf(true));
                return true;
            }
        });
    }

    /**
     * Picks the smallest output size matching the preview aspect ratio whose height is at least 200,
     * falling back to the smallest matching size.
     */
    public Size getSmallPreviewSize() {
        // Returns null when there is no usable UI size or when isAvailable has not stored
        // characteristics yet.
        if (previewUiSize == null || previewUiSize.getWidth() == 0 || previewUiSize
                .getHeight() == 0 || cameraCharacteristics == null) {
            return null;
        }
        List<Size> collect = Arrays.asList(
                cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        .getOutputSizes(SurfaceHolder.class));
        double previewRatio = 1.0 * previewUiSize.getWidth() / previewUiSize.getHeight();
        Size minSize = null;
        Size maxSize = null;
        for (Size option : collect) {
            // Keeps only sizes within 0.05 of the preview aspect ratio. For a 1440x1080 preview
            // (1.333), 640x480 passes and 1280x720 (1.778) is skipped.
            if (Math.abs((double) option.getWidth() / option.getHeight() - previewRatio) > 0.05) {
                continue;
            }
            // Despite its name, maxSize tracks the smallest matching size; a size replaces it only
            // when it is strictly smaller in both width and height.
            if (maxSize == null) {
                maxSize = option;
            }
            if (option.getWidth() < maxSize.getWidth() && option.getHeight() < maxSize.getHeight()) {
                maxSize = option;
            }
            // minSize is the smallest matching size with height of at least 200. From 1440x1080,
            // 640x480, 320x240 and 160x120 it ends as 320x240, while maxSize ends as 160x120.
            if (minSize == null) {
                if (option.getHeight() >= 200) {
                    minSize = option;
                }
                continue;
            }
            if (option.getWidth() < minSize.getWidth() && option.getHeight() < minSize.getHeight() && option
                    .getHeight() >= 200) {
                minSize = option;
            }
        }
        // Falls back to the smallest matching size when none is 200 high; the result is null when
        // no size matches the ratio.
        if (minSize == null) {
            minSize = maxSize;
        }
        return minSize;
    }

    @Subscribe
    public void onPreviewSizeChanged(CameraEvent.PreviewSizeChanged event) {
        if (event == null) {
            return;
        }
        mPreviewSize = event.size;
    }

    @Subscribe
    public void onPreviewLayoutSizeChanged(GlobalChangeEvent.PreviewLayoutSizeChanged event) {
        if (event == null) {
            return;
        }
        // Accepts layout heights above the screen width and up to 4/3 of it. With a 1080-wide
        // screen, heights 1081 to 1440 are kept, while a 1920 (16:9) height is ignored.
        if (event.size.getHeight() <= 4 * AppUtil.getScreenWidth() / 3 && event.size.getHeight()
                > AppUtil.getScreenWidth()) {
            mPreviewLayoutSize = event.size;
        }
    }

    protected TipConfiguration initTipConfiguration() {
        return getBaseTipConfigurationBuilder()
                .tipShowType("tip_show_always")
                .tipToast();
    }

    public boolean isPostProcessSupported(SilentCameraCharacteristics data) {
        Byte back = data.get(CameraCharacteristicsEx.HUAWEI_POST_PROCESS_SUPPORTED);
        // A missing key unboxes to nothing and counts as unsupported.
        return back != null && back == 1;
    }

    @Override
    public Configuration getConfiguration() {
        Configuration configuration = super.getConfiguration();
        // Adds the mode attributes and the direction option to the base configuration.
        configuration.add(this.attributes);
        configuration.add(directionOptionConfiguration);
        return configuration;
    }

    /**
     * Does nothing when mode is null, and the field is not updated in that case. Otherwise it sets
     * the value on both flows, and the preview capture(null) pushes it to the camera.
     */
    private void setPanoramaMode(byte isPanoramaMode) {
        if (mode == null) {
            return;
        }
        this.isPanoramaMode = isPanoramaMode;
        Log.d(TAG, "setPanoramaMode value:" + isPanoramaMode);
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_PANORAMA_MODE, isPanoramaMode);
        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_PANORAMA_MODE, isPanoramaMode);
        mode.getPreviewFlow().capture(null);
    }

    @Override
    public void onParameterChanged(Class paramClass, String key) {
        // Direction changes only set the restart flag, orientation notifications go through
        // onOrientationChanged(int), and a lost window focus is passed to the current state if one
        // exists.
        if ("panorama_direction_parameter".equals(key)) {
            mNeedRestartMorphoPanorama = true;
            Log.d(TAG, "onParameterChanged() SCREEN_ORIENTATION_PARAMETER");
        } else if ("screen_orientation_parameter".equals(key)) {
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
    public void onOrientationChanged(int orientation) {
        // Sets the flag before the base class handles the new orientation.
        mNeedRestartMorphoPanorama = true;
        super.onOrientationChanged(orientation);
    }

    @Override
    public void changeState(Class state) {
        // Equality here is by identity, so if the factory returns the current instance the request
        // is ignored. Otherwise the old state stops before the new one starts, and the guide bar
        // is told last.
        AbstractPanoramaState nextState = mPanoramaStateFactory.getState(this, mContext, this, state);
        if (mCurrentState == nextState) {
            Log.w(TAG, "changeState same state : " + mCurrentState);
            return;
        }
        if (mCurrentState != null) {
            mCurrentState.onStop();
        }
        Log.i(TAG, "changeState from : " + mCurrentState + " to : " + nextState);
        mCurrentState = nextState;
        mCurrentState.onStart();

        if (mBackPanoramaGuideBar != null) {
            mBackPanoramaGuideBar.onCaptureStateChanged(mCurrentState);
        }
    }

    @Override
    public void onCaptureAvailable() {
        // Sets both flags on each call.
        this.mCaptureAvailable = true;
        mIsCaptureFinished = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called by the delayed runnable, so it needs the state factory that active creates. The
     * preview state is created lazily, and the current state's onStart is called even when it is
     * already current.
     */
    public void onStart() {
        if (mCurrentState == null) {
            mCurrentState = mPanoramaStateFactory.getState(this, mContext, this, PanoramaPreviewState.class);
        }
        mCurrentState.onStart();
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("DM_BOXED_PRIMITIVE_FOR_PARSING")
    private static Size convertStringToSize(String s) {
        // Expects "WIDTHxHEIGHT", so "4000x3000" gives Size(4000, 3000); a string without "x" or
        // with non-numeric parts throws.
        String parts[] = s.split("x");
        return new Size(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]));
    }

    @Override
    public void onRestartFirstPreviewArrived(boolean b) {
    }

    @Override
    public void onPreChangeResolution(String s, boolean b) {
    }

    @Override
    public void onPostChangeResolution(String s, boolean b) {
        // Records the new picture size reported after a resolution change, parsed from its "WxH"
        // string.
        mPostPictureSize = convertStringToSize(s);
    }

    /**
     * Writes 0 to the post-process parameter on both flows, then sends a preview capture so the
     * change takes effect.
     */
    private void closeImagePostProcess() {
        Log.d(TAG, "closeImagePostProcess");
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_IMAGE_POST_PROCESS_MODE,
                (byte) 0);
        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_IMAGE_POST_PROCESS_MODE,
                (byte) 0);
        mode.getPreviewFlow().capture(null);
    }

    public void setCaptureAvailable(boolean available) {
        this.mCaptureAvailable = true;
    }
}
