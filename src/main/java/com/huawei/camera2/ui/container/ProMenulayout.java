package com.huawei.camera2.ui.container;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera.controller.CameraActivity;
import com.huawei.camera.controller.CameraApi2Module;
import com.huawei.camera.controller.CameraModule;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.platform.service.ProMenuExecutor;
import com.huawei.camera2.api.platform.service.ProMenuService;
import com.huawei.camera2.api.platform.service.TouchEventService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.event.UserInteractionEvent;
import com.huawei.camera2.function.bdreporter.ReporterWrap;
import com.huawei.camera2.modebase.Recorder;
import com.huawei.camera2.platform.DefaultProMenuService;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.ui.element.ModeIndicatorView;
import com.huawei.camera2.ui.element.ProDragLayout;
import com.huawei.camera2.ui.menu.item.ConfigurationView;
import com.huawei.camera2.ui.menu.item.OptionView;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CollectionUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.UIUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ProMenulayout extends LinearLayout implements PluginManager.CurrentModeChangedListener, ConfigurationView {
    private static final String TAG = "osgi NCAM_" + ProMenulayout.class.getSimpleName();
    /**
     * Narrow end of the width animators built in initFoldAnimation: folding ends at this width and
     * unfolding starts from it.
     */
    private static final int FOLD_MANU_BAR_UNFOLD_HEIGHT = AppUtil
            .getDimensionPixelSize(R.dimen.folding_menu_bar_unfold_height);
    /**
     * Set true when video recording starts and false when it ends, fails or is canceled, and on
     * every mode change; while true, needShowDragView keeps the drag handle hidden.
     */
    private boolean isRecording = false;

    /**
     * Option views now attached to level1Layout; addNewViews and removeOldViews diff against this
     * list so a view kept across modes stays attached instead of being removed and added again.
     */
    private List<View> addedViews = new ArrayList<>();

    /**
     * The level-1 option whose level-2 panel is open, paired with configurationView below; both
     * are set together on a click and cleared together by hideLevel2Menu and removeOldViews.
     */
    private OptionView optionView;
    private ConfigurationView configurationView;
    private PlatformService platformService;
    private Handler handler;

    private LinearLayout proMenu;

    private RelativeLayout proModeIndicatorBar;
    private ModeIndicatorView proModeIndicator;
    private ImageView modeCloseButton;

    private RelativeLayout hideButton;

    private LinearLayout level1Layout;
    private LinearLayout level2Layout;
    private RelativeLayout level3Layout;

    private Animation unfoldAlphaAnimation;
    private ValueAnimator unfoldScaleAnimation;
    private Animation foldAlphaAnimation;
    private ValueAnimator foldScaleAnimation;
    private UserActionService.Callback userActionCallback;
    /**
     * Wall-clock time of the latest touch, rebuilt by mTouchListener; the -1000 start values make
     * the first hide check treat the last touch as long past.
     */
    private long lastEventSystemTime = -1000;
    private long mLastDownEventSystemTime = -1000;
    private long mLastDownEventTime = -1000;

    private ModeConfiguration modeConfiguration;

    /**
     * Replaced in onFinishInflate by level1Layout's own params, so later height writes through lp
     * resize that view.
     */
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);

    /**
     * onUserInteraction posts the literal 1, which is this same message.
     */
    private static final int HIDE_LEVEL_2_MESSAGE = 1;
    PluginManagerController pluginManagerController;
    private PluginManager pluginManager;

    /**
     * Mode group that the close button and indicator return to; when null, addClickListener
     * removes their click listeners.
     */
    private String modeNameBackTo;
    private ContainerManager containerManager;

    private int paddingStart = AppUtil.getDimensionPixelSize(R.dimen.folding_bar_margin_start);
    private int screenWidth = AppUtil.getScreenWidth();
    private TouchEventService touchEventService;
    private FocusService focusService;

    /**
     * Cleared while the drag handle is being dragged so the drag does not also open or close a
     * level-2 panel; option clicks return early while it is false.
     */
    private boolean needHandleClick = true;

    private DefaultProMenuService proMenuService;

    /**
     * Closes an open level-2 panel when the curve bar reports it became visible; other actions and
     * a null target are ignored, and the target is unboxed as a Boolean.
     */
    private UserActionService.Callback hideLevel2MenuWhenVerticalZoomBarShown = new UserActionService.Callback() {

        @Override
        public void onAction(UserActionService.UserAction action, Object actionTarget) {
            if (action != UserActionService.UserAction.ACTION_CURVE_BAR_VISIBILITY_CHANGED) {
                return;
            }

            if (actionTarget == null) {
                return;
            }

            boolean visible = (boolean) actionTarget;
            // hide level 2 menu when vertical zoom bar shown
            if (visible && configurationView != null) {
                hideLevel2Menu((View) configurationView);
            }
        }

        @Override
        public void onKeyEvent(KeyEvent event) {
        }
    };

    /**
     * The current mode's PRO_MENU configurations; left unchanged when the new mode returns no
     * Configuration, since it is only assigned inside that null check.
     */
    List<OptionConfiguration> proConfigurations;

    /**
     * This constructor skips initPluginManagerController, so goToBackMode does nothing for a
     * layout built this way.
     */
    public ProMenulayout(Context context) {
        super(context);
    }

    public ProMenulayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPluginManagerController(context);
    }

    public ProMenulayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPluginManagerController(context);
    }

    public ProMenulayout(Context context, AttributeSet attrs, int defStyle, int defStyle2) {
        super(context, attrs, defStyle, defStyle2);
        initPluginManagerController(context);
    }

    /**
     * The context must be a CameraActivity or the cast throws; the controller is only set when the
     * current module is a CameraApi2Module, else it stays null.
     */
    private void initPluginManagerController(Context context) {
        CameraModule currentCameraModule = ((CameraActivity) context).getCurrentCameraModule();
        if (currentCameraModule instanceof CameraApi2Module) {
            pluginManagerController = (PluginManagerController) currentCameraModule;
        }
    }

    public void init(PluginManager pluginManager, PlatformService platformService, Bus bus,
            ContainerManager containerManager) {
        this.pluginManager = pluginManager;
        this.platformService = platformService;
        this.containerManager = containerManager;
        this.proMenuService = (DefaultProMenuService) platformService.getService(ProMenuService.class);
        UserActionService userActionService = platformService.getService(UserActionService.class);
        userActionService.addCallback(hideLevel2MenuWhenVerticalZoomBarShown);
        // The UserActionService itself is cast to its Callback type, so onAction calls here report
        // menu actions to that service.
        userActionCallback = (UserActionService.Callback) (platformService
                .getService(UserActionService.class));
        touchEventService = platformService.getService(TouchEventService.class);
        focusService = platformService.getService(FocusService.class);

        bus.register(this);
        initFoldAnimation();
    }

    @Override
    public void initView(ConfigurationView configurationView, OptionView optionView, MenuConfiguration menuConfiguration) {
        // nothing to do
    }

    /**
     * Hides the helper and empties the level-3 area; the visibility change still applies when
     * level3Layout is not yet looked up, since that happens lazily in refreshViewsByConfiguration.
     */
    @Override
    public void hideMoreView(ConfigurationView helperView) {
        if (helperView != null) {
            ((View) helperView).setVisibility(GONE);
            if (level3Layout == null) {
                return;
            }
            level3Layout.removeAllViews();
        }
    }

    /**
     * The level-3 area holds at most one helper: it is emptied before the helper is added.
     */
    @Override
    public void showMoreView(ConfigurationView helperView) {
        if (helperView != null) {
            ((View) helperView).setVisibility(VISIBLE);
            if (level3Layout == null) {
                return;
            }
            level3Layout.removeAllViews();
            level3Layout.addView((View) helperView);
        }
    }

    /**
     * Recording state and click handling are reset for every mode change; the indicator bar is
     * updated on the calling thread while the menu rebuild is posted to the UI thread.
     */
    @Override
    public void onCurrentModeChanged(final ModePluginWrap currentMode) {
        isRecording = false;
        if (currentMode == null) {
            return;
        }
        processIndicatorBar(currentMode);

        needHandleClick = true;

        ActivityUtil.runOnUiThread((Activity) this.getContext(), new Runnable() {

            @Override
            public void run() {
                int visibility;
                Configuration configuration = null;
                configuration = currentMode.getConfiguration();
                modeConfiguration = currentMode.getModeConfiguration();
                if (configuration != null) {
                    proConfigurations = configuration.getOptionConfigurations(Location.PRO_MENU);
                }
                // With configurations, the drag handle is shown only when the mode names a
                // proSwitchMode, and refreshWithProConfigurations is passed as the fade callback.
                if (!CollectionUtil.isEmptyCollection(proConfigurations)) {

                    if (modeConfiguration != null && modeConfiguration.proSwitchMode != null) {
                        visibility = VISIBLE;
                    } else {
                        visibility = GONE;
                    }
                    // Height level1Layout should have in the new mode: pro_menu_height in a pro
                    // mode, 0 otherwise.
                    int lastHeight = 0;
                    if (isProMode()) {
                        lastHeight = AppUtil.getDimensionPixelSize(R.dimen.pro_menu_height);
                    }
                    // When level1Layout already has that height and is visible, the
                    // IfVisibilityChanged variant is used; otherwise the plain refreshViewWithFade
                    // is called.
                    if (lastHeight == level1Layout.getLayoutParams().height
                            && level1Layout.getVisibility() == VISIBLE) {
                        UIUtil.refreshViewWithFadeIfVisibilityChanged(dragLayout, visibility, null);
                        UIUtil.refreshViewWithFadeIfVisibilityChanged(proMenu, VISIBLE, new Runnable() {

                            @Override
                            public void run() {
                                refreshWithProConfigurations(currentMode);
                            }
                        });
                    } else {
                        UIUtil.refreshViewWithFade(dragLayout, visibility, null);
                        UIUtil.refreshViewWithFade(proMenu, VISIBLE, new Runnable() {

                            @Override
                            public void run() {
                                refreshWithProConfigurations(currentMode);
                            }
                        });
                    }
                } else {
                    // No configurations: both the handle and the menu are set to GONE, and
                    // refreshWithoutProConfigurations is passed as the callback.
                    UIUtil.refreshViewWithFadeIfVisibilityChanged(dragLayout, GONE, null);
                    UIUtil.refreshViewWithFadeIfVisibilityChanged(proMenu, GONE, new Runnable() {

                        @Override
                        public void run() {
                            refreshWithoutProConfigurations();
                        }
                    });

                }
                // Brought to front after the refresh is scheduled so the menu draws above sibling
                // views.
                bringToFront();
                invalidate();
            }
        });
    }
    
    /**
     * Full bar width is the screen width minus the start padding on both sides, e.g. 1080 - 2*40 =
     * 1000 px; fold animates 1000 px down to the narrow width over 300 ms and unfold the reverse,
     * each frame writing the width to level1Layout. End and cancel share one handler so an
     * interrupted animation still leaves the bar at full width.
     */
    private void initFoldAnimation() {
        unfoldAlphaAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.unfold_alpha_anim);
        unfoldScaleAnimation = UIUtil.createFoldingAnimator(FOLD_MANU_BAR_UNFOLD_HEIGHT, screenWidth - (2 * paddingStart), 300,
                level1Layout);
        unfoldScaleAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int width = (Integer) valueAnimator.getAnimatedValue();
                setMenuBarWidth(level1Layout, width);
            }
        });
        unfoldScaleAnimation.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                onUnFoldAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                onUnFoldAnimationEnd();
            }
        });

        foldAlphaAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fold_alpha_anim);
        foldScaleAnimation = UIUtil.createFoldingAnimator(screenWidth - (2 * paddingStart), FOLD_MANU_BAR_UNFOLD_HEIGHT, 300,
                level1Layout);
        foldScaleAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
               int width = (Integer) valueAnimator.getAnimatedValue();
               setMenuBarWidth(level1Layout, width);
            }
        });
        foldScaleAnimation.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                onFoldScaleAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                onFoldScaleAnimationEnd();
            }

        });

    }

    /**
     * After the fold finishes the bar is hidden, the hide button fades in, and the width is
     * restored so a later unfold without animation shows a full-width bar.
     */
    private void onFoldScaleAnimationEnd() {
        level1Layout.setVisibility(View.GONE);
        if (hideButton != null) {
            hideButton.setVisibility(View.VISIBLE);
            hideButton.startAnimation(unfoldAlphaAnimation);
        }
        setMenuBarWidth(level1Layout, screenWidth - (2 * paddingStart));
    }

    private void onUnFoldAnimationEnd() {
        setMenuBarWidth(level1Layout, screenWidth - (2 * paddingStart));
    }

    /**
     * Assumes the view's params are RelativeLayout.LayoutParams, i.e. level1Layout sits in a
     * RelativeLayout.
     */
    private void setMenuBarWidth(View view, int width) {
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) view.getLayoutParams();
        param.width = width;
        view.setLayoutParams(param);
    }

    /**
     * Caches the child views; lp is swapped for level1Layout's own params so lp and level1Layout
     * share one params object.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        proModeIndicatorBar = (RelativeLayout) findViewById(R.id.pro_mode_indicator_bar);
        proModeIndicator = (ModeIndicatorView) findViewById(R.id.pro_mode_indicator);
        modeCloseButton = (ImageView) findViewById(R.id.pro_mode_close_button);
        proMenu = (LinearLayout) findViewById(R.id.pro_menu);
        dragLayout = (ProDragLayout)findViewById(R.id.drag_button_layout);
        level1Layout = (LinearLayout) findViewById(R.id.level1_layout);
        lp = (RelativeLayout.LayoutParams)level1Layout.getLayoutParams();
    }

    /**
     * When the navigation bar becomes visible the views are rebuilt after a 100 ms delay; hiding
     * it triggers nothing, and nothing is rebuilt if there are no configurations.
     */
    @Subscribe
    public void onNavigationBarVisibilityChanged(GlobalChangeEvent.NavigationBarVisibilityChanged event) {
        Log.d(TAG, "onNavigationBarVisibilityChanged: " + event.visibility);

        if (event.visibility == View.VISIBLE) {
            // refresh the menu views after a short delay
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!CollectionUtil.isEmptyCollection(proConfigurations)) {
                        refreshViewsByConfiguration(proConfigurations);
                    }
                }
            }, 100);
        }
    }

    /**
     * An empty indicator text hides the bar at once; the bar then fades to the mode's
     * showModeIndicator setting and the title is updated in the fade callback. Assumes the mode
     * has a non-null ModeConfiguration.
     */
    private void processIndicatorBar(final ModePluginWrap currentMode) {

        if (proModeIndicator.getText().length() == 0) {
            proModeIndicatorBar.setVisibility(View.GONE);
        }

        int visibility = currentMode.getModeConfiguration().showModeIndicator ? View.VISIBLE : View.GONE;
        UIUtil.refreshViewWithFadeIfVisibilityChanged(proModeIndicatorBar, visibility, new Runnable() {
            @Override
            public void run() {
                proModeIndicator.updateTitle(currentMode);
            }

        });
        addClickListener(currentMode);
    }

    /**
     * The handle is shown only for a mode with a proSwitchMode, and never while recording or while
     * a level-2 panel is visible; e.g. a video mode with proSwitchMode that is recording gets
     * false.
     */
    private boolean needShowDragView() {
        if ((modeConfiguration == null) || isRecording
                || (configurationView != null && ((View) configurationView).getVisibility() == VISIBLE)) {
            return false;
        }
        if (modeConfiguration.proSwitchMode != null) {
            return true;
        }
        return false;
    }

    private void addClickListener(ModePluginWrap mode){
        modeNameBackTo = mode.getModeConfiguration().backToModeName;
        Log.d(TAG, "modeNameBackTo=" + modeNameBackTo);
        if (modeNameBackTo == null) {
            modeCloseButton.setOnClickListener(null);
            proModeIndicator.setOnClickListener(null);
        } else {
            modeCloseButton.setOnClickListener(proOnClickListener);
            proModeIndicator.setOnClickListener(proOnClickListener);
        }
    }

    /**
     * Order: register the executor and the touch and focus listeners, attach one capture callback,
     * rebuild the views, show the menu, then apply the stored fold state without animation and
     * without writing it back.
     */
    private void refreshWithProConfigurations(ModePluginWrap currentMode){
        if (platformService != null) {
            platformService.bindExecutor(ProMenuService.class, proMenuExecutor);
        }
        if (touchEventService != null) {
            touchEventService.addListener(mTouchListener);
        }
        if (focusService != null) {
            focusService.addStateCallback(focusStateCallback);
        }
        boolean needCallback = true;
        Mode.CaptureFlow flow = currentMode.plugin.getMode().getCaptureFlow();
        // Video modes whose capture flow is a Recorder get videoStateCallback, which hides the
        // menu while recording; all other modes get captureStateCallback.
        if (isVideoRelatedMode(currentMode) && flow instanceof Recorder) {
            flow.addCaptureProcessCallback(videoStateCallback);
            needCallback = false;
        }
        if (needCallback) {
            flow.addCaptureProcessCallback(captureStateCallback);
        }
        refreshViewsByConfiguration(proConfigurations);
        showProMenu();
        if (("true").equals(PreferencesUtil.readString("persist_forever",
                "pro_menu_fold_status", "false"))) {
            foldProMenu(false);
        } else {
            unfoldProMenu(false);
        }
    }

    private boolean isVideoRelatedMode(ModePluginWrap mode) {
        if (ModeType.VIDEO_CAPTURE == mode.getModeConfiguration().modeType) {
            return true;
        }
        return false;
    }

    /**
     * Reverses the executor, touch and focus bindings, hides the handle and menu, closes any
     * level-2 panel, empties the level-3 area and stops the layout from consuming clicks.
     */
    private void refreshWithoutProConfigurations(){
        if (platformService != null) {
            platformService.unbindExecutor(ProMenuService.class);
        }
        if (touchEventService != null) {
            touchEventService.removeListener(mTouchListener);
        }
        if (focusService != null) {
            focusService.removeStateCallback(focusStateCallback);
        }
        hideDragLayout();
        hideProMenu();
        removeOldViews(null);
        setClickable(false);
    }

    /**
     * Lazily looks up the level-2 and level-3 containers and, unless isDMSupported, the hide
     * button; then resets the drag handle and level-1 height for the mode, diffs the option views
     * and wires click listeners.
     */
    private void refreshViewsByConfiguration(final List<OptionConfiguration> proConfigurations) {
        Log.d(TAG, "refreshViewsByConfiguration");

        if (!CustomConfigurationUtil.isDMSupported() && hideButton == null) {
            hideButton = (RelativeLayout) findViewById(R.id.btn_procamera_hide_bg);
            hideButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    unfoldProMenu(true, true);
                }
            });
        }
        if (level2Layout == null) {
            level2Layout = (LinearLayout) findViewById(R.id.level2_layout);
        }
        if (level3Layout == null) {
            level3Layout = (RelativeLayout) findViewById(R.id.level3_layout);
        }
        if (modeConfiguration != null && modeConfiguration.proSwitchMode != null) {
            showDragLayoutIfNeed();
        } else {
            hideDragLayout();
        }
        // The handle is told whether the mode is pro and the full menu height, which it uses as
        // the target for drag resizing.
        dragLayout.init(isProMode(), dragEventListener, AppUtil.getDimensionPixelSize(R.dimen.pro_menu_height),
                platformService);

        lp.height = isProMode() ? AppUtil.getDimensionPixelSize(R.dimen.pro_menu_height) : 0;
        level1Layout.setLayoutParams(lp);

        List<View> views = getViewsFromConfigurations(proConfigurations);
        removeOldViews(views);
        addNewViews(views);

        // Assumes the last configuration has at least two options; its second-to-last option's
        // view folds the menu with animation and persists the state.
        if (!CustomConfigurationUtil.isDMSupported()) {
            // the fold arrow is the second to last option of the last configuration
            OptionConfiguration arrowConfiguration = proConfigurations.get(proConfigurations.size() - 1);
            List<OptionConfiguration.Option> arrowOptions = arrowConfiguration.getOptions();
            View arrowView = arrowOptions.get(arrowOptions.size() - 2).getView();
            if (arrowView != null) {
                arrowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        foldProMenu(true, true);
                    }
                });
            }
        }

        // Only options that carry a next-level configuration get a listener that manages the
        // level-2 panel.
        for (OptionConfiguration configuration : proConfigurations) {
            List<OptionConfiguration.Option> options = configuration.getOptions();
            for (OptionConfiguration.Option option : options) {
                MenuConfiguration menuConfiguration = option.getNextLevelConfiguration();
                if (menuConfiguration != null) {
                    final String title = menuConfiguration.getTitle();
                    final View childView = menuConfiguration.getView();
                    View optionItemView = option.getView();
                    if (optionItemView != null) {
                        optionItemView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View view) {
                                // Ignored while a drag is in progress.
                                if (!needHandleClick) {
                                    return;
                                }
                                boolean showConfig = ((configurationView != null) && ((View) configurationView)
                                        .getVisibility() == View.VISIBLE);
                                // No panel open: this option becomes the selection, its sub-view
                                // fills level2Layout, and the drag handle is hidden while the
                                // panel shows.
                                if (!showConfig) {
                                    selectedTitle = title;
                                    userActionCallback.onAction(UserActionService.UserAction.ACTION_CLICK_PRO_LEVEL_1_MENU, true);
                                    if (proMenuService != null) {
                                        proMenuService.onLevel1Clicked(true);
                                    }
                                    optionView = ((OptionView) view);
                                    optionView.setChooseState(true);
                                    // Keeps the drag handle in step with the level-2 content:
                                    // hidden while it is visible, offered again when it hides.
                                    optionView.setOnLevel2ConfigurationVisibilityChangeListener(new OptionView.VisibilityChangeListener() {

                                        @Override
                                        public void onVisibilityChanged(boolean newVisibility) {
                                            if (newVisibility) {
                                                hideDragLayout();
                                            } else {
                                                showDragLayoutIfNeed();
                                            }
                                        }
                                    });
                                    configurationView = ((ConfigurationView) childView);
                                    childView.setVisibility(View.VISIBLE);
                                    if(level2Layout != null) {
                                        level2Layout.removeAllViews();
                                        level2Layout.addView(childView);
                                    }
                                    hideDragLayout();
                                    return;
                                }

                                // Clicking the open option again closes its panel; clicking
                                // another option swaps panels: the old panel is hidden,
                                // level2Layout emptied, the new sub-view added and the choose
                                // state moved to the new option.
                                if (view.equals(optionView)) {
                                    userActionCallback.onAction(UserActionService.UserAction.ACTION_CLICK_PRO_LEVEL_1_MENU, false);
                                    hideLevel2Menu(childView);
                                } else {
                                    selectedTitle = title;
                                    userActionCallback.onAction(UserActionService.UserAction.ACTION_CLICK_PRO_LEVEL_1_MENU, true);
                                    if (proMenuService != null) {
                                        proMenuService.onLevel1Clicked(true);
                                    }
                                    if (ProMenulayout.this.configurationView != null) {
                                        ((View) ProMenulayout.this.configurationView).setVisibility(GONE);
                                    }
                                    if (level2Layout != null) {
                                        level2Layout.removeAllViews();
                                    }
                                    ProMenulayout.this.configurationView = ((ConfigurationView) childView);
                                    childView.setVisibility(View.VISIBLE);
                                    if(level2Layout != null) {
                                        level2Layout.addView(childView);
                                    }
                                    if (optionView != null) {
                                        optionView.setChooseState(false);
                                    }
                                    optionView = ((OptionView) view);
                                    optionView.setChooseState(true);

                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Adds only views not yet attached, in configuration order; e.g. addedViews [A,B] and views
     * [B,C] adds just C.
     */
    private void addNewViews(List<View> views) {
        List<View> increasedViews = CollectionUtil.subtraction(views, addedViews);
        for (View view : increasedViews) {
            if(level1Layout != null) {
                level1Layout.addView(view);
            }
        }
        addedViews.addAll(increasedViews);
    }

    /**
     * Detaches attached views missing from newViews, e.g. addedViews [A,B,C] and newViews [B,C]
     * removes A; independently of the diff it always closes any open level-2 panel and empties the
     * level-2 and level-3 containers.
     */
    private void removeOldViews(List<View> newViews) {
        List<View> decreasedViews = CollectionUtil.subtraction(addedViews, newViews);
        for (View view : decreasedViews) {
            if(level1Layout != null) {
                level1Layout.removeView(view);
            }
        }

        if (null != optionView) {
            optionView.setChooseState(false);
            optionView.setOnLevel2ConfigurationVisibilityChangeListener(null);
            optionView = null;
        }

        configurationView = null;
        if (level2Layout != null) {
            level2Layout.removeAllViews();
        }
        if (level3Layout != null) {
            level3Layout.removeAllViews();
        }
        addedViews.removeAll(decreasedViews);
    }

    /**
     * Flattens all options of all configurations into one list, skipping options without a view.
     */
    private List<View> getViewsFromConfigurations(List<OptionConfiguration> proConfigurations) {
        List<View> views = new ArrayList<>();
        for (OptionConfiguration configuration : proConfigurations) {
            List<OptionConfiguration.Option> options = configuration.getOptions();
            for (OptionConfiguration.Option option : options) {
                View optionView = option.getView();
                if (optionView != null) {
                    views.add(optionView);
                }
            }
        }
        return views;
    }

    /**
     * @return whether the current mode is a pro mode
     */
    private boolean isProMode() {
        if (modeConfiguration == null) {
            return false;
        }
        return modeConfiguration.isProMode;
    }

    /**
     * Title of the level-1 option whose panel is open, null when none is; read through
     * proMenuExecutor.
     */
    private String selectedTitle;

    /**
     * Bound to ProMenuService while the mode has pro configurations, letting other components ask
     * which option is selected and whether a panel shows.
     */
    private ProMenuExecutor proMenuExecutor = new ProMenuExecutor() {

        @Override
        public String getLevel1OptionTitle() {
            return selectedTitle;
        }

        @Override
        public boolean isLevel2Showing() {
            return (configurationView != null && ((View) configurationView).getVisibility() == View.VISIBLE);
        }

    };

    private View.OnClickListener proOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            goToBackMode();

        }
    };

    /**
     * Reports the mode close and switches to modeNameBackTo's group; does nothing when no
     * controller was found at construction.
     */
    private void goToBackMode() {

        Log.d(TAG, "pluginManagerController=" + pluginManagerController);
        if (pluginManagerController != null) {
            ReporterWrap.atModeClose();
            pluginManagerController.setCurrentModeGroup(modeNameBackTo);
        }

    }

    /**
     * Converts event uptime to wall-clock time: on ACTION_DOWN both clocks are recorded, and each
     * event adds its offset from that down. E.g. down at wall 50,000 with event time 2,000, then a
     * move at event time 2,400, gives 50,400. The hide handler compares this against
     * System.currentTimeMillis.
     */
    private TouchEventService.TouchListener mTouchListener = new TouchEventService.TouchListener() {

        @Override
        public void dispatchTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mLastDownEventSystemTime = System.currentTimeMillis();
                mLastDownEventTime = event.getEventTime();
            }
            lastEventSystemTime = (event.getEventTime() - mLastDownEventTime) + mLastDownEventSystemTime;
            Log.d(TAG, "dispatchTouchEvent: " + lastEventSystemTime);
        }
    };

    private FocusService.FocusStateCallback focusStateCallback = new FocusService.FocusStateCallback() {

        @Override
        public boolean onFocused(boolean isFocused, boolean isFocusNeededAfterCapturing) {
            return false;
        }

        @Override
        public void onUnLocked() {

        }

        // Entering separate metering folds the menu; leaving it unfolds only when the stored state
        // is "false", so a menu the user folded stays folded. Neither path writes the preference.
        @Override
        public void onEnterMeteringSeparate(final boolean enter) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (enter) {
                        foldProMenu(false);
                    } else if (("false").equals(PreferencesUtil.readString("persist_forever",
                            "pro_menu_fold_status", "false"))) {
                        unfoldProMenu(false);
                    }
                }
            });
        }

        @Override
        public void onStart(Point point, boolean showToast) {
            // when touching the screen to focus, hide the sub menu
            if (!showToast) {
                return;
            }
            ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {

                @Override
                public void run() {
                    if (optionView != null && configurationView != null
                            && ((View) configurationView).getVisibility() == View.VISIBLE) {
                        hideLevel2Menu((View) configurationView);
                        if (handler.hasMessages(HIDE_LEVEL_2_MESSAGE)) {
                            handler.removeMessages(HIDE_LEVEL_2_MESSAGE);
                        }
                    }
                }
            });
        }

        @Override
        public void onManualFocusDistanceChanged(float distance) {

        }

        @Override
        public void onFocusModeChanged(FocusService.FocusMode mode) {

        }
    };

    /**
     * UI changes are posted to handler, which was created on the thread that built the view;
     * recording start hides the menu and handle and cancels any pending hide, and every recording
     * end shows them again and restarts the 3 s hide timer.
     */
    private CameraCaptureProcessCallback videoStateCallback = new CameraCaptureProcessCallback() {

        @Override
        public void onCaptureProcessStarted(Mode.UserEventType eventType) {
            Log.d(TAG, "recording start");
            isRecording = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideDragLayout();
                    hideProMenu();
                }
            });
            if (handler.hasMessages(HIDE_LEVEL_2_MESSAGE)) {
                handler.removeMessages(HIDE_LEVEL_2_MESSAGE);
            }
        }

        @Override
        public void onCaptureProcessFailed(CaptureFailure failure) {
            Log.d(TAG, "recording failed");
            isRecording = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showProMenu();
                    showDragLayoutIfNeed();
                }
            });
            hideLevel2Awhile();
        }

        @Override
        public void onCaptureProcessCompleted(CaptureParameter captureParameter, TotalCaptureResult result) {
            Log.d(TAG, "recording stopped");
            isRecording = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showProMenu();
                    showDragLayoutIfNeed();
                }
            });
            hideLevel2Awhile();
        }

        @Override
        public void onCaptureProcessCanceled() {
            Log.d(TAG, "recording canceled");
            isRecording = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showProMenu();
                    showDragLayoutIfNeed();
                }
            });
            hideLevel2Awhile();
        }
    };

    /**
     * Capture start cancels the pending hide so the panel is not closed mid-capture; any capture
     * end restarts the 3 s timer.
     */
    private CameraCaptureProcessCallback captureStateCallback = new CameraCaptureProcessCallback() {

        @Override
        public void onCaptureProcessStarted(Mode.UserEventType eventType) {
            Log.d(TAG, "capture start");
            if (handler.hasMessages(HIDE_LEVEL_2_MESSAGE)) {
                handler.removeMessages(HIDE_LEVEL_2_MESSAGE);
            }
        }

        @Override
        public void onCaptureProcessFailed(CaptureFailure failure) {
            Log.d(TAG, "capture failed");
            hideLevel2Awhile();
        }

        @Override
        public void onCaptureProcessCompleted(CaptureParameter parameter, TotalCaptureResult result) {
            Log.d(TAG, "capture stopped");
            hideLevel2Awhile();
        }

        @Override
        public void onCaptureProcessCanceled() {
            Log.d(TAG, "capture canceled");
            hideLevel2Awhile();
        }

    };

    /**
     * Restarts the timer: removing the queued message first keeps at most one pending hide.
     */
    private void hideLevel2Awhile() {
        if (handler.hasMessages(HIDE_LEVEL_2_MESSAGE)) {
            handler.removeMessages(HIDE_LEVEL_2_MESSAGE);
        }
        handler.sendEmptyMessageDelayed(HIDE_LEVEL_2_MESSAGE, 3000);
    }

    /**
     * optionView must be non-null because it is dereferenced; callers check configurationView,
     * which is set and cleared with it. configurationView is cleared before showDragLayoutIfNeed
     * because needShowDragView refuses while a panel is visible.
     */
    private void hideLevel2Menu(View childView) {
        selectedTitle = null;
        if (proMenuService != null) {
            proMenuService.onLevel1Clicked(false);
        }
        optionView.setChooseState(false);
        optionView.setOnLevel2ConfigurationVisibilityChangeListener(null);
        optionView = null;
        childView.setVisibility(View.GONE);
        configurationView = null;
        if (level2Layout != null) {
            level2Layout.removeAllViews();
        }
        showDragLayoutIfNeed();
    }

    private void showDragLayoutIfNeed() {
        if (!needShowDragView()) {
            return;
        }
        if (dragLayout != null) {
            dragLayout.setVisibility(VISIBLE);
        }
    }

    private void hideDragLayout() {
        if (dragLayout != null) {
            dragLayout.setVisibility(GONE);
        }
    }

    /**
     * Restores the bottom margin, then reports whether a level-2 panel is visible so the service
     * matches the menu shown again.
     */
    private void showProMenu() {
        Log.d(TAG, "showProMenu");
        RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) ProMenulayout.this.getLayoutParams();
        layoutParam.bottomMargin = AppUtil.getDimensionPixelSize(R.dimen.pro_menu_layout_margin_bottom);
        ProMenulayout.this.setLayoutParams(layoutParam);
        proMenu.setVisibility(View.VISIBLE);

        boolean showConfig = ((configurationView != null) && ((View) configurationView)
                .getVisibility() == View.VISIBLE);
        if (proMenuService != null) {
            proMenuService.onLevel1Clicked(showConfig);
        }
    }

    private void hideProMenu() {
        Log.d(TAG, "hideProMenu");
        proMenu.setVisibility(View.GONE);
    }

    private ProDragLayout dragLayout;

    /**
     * In pro modes any user interaction restarts the 3 s hide timer; other modes leave it alone.
     */
    @Subscribe
    public void onUserInteraction(UserInteractionEvent.OnUserInteraction event) {
        if (!isProMode()) {
            return;
        }
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    {

        handler = new Handler() {

            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                case HIDE_LEVEL_2_MESSAGE:
                    if (optionView == null || configurationView == null
                            || ((View) configurationView).getVisibility() != View.VISIBLE) {
                        break;
                    }
                    // If the last touch was less than 3 s ago the hide is delayed for the rest of
                    // that window, e.g. a touch 1,200 ms ago reschedules it in 1,800 ms; otherwise
                    // the open panel is closed.
                    long now = System.currentTimeMillis();
                    long time = now - lastEventSystemTime;
                    if (time < 3000) {
                        if (handler.hasMessages(HIDE_LEVEL_2_MESSAGE)) {
                            handler.removeMessages(HIDE_LEVEL_2_MESSAGE);
                        }
                        handler.sendEmptyMessageDelayed(HIDE_LEVEL_2_MESSAGE, 3000 - time);
                        break;
                    }
                    hideLevel2Menu((View) configurationView);
                    break;
                default:
                }
            }
        };
    }

    /**
     * Dragging up from a non-pro mode with a proSwitchMode targets that pro mode, first storing
     * the current mode name under a key chosen by mode group (three groups have keys); dragging
     * down from a pro mode targets getNextTargetMode. With no target nothing switches and only the
     * log runs.
     */
    private void switchModeForDragging(boolean isUpwards) {
        if (pluginManager == null || modeConfiguration == null) {
            return;
        }
        String modeNameTarget = null;

        if (isUpwards) {
            // move up
            if (modeConfiguration.proSwitchMode != null && !modeConfiguration.isProMode) {
                modeNameTarget = modeConfiguration.proSwitchMode;
                // save the current mode's name to preferences
                if ("com.huawei.camera2.mode.photo.PhotoMode".equals(modeConfiguration.modeGroupName)) {
                    PreferencesUtil.writeString("persist_forever", "key_pro_photo_drag_down_mode",
                            modeConfiguration.modeName);
                } else if ("com.huawei.camera2.mode.video.VideoMode".equals(modeConfiguration.modeGroupName)) {
                    PreferencesUtil.writeString("persist_forever", "key_pro_video_drag_down_mode",
                            modeConfiguration.modeName);
                } else if ("com.huawei.camera2.mode.whiteblack.WhiteBlackMode".equals(modeConfiguration.modeGroupName)) {
                    PreferencesUtil.writeString("persist_forever", "key_pro_whiteblack_drag_down_mode",
                            modeConfiguration.modeName);
                }
            }
        } else {
            // move down
            if (modeConfiguration.isProMode) {
                modeNameTarget = modeConfiguration.getNextTargetMode();
            }
        }
        if (modeNameTarget != null) {
            ModePluginWrap modePlugin = pluginManager.getModePlugin(modeNameTarget);
            pluginManager.setCurrentMode(modePlugin);
            PreferencesUtil.persistModeGroupState(modeNameTarget, getContext());
        }
        Log.d(TAG, "onDragToChangeMode,isDragUp:" + isUpwards + " mode:" + modeNameTarget);
    }

    /**
     * Forwards drags: a finished drag switches mode and reports which direction, distance changes
     * resize level1Layout and pass the ratio to the container manager as the "ratio" extra, and
     * start/end toggle click handling.
     */
    ProDragLayout.DragEventListener dragEventListener = new ProDragLayout.DragEventListener() {

        @Override
        public void onDragToChangeMode(boolean isDragUp) {
            switchModeForDragging(isDragUp);
            if (isDragUp) {
                userActionCallback.onAction(UserActionService.UserAction.ACTION_DRAG_TO_PRO, null);
            } else {
                userActionCallback.onAction(UserActionService.UserAction.ACTION_DRAG_TO_NORMAL, null);
            }
        }

        @Override
        public void onDragDistanceChange(float newHeight, float ratio) {
            updateMenuLayout(newHeight);
            Intent intent = new Intent();
            intent.putExtra("ratio", ratio);
            containerManager.onAction(ContainerActionCallback.Action.ACTION_DRAG_PRO_BAR, intent);
        }

        @Override
        public void onDragStart() {
            needHandleClick = false;
            containerManager.onAction(ContainerActionCallback.Action.ACTION_DRAG_PRO_START, null);
        }

        @Override
        public void onDragEnd() {
            needHandleClick = true;
            containerManager.onAction(ContainerActionCallback.Action.ACTION_DRAG_PRO_END, null);
        }
    };

    /**
     * Writes through lp, which is level1Layout's own params object after onFinishInflate.
     */
    private void updateMenuLayout(float newHeight) {
        lp.height = (int) newHeight;
        if (level1Layout != null) {
            level1Layout.setLayoutParams(lp);
        }
    }
    
    private void unFoldMenuBar() {
        level1Layout.startAnimation(unfoldAlphaAnimation);
        unfoldScaleAnimation.start();
    }
    
    /**
     * Only a visible bar is animated; for a hidden bar nothing runs, so onFoldScaleAnimationEnd is
     * not called.
     */
    private void foldMenuBar() {
        if (level1Layout.getVisibility() == View.VISIBLE) {
            level1Layout.startAnimation(foldAlphaAnimation);
            foldScaleAnimation.start();
        }
    }
    
    /**
     * No-op when isDMSupported. cancelAnim may fire the fold animator's cancel and end listeners,
     * which hide the bar and show the hide button, so the VISIBLE and GONE writes after it must
     * come last to win. The animation plays only when the bar was hidden.
     */
    private void unfoldProMenu(boolean needPersist, boolean playFoldAnime) {
        if (CustomConfigurationUtil.isDMSupported()) {
            return;
        }
        if (level1Layout != null) {
            if (level1Layout.getVisibility() != View.VISIBLE) {
                cancelAnim();
                if (playFoldAnime) {
                    unFoldMenuBar();
                }
            }
            level1Layout.setVisibility(View.VISIBLE);
        }
        if (null != hideButton) {
            hideButton.setVisibility(View.GONE);
        }
       if (needPersist) {
           PreferencesUtil.writeString("persist_forever", "pro_menu_fold_status",
                   "false");
        }
        this.setClickable(true);
    }

    /**
     * Unfolds without animation.
     */
    private void unfoldProMenu(boolean needPersist) {
        unfoldProMenu(needPersist, false);
    }

    /**
     * No-op when isDMSupported. Reports level 1 as unselected and closes any open panel first.
     * With animation the bar stays visible until foldScaleAnimation ends; without it the bar hides
     * and the hide button shows at once.
     */
    private void foldProMenu(boolean needPersist, boolean playFoldAnime) {
        if (CustomConfigurationUtil.isDMSupported()) {
            return;
        }
        if (userActionCallback != null) {
            userActionCallback.onAction(UserActionService.UserAction.ACTION_CLICK_PRO_LEVEL_1_MENU, false);
        }
        if (configurationView != null) {
            hideLevel2Menu((View) configurationView);
        }
        if (level1Layout != null) {
            cancelAnim();
            if (playFoldAnime) {
                foldMenuBar();
            } else {
                level1Layout.setVisibility(View.GONE);
                if (null != hideButton) {
                    hideButton.setVisibility(View.VISIBLE);
                }
            }
        }
        if (needPersist) {
            PreferencesUtil.writeString("persist_forever", "pro_menu_fold_status", "true");
        }
        this.setClickable(false);
    }

    /**
     * Cancelling a running scale animator runs its cancel and end listeners, which reset the bar
     * width and, for fold, hide the bar; callers set the final visibility afterwards.
     */
    private void cancelAnim(){
        level1Layout.clearAnimation();
        if (hideButton!= null ) {
            hideButton.clearAnimation();
        }
        foldAlphaAnimation.cancel();
        foldScaleAnimation.cancel();
        unfoldAlphaAnimation.cancel();
        unfoldScaleAnimation.cancel();
    }

    /**
     * Folds without animation.
     */
    private void foldProMenu(boolean needPersist){
        foldProMenu(needPersist, false);
    }

}
