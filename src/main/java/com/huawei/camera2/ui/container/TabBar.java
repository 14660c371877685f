/*
 * Lays out a camera tab bar: the current mode plugin's tab-bar elements plus three built-in
 * buttons, which switch between front and back camera, toggle a wide-aperture mode and toggle a
 * beauty mode. init must run first to supply the plugin manager, camera controller and platform
 * services. After that, mode changes, size-changing layouts and menu item changes each rebuild the
 * element list in assembleTabBar. updateUiElements then keeps the visible elements and posts
 * averageLayout, which places them by rank across the width. Capture callbacks attached per mode
 * hide, disable or fold the buttons during recording, burst or single capture, and mode-switch,
 * countdown and pause callbacks fold popups and re-enable elements.
 */
package com.huawei.camera2.ui.container;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.CameraController;
import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.internal.BurstFlowImpl;
import com.huawei.camera2.api.internal.CaptureFlowImpl;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.ActivityLifeCycleService;
import com.huawei.camera2.api.platform.service.CountDownService;
import com.huawei.camera2.api.platform.service.ModeSwitchService;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiControllerUtil;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.function.bdreporter.ReporterWrap;
import com.huawei.camera2.modebase.Recorder;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.ui.element.HwFadeSeekBar;
import com.huawei.camera2.ui.element.HwSmoothSeekBar;
import com.huawei.camera2.ui.element.RotateImageView;
import com.huawei.camera2.ui.render.FoldButtonGroup;
import com.huawei.camera2.ui.render.MultiButtonGroup;
import com.huawei.camera2.ui.render.PopupButton;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CollectionUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * tabbar layout
 */
public class TabBar extends RelativeLayout implements PluginManager.CurrentModeChangedListener {
    /**
     * Log tag shared by every message from this bar.
     */
    private static final String TAG = "osgi NCAM_" + TabBar.class.getSimpleName();
    /**
     * Every element of the current mode for the tab bar, rebuilt by assembleTabBar: the plugin's
     * own elements followed by the built-in buttons that apply. hideTabButtons and
     * restoreTabButtons search this list by rank.
     */
    private List<UiElement> elements = new ArrayList<>();
    /**
     * Elements whose views were visible at the last updateUiElements; they are sorted by ascending
     * rank when the layout runs. Enable changes, popup folding and seek bar hiding act on this
     * list.
     */
    final List<UiElement> visibleElements = new ArrayList<>();
    /**
     * Visible elements of rank 5 or 20 whose views were disabled when updateUiElements ran;
     * updateUielementsEnable skips them, so they are never re-enabled from here.
     */
    final List<UiElement> disableElements = new ArrayList<>();
    /**
     * Child views this bar has attached itself, so a later layout pass only swaps their layout
     * params instead of adding them again, and views that drop out can be removed.
     */
    private List<View> addedViews = new ArrayList<>();
    /**
     * Set only by the recording callback while a recording runs. While it is true, assembleTabBar
     * and initWideApertureButton leave their buttons' visibility alone, and menu item changes do
     * not trigger a rebuild.
     */
    private boolean isRecording = false;
    /**
     * The three built-in buttons are created in init and reused across every rebuild, so listeners
     * and icons set for one mode stay on them until another rebuild replaces them.
     */
    private RotateImageView btnSwitchCamera;
    private RotateImageView btnSwitchWideAperture;
    private RotateImageView btnSwitchBeauty;
    /**
     * Assigned only in init; onLayout checks it for null so a layout before init does nothing.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
    private PluginManager pluginManager;
    /**
     * Assumed to also be a CameraService, since the lens facing and camera characteristics are
     * read through that cast.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
    CameraController cameraController;
    /**
     * Optional service, registered in init only when the platform provides it.
     */
    private ModeSwitchService modeSwitchService = null;
    /**
     * Width in pixels of one tab-bar button slot, read from resources here and again before each
     * layout pass.
     */
    private int topButtonLength;
    /**
     * Ranks that hideTabButtons actually hid, so restoreTabButtons shows only those again and
     * leaves buttons that were already gone as they were.
     */
    private List<Integer> hidedButtonRanks = new ArrayList<>();
    private CountDownService.CountDownCallback countDownCallback;
    private CountDownService countDownService;
    /**
     * Main-thread handler; hideTabButtons and restoreTabButtons post through it, so their work
     * runs in call order on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ActivityLifeCycleService mActivityLifeCycleService;
    private ActivityLifeCycleService.LifeCycleCallback mLifeCycleListener;

    /**
     * <br>
     * [Summary]
     * <br>
     * The constructor of tab bar view.
     *
     * @param context context
     */
    public TabBar(Context context) {
        // Both constructors build the same callbacks and settings, so a change to one must be
        // mirrored in the other.
        super(context);
        // When a countdown starts, any open popup of a tab-bar button is dismissed.
        countDownCallback = new CountDownService.CountDownCallback() {
            @Override
            public void onCountDownStart(int total) {
                foldUiElements();
            }

            @Override
            public void onCountDownStop(int remaining) {
            }
        };
        // On pause every visible element is re-enabled, so a capture that was cut off cannot leave
        // the bar disabled after resume.
        mLifeCycleListener = new ActivityLifeCycleService.LifeCycleCallback() {
            @Override
            public void onResume() {
            }

            @Override
            public void onPause() {
                updateUielementsEnable(true);
            }

            @Override
            public void onDestroy() {
            }

            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
            }
        };
        // Initial slot width; updateUiElements reads it again before each layout.
        topButtonLength = this.getResources().getDimensionPixelSize(R.dimen.tab_bar_item_width);
        // Turning off motion event splitting stops one multi-touch gesture from being sent to
        // several buttons at once.
        setMotionEventSplittingEnabled(false);
    }

    /**
     * <br>
     * [Summary]
     * <br>
     * The constructor of tab bar view.
     *
     * @param context context
     * @param attrs attribute set
     */
    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        countDownCallback = new CountDownService.CountDownCallback() {
            @Override
            public void onCountDownStart(int total) {
                foldUiElements();
            }

            @Override
            public void onCountDownStop(int remaining) {
            }
        };
        mLifeCycleListener = new ActivityLifeCycleService.LifeCycleCallback() {
            @Override
            public void onResume() {
            }

            @Override
            public void onPause() {
                updateUielementsEnable(true);
            }

            @Override
            public void onDestroy() {
            }

            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
            }
        };
        topButtonLength = this.getResources().getDimensionPixelSize(R.dimen.tab_bar_item_width);
        setMotionEventSplittingEnabled(false);
    }

    /**
     * <br>
     * [Summary]
     * <br>
     * Initialization of tab bar, this method needs to be invoked after TabBar
     * is created. {@link PluginManager} is used to obtain current Mode plugin,
     * {@link CameraController} is used to switch front and back camera.
     *
     * @param pluginManager plugin manager
     * @param cameraController camera controller
     * @param platformService platform service
     */
    public void init(PluginManager pluginManager, CameraController cameraController,
                     PlatformService platformService) {
        // The three built-in buttons are created here, so assembleTabBar and the layout code must
        // not run before init.
        this.pluginManager = pluginManager;
        this.cameraController = cameraController;
        this.btnSwitchCamera = new RotateImageView(this.getContext());
        this.btnSwitchWideAperture = new RotateImageView(this.getContext());
        this.btnSwitchBeauty = new RotateImageView(this.getContext());
        // Each service is optional; only the ones that exist get this bar's callback.
        mActivityLifeCycleService = platformService.getService(ActivityLifeCycleService.class);
        if (mActivityLifeCycleService != null) {
            mActivityLifeCycleService.addCallback(mLifeCycleListener);
        }
        modeSwitchService = platformService.getService(ModeSwitchService.class);
        if (modeSwitchService != null) {
            Log.d(TAG, " getModeChangedService !");
            modeSwitchService.addModeSwitchCallback(modeSwitchCallback);
        }
        countDownService = platformService.getService(CountDownService.class);
        if (countDownService != null) {
            countDownService.addCallback(countDownCallback);
        }
        // The aperture and beauty click handlers show their toasts through this service.
        tipService = platformService.getService(TipsPlatformService.class);
    }

    /**
     * Rebuilds the element list for the given mode on the UI thread. The plugin's tab-bar elements
     * come first, then the camera switch button with rank 25, then the aperture button with rank 7
     * and the beauty button with rank 11 when they apply. updateUiElements then filters and lays
     * them out.
     */
    private void assembleTabBar(final ModePluginWrap currentModePlugin) {
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "assembleTabBar");
                // Clearing first matters because initWideApertureButton and initBeautyButton
                // append to this list; without the clear, each rebuild would repeat elements.
                elements.clear();
                elements.addAll(currentModePlugin.getUiElements(Location.TAB_BAR));

                // Lens facing is read once per rebuild and captured by the click listener below,
                // so the listener reports the direction that applied when the bar was built.
                final int facing = ((CameraService) cameraController).getCameraCharacteristics().get(
                        CameraCharacteristics.LENS_FACING);

                int id;
                if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    id = R.string.accessibility_camera_picker_front;
                } else {
                    id = R.string.accessibility_camera_picker_back;
                }
                btnSwitchCamera.setContentDescription(getResources().getString(id));
                // During a recording the switch button's visibility is left as hideTabButtons set
                // it, so a rebuild cannot show it again mid-recording.
                if (!isRecording) {
                    btnSwitchCamera.setVisibility(VISIBLE);
                } else {
                    Log.d(TAG, "btnSwitchCamera can't be show in video recording state!");
                }
                btnSwitchCamera.setImageResource(R.drawable.ic_camera_switch);
                btnSwitchCamera.setEnabled(true);
                // Rank 25 puts this button last when ranks are sorted, and averageLayout pushes a
                // lone rank-25 element to the far end.
                elements.add(new UiElementImpl(25, Location.TAB_BAR,
                        btnSwitchCamera, null, null));

                btnSwitchCamera.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the lens faces front, back is "0" and the report is "frontToBack";
                        // otherwise it is "backToFront".
                        String back = facing == CameraCharacteristics.LENS_FACING_FRONT
                                ? "0" : "1";
                        if (back.equals("0")) {
                            ReporterWrap.reportCameraFrontAndBackSwitch("frontToBack");
                        } else { // back
                            ReporterWrap.reportCameraFrontAndBackSwitch("backToFront");
                        }
                        // The entry type selects which persisted camera id is copied into the last
                        // camera id, with "0" as the default, before the switch starts.
                        int index = ActivityUtil.getCameraEntryType((Activity) getContext());
                        PreferencesUtil.writeLastCameraId(index,
                                PreferencesUtil.readPersistCameraId(index, "0"));
                        // The controller switch is requested first, then the plugin manager is
                        // told a switch has begun, and then the current mode is torn down.
                        cameraController.switchCamera();
                        pluginManager.onCameraSwitchBegin();
                        pluginManager.destroyCurrentMode();
                    }
                });
                // The aperture and beauty buttons are handled after the switch button so their
                // elements follow it in the list, though layout order comes from rank.
                initWideApertureButton(currentModePlugin);
                initBeautyButton(currentModePlugin);
                updateUiElements();
                invalidate();
            }
        });
    }

    /**
     * Picks a switch code for the current mode, where codes 1, 2 and 5 mean a mode without wide
     * aperture and 3, 4 and 6 its aperture counterpart. getTargetModeName turns the code into the
     * mode a click switches to; for example VideoMode gives 2 and ApertureVideoMode, and
     * ApertureVideoMode gives 4 and VideoMode. Unlisted modes hide the button and add no element.
     */
    private void initWideApertureButton(final ModePluginWrap currentMode) {
        int apertureSwitchMode;
        String currentModeName = currentMode.getModeConfiguration().modeName;
        // ProPhotoMode, ProVideoMode and ProWhiteBlackPhotoMode only get the button when
        // CustomConfigurationUtil.isDMSupported() is true; otherwise they fall through to the
        // hidden case.
        if ("com.huawei.camera2.mode.photo.PhotoMode".equals(currentModeName)) {
            apertureSwitchMode = 1;
        } else if ("com.huawei.camera2.mode.beauty.BeautyMode".equals(currentModeName)) {
            apertureSwitchMode = 1;
        } else if ("com.huawei.camera2.mode.beautyvideo.BeautyVideoMode".equals(currentModeName)) {
            apertureSwitchMode = 2;
        } else if ("com.huawei.camera2.mode.prophoto.ProPhotoMode".equals(currentModeName)
                && CustomConfigurationUtil.isDMSupported()) {
            apertureSwitchMode = 1;
        } else if ("com.huawei.camera2.mode.video.VideoMode".equals(currentModeName)) {
            apertureSwitchMode = 2;
        } else if ("com.huawei.camera2.mode.provideo.ProVideoMode".equals(currentModeName)
                && CustomConfigurationUtil.isDMSupported()) {
            apertureSwitchMode = 2;
        } else if ("com.huawei.camera2.mode.whiteblack.WhiteBlackMode".equals(currentModeName)) {
            apertureSwitchMode = 5;
        } else if ("com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode".equals(currentModeName)
                && CustomConfigurationUtil.isDMSupported()) {
            apertureSwitchMode = 5;
        } else if ("com.huawei.camera2.mode.aperturephoto.AperturePhotoMode".equals(currentModeName)) {
            apertureSwitchMode = 3;
        } else if ("com.huawei.camera2.mode.aperturevideo.ApertureVideoMode".equals(currentModeName)) {
            apertureSwitchMode = 4;
        } else if ("com.huawei.camera2.mode.aperturewhiteblack.ApertureWhiteBlackMode".equals(currentModeName)) {
            apertureSwitchMode = 6;
        } else {
            btnSwitchWideAperture.setVisibility(View.GONE);
            return;
        }
        if (!isRecording) {
            btnSwitchWideAperture.setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "btnSwitchWideAperture can't be show in video recording state!");
        }
        btnSwitchWideAperture.setEnabled(true);
        // The element is added before the target availability check. If the target turns out to be
        // unavailable, the view is set GONE and updateUiElements drops it from the visible list.
        elements.add(new UiElementImpl(7, Location.TAB_BAR, btnSwitchWideAperture,
                null, null));
        final String targetModeName = getTargetModeName(apertureSwitchMode);
        final ModePluginWrap targetMode = pluginManager.getModePlugin(targetModeName);
        // The button is hidden when no plugin exists for the target mode or the target mode is not
        // available for the current camera's characteristics.
        if (targetMode == null
                || !targetMode.isAvailable(((CameraService) cameraController).getCameraCharacteristics())) {
            btnSwitchWideAperture.setVisibility(View.GONE);
            return;
        }
        // the current mode has no wide aperture, so the button switches it on
        final boolean isApertureClosedStatus = (1 == apertureSwitchMode
                || 2 == apertureSwitchMode || 5 == apertureSwitchMode);
        // The description and icon follow the direction of the switch: offering to open the
        // aperture from a plain mode, or to close it from an aperture mode.
        if (isApertureClosedStatus) {
            btnSwitchWideAperture.setContentDescription(
                    getResources().getString(R.string.accessibility_open_Large_aperture));
            btnSwitchWideAperture.setImageResource(R.drawable.ic_camera_aperture);
        } else {
            btnSwitchWideAperture.setContentDescription(
                    getResources().getString(R.string.accessibility_close_Large_aperture));
            btnSwitchWideAperture.setImageResource(R.drawable.ic_camera_aperture_select);
        }
        btnSwitchWideAperture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target's mode group state is persisted before the mode is set, then a toast
                // tells which way the aperture went.
                PreferencesUtil.persistModeGroupState(targetModeName, getContext());
                pluginManager.setCurrentMode(targetMode);
                if (isApertureClosedStatus) {
                    tipService.showToast(
                            getResources().getString(R.string.toast_aperture_enabled),
                            2000);
                } else {
                    tipService.showToast(
                            getResources().getString(R.string.toast_aperture_disabled),
                            2000);
                }
            }
        });
    }

    /**
     * Shows the beauty toggle only when the current mode is in the supported list and the
     * BeautyMode plugin exists and is available for the current camera. In beauty modes a click
     * leaves beauty, and in the other listed modes it enters beauty. BurstMode shows the button
     * with no new listener.
     */
    private void initBeautyButton(final ModePluginWrap currentModePlugin) {
        final List<String> beautyModeSupportedList = new ArrayList<>();
        beautyModeSupportedList.add("com.huawei.camera2.mode.photo.PhotoMode");
        // The pro photo and pro video modes are supported only when
        // CustomConfigurationUtil.isDMSupported() is true.
        if (CustomConfigurationUtil.isDMSupported()) {
            beautyModeSupportedList.add("com.huawei.camera2.mode.prophoto.ProPhotoMode");
            beautyModeSupportedList.add("com.huawei.camera2.mode.provideo.ProVideoMode");
        }
        beautyModeSupportedList.add("com.huawei.camera2.mode.beauty.BeautyMode");
        beautyModeSupportedList.add("com.huawei.camera2.mode.aperturephoto.AperturePhotoMode");
        beautyModeSupportedList.add("com.huawei.camera2.mode.burst.BurstMode");
        beautyModeSupportedList.add("com.huawei.camera2.mode.video.VideoMode");
        beautyModeSupportedList.add("com.huawei.camera2.mode.beautyvideo.BeautyVideoMode");
        beautyModeSupportedList.add("com.huawei.camera2.mode.aperturevideo.ApertureVideoMode");
        final ModePluginWrap targetMode = pluginManager.getModePlugin("com.huawei.camera2.mode.beauty.BeautyMode");
        boolean isAvailable = false;
        if (targetMode != null) {
            isAvailable = targetMode.isAvailable(((CameraService) cameraController).getCameraCharacteristics());
        }
        final String currentModeName = currentModePlugin.getModeConfiguration().modeName;
        // Both conditions must hold; if either fails the button is hidden and no element is added,
        // so it never reaches the layout.
        if (!beautyModeSupportedList.contains(currentModeName) || !isAvailable) {
            btnSwitchBeauty.setVisibility(View.GONE);
            return;
        }
        btnSwitchBeauty.setVisibility(View.VISIBLE);
        btnSwitchBeauty.setEnabled(true);
        elements.add(new UiElementImpl(11, Location.TAB_BAR, btnSwitchBeauty, null, null));
        // In BeautyMode or BeautyVideoMode the button is drawn active, and a click returns to
        // PhotoMode or VideoMode.
        if ("com.huawei.camera2.mode.beauty.BeautyMode".equals(currentModeName)
                || "com.huawei.camera2.mode.beautyvideo.BeautyVideoMode".equals(currentModeName)) {
            btnSwitchBeauty.setContentDescription(
                    getResources().getString(R.string.accessibility_disable_beauty));
            btnSwitchBeauty.setImageResource(R.drawable.btn_camera_beauty_active);
            btnSwitchBeauty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String switchMode;
                    if ("com.huawei.camera2.mode.beauty.BeautyMode".equals(currentModeName)) { // photo beauty exit
                        switchMode = "com.huawei.camera2.mode.photo.PhotoMode";
                    } else { // video beauty exit
                        switchMode = "com.huawei.camera2.mode.video.VideoMode";
                    }
                    ModePluginWrap targetModePlugin = pluginManager.getModePlugin(switchMode);
                    PreferencesUtil.persistModeGroupState(switchMode, getContext());
                    pluginManager.setCurrentMode(targetModePlugin);
                    tipService.showToast(getResources().getString(R.string.beauty_disabled),
                            2000);
                }
            });
        } else if ("com.huawei.camera2.mode.burst.BurstMode".equals(currentModeName)) {
            Log.d(TAG, "burst mode, do nothing for beauty button");
        } else {
            btnSwitchBeauty.setContentDescription(getResources().getString(R.string.accessibility_enable_beauty));
            btnSwitchBeauty.setImageResource(R.drawable.btn_camera_beauty);
            btnSwitchBeauty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mode group name decides the target, and the mode's own name is used when
                    // the group is null. For example PhotoMode with no group goes to BeautyMode,
                    // and VideoMode with no group goes to BeautyVideoMode; any group other than
                    // PhotoMode leads to BeautyVideoMode.
                    String currentModeGroupName = currentModePlugin.getModeConfiguration().modeGroupName;
                    if (currentModeGroupName == null) {
                        currentModeGroupName = currentModeName;
                    }
                    String switchMode;
                    if ("com.huawei.camera2.mode.photo.PhotoMode".equals(currentModeGroupName)) {
                        switchMode = "com.huawei.camera2.mode.beauty.BeautyMode";
                    } else { // video
                        switchMode = "com.huawei.camera2.mode.beautyvideo.BeautyVideoMode";
                    }
                    PreferencesUtil.persistModeGroupState(switchMode, getContext());
                    ModePluginWrap targetModePlugin = pluginManager.getModePlugin(switchMode);
                    pluginManager.setCurrentMode(targetModePlugin);
                    tipService.showToast(getResources().getString(R.string.beauty_enabled),
                            2000);
                }
            });
        }
    }

    /**
     * Rebuilds the bar only when its size or position changed, it is visible, and init has
     * supplied a plugin manager with a current mode, because averageLayout depends on the bar's
     * width.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && this.getVisibility() == VISIBLE && null != pluginManager
                && null != pluginManager.getCurrentMode()) {
            assembleTabBar(pluginManager.getCurrentMode());
        }
    }

    /**
     * Rebuilds the bar for the new mode and registers a listener for its tab-bar menu changes. It
     * then attaches one of three capture callbacks, chosen by the type of the mode's capture flow.
     * A null mode, plugin, mode object or flow stops the method at that step.
     */
    @Override
    public void onCurrentModeChanged(final ModePluginWrap modePluginWrap) {
        if (modePluginWrap == null) {
            return;
        }
        assembleTabBar(modePluginWrap);
        modePluginWrap.setOnItemChangeListener(Location.TAB_BAR,
                new MenuConfiguration.MenuConfigurationChangeListener() {
            @Override
            public void changed(MenuConfiguration configuration) {
                // The changed item's view visibility follows its configuration. A rebuild follows
                // unless the view is a FoldButtonGroup or a recording is running.
                View view = configuration.getView();
                if (view != null) {
                    view.setVisibility(configuration.isVisible() ? View.VISIBLE : View.GONE);
                }
                if (view instanceof FoldButtonGroup || isRecording) {
                    return;
                }
                TabBar.this.assembleTabBar(modePluginWrap);
            }
        });
        if (null == modePluginWrap.plugin) {
            return;
        }
        Mode currentMode = modePluginWrap.plugin.getMode();
        if (currentMode == null) {
            return;
        }
        Mode.CaptureFlow captureFlow = currentMode.getCaptureFlow();
        if (captureFlow == null) {
            return;
        }
        // The types are checked in this order and only the first match is used: Recorder flows get
        // the recording callback, burst flows the burst callback, and single capture flows the
        // single capture callback.
        if (captureFlow instanceof Recorder) {
            captureFlow.addCaptureProcessCallback(captureStateCallback);
        } else if (captureFlow instanceof BurstFlowImpl) {
            captureFlow.addCaptureProcessCallback(captureProcessStateCallback);
        } else if (captureFlow instanceof CaptureFlowImpl) {
            captureFlow.addCaptureProcessCallback(singleCaptureStateCallback);
        }
    }

    /**
     * Places the given elements, already sorted by rank, in one row. With a seek bar present, the
     * seek bar sits at the end and the other view near the start. One element is placed by its
     * rank. Two or more get equal gaps between slots of width topButtonLength.
     */
    private void averageLayout(List<UiElement> elements) {
        int elementsNum = elements.size();
        int seekBarNum = 0;
        for (int i = 0; i < elementsNum; i++) {
            View view = elements.get(i).getView();
            if (view instanceof HwSmoothSeekBar) {
                seekBarNum++;
            }
        }
        // With no elements the method returns before removeOldViews, so previously added views
        // stay attached.
        if (elementsNum <= 0) {
            return;
        }
        // Views added earlier that are not in the new list are detached before anything new is
        // placed.
        removeOldViews(UiControllerUtil.getViewsFromUiElements(elements));
        // With a seek bar only the start padding is applied, so the seek bar can reach nearer the
        // end edge; otherwise both ends get tab_bar_padding.
        if (seekBarNum > 0) {
            this.setPaddingRelative(getResources().
                    getDimensionPixelSize(R.dimen.tab_bar_padding), 0, 0, 0);
        } else {
            this.setPaddingRelative(getResources().
                    getDimensionPixelSize(R.dimen.tab_bar_padding), 0, getResources().
                    getDimensionPixelSize(R.dimen.tab_bar_padding), 0);
        }
        // Usable width after padding. The sum of left and right padding is the same in either
        // layout direction.
        int totalLayoutLength = getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        if (seekBarNum > 0) {
            if (seekBarNum > 1) {
                Log.e(TAG, "tab bar contains more than 1 seekbar");
            }
            if (elementsNum > 2) {
                Log.e(TAG, "tab bar contains more than 2 view");
            }

            // A seek bar layout takes the row for itself and one other view, so the camera switch
            // and aperture buttons are hidden and disabled.
            btnSwitchCamera.setVisibility(View.GONE);
            btnSwitchCamera.setEnabled(false);
            btnSwitchWideAperture.setVisibility(View.GONE);
            btnSwitchWideAperture.setEnabled(false);
            for (int i = 0; i < elementsNum; i++) {
                View view = elements.get(i).getView();
                RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                params.addRule(CENTER_VERTICAL);
                if (view instanceof HwSmoothSeekBar) {
                    params.removeRule(ALIGN_PARENT_START);
                    params.addRule(ALIGN_PARENT_END);
                    params.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.effect_level_seek_bar_margin_right));
                } else {
                    params.setMarginStart(getResources().getDimensionPixelSize(
                            R.dimen.effect_level_seek_bar_margin_left)
                            - getResources().getDimensionPixelSize(R.dimen.tab_bar_padding));
                }
                addNewView(view, params);
            }
        } else if (elementsNum == 1) {
            View view = elements.get(0).getView();
            RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.addRule(ALIGN_PARENT_START);
            params.addRule(CENTER_VERTICAL);
            // Rank 5 sits at the start, rank 25 at the end, and any other rank is centred. With a
            // width of 1000 and a slot of 100, rank 25 gets a margin of 900 and other ranks get
            // (1000 - 100) / 2 = 450.
            switch (elements.get(0).getRank()) {
                case 5:
                    params.setMarginStart(0);
                    break;
                case 25:
                    params.setMarginStart(totalLayoutLength - topButtonLength);
                    view.setPadding(AppUtil.getDimensionPixelSize(R.dimen.tab_bar_icon_padding),
                            AppUtil.getDimensionPixelSize(R.dimen.tab_bar_icon_padding),
                            AppUtil.getDimensionPixelSize(R.dimen.tab_bar_icon_padding),
                            AppUtil.getDimensionPixelSize(R.dimen.tab_bar_icon_padding));
                    break;
                default:
                    params.width = topButtonLength;
                    params.setMarginStart((totalLayoutLength - topButtonLength) / 2);
                    break;
            }
            addNewView(view, params);
        } else {
            // The space left after all slots is shared among the gaps between them. With a width
            // of 1000, slots of 100 and three elements, each gap is (1000 - 300) / 2 = 350, so the
            // margins are 0, 450 and 900 and the last slot ends at 1000.
            float averageWidth = totalLayoutLength - elementsNum * topButtonLength;
            if (elementsNum > 1) {
                averageWidth = (float) (totalLayoutLength - elementsNum * topButtonLength)
                        / (float) (elementsNum - 1);
            }
            for (int i = 0; i < elementsNum; i++) {
                RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                params.addRule(CENTER_VERTICAL);
                params.setMarginStart((int)((averageWidth + topButtonLength) * i));
                View view = elements.get(i).getView();
                // FoldButtonGroup and MultiButtonGroup views keep their own padding; every other
                // view gets the standard icon padding.
                boolean isBurstPattern = view instanceof FoldButtonGroup
                        || view instanceof MultiButtonGroup;
                if (!isBurstPattern) {
                    view.setPadding(AppUtil.getDimensionPixelSize(R.dimen.tab_bar_icon_padding),
                            AppUtil.getDimensionPixelSize(R.dimen.tab_bar_icon_padding),
                            AppUtil.getDimensionPixelSize(R.dimen.tab_bar_icon_padding),
                            AppUtil.getDimensionPixelSize(R.dimen.tab_bar_icon_padding));
                }
                addNewView(view, params);
            }
        }
    }

    /**
     * Detaches the views that CollectionUtil.subtraction returns for the added views against the
     * given list, then drops them from addedViews so a later pass can add them again.
     */
    private void removeOldViews(List<View> views) {
        List<View> oldViews = CollectionUtil.subtraction(addedViews, views);
        Iterator iterator = oldViews.iterator();
        while (iterator.hasNext()) {
            this.removeView((View) iterator.next());
        }
        addedViews.removeAll(oldViews);
    }

    /**
     * A view that is already attached only receives new params, which avoids adding the same child
     * twice; a new view is attached and recorded.
     */
    private void addNewView(View view, RelativeLayout.LayoutParams params) {
        if (addedViews.contains(view)) {
            view.setLayoutParams(params);
        } else {
            addView(view, params);
            addedViews.add(view);
        }
    }

    /**
     * Splits the current elements into visible ones and disabled ones of rank 5 or 20, then posts
     * the layout. Posting runs it on a later pass of the UI thread, so averageLayout reads the
     * width once the view has it.
     */
    private void updateUiElements() {
        visibleElements.clear();
        disableElements.clear();
        for (UiElement e : elements) {
            if (e.getView().getVisibility() == View.VISIBLE) {
                if ((5 == e.getRank()
                        || 20 == e.getRank()) && !e.getView().isEnabled()) {
                    disableElements.add(e);
                }
                visibleElements.add(e);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                // Ascending rank decides placement order; for example ranks 25, 7 and 11 are laid
                // out as 7, 11, 25.
                Collections.sort(visibleElements, new Comparator<UiElement>() {
                    @Override
                    public int compare(UiElement o1, UiElement o2) {
                        return o1.getRank() - o2.getRank();
                    }
                });
                // The slot width is read again here so the layout uses the current resource value.
                topButtonLength = TabBar.this.getResources().
                        getDimensionPixelSize(R.dimen.tab_bar_item_width);
                averageLayout(visibleElements);
                StringBuilder stringBuilder = new StringBuilder();
                for (UiElement e : visibleElements) {
                    stringBuilder.append(e.getRank()).append(",");
                }
                Log.d(TAG, "Show buttons: " + stringBuilder);
            }
        });
    }

    /**
     * Every mode switch folds popups and re-enables elements. Switching to BurstMode hides the
     * whole bar at once. Switching away from BurstMode sets showTabBar, so the bar is shown again
     * only when the switch ends.
     */
    private ModeSwitchService.ModeSwitchCallback modeSwitchCallback = new ModeSwitchService.ModeSwitchCallback() {
        @Override
        public void onSwitchModeBegin(String fromMode, String toMode) {
            foldUiElements();
            updateUielementsEnable(true);
            if ("com.huawei.camera2.mode.burst.BurstMode".equalsIgnoreCase(toMode)) {
                updateVisibleUielements(false);
            } else if ("com.huawei.camera2.mode.burst.BurstMode".equalsIgnoreCase(fromMode)) {
                Log.d(TAG, "TabBar Delay Hide to BurstMode begin switch mode");
                TabBar.this.showTabBar = true;
            }
        }

        @Override
        public void onSwitchModeEnd() {
            if (TabBar.this.showTabBar)  {
                TabBar.this.showTabBar = false;
                Log.d(TAG, "TabBar Delay Show from BurstMode to others end switch mode");
                updateVisibleUielements(true);
            }
        }
    };

    /**
     * Set when a switch leaves BurstMode and cleared in onSwitchModeEnd, which is when the bar
     * becomes visible again.
     */
    private boolean showTabBar = false;

    public void updateUielementsEnable(final boolean enable) {
        // Enables or disables the views of visible elements on the UI thread. Null views and
        // elements recorded as disabled in updateUiElements are skipped, so enabling never wakes
        // those.
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                for (UiElement element : visibleElements) {
                    if (element.getView() == null || disableElements.contains(element)) {
                        continue;
                    }
                    element.getView().setEnabled(enable);
                }
            }
        });
    }

    public void updateVisibleUielements(final boolean visible) {
        // Shows or hides the whole bar on the UI thread. GONE is used for hiding, so the bar also
        // gives up its layout space.
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                setVisibility(visible ? VISIBLE : GONE);
            }
        });
    }

    /**
     * Runs on the UI thread to call notifyHide(true) on each HwFadeSeekBar among the given
     * elements. It holds the list it was given, not a copy, so it acts on whatever the list
     * contains when it runs.
     */
    private static class HideSeekBarRunnable implements Runnable {
        private List<UiElement> elements;

        /**
         * <br>
         * [Summary]
         * <br>
         * HideSeekBarRunnable constructor.
         *
         * @param elements the list of UiElement to be hided
         */
        public HideSeekBarRunnable(List<UiElement> elements) {
            this.elements = elements;
        }

        @Override
        public void run() {
            if (elements == null) {
                return;
            }
            int num = elements.size();
            for (int i = 0; i < num; i++) {
                View view = elements.get(i).getView();
                if (view instanceof HwFadeSeekBar) {
                    ((HwFadeSeekBar) view).notifyHide(true);
                }
            }
        }
    }

    /**
     * Recording callback. The flag is set before anything else so a rebuild during recording does
     * not show buttons again. Popups are folded, seek bars hidden, and the buttons of ranks 25, 7,
     * 20, 18 and 11 hidden; completion and failure clear the flag and restore what was hidden.
     */
    private CameraCaptureProcessCallback captureStateCallback = new CameraCaptureProcessCallback() {
        @Override
        public void onCaptureProcessStarted(Mode.UserEventType eventType) {
            isRecording = true;
            super.onCaptureProcessStarted(eventType);
            foldUiElements();
            hideSeekBar(visibleElements);
            hideTabButtons(25, 7, 20, 18, 11);
        }

        @Override
        public void onCaptureProcessCompleted(CaptureParameter param, TotalCaptureResult result) {
            isRecording = false;
            super.onCaptureProcessCompleted(param, result);
            restoreTabButtons();
        }

        @Override
        public void onCaptureProcessFailed(CaptureFailure failure) {
            isRecording = false;
            super.onCaptureProcessFailed(failure);
            restoreTabButtons();
        }
    };

    /**
     * Burst callback: only failure is handled, by showing the bar again after a switch into
     * BurstMode hid it.
     */
    private CameraCaptureProcessCallback captureProcessStateCallback = new CameraCaptureProcessCallback() {
        @Override
        public void onCaptureProcessFailed(CaptureFailure failure) {
            super.onCaptureProcessFailed(failure);
            updateVisibleUielements(true);
        }
    };

    /**
     * Single capture callback: elements are disabled and popups folded while the capture runs, and
     * re-enabled when it completes, fails or is cancelled. A cancel is passed to the base class as
     * a failure with a null argument.
     */
    private CameraCaptureProcessCallback singleCaptureStateCallback = new CameraCaptureProcessCallback() {
        @Override
        public void onCaptureProcessStarted(Mode.UserEventType eventType) {
            updateUielementsEnable(false);
            foldUiElements();
            super.onCaptureProcessStarted(eventType);
        }

        @Override
        public void onCaptureProcessCompleted(CaptureParameter param, TotalCaptureResult result) {
            updateUielementsEnable(true);
            super.onCaptureProcessCompleted(param, result);
        }

        @Override
        public void onCaptureProcessFailed(CaptureFailure failure) {
            updateUielementsEnable(true);
            super.onCaptureProcessFailed(failure);
        }

        @Override
        public void onCaptureProcessCanceled() {
            updateUielementsEnable(true);
            super.onCaptureProcessFailed(null);
        }

    };

    /**
     * Runs on the UI thread with the shared visibleElements list itself.
     */
    private void hideSeekBar(List<UiElement> visibleElements) {
        ActivityUtil.runOnUiThread((Activity) getContext(),  new HideSeekBarRunnable(visibleElements));
    }

    /**
     * Hides each element whose rank is one of the given values and whose view is visible, and
     * records those ranks. For example, with 25 visible and 7 already gone, only 25 is recorded,
     * so a later restore shows only 25. The previous record is cleared first.
     */
    private void hideTabButtons(final int... rank) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                hidedButtonRanks.clear();
                StringBuilder stringBuilder = new StringBuilder();
                for (UiElement e : elements) {
                    for (int num : rank) {
                        if (e.getRank() == num && null != e.getView() && e.getView().getVisibility() == VISIBLE) {
                            e.getView().setVisibility(GONE);
                            stringBuilder.append(num).append(",");
                            hidedButtonRanks.add(num);
                        }
                    }
                }
                Log.d(TAG, "Hided buttons: " + stringBuilder);
            }
        });
    }

    /**
     * Makes the views of the recorded ranks visible again without clearing the record; the next
     * hideTabButtons call replaces it.
     */
    private void restoreTabButtons() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                StringBuilder stringBuilder = new StringBuilder();
                for (UiElement e : elements) {
                    for (int num : hidedButtonRanks) {
                        if (e.getRank() == num && null != e.getView()) {
                            e.getView().setVisibility(VISIBLE);
                            stringBuilder.append(num).append(",");
                        }
                    }
                }
                Log.d(TAG, "Restored buttons: " + stringBuilder);
            }
        });
    }

    /**
     * Dismisses the popups of PopupButton views among the visible elements, on the UI thread.
     */
    private void foldUiElements() {
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                for (UiElement e : visibleElements) {
                    View view = e.getView();
                    if (view instanceof PopupButton) {
                        ((PopupButton) view).dismissPopWindowImmediately();
                    }
                }
            }
        });
    }

    /**
     * Maps a switch code from initWideApertureButton to the mode a click switches to: 1 to
     * AperturePhotoMode, 2 to ApertureVideoMode, 3 to PhotoMode, 4 to VideoMode, 5 to
     * ApertureWhiteBlackMode, 6 to WhiteBlackMode. Any other value gives PhotoMode.
     */
    private String getTargetModeName(int aperturePhotoSwitchMode) {
        String targetName;
        switch (aperturePhotoSwitchMode) {
            case 1:
                targetName = "com.huawei.camera2.mode.aperturephoto.AperturePhotoMode";
                break;
            case 2:
                targetName = "com.huawei.camera2.mode.aperturevideo.ApertureVideoMode";
                break;
            case 3:
                targetName = "com.huawei.camera2.mode.photo.PhotoMode";
                break;
            case 4:
                targetName = "com.huawei.camera2.mode.video.VideoMode";
                break;
            case 5:
                targetName = "com.huawei.camera2.mode.aperturewhiteblack.ApertureWhiteBlackMode";
                break;
            case 6:
                targetName = "com.huawei.camera2.mode.whiteblack.WhiteBlackMode";
                break;
            default:
                targetName = "com.huawei.camera2.mode.photo.PhotoMode";
                break;
        }
        return targetName;
    }

    /**
     * Set in init and used by the aperture and beauty click handlers to show their toasts.
     */
    private TipsPlatformService tipService;
}
