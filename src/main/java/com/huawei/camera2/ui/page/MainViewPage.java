/*
 * A camera main page that wires its child container views to platform services. It forwards mode
 * changes to them, fades or hides them, blurs the preview across a mode switch, and sizes the
 * preview frame from the camera preview size. init must run first: it finds the containers, binds
 * services, registers the mode-switch and fade-out callbacks, and builds the screen-off filter
 * that registerReceiver uses. After the camera-service and preview-size bus events arrive,
 * setPreviewLayout posts computed params to previewLayout and publishes a PreviewLayoutSizeChanged
 * event. setLayoutFlag applies previewLayout to the preview frame, the background views and the
 * blur view at once, or defers it through two flags to the blur animation end listeners.
 */
package com.huawei.camera2.ui.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.CameraController;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.api.platform.service.ColorEffectService;
import com.huawei.camera2.api.platform.service.ModeSwitchService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.platform.service.ZoomService;
import com.huawei.camera2.event.CameraEvent;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.ui.container.CaptureStateBar;
import com.huawei.camera2.ui.container.ConflictManager;
import com.huawei.camera2.ui.container.ContainerManager;
import com.huawei.camera2.ui.container.CurveBar;
import com.huawei.camera2.ui.container.EffectBar;
import com.huawei.camera2.ui.container.FooterBar;
import com.huawei.camera2.ui.container.FullPageArea;
import com.huawei.camera2.ui.container.IndicatorBar;
import com.huawei.camera2.ui.container.ManualButtonArea;
import com.huawei.camera2.ui.container.PreviewArea;
import com.huawei.camera2.ui.container.ProMenulayout;
import com.huawei.camera2.ui.container.TabBar;
import com.huawei.camera2.ui.container.TipScreenArea;
import com.huawei.camera2.ui.element.DotsView;
import com.huawei.camera2.ui.element.ModeIndicatorView;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.UIUtil;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * MainViewPage, to show mode switch animation, header, curve and footer bars.
 */
public class MainViewPage extends RelativeLayout implements Page, PluginManager.CurrentModeChangedListener, ModeSwitchService.ModeSwitchCallback {
    /**
     * Set true on every onResume; while true, onSwitchModeBegin skips the blur and onSwitchModeEnd
     * uses the short unblur timing, then clears it.
     */
    private boolean isFirstStartCamera = false;
    /**
     * Upper and lower bounds used to clamp every alpha value in this class.
     */
    private static final float MAX_ALPHA = 1;
    private static final float MIN_ALPHA = 0;
    /**
     * Copied from the last CameraServiceAvailable event; together with isPreviewSizeChanged it
     * gates any preview relayout.
     */
    private boolean isCameraServiceAvailable = false;
    private TabBar tabBar;
    private CurveBar curveBar;
    private FooterBar footerBar;
    private CaptureStateBar captureStateBar;
    private EffectBar effectBar;
    private IndicatorBar indicatorBar;
    private PreviewArea previewArea;
    private FullPageArea fullPageArea;
    private ProMenulayout proMenulayout;
    private ManualButtonArea manualButtonArea;
    private TipScreenArea tipScreenArea;
    private ModeIndicatorView modeIndicator;
    private PlatformService platformService;
    /**
     * One ContainerManager instance shared by effectBar, proMenulayout and manualButtonArea in
     * init.
     */
    private ContainerManager containerManager = new ContainerManager();
    private UIController uiController;
    /**
     * Set when previewLayout changes while a blur is showing, shown or hiding; the hide-blur end
     * listener then applies previewLayout to blurView and clears it.
     */
    private boolean shouldSetBlurViewLayout = false;
    /**
     * Set when previewLayout changes during the show-blur animation; the show-blur end listener
     * then applies the preview and background layouts and clears it.
     */
    private boolean shouldSetPreviewViewLayout = false;
    /**
     * blurViewAnimUtil, to deal with blur's UI animation.
     */
    private BlurViewAnimUtil blurViewAnimUtil;
    /**
     * Image view that shows the blurred snapshot; it takes the same layout params as the preview
     * frame.
     */
    private ImageView blurView;
    /**
     * Set by the screen-off broadcast so the next unBlurPreview runs with zero delay; the hide
     * runnable clears it.
     */
    private boolean inPowerKeyShut = false;
    private Bus bus;
    private View headBackground;
    private View footBackground;
    private View leftBackground;
    private View rightBackground;
    /**
     * Latest preview frame params; its top, left and right margins also size the head, left and
     * right background views.
     */
    private RelativeLayout.LayoutParams previewLayout;
    /**
     * Areas to show or hide, as set by setHideAera; null means the whole main UI.
     */
    private List<FullScreenView.MainUiAears> hideAearList;
    /**
     * True between onPause and onResume; it stops onLayout from recomputing the preview layout.
     */
    private boolean isPaused = false;
    /**
     * Last applied preview width and height in pixels; they stay 0 until the first layout, and a
     * tenth of each sizes the blur snapshot.
     */
    private int layoutWidth;
    private int layoutHeight;
    private DotsView dotsView;
    private Size previewSize;
    private ModeSwitchService mModeSwitchService;
    private ColorEffectService colorEffectService;
    private IntentFilter mFilter;
    /**
     * Top margin of the preview frame, published in PreviewLayoutSizeChanged.
     */
    private int previewMarginTop;
    /**
     * Touch-area top, derived from a 4:3 preview below the tab bar; see setPreviewLayout.
     */
    private int validTouchAreaMarginTop;
    /**
     * Becomes true with the first PreviewSizeChanged event and is never cleared in this class.
     */
    private boolean isPreviewSizeChanged;

    /**
     *  types of preview
     */
    public enum PreviewType {
        FILL, // preview fills whole screen
        TABBAR_ALIGNED, // preview fills whole screen under tab bar
        CENTER, // square preview
    }

    /**
     * Constructor.
     * @param context context
     */
    public MainViewPage(Context context) {
        super(context);
    }

    /**
     * Constructor.
     * @param context context
     * @param attrs attrs
     */
    public MainViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates the tip area stub on the first call and initialises it with the platform service
     * and UI controller, so it needs init to have run. An inflated ViewStub replaces itself in the
     * hierarchy, so later calls find no stub and only look up the existing view.
     */
    public void initTipScreenArea() {
        ViewStub stub = (ViewStub)findViewById(R.id.tip_screen_area_stub);
        if (stub != null) {
            stub.inflate();
            tipScreenArea = (TipScreenArea) findViewById(R.id.tip_screen);
            tipScreenArea.init(platformService,uiController);
        } else {
            tipScreenArea = (TipScreenArea) findViewById(R.id.tip_screen);
        }
    }

    /**
     * initBlurLayout for setting blurView size.
     */
    public void initBlurLayout() {
        // The stub exists only until it is inflated, so the blur view, its helper and both
        // listeners are created once; repeated calls only reach setLayoutFlag.
        ViewStub mBlurViewStub = (ViewStub) findViewById(R.id.blur_view);
        if (mBlurViewStub != null) {
            RelativeLayout mBlurParentView = (RelativeLayout) mBlurViewStub.inflate();
            blurView = (ImageView) findViewById(R.id.blur_image_view);
            blurViewAnimUtil = new BlurViewAnimUtil(getContext(), mBlurParentView, blurView);
            blurViewAnimUtil.addHideBlurAnimListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // A preview layout that changed while the blur was visible reaches the blur
                    // view only here, after the hide animation ends.
                    if (shouldSetBlurViewLayout) {
                        blurView.setLayoutParams(previewLayout);
                        shouldSetBlurViewLayout = false;
                    }
                }
            });
            blurViewAnimUtil.addShowBlurAnimListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Applies a preview layout that was deferred while the blur was appearing, so
                    // the frame does not resize under a half-shown blur.
                    if (shouldSetPreviewViewLayout) {
                        Log.d("MainViewPage", "blur anim end, set preview layout params: (" + previewLayout.width + "," + previewLayout.height
                                + ")");
                        getPreviewLayout().setLayoutParams(previewLayout);
                        setHeadBackgroundLayout();
                        if (AppUtil.isTabletProduct() && AppUtil.isWideScreenTablet()) {
                            setLeftBackgroundLayout();
                            setRightBackgroundLayout();
                        }
                        shouldSetPreviewViewLayout = false;
                    }
                }
            });
        }
        // Applies any previewLayout computed before the blur helper existed, or marks it pending
        // if a blur is already running.
        setLayoutFlag();
    }

    /**
     * When the color effect fade-out starts, the main UI is restored according to hideAearList
     * through show().
     */
    private ColorEffectService.ColorEffectFadeOutCallback colorEffectFadeOutCallback = new ColorEffectService.ColorEffectFadeOutCallback() {
        @Override
        public void onFadeOutAlphaAnimationBegin() {
            Log.d("MainViewPage","onFadeOutAlphaAnimationBegin");
            show();
        }
    };

    /**
     * Initialization.
     * @param pm The PluginManager.
     * @param cc The CameraController.
     * @param bus The page message bus.
     * @param service The PlatformService.
     * @param ic The UIController.
     */
    public void init(PluginManager pm, CameraController cc, Bus bus, PlatformService service, UIController ic) {
        // Fields are set first because the containers below and initTipScreenArea use the platform
        // service and UI controller.
        this.bus = bus;
        this.platformService = service;
        this.uiController = ic;
        // One ConflictManager is handed to effectBar, manualButtonArea and curveBar so they share
        // it.
        ConflictManager conflictManager = new ConflictManager();
        modeIndicator = (ModeIndicatorView) findViewById(R.id.mode_indicator);
        tabBar = (TabBar) findViewById(R.id.header_bar);
        curveBar = (CurveBar) findViewById(R.id.curve_bar);
        footerBar = (FooterBar) findViewById(R.id.footer_bar);
        // The dots view is looked up from the root view, so it may sit outside this page's own
        // subtree.
        dotsView = (DotsView) getRootView().findViewById(R.id.dots_view);
        // curveBar is bound as the ZoomService implementation.
        platformService.bindService(ZoomService.class, curveBar);
        captureStateBar = (CaptureStateBar) findViewById(R.id.capture_state_bar);
        effectBar = (EffectBar) findViewById(R.id.effect_bar);
        // The same UserActionService object is cast to its Callback type and given to both the
        // curve bar and the effect bar.
        curveBar.setUserActionService((UserActionService.Callback) platformService.getService(UserActionService.class));
        effectBar.setUserActionService((UserActionService.Callback) platformService.getService(UserActionService.class));
        effectBar.init(containerManager, platformService, conflictManager);
        indicatorBar = (IndicatorBar) findViewById(R.id.indicator_bar);
        previewArea = (PreviewArea) findViewById(R.id.preview);
        fullPageArea = (FullPageArea) findViewById(R.id.full_page_area);
        // Cleared here; initTipScreenArea sets it again.
        tipScreenArea = null;
        proMenulayout = (ProMenulayout) findViewById(R.id.pro_menu_layout);
        proMenulayout.init(pm, service, bus, containerManager);
        manualButtonArea = (ManualButtonArea) findViewById(R.id.manual_button_area);
        manualButtonArea.init(containerManager, conflictManager);
        headBackground = findViewById(R.id.head_background);
        footBackground = findViewById(R.id.foot_background);
        leftBackground = findViewById(R.id.left_background);
        rightBackground = findViewById(R.id.right_background);
        // Side backgrounds are made visible only on wide-screen tablets; later layout and
        // show/hide code touches them under the same check.
        if (AppUtil.isTabletProduct() && AppUtil.isWideScreenTablet()) {
            leftBackground.setVisibility(View.VISIBLE);
            rightBackground.setVisibility(View.VISIBLE);
        }
        tabBar.init(pm, cc, service);
        curveBar.init(conflictManager);
        footerBar.init(pm,bus, cc,service);
        // On tablets, each of three bottom margins comes from UIUtil.reparamsMarginOfDPI, given
        // big, normal and small dimension values. Only the effect bar values pass through
        // AppUtil.toBaseDimension, and the manual button area reuses the indicator bar dimensions.
        if (AppUtil.isTabletProduct()) {
            RelativeLayout.LayoutParams relativeLayout = (RelativeLayout.LayoutParams) effectBar.getLayoutParams();
            relativeLayout.bottomMargin = UIUtil.reparamsMarginOfDPI(AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.effect_bar_margin_bottom_big))
                    , AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.effect_bar_margin_bottom))
                    , AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.effect_bar_margin_bottom_small)));
            effectBar.setLayoutParams(relativeLayout);

            RelativeLayout.LayoutParams relativeLayout1 = (RelativeLayout.LayoutParams) indicatorBar.getLayoutParams();
            relativeLayout1.bottomMargin = UIUtil.reparamsMarginOfDPI(AppUtil.getDimensionPixelSize(R.dimen.indicator_bar_margin_bottom_big)
                    , AppUtil.getDimensionPixelSize(R.dimen.indicator_bar_margin_bottom)
                    , AppUtil.getDimensionPixelSize(R.dimen.indicator_bar_margin_bottom_small));
            indicatorBar.setLayoutParams(relativeLayout1);

            RelativeLayout.LayoutParams relativeLayout2 = (RelativeLayout.LayoutParams) manualButtonArea.getLayoutParams();
            relativeLayout2.bottomMargin = UIUtil.reparamsMarginOfDPI(AppUtil.getDimensionPixelSize(R.dimen.indicator_bar_margin_bottom_big)
                    , AppUtil.getDimensionPixelSize(R.dimen.indicator_bar_margin_bottom)
                    , AppUtil.getDimensionPixelSize(R.dimen.indicator_bar_margin_bottom_small));
            manualButtonArea.setLayoutParams(relativeLayout2);
        }

        // Registers this page for switch begin and end, which drive the blur. A missing service is
        // only logged, and no blur runs on mode switches then.
        mModeSwitchService = service.getService(ModeSwitchService.class);
        if (mModeSwitchService != null) {
            mModeSwitchService.addModeSwitchCallback(this);
        } else {
            Log.w("MainViewPage", "onInit mModeSwitchService is null!");
        }

        // Registers the fade-out callback that calls show(); a missing service is only logged.
        colorEffectService = service.getService(ColorEffectService.class);
        if (colorEffectService != null) {
            colorEffectService.addFadeOutCallback(colorEffectFadeOutCallback);
        } else {
            Log.w("MainViewPage", "onInit colorEffectService is null!");
        }

        // Screen-off filter used by registerReceiver in onResume.
        mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_SCREEN_OFF);
    }

    /**
     * Sets the PageSwitcher.
     * @param pageSwitcher the PageSwitcher.
     */
    public void setPageSwitcher(PageSwitcher pageSwitcher) {
    }

    /**
     * To provide an interface for the parent layout's onBackPress method to handle back press msg.
     * @return isHandled.
     */
    @Override
    public boolean onBackPressed() {
        // Always returns false, leaving back handling to the caller.
        boolean isHandled = false;
        return isHandled;
    }

    /**
     * onPause.
     */
    @Override
    public void onPause() {
        // Marking paused first stops onLayout from scheduling preview relayouts while the page is
        // off screen.
        isPaused = true;
        // unregister the bus event listener.
        if (bus != null) {
            // Unregistering stops camera-service and preview-size events until onResume registers
            // again.
            bus.unregister(this);
        }
        if (footerBar != null) {
            footerBar.onPause();
        }

        if (tipScreenArea != null) {
            tipScreenArea.onPause();
        }
        // Pairs with registerReceiver in onResume; Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so the two calls must
        // stay balanced.
        unRegisterReceiver();
    }

    public void registerReceiver() {
        // Uses mFilter built in init, so init must run before the first onResume.
        getContext().registerReceiver(screenOffReceiver, mFilter);
    }

    public void unRegisterReceiver() {
        getContext().unregisterReceiver(screenOffReceiver);
    }

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only records the screen-off; unBlurPreview reads the flag.
            inPowerKeyShut = true;
        }
    };

    /**
     * onResume.
     */
    @Override
    public void onResume() {
        // Setting isFirstStartCamera makes the first mode switch after resume skip the blur and
        // unblur quickly.
        isPaused = false;
        isFirstStartCamera = true;
        // register the bus listener.
        if (bus != null) {
            // With Otto, registering also offers this page's producer result to existing
            // subscribers of PreviewLayoutSizeChanged.
            bus.register(this);
        }
        registerReceiver();
    }

    /**
     * onCurrentModeChanged.
     * @param modePluginWrap modePluginWrap
     */
    @Override
    public void onCurrentModeChanged(ModePluginWrap modePluginWrap) {
        // Forwards the new mode to each container in a fixed order; each container handles it
        // itself.
        modeIndicator.onCurrentModeChanged(modePluginWrap);
        tabBar.onCurrentModeChanged(modePluginWrap);
        curveBar.onCurrentModeChanged(modePluginWrap);
        footerBar.onCurrentModeChanged(modePluginWrap);
        captureStateBar.onCurrentModeChanged(modePluginWrap);
        effectBar.onCurrentModeChanged(modePluginWrap);
        indicatorBar.onCurrentModeChanged(modePluginWrap);
        previewArea.onCurrentModeChanged(modePluginWrap);
        fullPageArea.onCurrentModeChanged(modePluginWrap);
        tipScreenArea.onCurrentModeChanged(modePluginWrap);
        proMenulayout.onCurrentModeChanged(modePluginWrap);
        manualButtonArea.onCurrentModeChanged(modePluginWrap);
    }

    /**
     * Posted so getWidth and getHeight read the size after the current layout pass completes.
     */
    private void setPreviewLayout() {
        post(new Runnable() {
            @Override
            public void run() {
                // Without both camera availability and a known preview size there is nothing to
                // lay out; the next event or layout change calls this again.
                if (!isCameraServiceAvailable || !isPreviewSizeChanged) {
                    return;
                }
                PreviewType previewType;
                int mScreenWidth = getWidth();
                int mScreenHeight = getHeight();

                // Width over height of the camera preview; for example 1440x1080 gives 1.333,
                // 1920x1080 gives 1.778 and 1080x1080 gives 1.0.
                float previewRatio = (float)previewSize.getWidth()
                    / previewSize.getHeight();

                Log.d("MainViewPage", "setPreviewLayout: parent size(" + mScreenWidth
                        + ", " + mScreenHeight + ")" + " preview size("
                        + previewSize.getWidth() + ", " + previewSize.getHeight() + ")");

                // The upper bound lies just above 4/3, so 1.333 is TABBAR_ALIGNED. A square size
                // fails the ratio > 1 test and falls to CENTER, and 16:9 (1.778) falls to FILL.
                if (previewRatio <= 1.334333373069763F && previewRatio > 1.0F){
                    // If preview ratio is larger than 1 and at most about 4/3, align top
                    previewType = PreviewType.TABBAR_ALIGNED;
                } else if (previewSize.getWidth() == previewSize.getHeight()) {
                    previewType = PreviewType.CENTER;
                } else {
                    previewType = PreviewType.FILL;
                }
                RelativeLayout.LayoutParams layoutParams;
                switch (previewType) {
                    case CENTER:
                        // square, get a square preview below the 1x1 top margin
                        layoutParams = new RelativeLayout.LayoutParams(mScreenWidth,
                                mScreenWidth);
                        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.preview_margin_top_1x1);
                        previewMarginTop = getResources().getDimensionPixelSize(R.dimen.preview_margin_top_1x1);
                        break;
                    case TABBAR_ALIGNED:
                        // tab bar aligned, get a preview filling screen below tab bar
                        layoutParams = new RelativeLayout.LayoutParams(mScreenWidth,
                                (int) (previewRatio * mScreenWidth));
                        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.tab_bar_item_height);
                        previewMarginTop = layoutParams.topMargin;
                        break;
                    default:
                        // fill, get a full height preview
                        float heightWidthRatio = (float) getHeight() / getWidth();
                        // Tablets with a height-to-width ratio in [1.599, 1.7768) get a centred
                        // frame of full height. For a 1600x2560 view and a 1920x1080 preview, the
                        // width is 2560/1.778 = 1440 and each side margin is (1600-1440)/2 = 80.
                        if (AppUtil.isTabletProduct() && heightWidthRatio < 1.7767777910232545F
                                && heightWidthRatio >= 1.599f) {
                            layoutParams = new RelativeLayout.LayoutParams((int) (getHeight() * (1.0f / previewRatio))
                                    , getHeight());
                            layoutParams.leftMargin = (int) (getWidth() - getHeight()
                                    * (1.0f / previewRatio)) / 2;
                            layoutParams.rightMargin = (int) (getWidth() - getHeight()
                                    * (1.0f / previewRatio)) / 2;
                        } else {
                            layoutParams = new RelativeLayout.LayoutParams(getWidth(),
                                    getHeight());
                        }
                        layoutParams.topMargin = 0;
                        previewMarginTop = 0;
                        break;
                }
                // Posts again, so the params reach the preview only on a later frame, through
                // setLayoutFlag.
                setPreviewAreaLayoutParams(layoutParams, previewType);
                // Negative widths such as LayoutParams.MATCH_PARENT fall back to the view size, so
                // the published size is always in pixels.
                layoutWidth = layoutParams.width >= 0 ? layoutParams.width : mScreenWidth;
                layoutHeight = layoutParams.height >=0 ? layoutParams.height : mScreenHeight;
                // bottom of a 4:3 preview below the tab bar, less 3 pixels
                validTouchAreaMarginTop = (getResources().getDimensionPixelSize(R.dimen.tab_bar_item_height)
                        + (mScreenWidth * 4 / 3)) - 3;
                // Broadcasts the new frame; producePreviewLayoutSizeChanged replays the same
                // values to later subscribers.
                bus.post(new GlobalChangeEvent.PreviewLayoutSizeChanged(new Size(layoutWidth, layoutHeight), previewMarginTop,
                        validTouchAreaMarginTop));
            }
        });
    }

    /**
     * onLayout.
     * @param changed changed
     * @param l l
     * @param t t
     * @param r r
     * @param b b
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Relayout happens only when the size actually changed, a preview size is known, the
        // service is available and the page is not paused.
        super.onLayout(changed, l, t, r, b);
        if (changed && isCameraServiceAvailable && isPreviewSizeChanged && !isPaused) {
            setPreviewLayout();
        }
    }

    @Subscribe
    public void onCameraServiceAvailable(CameraEvent.CameraServiceAvailable event) {
        // Null events are ignored.
        if (event == null) {
            return;
        }
        // Availability can turn false; setPreviewLayout is still called but its runnable returns
        // early.
        isCameraServiceAvailable = event.isAvailable;
        setPreviewLayout();
    }

    @Subscribe
    public void onPreviewSizeChanged(CameraEvent.PreviewSizeChanged event) {
        if (event == null) {
            return;
        }
        // Only records the size; the layout is applied on the next camera-service event or
        // size-changing onLayout.
        previewSize = event.size;
        isPreviewSizeChanged = true;
    }

    @Produce
    public GlobalChangeEvent.PreviewLayoutSizeChanged producePreviewLayoutSizeChanged() {
        // All four values are zero until the first preview layout, and returning null then means
        // Otto delivers nothing.
        if (layoutWidth == 0 && layoutHeight == 0 && previewMarginTop == 0 && validTouchAreaMarginTop == 0) {
            return null;
        }
        return new GlobalChangeEvent.PreviewLayoutSizeChanged(new Size(layoutWidth, layoutHeight), previewMarginTop,
                validTouchAreaMarginTop);
    }

    /**
     * Runs on the UI thread after the posted layout step; it stores the params and either applies
     * them now or marks them pending for the blur listeners.
     */
    private void setPreviewAreaLayoutParams(final RelativeLayout.LayoutParams params, final PreviewType type) {
        post(new Runnable() {
            @Override
            public void run() {
                Log.d("MainViewPage", "setPreviewAreaLayoutParams (" + params.width + "," + params.height
                        + ")" + "type: " + type);
                previewLayout = params;
                setLayoutFlag();
            }
        });
    }

    private void setLayoutFlag() {
        // The preview frame waits only while the show-blur animation runs. Otherwise any stored
        // previewLayout is applied at once, with its backgrounds.
        if (blurViewAnimUtil != null && blurViewAnimUtil.isShowingBlur()) {
            // keep the preview layout and update it after the show-blur animation ends.
            shouldSetPreviewViewLayout = true;
        } else if (previewLayout != null) {
            Log.d("MainViewPage", "setPreviewAreaLayoutParams, set preview layout params: (" + previewLayout.width
                    + "," + previewLayout.height + ")");
            getPreviewLayout().setLayoutParams(previewLayout);
            setHeadBackgroundLayout();
            if (AppUtil.isTabletProduct() && AppUtil.isWideScreenTablet()) {
                setLeftBackgroundLayout();
                setRightBackgroundLayout();
            }
            shouldSetPreviewViewLayout = false;
        }
        // The blur view waits during every blur phase (showing, shown or hiding), so the blurred
        // snapshot keeps its old geometry until the hide-blur end listener applies previewLayout.
        if (blurViewAnimUtil != null && (blurViewAnimUtil.isShowingBlur() || blurViewAnimUtil.isBlurShown()
                || blurViewAnimUtil.isHidingBlur())) {
            // keep the blur layout and update it after the hide-blur animation ends.
            shouldSetBlurViewLayout = true;
        } else {
            if (blurView != null && previewLayout != null) {
                blurView.setLayoutParams(previewLayout);
            }
            shouldSetBlurViewLayout = false;
        }
    }

    private void setHeadBackgroundLayout() {
        // Head background height equals the preview top margin: the tab bar height for
        // TABBAR_ALIGNED, the 1x1 margin for CENTER and 0 for FILL.
        if (previewLayout != null && headBackground != null) {
            ViewGroup.LayoutParams headParams = headBackground.getLayoutParams();
            headParams.height = previewLayout.topMargin;
            headBackground.setLayoutParams(headParams);
        }
    }

    private void setLeftBackgroundLayout() {
        // Left background width equals the preview left margin, such as 80 px in the centred
        // tablet case and 0 otherwise.
        if (previewLayout != null && leftBackground != null) {
            ViewGroup.LayoutParams headParams = leftBackground.getLayoutParams();
            headParams.width = previewLayout.leftMargin;
            leftBackground.setLayoutParams(headParams);
        }
    }

    private void setRightBackgroundLayout() {
        // Right background width equals the preview right margin, matching the left side.
        if (previewLayout != null && rightBackground != null) {
            ViewGroup.LayoutParams headParams = rightBackground.getLayoutParams();
            headParams.width = previewLayout.rightMargin;
            rightBackground.setLayoutParams(headParams);
        }
    }

    /**
     * Same view id as previewArea, typed as FrameLayout for applying previewLayout.
     */
    public FrameLayout getPreviewLayout() {
        return (FrameLayout) findViewById(R.id.preview);
    }

    public RelativeLayout getIndicatorBar() {
        return (RelativeLayout) findViewById(R.id.indicator_bar);
    }

    /**
     * A switch into or out of burst mode shows no blur; onSwitchModeEnd still schedules the
     * unblur.
     */
    @Override
    public void onSwitchModeBegin(String currentModeId, String targetModeId) {
        if ("com.huawei.camera2.mode.burst.BurstMode".equals(currentModeId)
                || "com.huawei.camera2.mode.burst.BurstMode".equals(targetModeId)) {
            Log.d("MainViewPage", String.format("don't animate mode switch, currentMode:%s, targetMode:%s", currentModeId, targetModeId));
            return;
        }
        // The first switch after resume is not blurred.
        if(!isFirstStartCamera){
            com.huawei.camera2.utils.Log.begin("MainViewPage", "BlurPreviewOnSwitchModeBegin");
            blurPreview();
            com.huawei.camera2.utils.Log.end("MainViewPage", "BlurPreviewOnSwitchModeBegin");
        }
    }

    @Override
    public void onSwitchModeEnd() {
        Log.d("MainViewPage", "isFirstStartCamera is " + isFirstStartCamera);
        // Normal unblur waits 80 ms and passes 150 to hideBlur. The first switch after resume uses
        // 15 and 25, and clearing the flag here makes later switches use the normal path.
        int duration = 150;
        int delay = 80;
        if(isFirstStartCamera){
            duration = 25;
            delay = 15;
            isFirstStartCamera = false;
        }
        com.huawei.camera2.utils.Log.begin("MainViewPage", "UnBlurPreviewOnSwitchModeEnd");
        unBlurPreview(delay, duration);
        com.huawei.camera2.utils.Log.end("MainViewPage", "UnBlurPreviewOnSwitchModeEnd");
    }

    /**
     * onSwitchingProgressChanged.
     * @param progress progress
     */
    public void onSwitchingProgressChanged(float progress) {
        // Alpha falls as progress rises and is clamped to [0, 1]; progress 0.25 gives 0.75, and
        // 1.2 gives -0.2, clamped to 0. Unlike setUiAlpha, dotsView keeps its alpha.
        float alpha = MAX_ALPHA - progress;
        if (alpha > MAX_ALPHA) {
            alpha = MAX_ALPHA;
        } else if (alpha < MIN_ALPHA) {
            alpha = MIN_ALPHA;
        }

        if (footerBar != null) {
            footerBar.setAlpha(alpha);
            // The footer is put on a hardware layer while its alpha changes.
            footerBar.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        if (tabBar != null) {
            tabBar.setAlpha(alpha);
        }

        if (curveBar != null) {
            curveBar.setAlpha(alpha);
        }

        if (effectBar != null) {
            effectBar.setAlpha(alpha);
        }

        if (fullPageArea != null) {
            fullPageArea.setAlpha(alpha);
        }

        if (captureStateBar != null) {
            captureStateBar.setAlpha(alpha);
        }

        if (indicatorBar != null) {
            indicatorBar.setAlpha(alpha);
        }

        if (tipScreenArea != null) {
            tipScreenArea.setAlpha(alpha);
        }

        if (proMenulayout != null) {
            proMenulayout.setAlpha(alpha);
        }

        if (manualButtonArea != null) {
            manualButtonArea.setAlpha(alpha);
        }
    }

    /**
     * sets the Uiaers list info for mode plugin and theme plugin.
     * @param list the Uiaears list value.
     */
    public void setHideAera(List<FullScreenView.MainUiAears> list) {
        // Stored as given; show and hide read it on each call.
        hideAearList = list;
    }

    /**
     * show.
     */
    @Override
    public void show() {
        if (hideAearList != null) {
            // The first three checks are an else-if chain, so MAIN_UI_AEARS wins over NONE and
            // NONE over EFFECT_BAR. The preview and background checks after them apply
            // independently.
            if (hideAearList.contains(FullScreenView.MainUiAears.MAIN_UI_AEARS)) {
                setUiAlpha(MAX_ALPHA);
            } else if (hideAearList.contains(FullScreenView.MainUiAears.NONE)) {
                Log.d("MainViewPage", "main ui has show");
            } else if (hideAearList.contains(FullScreenView.MainUiAears.EFFECT_BAR)) {
                setEffectBarAlpha(MAX_ALPHA);
            }
            if (hideAearList.contains(FullScreenView.MainUiAears.PREVIEW_AEARS)) {
                if (previewArea != null) {
                    previewArea.setVisibility(View.VISIBLE);
                }
            }
            if (hideAearList.contains(FullScreenView.MainUiAears.HEAD_FOOT_BACKGROUND)) {
                setHeadFootBackgroundVisibility(View.VISIBLE);
            }
            if (AppUtil.isTabletProduct() && AppUtil.isWideScreenTablet()) {
                if (hideAearList.contains(FullScreenView.MainUiAears.LEFT_RIGHT_BACKGROUND)) {
                    setLeftRightBackgroundVisibility(View.VISIBLE);
                }
            }
        } else {
            // With no list, the whole main UI becomes opaque again.
            setUiAlpha(MAX_ALPHA);
        }

    }

    /**
     * hide.
     */
    @Override
    public void hide() {
        if (hideAearList != null) {
            if (hideAearList.contains(FullScreenView.MainUiAears.MAIN_UI_AEARS)) {
                // Mirrors show: the same precedence applies, with alpha 0 instead of 1.
                setUiAlpha(0);
            } else if (hideAearList.contains(FullScreenView.MainUiAears.NONE)) {
                Log.d("MainViewPage", "not need hide main ui");
            } else if (hideAearList.contains(FullScreenView.MainUiAears.EFFECT_BAR)) {
                setEffectBarAlpha(0);
            }
            if (hideAearList.contains(FullScreenView.MainUiAears.PREVIEW_AEARS)) {
                if (previewArea != null) {
                    // The preview becomes GONE, while the effect bar only becomes INVISIBLE
                    // through setEffectBarAlpha.
                    previewArea.setVisibility(View.GONE);
                }
            }
            if (hideAearList.contains(FullScreenView.MainUiAears.HEAD_FOOT_BACKGROUND)) {
                setHeadFootBackgroundVisibility(View.GONE);
            }
            if (AppUtil.isTabletProduct() && AppUtil.isWideScreenTablet()) {
                if (hideAearList.contains(FullScreenView.MainUiAears.LEFT_RIGHT_BACKGROUND)) {
                    setLeftRightBackgroundVisibility(View.GONE);
                }
            }
        } else {
            setUiAlpha(0);
        }
    }

    /**
     * blurPreview.
     */
    public void blurPreview() {
        // Nothing happens before initBlurLayout has created the helper.
        if (blurViewAnimUtil == null) {
            return;
        }
        // The snapshot is taken before posting, so it shows the preview as it was when the switch
        // began. A null bitmap or a blur already showing skips the animation.
        final Bitmap bitmap = generatePreviewBitmap();
        if (bitmap != null && !blurViewAnimUtil.isShowingBlur()) {
            post(new Runnable() {
                @Override
                public void run() {
                    com.huawei.camera2.utils.Log.begin("MainViewPage", "showBlur");
                    blurViewAnimUtil.showBlur(bitmap);
                    com.huawei.camera2.utils.Log.end("MainViewPage", "showBlur");
                }
            });
        } else {
            Log.w("MainViewPage", "bitmap == null || blurViewAnimUtil.isShowingBlur()  return! onSwitchModeBegin");
        }
    }

    /**
     * unBlurPreview.
     * @param delay delay
     * @param duration duration
     */
    public void unBlurPreview(int delay, final long duration) {
        if (blurViewAnimUtil == null) {
            return;
        }
        // An unblur already in progress is not restarted.
        if (blurViewAnimUtil.isHidingBlur()) {
            Log.w("MainViewPage", "blurViewAnimUtil.isHidingBlur()  return! onSwitchModeEnd");
        } else {
            int inDelay = delay;
            // After a screen-off the blur is removed without waiting.
            if (inPowerKeyShut) {
                inDelay = 0;
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    com.huawei.camera2.utils.Log.begin("MainViewPage", "hideBlur");
                    // Cleared when the hide actually runs, so one screen-off shortens only one
                    // unblur.
                    inPowerKeyShut = false;
                    blurViewAnimUtil.hideBlur(duration);
                    com.huawei.camera2.utils.Log.end("MainViewPage", "hideBlur");
                }
            }, inDelay);

        }
    }

    /**
     * generatePreviewBitmap.
     * @return previewBitmap
     */
    public Bitmap generatePreviewBitmap() {
        // Only a TextureView can give a bitmap; the snapshot is a tenth of the frame size, so
        // 1080x1440 gives 108x144. TextureView.getBitmap returns null while its surface texture is
        // unavailable.
        if (!(previewArea.previewView() instanceof TextureView)) {
            return null;
        } else {
            return ((TextureView) previewArea.previewView()).getBitmap(layoutWidth / 10, layoutHeight / 10);
        }
    }

    public void setUiAlpha(float alpha){
        // Clamps to [0, 1], then applies the same alpha to every container, including dotsView;
        // the preview area is untouched.
        if (alpha > MAX_ALPHA) {
            alpha = MAX_ALPHA;
        } else if (alpha < MIN_ALPHA) {
            alpha = MIN_ALPHA;
        }
        if (footerBar != null) {
            footerBar.setAlpha(alpha);
            footerBar.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        if (dotsView != null) {
            dotsView.setAlpha(alpha);
        }

        if (tabBar != null) {
            tabBar.setAlpha(alpha);
        }

        if (curveBar != null) {
            curveBar.setAlpha(alpha);
        }

        if (effectBar != null) {
            effectBar.setAlpha(alpha);
        }

        if (fullPageArea != null) {
            fullPageArea.setAlpha(alpha);
        }

        if (captureStateBar != null) {
            captureStateBar.setAlpha(alpha);
        }

        if (indicatorBar != null) {
            indicatorBar.setAlpha(alpha);
        }

        if (tipScreenArea != null) {
            tipScreenArea.setAlpha(alpha);
        }

        if (proMenulayout != null) {
            proMenulayout.setAlpha(alpha);
        }

        if (manualButtonArea != null) {
            manualButtonArea.setAlpha(alpha);
        }
    }

    public void setEffectBarAlpha(float alpha) {
        // Only visibility changes: a clamped alpha of exactly 1 shows the effect bar, and any
        // lower value, such as 0.5, makes it INVISIBLE.
        if (alpha > MAX_ALPHA) {
            alpha = MAX_ALPHA;
        } else if (alpha < MIN_ALPHA) {
            alpha = MIN_ALPHA;
        }
        if (effectBar == null) {
            return;
        }
        if (alpha == MAX_ALPHA) {
            effectBar.setVisibility(View.VISIBLE);
        } else {
            effectBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * setHeadFootBackgroundVisibility.
     * @param visibility visibility.
     */
    public void setHeadFootBackgroundVisibility(int visibility) {
        // Either background may be missing, and each is changed only if present.
        if (headBackground != null) {
            headBackground.setVisibility(visibility);
        }
        if (footBackground != null) {
            footBackground.setVisibility(visibility);
        }
    }

    /**
     * setLeftRightBackgroundVisibility.
     * @param visibility visibility.
     */
    public void setLeftRightBackgroundVisibility(int visibility) {
        // Either side background may be missing, and each is changed only if present.
        if (leftBackground != null) {
            leftBackground.setVisibility(visibility);
        }
        if (rightBackground != null) {
            rightBackground.setVisibility(visibility);
        }
    }

    /**
     * getPreviewSize.
     * @return previewSize
     */
    public Size getPreviewSize() {
        // Null until the first PreviewSizeChanged event.
        return previewSize;
    }
}
