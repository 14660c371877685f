/*
 * Runs the camera's color-effect feature. A tab-bar option opens a full-screen grid of effect
 * previews. When the device reports a valid level range, a foldable seek bar sends the chosen
 * effect level to both the capture flow and the preview flow. init gets the platform services,
 * builds the option and range configurations, and starts a thread that fills a ColorEffects cache
 * keyed by Context; preAttach reads that cache under mSyncObject to set up the effect view group.
 * attach inflates the menu and listens for video-resolution and portrait-mode changes that hide or
 * disable effects; bus events track camera availability and preview size, which decide whether the
 * menu may open, and flags stop showing and hiding from overlapping. detach undoes the attach-time
 * wiring and resets the preview effect unless a mode switch asked to keep it.
 */
package com.huawei.camera2.function.effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.VideoPreviewFlowImpl;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.SimpleFullScreenView;
import com.huawei.camera2.api.platform.service.ColorEffectService;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.platform.service.ModeSwitchService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.event.CameraEvent;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.ui.menu.item.FoldingMenuBar;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.LocalizeUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Handle effect view when effect option in tab clicked
 */
public class EffectExtension extends FunctionBase implements EffectMenu.OnEffectValueChangedListener {
    private static final String TAG = "osgi NCAM_" + EffectExtension.class.getSimpleName();
    /**
     * ColorEffects cache shared by every instance, keyed by Context. EffectInitThread fills it,
     * preAttach reads it and destroy removes the entry. The thread and preAttach access it only
     * while holding mSyncObject.
     */
    private static Map<Context, ColorEffects> colorEffectsMap = new HashMap<>();
    /**
     * Static, so once any instance finds a valid level range in initEffectLevel it stays true for
     * all instances. It gates the level option, the seek bar and the level re-apply in
     * updateEffectButton.
     */
    private static boolean isEffectLevelSupported = false;
    /**
     * Every integer level from minLevel to maxLevel inclusive, e.g. a device range [0, 3] gives 0,
     * 1, 2, 3.
     */
    private static List<Integer> supportedEffectsRangeByDevice;
    /** lock for colorEffects. */
    private static Object mSyncObject = new Object();
    private EffectMenu mEffectMenu;
    /**
     * True from the moment showEffectMenu accepts a request until hideEffectMenu finishes or
     * detach runs. It blocks a second show and freezes animation parameters on preview-size
     * changes.
     */
    private boolean mInEffectView = false;
    /**
     * Mirrors the last CameraServiceAvailable event; showEffectMenu refuses to open while it is
     * false.
     */
    private boolean mIsCameraAvailable;
    /**
     * Zero until the first PreviewSizeChanged event arrives; showEffectMenu refuses to open while
     * either dimension is zero.
     */
    private int previewWidth;
    private int previewHeight;
    private EffectInitThread mEffectInitThread;
    /**
     * Level sent by effectLevelChangedRequest; setEffectLevel and initCurrentEffectLevel write it
     * just before each apply.
     */
    private int level = 0;
    /**
     * Taken from the device range in initEffectLevel. When both stay 0 (no range reported), init
     * creates no range configuration.
     */
    private int minLevel = 0;
    private int maxLevel = 0;
    /**
     * Seek bar step, read from resources in the constructor and passed to initRangeConfiguration.
     */
    private float mSeekBarStepValue;
    /**
     * True only while the fade-in animation runs, so hideEffectMenu cannot start a fade-out
     * halfway through a fade-in.
     */
    private boolean mHasFadeInAnimation = false;
    private ModeSwitchService mModeSwitchService = null;
    private ColorEffectService mColorEffectService = null;

    /**
     * Set when switching into burst mode, so detach leaves the current preview effect in place.
     */
    private boolean keepColorEffect = false;
    /**
     * True while the video resolution or portrait mode rules effects out. updateEffectButton then
     * drops the level option, and detach re-enables the option and clears the flag.
     */
    private boolean disableEffect = false;


    /**
     * Handles the two keys registered in attach. A resolution value is checked only when the
     * preview flow is a video flow: a value ending in "_60" or equal to "3840x2160" disables
     * effects, any other value enables them, and null changes nothing. For portrait mode, "on"
     * disables effects and any other value enables them.
     */
    private final MenuConfigurationService.MenuConfigurationListener configurationListener = new MenuConfigurationService.MenuConfigurationListener() {

        @Override
        public void onConfigurationChanged(int type, String key, String value) {
            // optionConfiguration is null when live filters are unsupported, so there is nothing
            // to hide or disable.
            if (optionConfiguration == null) {
                return;
            }
            if ("video_resolution_extension".equals(key) && mode.getPreviewFlow() instanceof VideoPreviewFlowImpl) {
                if (value == null) {
                    return;
                }
                disableEffect = value.endsWith("_60") || "3840x2160".equals(value);
                conflictEffect(key, disableEffect);
            } else if ("portrait_mode".equals(key)) {
                disableEffect = "on".equals(value);
                conflictEffect(key, disableEffect);
                return;
            }

        }
    };

    /**
     * Disabling resets the preview to no effect; enabling restores the previously chosen effect. A
     * resolution conflict hides the option, while a portrait conflict keeps it visible but
     * disabled. Both callers pass disableEffect itself, so the flag and the argument agree. The
     * final button refresh drops or restores the level option to match.
     */
    private void conflictEffect(String key, boolean isDisable) {
        if (isDisable) {
            Log.d(TAG, "configurationListener: reset by " + key);
            mEffectMenu.getEffectViewGroup().resetPreviewColorEffect();
        } else {
            Log.d(TAG, "configurationListener: set old by " + key);
            mEffectMenu.getEffectViewGroup().setPreviewOldColorEffect();
        }
        if ("video_resolution_extension".equals(key)) {
            optionConfiguration.setVisible(!disableEffect);
        } else if ("portrait_mode".equals(key)) {
            optionConfiguration.setEnable(!disableEffect, disableEffect);
        }
        optionConfiguration.update();
        updateEffectButton();
    }

    /**
     * Seek bar label: the value is rounded to the nearest integer and localized, e.g. 7.6 shows as
     * the local form of 8.
     */
    private RangeConfiguration.ShownValueListener shownValueListener = new RangeConfiguration.ShownValueListener() {
        @Override
        public String getShowValue(float value) {
            return LocalizeUtil.getLocalizeNumber(Math.round(value));
        }
    };

    /**
     * Entering burst mode sets keepColorEffect, and leaving white-black mode sets
     * keepWhiteBlackEffect. Each branch returns, so a single switch sets at most one flag. Any
     * other switch clears both.
     */
    private ModeSwitchService.ModeSwitchCallback modeSwitchCallback = new ModeSwitchService.ModeSwitchCallback() {

        @Override
        public void onSwitchModeEnd() {
        }

        @Override
        public void onSwitchModeBegin(String oldModeName, String newModeName) {
            if ("com.huawei.camera2.mode.burst.BurstMode".equalsIgnoreCase(newModeName)) {
                keepColorEffect = true;
                return;
            } else if ("com.huawei.camera2.mode.whiteblack.WhiteBlackMode".equalsIgnoreCase(oldModeName)) {
                keepWhiteBlackEffect = true;
                return;
            }
            keepColorEffect = false;
            keepWhiteBlackEffect = false;

        }
    };

    private boolean keepWhiteBlackEffect = false;
    /**
     * True from showEffectMenu until the effect grid reports its first preview frame.
     * hideEffectMenu ignores requests in that window, so the menu cannot be hidden before it has
     * faded in.
     */
    private boolean mIsWaittingFirstFrame = false;
    /**
     * Assigned in the instance initializer further down, so it is set before the constructor body
     * runs.
     */
    private Mode.Request effectLevelChangedRequest;

    /**
     * Posts its work through mEffectMenu instead of running it inline. The work clears the waiting
     * flag, tells the color effect service that preparation ended, and starts the fade-in that
     * makes the grid visible.
     */
    private EffectViewGroup.OnFirstPreviewFrameListener mOnFirstPreviewFrameListener = new EffectViewGroup.OnFirstPreviewFrameListener() {
        @Override
        public void onFirstPreviewFrame() {
            mEffectMenu.post(new Runnable() {
                @Override
                public void run() {
                    mIsWaittingFirstFrame = false;
                    if (mColorEffectService != null) {
                        ((ColorEffectService.ColorEffectCallback) mColorEffectService).onPrepareEnd();
                    }
                    effectMenuFadeIn(mEffectMenu);
                }
            });
        }
    };

    /**
     * At the start, item backgrounds are cleared and the exit button is hidden. The full-screen
     * view is removed only when the animation ends, followed by the menu's own fade-out hook.
     */
    Animation.AnimationListener mAnimationFadeOutListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            Log.d(TAG, "AnimationFadeOutListener start");
            mEffectMenu.setItemBackground(false);
            ((ImageButton) mEffectMenu.findViewById(R.id.effect_view_exit_button)).setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Log.d(TAG, "AnimationFadeOutListener end");
            uiController.hideFullScreenView();
            mEffectMenu.onMenuFadeOut();
        }
    };

    /**
     * @param context the context
     * @param configuration the FunctionConfiguration
     */
    public EffectExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
        // Read once here; initRangeConfiguration needs it later for the seek bar step.
        mSeekBarStepValue = AppUtil.getFloatValue(R.dimen.effect_seek_bar_step_value);
    }

    @Override
    public void preAttach(Mode mode) {
        super.preAttach(mode);
        // A fresh EffectMenu is built on every preAttach, so all per-attach menu state starts
        // over. The selected effect is restored from preferences straight away.
        mEffectMenu = new EffectMenu(context, functionConfiguration.supportedCamera, functionConfiguration
                .supportedEntryType, preferences, (MenuConfigurationService.MenuConfigurationListener) menuConfigurationService);
        mEffectMenu
                .initSelectedEffect(functionConfiguration.supportedCamera, functionConfiguration.supportedEntryType,
                        preferences);
        // The lock makes this check wait for a running EffectInitThread. Because the thread adds
        // the cache entry only after init() completes, a half-built ColorEffects is never seen
        // here. If the cache is still empty, the view group is not initialized here.
        synchronized (mSyncObject) {
            if (colorEffectsMap.get(context) != null) {
                Log.d(TAG, "mEffectMenu init");
                EffectViewGroup effectViewGroup = mEffectMenu.getEffectViewGroup();
                SilentCameraCharacteristics cameraCharacteristics = cameraService.getCameraCharacteristics();
                ColorEffects colorEffects = colorEffectsMap.get(context);
                // False only when both keepWhiteBlackEffect and keepColorEffect are true.
                boolean allowOriginEffect = !(keepWhiteBlackEffect && keepColorEffect);
                effectViewGroup.init(mode, cameraCharacteristics, colorEffects, allowOriginEffect);
            }
        }

        // Paired with the unregister in detach; camera availability and preview-size events arrive
        // only while registered.
        bus.register(this);
    }

    /**
     * Builds the ColorEffects for this context once. If an entry for the same context already
     * exists, it is reused. The lock is held through init(), so preAttach waits for it to finish.
     */
    private class EffectInitThread extends Thread {
        @Override
        public void run() {
            synchronized (mSyncObject) {
                if (colorEffectsMap.containsKey(context) == false) {
                    ColorEffects colorEffects = new ColorEffects();
                    colorEffects.init();
                    colorEffectsMap.put(context, colorEffects);
                    Log.d(TAG, "ColorEffects init finished");
                } else {
                    Log.d(TAG, "EffectInitThread, ColorEffects has inited, context: " + context);
                }
            }
        }
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        // Inflation comes before the listener, exit runnable and init calls, which all work on the
        // inflated views. The exit runnable goes through hideEffectMenu, so its early-return
        // guards still apply.
        mEffectMenu.inflateView();
        mEffectMenu.setEffectValueChangedListener(this);
        mEffectMenu.setExitEffectMenuRunnable(new Runnable() {
            @Override
            public void run() {
                hideEffectMenu();
            }
        });
        mEffectMenu.init(cameraService.getCameraCharacteristics());
        // Sets the initial option set and seek bar visibility from the effect restored in
        // preAttach.
        updateEffectButton();

        // Registered for the two conflict keys only; detach removes the listener with the same
        // keys.
        if (menuConfigurationService != null) {
            menuConfigurationService.addMenuConfigurationListener(configurationListener, new String[] { "video_resolution_extension",
                    "portrait_mode" });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(CameraEnvironment cameraEnvironment) {
        // Order matters. The services are fetched first. The option configuration is built before
        // the cameraService check, so it exists even without a camera service. The level range is
        // read before deciding on a seek bar, and the cache thread starts last.
        super.init(cameraEnvironment);
        PlatformService platformService = cameraEnvironment.get(PlatformService.class);
        mColorEffectService = (ColorEffectService) platformService.getService(ColorEffectService.class);
        mModeSwitchService = (ModeSwitchService) platformService.getService(ModeSwitchService.class);

        if (mModeSwitchService != null) {
            Log.d(TAG, " getModeChangedService !");
            mModeSwitchService.addModeSwitchCallback(modeSwitchCallback);
        }
        optionConfiguration = initOptionConfiguration();
        if (cameraService == null) {
            return;
        }
        initEffectLevel(cameraService.getCameraCharacteristics());
        // Example: when the device reports no range, both values stay 0 and no seek bar is
        // created.
        if (minLevel != maxLevel) {
            rangeConfiguration = initRangeConfiguration();
            // Kept hidden until updateEffectButton finds a non-zero effect with levels supported.
            rangeConfiguration.setVisible(false);
        }
        mEffectInitThread = new EffectInitThread();
        mEffectInitThread.start();
    }

    /**
     * Available only when the characteristics list at least one color effect mode; a null or empty
     * array means unavailable.
     */
    @Override
    public boolean isAvailable(SilentCameraCharacteristics cameraCharacteristics) {
        byte[] modes = cameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_AVAILABLE_COLOR_EFFECT_MODES);
        if (modes == null || modes.length < 1) {
            return false;
        }
        return true;
    }

    @Override
    public void detach() {
        // Hiding goes first, but it is a no-op while the grid waits for its first frame or is
        // fading in. After it, the view flags and the preview effect are reset.
        hideEffectMenu();
        mInEffectView = false;
        // Leaves the current effect on the preview when the switch is into burst mode.
        if (!keepColorEffect) {
            mEffectMenu.getEffectViewGroup().resetPreviewColorEffect();
        }
        mEffectMenu.setEffectValueChangedListener(null);
        keepColorEffect = false;
        keepWhiteBlackEffect = false;
        if (bus != null) {
            bus.unregister(this);
        }
        // Folds the level seek bar before the option is made visible again and the conflict
        // listener is removed.
        exitEffectLevelSeekBar();
        if (optionConfiguration != null) {
            optionConfiguration.setVisible(true);
        }

        if (menuConfigurationService != null) {
            String[] keys = new String[] { "video_resolution_extension", "portrait_mode" };
            menuConfigurationService.removeMenuConfigurationListener(configurationListener, keys);
        }
        // Undoes a portrait-mode disable, so the next attach starts with an enabled option.
        if (disableEffect) {
            if (optionConfiguration != null) {
                optionConfiguration.setEnable(true, false);
            }
            disableEffect = false;
        }

        super.detach();
    }

    /**
     * Acts only when the seek bar is visible. It posts a SeekBarAnimationEvent with argument 2,
     * then folds the bar.
     */
    private void exitEffectLevelSeekBar() {
        if (rangeConfiguration != null && rangeConfiguration.isVisible()) {
            if (bus != null) {
                bus.post(new GlobalChangeEvent.SeekBarAnimationEvent(2));
            }
            changeRangeConfigurationVisibility(false);
        }
    }

    /**
     * Destroys and drops the cached ColorEffects for this context, so a later init builds a new
     * one.
     */
    @Override
    public void destroy() {
        if (null != colorEffectsMap.get(context)) {
            colorEffectsMap.get(context).destroy();
            colorEffectsMap.remove(context);
            Log.d(TAG, "ColorEffects destroy finished");
        }
        super.destroy();
    }

    /**
     * Uses the current effect value as an index into EffectUtil.allColorEffects.
     */
    private String getCurrentEffectName() {
        return EffectUtil.allColorEffects.get(getCurrentEffectValue()).getName();
    }

    /**
     * Returns 0 before preAttach builds the menu. updateEffectButton treats 0 as having no level
     * option.
     */
    private byte getCurrentEffectValue() {
        if (mEffectMenu == null) {
            return 0;
        }
        return mEffectMenu.getEffectViewGroup().getOldEffect();
    }

    /**
     * Forwards the index chosen in the menu to the color effect service.
     */
    @Override
    public void onEffectValueChanged(int value) {
        Log.d(TAG, "onEffectValueChanged: " + value);
        mColorEffectService.setEffectValueIndex(value);
    }

    private void showEffectMenu() {
        Log.d(TAG, "showEffectMenu");
        // Refuses while the camera is unavailable, the menu is already shown, or no preview size
        // is known yet.
        if (mIsCameraAvailable == false || mInEffectView || previewWidth == 0 || previewHeight == 0) {
            Log.d(TAG, "mIsCameraAvailable=" + mIsCameraAvailable + "  previewWidth=" + previewWidth + "  previewHeight=" + previewHeight
                    + "  mInEffectView=" + mInEffectView);
            return;
        }
        mInEffectView = true;
        Log.d(TAG, "showFullScreenView");
        // The menu stays fully transparent until the first preview frame triggers the fade-in,
        // which sets the alpha back to 1.
        mEffectMenu.setAlpha(0f);
        mIsWaittingFirstFrame = true;
        if (mColorEffectService != null) {
            ((ColorEffectService.ColorEffectCallback) mColorEffectService).onPrepareBegin();
        }
        // Shows the grid full screen, hiding the areas listed by EffectViewFullScreen. onShow gets
        // the first-frame listener that ends the waiting state.
        uiController.showFullScreenView(new EffectViewFullScreen(mEffectMenu));
        mEffectMenu.onShow(mOnFirstPreviewFrameListener);
    }

    /**
     * Ignored while waiting for the first frame, during fade-in, or when not shown. This lets the
     * exit runnable, back press and detach call it at any time. The full-screen view itself is
     * removed only when the fade-out animation ends.
     */
    private void hideEffectMenu() {
        if (mIsWaittingFirstFrame) {
            Log.d(TAG, "waiting first frame");
            return;
        }
        if (mHasFadeInAnimation) {
            Log.d(TAG, "mHasFadeInAnimation");
            return;
        }
        if (mInEffectView == false) {
            Log.d(TAG, "not in effect view");
            return;
        }
        Log.d(TAG, "hideEffectMenu");
        mEffectMenu.onHide();
        effectMenuFadeOut(mEffectMenu);
        // The button is refreshed before mInEffectView is cleared, so it reflects the effect
        // chosen in the menu.
        updateEffectButton();
        mInEffectView = false;
    }


    @Subscribe
    public void onCameraServiceAvailable(CameraEvent.CameraServiceAvailable event) {
        if (event == null) {
            return;
        }
        Log.d(TAG, "onCameraAvailable  " + event.isAvailable);
        mIsCameraAvailable = event.isAvailable;
        if (mEffectMenu == null || mEffectMenu.getEffectViewGroup() == null) {
            return;
        }
        // keepEffect is true only when both keep flags are set; only then is the view group left
        // un-notified.
        boolean keepEffect = keepWhiteBlackEffect ? keepColorEffect : false;
        if (!keepEffect) {
            mEffectMenu.getEffectViewGroup().onCameraServiceAvailable(event);
        }
    }

    @Subscribe
    public void onPreviewSizeChanged(CameraEvent.PreviewSizeChanged event) {
        if (event == null) {
            return;
        }
        // Stored for showEffectMenu's size check.
        previewWidth = event.size.getWidth();
        previewHeight = event.size.getHeight();
        Log.d(TAG, "onPreviewSizeChanged  previewWidth=" + previewWidth + "  previewHeight=" + previewHeight);

        // Leaves the geometry unchanged while the grid is shown, so running item animations keep
        // their parameters.
        if (!mInEffectView) { // Only update while the effect menu is not shown
            EffectAnimation.setAnimationParameters(event.size);
        }
        if (mEffectMenu == null || mEffectMenu.getEffectViewGroup() == null) {
            return;
        }
        mEffectMenu.getEffectViewGroup().onPreviewSizeChanged(event);
    }

    /**
     * Used for the fade-out translation: when it ends, the menu background turns transparent and
     * the service is told that the fade-out alpha stage begins.
     */
    private Animation.AnimationListener mTranslateListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            Log.d(TAG, "Translate animation start");
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Log.d(TAG, "Translate animation end");
            mEffectMenu.setBackgroundColor(0); // Set background to transparent color

            if (mColorEffectService != null) {
                ((ColorEffectService.ColorEffectFadeOutCallback) mColorEffectService).onFadeOutAlphaAnimationBegin();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * While items fade in, the background is black and the pager ignores touch; at the end touch,
     * item backgrounds and the exit button are restored.
     */
    Animation.AnimationListener mAnimationFadeInListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            Log.d(TAG, "AnimationFadeInListener start");
            mHasFadeInAnimation = true;
            mEffectMenu.setBackgroundColor(0xFF000000); // Set background to black color
            ((MyViewPager) mEffectMenu.findViewById(R.id.effect_view_pager)).setCanHandleTouch(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Log.d(TAG, "AnimationFadeInListener end");
            mHasFadeInAnimation = false;
            ((MyViewPager) mEffectMenu.findViewById(R.id.effect_view_pager)).setCanHandleTouch(true);
            mEffectMenu.setItemBackground(true);
            ((ImageButton) mEffectMenu.findViewById(R.id.effect_view_exit_button)).setVisibility(View.VISIBLE);
        }
    };

    /**
     * Restores the alpha that showEffectMenu set to 0. Each item is animated using its index and
     * the current item index. Only the item at the current index gets the selected-style text and
     * background animation.
     */
    private void effectMenuFadeIn(EffectMenu effectMenu) {
        Log.d(TAG, "effectMenuFadeIn");
        mEffectMenu.setAlpha(1f);
        List<View> items = effectMenu.getGridItemViews();
        if (items == null) {
            return;
        }
        mEffectMenu.findViewById(R.id.effect_content_menu_id).setVisibility(View.VISIBLE);

        effectMenu.setEffectViewItemShown();
        effectMenu.setItemBackground(false);
        for (int i = 0; i < items.size(); i++) {
            View view = items.get(i);
            view.setAlpha(1f);
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            EffectAnimation.effectItemsFadeIn(view, i, effectMenu.getCurrentItemIndex(), mAnimationFadeInListener);
            mEffectMenu.textAndBackgroundAnimation(view, true, i == effectMenu.getCurrentItemIndex());
        }
    }

    private void effectMenuFadeOut(EffectMenu effectMenu) {
        Log.d(TAG, "effectMenuFadeOut");
        // The level seek bar is folded first, even when the menu is already gone.
        if (rangeConfiguration != null) {
            ((FoldingMenuBar) rangeConfiguration.getView()).setFoldMenuBar(true, false);
        }
        // A GONE menu or a null item list means no fade-out animation starts.
        if (effectMenu.getVisibility() == View.GONE) {
            return;
        }
        List<View> items = effectMenu.getGridItemViews();
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            final View view = items.get(i);
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            EffectAnimation.effectItemsFadeOut(view, i, effectMenu.getCurrentItemIndex(), mAnimationFadeOutListener, mTranslateListener,
                    null);
            mEffectMenu.textAndBackgroundAnimation(view, false, i == effectMenu.getCurrentItemIndex());
        }
    }

    /**
     * Shows two options, the selected effect icon and the level seek bar only when levels are
     * supported, effects are not disabled and the current effect is non-zero. Otherwise it shows
     * the single menu option and hides the seek bar. Example: current effect 0 gives the single
     * option.
     */
    private void updateEffectButton() {
        if (optionConfiguration == null) {
            return;
        }
        if (isEffectLevelSupported && disableEffect == false && getCurrentEffectValue() != 0) {
            optionConfiguration.updateOptions(
                    new String[] { "effect menu", "effect level menu" },
                    new String[] { "effect menu", "effect level menu" },
                    new Drawable[] { pluginContext.getDrawable(R.drawable.btn_effect_selected_dr), null });
            if (rangeConfiguration != null) {
                rangeConfiguration.setVisible(true);
                rangeConfiguration.update();
            }
        } else {
            optionConfiguration.updateOptions(
                    new String[] { "effect menu" },
                    new String[] { "effect menu" },
                    new Drawable[] { pluginContext.getDrawable(R.drawable.btn_effect_dr) });
            if (rangeConfiguration != null) {
                rangeConfiguration.setVisible(false);
                rangeConfiguration.update();
            }
        }

        // Re-applies the level for the current effect on every refresh, even when the seek bar is
        // hidden.
        if (isEffectLevelSupported) {
            initCurrentEffectLevel();
        }
    }

    /**
     * Labels the seek bar with the current effect's name, refreshes its value and reads it back,
     * rounding it, e.g. "12.4" gives level 12. It then applies that level to the current mode.
     */
    private void initCurrentEffectLevel() {
        if (null != rangeConfiguration) {
            rangeConfiguration.setExtraInfo(String.valueOf(getCurrentEffectName()));
            rangeConfiguration.refreshValue();
            rangeConfiguration.update();
            level = Math.round(Float.valueOf(rangeConfiguration.getValue()));
            effectLevelChangedRequest.apply(mode);
        }
    }

    /**
     * Folds the seek bar menu and refreshes the range configuration.
     */
    private void changeRangeConfigurationVisibility(final boolean visibiliy) {
        if (rangeConfiguration == null) {
            return;
        }
        ((FoldingMenuBar) rangeConfiguration.getView()).setFoldMenuBar(true, false);
        rangeConfiguration.update();
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        colorEffectsMap.get(context);
        // Returns null when live filters are unsupported, which is why every use of
        // optionConfiguration is null-checked.
        if (!ColorEffects.isLiveFiltersSupported()) {
            return null;
        }
        return getBaseOptionConfigurationBuilder().rank(20)
                .defaultValue("")
                .option("effect menu", "effect menu", pluginContext.getDrawable(R.drawable.btn_effect_dr))
                .option("effect level menu", "effect level menu",
                        pluginContext.getDrawable(R.drawable.ic_btn_filter_control))
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {

                    @Override
                    public void onValueChanged(String value) {
                        Log.d(TAG, "Effect menu onOptionChanged=" + value);
                        // Only the "effect menu" value opens the grid; choosing "effect level
                        // menu" does nothing here.
                        if ("effect menu".equalsIgnoreCase(value)) {
                            showEffectMenu();
                        }
                    }
                })
                .multiButtonGroup(Location.TAB_BAR);
    }

    private void initEffectLevel(SilentCameraCharacteristics cameraCharacteristics) {
        if (cameraCharacteristics == null) {
            return;
        }
        int[] availableRange = cameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_AVAILABLE_COLOR_EFFECT_RANGE);
        // The range must be a two-element array of the form [min, max].
        if (null == availableRange || availableRange.length != 2) {
            return;
        }
        minLevel = availableRange[0];
        maxLevel = availableRange[1];
        // Rejects -1 for either bound and any min not below max. Example: [0, 4] yields levels 0
        // to 4 and turns support on.
        if (minLevel == -1 || maxLevel == -1 || minLevel >= maxLevel) {
            return;
        }
        supportedEffectsRangeByDevice = new ArrayList<Integer>();
        for (int i = minLevel; i <= maxLevel; i++) {
            supportedEffectsRangeByDevice.add(i);
        }
        isEffectLevelSupported = true;
    }

    /**
     * The seek bar spans minLevel to maxLevel with its midpoint at minLevel and a default of 16.
     * Each change is rounded and applied only while levels are supported.
     */
    protected RangeConfiguration initRangeConfiguration() {
        return getBaseRangeConfigurationBuilder().name("EffectLevelParameter")
                .defaultValue(String.valueOf(16))
                .seekBarMinValue(String.valueOf(minLevel))
                .seekBarMidValue(String.valueOf(minLevel))
                .seekBarMaxValue(String.valueOf(maxLevel))
                .seekBarStepValue(String.valueOf(mSeekBarStepValue))
                .rank(35)
                .valueVisible(true)
                .seekBarThumbDrawable(pluginContext.getDrawable(R.drawable.btn_effect_dr))
                .seekBarDiffValue(String.valueOf(1))
                .shownValueListener(shownValueListener)
                .menuConfigurationService(menuConfigurationService)
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                    @Override
                    public void onValueChanged(String value) {
                        if (isEffectLevelSupported) {
                            Log.d(TAG, "effect level Changed To:" + value);
                            float floatvalue = Float.valueOf(value);
                            setEffectLevel(Math.round(floatvalue));
                        }
                    }
                })
                .horizontalSeekBar(Location.EFFECT_BAR, RangeConfiguration.Type.FOLDABLE_HORIZONTAL_SEEK_BAR_ITEM);
    }

    /**
     * Stores the level before applying, because the request reads the field rather than taking an
     * argument.
     */
    private void setEffectLevel(int level) {
        this.level = level;
        effectLevelChangedRequest.apply(mode);
    }

    {
        // Sets the level on both the capture flow and the preview flow, then issues a preview
        // capture so the new level reaches the preview. A null mode is ignored.
        effectLevelChangedRequest = new Mode.Request() {
            @Override
            public void apply(Mode currenMode) {
                Log.d(TAG, "effectLevelChangedRequest:" + level);
                if (currenMode == null) {
                    return;
                }
                currenMode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_COLOR_EFFECT_LEVEL, level);
                currenMode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_COLOR_EFFECT_LEVEL, level);
                currenMode.getPreviewFlow().capture(null);
            }
        };
    }

    /**
     * Full-screen wrapper for the grid. While it is shown, the main UI, preview and head/foot
     * background areas are hidden. Back press hides the menu and reports the event as handled.
     */
    private class EffectViewFullScreen extends SimpleFullScreenView {
        public EffectViewFullScreen(View view) {
            super(view);
        }

        @Override
        public List<FullScreenView.MainUiAears> needHideAreas() {
            List<FullScreenView.MainUiAears> needHideComponents = new ArrayList<FullScreenView.MainUiAears>();
            needHideComponents.add(FullScreenView.MainUiAears.MAIN_UI_AEARS);
            needHideComponents.add(FullScreenView.MainUiAears.PREVIEW_AEARS);
            needHideComponents.add(FullScreenView.MainUiAears.HEAD_FOOT_BACKGROUND);
            return needHideComponents;
        }

        @Override
        public boolean onBackPressed() {
            hideEffectMenu();
            return true;
        }
    }
}
