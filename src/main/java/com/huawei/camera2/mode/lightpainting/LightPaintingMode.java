/*
 * Runs a light-painting camera mode on top of the slow-shutter base class. It sets the mode
 * attributes, a flash option on the tab bar, a full-screen sub-mode menu, a help screen and a
 * tap-to-lock focus indicator. The focus lock is kept in preferences as a distance and an "x,y"
 * point. It is restored on the first preview frame and whenever a slow-shutter capture starts or
 * fails. Flash controls show only for sub-mode byte 3 on a device with flash. During an exposure
 * the flash button either fires on tap or counts down and then fires. init must build the views
 * and the flash list before the option configuration. active and deactive register and unregister
 * the focus callback and the event bus.
 */
package com.huawei.camera2.mode.lightpainting;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.OptionConfigurationBuilder;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.event.CameraKeyEvent;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.executor.LowBatteryLowTempExecutor;
import com.huawei.camera2.modebase.CameraMoreLayout;
import com.huawei.camera2.modebase.SlowShutterMode;
import com.huawei.camera2.modebase.TimerTextView;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.sound.SoundUtil;
import com.huawei.camera2.ui.element.RotateImageView;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.LocalizeUtil;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.UIUtil;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2ex.CaptureRequestEx;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osgi.framework.BundleContext;

public class LightPaintingMode extends SlowShutterMode {

    private static final String TAG = "osgi NCAM_" + LightPaintingMode.class.getSimpleName();

    private OptionConfiguration flashModeConfiguration;
    /**
     * Filled by initFlash in the order off, manual, five, ten, fifteen; it is used both to build
     * the flash options and to map a stored option value back to a mode.
     */
    private List<LightPaintingFlashMode> supportedFlashModes;
    private FocusService focusService;
    /**
     * Toggled by each touch inside the lock indicator and reset to false when a user-initiated
     * focus starts.
     */
    private boolean isFocusLocked = false;
    /**
     * Last user focus point used for the lock indicator and lock persistence; null after
     * clearFocusLock or after a focus start with no point.
     */
    private Point currentPoint;
    private FocusLockIndicator focusLockIndicator;

    /**
     * Copied from forFocusOnly in onStart, so onFocused shows the unlock hint only for focus the
     * user requested.
     */
    private boolean isFoucsFromUser;
    private CameraMoreLayout manualButton;
    private RotateImageView manualbuttonImageView;
    private LightPaintingHelpComponent lightPaintingHelpComponent;
    private LightPaintingMenu lightPaintingMenu;
    /**
     * Sub-mode byte taken from the selected LightPaintingSupport; value 3 turns on the flash UI
     * and mirror parameters, and 2 is forced when the menu has no current item.
     */
    private byte currentLPMode;
    private LowBatteryLowTempExecutor lowBatteryLowTempExecutor;

    /**
     * Set on camera pause and cleared in active; together with enterBlackScreen it stops deactive
     * from wiping the focus lock.
     */
    private boolean isFromPause;
    private UserActionService.Callback userActionCallback;
    /**
     * Updated from the flash option value; it stays null if the stored value matches no supported
     * mode name.
     */
    private LightPaintingFlashMode currentFlashMode;
    private TimerImageView manualFlashButton;
    private TipsPlatformService tipService;

    /**
     * Registered in active and removed in deactive, so focus events only reach this mode while it
     * is active.
     */
    private FocusService.FocusStateCallback focusStateCallback = new FocusService.FocusStateCallback() {
        @Override
        public void onEnterMeteringSeparate(boolean entered) {
        }

        @Override
        public void onFocusModeChanged(FocusService.FocusMode focusMode) {
        }

        @Override
        public boolean onFocused(boolean forFocusOnly, boolean focusLocked) {
            if (isFoucsFromUser && !focusLocked) {
                focusLockIndicator.showUnlock(currentPoint);
            }
            return false;
        }

        @Override
        public void onManualFocusDistanceChanged(float distance) {
        }

        @Override
        public void onStart(Point point, boolean forFocusOnly) {
            isFoucsFromUser = forFocusOnly;
            if (null != focusLockIndicator && forFocusOnly) {
                isFocusLocked = false;
                if (null == point) {
                    currentPoint = null;
                    return;
                }
                clearFocusDistance();
                clearFocusPoint();
                currentPoint = point;
                focusLockIndicator.hideImmediately();
            }
        }

        @Override
        public void onUnLocked() {
            focusLockIndicator.hideImmediately();
        }
    };

    /**
     * Wraps the sub-mode menu for uiController.showFullScreenView; it asks to hide the main UI
     * areas, keeps the preview, is hidden on pause and returns false from onBackPressed.
     */
    private FullScreenView lightPaintingMenuProvider = new FullScreenView() {

        @Override
        public View getView() {
            return lightPaintingMenu;
        }

        @Override
        public List<MainUiAears> needHideAreas() {
            List<MainUiAears> areas = new ArrayList<>();
            areas.add(MainUiAears.MAIN_UI_AEARS);
            return areas;
        }

        @Override
        public boolean onBackPressed() {
            return false;
        }

        @Override
        public boolean canAcceptEvent() {
            return false;
        }

        @Override
        public void onVisibilityChanged(int visibility) {
        }

        @Override
        public boolean hasPreview() {
            return true;
        }

        @Override
        public boolean isHideOnPause() {
            return true;
        }

        @Override
        public boolean isNeedDisableFlash() {
            return false;
        }

    };

    /**
     * Wraps the help screen; unlike the menu provider it hides no areas, returns true from
     * onBackPressed and is not hidden on pause.
     */
    private FullScreenView lightHelpComponentProvider = new FullScreenView() {

        @Override
        public View getView() {
            return lightPaintingHelpComponent;
        }

        @Override
        public List<MainUiAears> needHideAreas() {
            List<MainUiAears> areas = new ArrayList<>();
            areas.add(MainUiAears.NONE);
            return areas;
        }

        @Override
        public boolean onBackPressed() {
            return true;
        }

        @Override
        public boolean canAcceptEvent() {
            return false;
        }

        @Override
        public void onVisibilityChanged(int visibility) {
        }

        @Override
        public boolean hasPreview() {
            return true;
        }

        @Override
        public boolean isHideOnPause() {
            return false;
        }

        @Override
        public boolean isNeedDisableFlash() {
            return false;
        }

    };

    /**
     * Fifteen frame drawables handed to the flash button through initDrIds before a timed
     * countdown starts.
     */
    private int[] lightPaintFlashButtonDrIds = new int[]{
            R.drawable.ic_camera_flash_auto1, R.drawable.ic_camera_flash_auto2, R.drawable.ic_camera_flash_auto3, R.drawable.ic_camera_flash_auto4, R.drawable.ic_camera_flash_auto5,
            R.drawable.ic_camera_flash_auto6, R.drawable.ic_camera_flash_auto7, R.drawable.ic_camera_flash_auto8, R.drawable.ic_camera_flash_auto9, R.drawable.ic_camera_flash_auto10,
            R.drawable.ic_camera_flash_auto11, R.drawable.ic_camera_flash_auto12, R.drawable.ic_camera_flash_auto13, R.drawable.ic_camera_flash_auto14, R.drawable.ic_camera_flash_auto15
    };
    /**
     * Set when the black screen is entered and cleared in active; it keeps the focus lock through
     * deactive like isFromPause.
     */
    private boolean enterBlackScreen = false;

    public LightPaintingMode(BundleContext bundleContext) {
        super(bundleContext);
    }

    /**
     * A stored distance of 0 is what refreshFocusLockedIndicator reads as "no lock", so this
     * clears the lock for later restores.
     */
    private void clearFocusDistance() {
        persistFocusDistance(0f);
    }

    /**
     * Fully drops a focus lock: it makes the service unlockable, unlocks it, and clears both
     * persisted values, the in-memory point and the inherited focusDistance. The service step is
     * skipped while focusService is null, but the other steps still run.
     */
    private void clearFocusLock() {
        if (focusService != null) {
            focusService.setUnlockable(true);
            focusService.unlockFocus(0);
        }
        clearFocusPoint();
        currentPoint = null;
        clearFocusDistance();
        focusDistance = 0f;
    }

    private void clearFocusPoint() {
        persistFocusPoint(null);
    }

    /**
     * Fires the flash once by setting the manual-flash parameter to 1 and sending a single preview
     * capture. It does nothing while the battery or temperature executor has flash disabled.
     * onTryAEEffected and resetParams set the parameter back to 0.
     */
    private void fireFlash() {
        if (lowBatteryLowTempExecutor.isFlashDisabled()) {
            return;
        }
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_MANUAL_FLASH_MODE, (byte) 1);
        mode.getPreviewFlow().capture(null);
    }

    /**
     * Linear search comparing each enum's toString with the stored value, e.g. "ten" returns the
     * ten-second item; it returns null when nothing matches.
     */
    private LightPaintingFlashMode getFlashModeByName(String flashModeName) {
        for (LightPaintingFlashMode item : supportedFlashModes) {
            if (item.getFlashMode().toString().equals(flashModeName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Looks up the drawable by name at run time, e.g. 10 seconds gives "ic_btn_flash_auto10";
     * getIdentifier returns 0 when no such resource exists.
     */
    private int getLightPaintFlashButtonDrIDFromtTime(int time) {
        return context.getResources().getIdentifier("ic_btn_flash_auto" + time, "drawable", context.getPackageName());
    }

    /**
     * Off and manual carry a countdown of -1; the timed modes carry their seconds, which also fill
     * the placeholder in their localized label.
     */
    private void initFlash() {
        supportedFlashModes = new ArrayList<>();
        supportedFlashModes.add(new LightPaintingFlashMode(LightPaintingFlashMode.FlashMode.off, pluginContext.getDrawable(R.drawable.btn_light_paint_flash_off_dr),
                pluginContext.getString(R.string.lp_pop_item_off), -1));
        supportedFlashModes.add(new LightPaintingFlashMode(LightPaintingFlashMode.FlashMode.manual, pluginContext.getDrawable(R.drawable.btn_light_paint_flash_on_manual_dr),
                pluginContext.getString(R.string.lp_pop_item_manual), -1));

        supportedFlashModes.add(new LightPaintingFlashMode(LightPaintingFlashMode.FlashMode.five, pluginContext.getDrawable(R.drawable.btn_light_paint_flash_on_5_dr),
                LocalizeUtil.getLocalizeString(pluginContext.getString(R.string.lp_pop_item_five), new Object[]{5}), 5));
        supportedFlashModes.add(new LightPaintingFlashMode(LightPaintingFlashMode.FlashMode.ten, pluginContext.getDrawable(R.drawable.btn_light_paint_flash_on_10_dr),
                LocalizeUtil.getLocalizeString(pluginContext.getString(R.string.lp_pop_item_ten), new Object[]{10}), 10));
        supportedFlashModes.add(new LightPaintingFlashMode(LightPaintingFlashMode.FlashMode.fifteen, pluginContext.getDrawable(R.drawable.btn_light_paint_flash_on_15_dr),
                LocalizeUtil.getLocalizeString(pluginContext.getString(R.string.lp_pop_item_fifteen), new Object[]{15}), 15));
    }

    /**
     * Called at exposure start to set the in-capture flash button. Outside sub-mode 3 it is
     * hidden. With no current flash mode it is left unchanged. With flash disabled by the executor
     * it shows the off icon, disabled and without a listener. Otherwise off shows a disabled icon,
     * manual waits for a tap, and a timed mode starts its countdown.
     */
    private void initManualFlashButton() {
        if (!isCurrentModeLight()) {
            manualFlashButton.setVisibility(View.GONE);
            return;
        }
        if (currentFlashMode == null) {
            return;
        }
        if (lowBatteryLowTempExecutor.isFlashDisabled()) {
            manualFlashButton.setImageResource(R.drawable.btn_light_paint_flash_off_dr);
            manualFlashButton.setEnabled(false);
            manualFlashButton.setListener(null);
            return;
        }
        manualFlashButton.setEnabled(true);
        if (currentFlashMode.getFlashMode().equals(LightPaintingFlashMode.FlashMode.off)) {
            manualFlashButton.setImageResource(R.drawable.btn_light_paint_flash_off_dr);
            manualFlashButton.setEnabled(false);
        } else if (currentFlashMode.getFlashMode().equals(LightPaintingFlashMode.FlashMode.manual)) {
            manualFlashButton.setImageResource(R.drawable.btn_light_paint_flash_on_manual_dr);
        } else {
            // Timed path, e.g. fifteen: countDownTime is 15, the button starts on the 15-second
            // icon, animates through the fifteen frames and fires the flash when the timer stops.
            final int countDownTime = currentFlashMode.getCountDownTime();
            int drId = getLightPaintFlashButtonDrIDFromtTime(countDownTime);
            manualFlashButton.setImageResource(drId);
            manualFlashButton.initDrIds(lightPaintFlashButtonDrIds);
            manualFlashButton.setListener(new TimerImageView.TimerStatusListener() {
                @Override
                public void onCancel() {
                    // A cancelled countdown, as on exposure end, hides the button without firing.
                    setLightPaintFlashButtonVisibility(View.GONE);
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onStop() {
                    // Hides the button before firing so it is not shown after the single flash.
                    setLightPaintFlashButtonVisibility(View.GONE);
                    fireFlash();
                }

                @Override
                public void onTime(int time) {
                    // The first tick equals the full countdown in seconds and plays no sound.
                    if (time == countDownTime) {
                        return;
                    }
                    // Sounds play on a separate thread because the loop sleeps between beeps.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // From 2 seconds down, three beeps spaced 1000/3 = 333 ms apart;
                            // earlier ticks get one beep. No sleep follows the last beep.
                            int count = playSoundCount(time);
                            if (count > 0) {
                                for (int index = 0; index < count; ++index) {
                                    SoundUtil.playNormalSound(context, 0);
                                    try {
                                        if (count > 1 && index < (count - 1)) {
                                            Thread.sleep(1000 / count);
                                        }
                                    } catch (Exception e) {
                                        // An interrupted sleep ends the remaining beeps for this
                                        // tick.
                                        return;
                                    }
                                }
                            }
                        }

                        private int playSoundCount(int countInSec) {
                            if (countInSec <= 2) {
                                return 3;
                            }
                            return 1;
                        }
                    }).start();
                }
            });
            // The timer takes milliseconds, e.g. ten seconds becomes 10000.
            manualFlashButton.countDown(countDownTime * 1000L);
        }
        // Reached on every enabled path, including off, where the button is shown but disabled.
        setLightPaintFlashButtonVisibility(View.VISIBLE);
    }

    /**
     * Builds the tab-bar popup flash option. It is persisted under "persist_on_awhile", defaults
     * to off, and has one entry per supported mode keyed by the enum name. It must run after
     * initFlash, because supportedFlashModes is still null before that and the option loop would
     * throw.
     */
    private OptionConfiguration initOptionConfiguration() {
        OptionConfigurationBuilder builder = OptionConfigurationBuilder.builder()
                .persistType("persist_on_awhile")
                .name("light_painting_flash_extension")
                .supportedCamera(attributes.supportedCamera)
                .supportedEntryType(attributes.supportedEntryType)
                .menuConfigurationService(menuConfigurationService)
                .preferences(preferences)
                .rank(5)
                .defaultValue(LightPaintingFlashMode.FlashMode.off.toString());
        builder.optionChangeListener(new MenuConfiguration.ValueChangedListener() {
            @Override
            public void onValueChanged(String value) {
                // Each option change re-resolves currentFlashMode; initManualFlashButton then
                // reads it at the next exposure start.
                Log.d(TAG, "onOptionChanged " + value);
                currentFlashMode = getFlashModeByName(value);
            }
        });
        for (LightPaintingFlashMode item : supportedFlashModes) {
            builder.option(item.getFlashMode().toString(), item.getFlashMode().toString(), item.getIcon(), item.getDesc());
        }

        return builder.popupButtonGroup(Location.TAB_BAR);

    }

    /**
     * Inflates the capture-time overlay and fills the inherited shutter fields, the timer text,
     * the capture drawable and the flash button.
     */
    private void initShutter() {
        shuttingViewLayout = (RelativeLayout) pluginContext.inflateLayout(R.layout.light_painting_shutting_view, null);
        textView = (TextView) shuttingViewLayout.findViewById(R.id.lightpainting_shooting);
        Util.setLKTypeFace(context, textView);
        shuttingTimerLayout = (RelativeLayout) shuttingViewLayout.findViewById(R.id.shutting_timer_layout);
        timeIndicator = (TimerTextView) shuttingViewLayout.findViewById(R.id.shutting_timer_text_view);
        longExposureShutter = (ImageView) shuttingViewLayout.findViewById(R.id.light_painting_shutter);
        manualFlashButton = (TimerImageView) shuttingViewLayout.findViewById(R.id.light_painting_capturing_flash_button);
        slowShutterCaptureDrawableElement = new LightPaintingCaptureDrawableElement(context);
        longExposureShutter.setImageDrawable((Drawable) slowShutterCaptureDrawableElement);
        // On tablets, bottom margins of the shutter parent and the timer are chosen by
        // reparamsMarginOfDPI from three dimension sizes; -1 is passed for the other margins.
        if (AppUtil.isTabletProduct()) {
            UIUtil.reparamsMarginForRelativeLayout((FrameLayout) shuttingViewLayout.findViewById(R.id.light_painting_shutting_parent), -1,
                    -1, -1, UIUtil.reparamsMarginOfDPI(
                                    AppUtil.getDimensionPixelSize(R.dimen.shutting_parent_margin_bottom_big),
                                    AppUtil.getDimensionPixelSize(R.dimen.shutting_parent_margin_bottom),
                                    AppUtil.getDimensionPixelSize(R.dimen.shutting_parent_margin_bottom_small)));
            UIUtil.reparamsMarginForRelativeLayout(shuttingTimerLayout, -1, -1, -1, UIUtil.reparamsMarginOfDPI(
                    AppUtil.getDimensionPixelSize(R.dimen.shutting_timer_margin_bottom_big), AppUtil.getDimensionPixelSize(R.dimen.shutting_timer_margin_bottom),
                    AppUtil.getDimensionPixelSize(R.dimen.shutting_timer_margin_bottom_small)));
        }
        manualFlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps fire only in manual mode; timed modes fire from the countdown listener
                // instead.
                if (LightPaintingFlashMode.FlashMode.manual.equals(currentFlashMode.getFlashMode())) {
                    fireFlash();
                    manualFlashButton.setImageResource(R.drawable.ic_camera_flash_movement_pressed);
                }
            }
        });

        // Tapping the shutter image during capture stops the capture drawable, as a shutter key
        // press does in onShutterEvent.
        longExposureShutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slowShutterCaptureDrawableElement.stop();
            }
        });
    }

    /**
     * Creates every view the mode needs; init calls it after userActionCallback is set, so the
     * help component receives the callback.
     */
    private void initView() {
        initShutter();

        manualButton = new CameraMoreLayout(context);
        RelativeLayout.LayoutParams relativeLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayoutParam.bottomMargin = AppUtil.getDimensionPixelSize(R.dimen.camera_more_button_marginbottom);
        manualButton.setLayoutParams(relativeLayoutParam);
        manualbuttonImageView = new RotateImageView(context);
        manualbuttonImageView.setImageDrawable(context.getDrawable(R.drawable.ic_camera_more_dr));
        RelativeLayout.LayoutParams moreParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        moreParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        moreParams.setMarginEnd(context.getResources().getDimensionPixelSize(R.dimen.camera_more_button_marginend));
        manualbuttonImageView.setLayoutParams(moreParams);
        manualButton.addView(manualbuttonImageView);
        manualButton.show();
        // The more button opens the sub-mode menu full screen and reports the action when a
        // callback exists.
        manualbuttonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiController.showFullScreenView(lightPaintingMenuProvider);
                if (userActionCallback != null) {
                    userActionCallback.onAction(UserActionService.UserAction.ACTION_CAMERA_MORE, "lightPainting");
                }
            }
        });

        lightPaintingMenu = new LightPaintingMenu(pluginContext, preferences, attributes.supportedEntryType);
        lightPaintingMenu.setMenuItemClickCallback(new LightPaintingMenu.MenuItemClickCallback() {
            @Override
            public void onMenuItemClick(LightPaintingSupport paintingSupport) {
                uiController.hideFullScreenView();
                // A sub-mode change applies the new tag, drops any focus lock and may show the
                // help screen. Re-selecting the current sub-mode only closes the menu.
                if (currentLPMode != paintingSupport.getLightPaintingMode()) {
                    currentLPMode = paintingSupport.getLightPaintingMode();
                    setLightPaintingModeTag(paintingSupport);
                    clearFocusLock();
                    focusLockIndicator.hideImmediately();
                    showLightHelp();
                }
            }
        });
        lightPaintingHelpComponent = new LightPaintingHelpComponent(pluginContext, uiController, preferences, attributes.supportedEntryType, userActionCallback);
        focusLockIndicator = new FocusLockIndicator(pluginContext);
        focusLockIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a down event inside the indicator's bounds toggles the lock and is
                // consumed; any other touch returns false so it is not handled here.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    final int x = (int) event.getX();
                    final int y = (int) event.getY();
                    if (focusLockIndicator.touchInBounds(x, y)) {
                        // Locking pins the service to the current focusDistance at currentPoint
                        // and marks it not unlockable. Both values are persisted so a later
                        // refresh can restore the lock.
                        if (!isFocusLocked) {
                            focusLockIndicator.showLock(currentPoint);
                            focusService.setUnlockable(false);
                            focusService.setFocusDistance(focusDistance);
                            focusService.showIndicatorAt(currentPoint, false);
                            persistFocusDistance(focusDistance);
                            persistFocusPoint(currentPoint);
                        } else {
                            // Unlocking clears the persisted values and hands focus back through
                            // unlockFocusAsTaf with 3000.
                            focusLockIndicator.showUnlock(currentPoint);
                            clearFocusDistance();
                            clearFocusPoint();
                            focusService.setUnlockable(true);
                            focusService.unlockFocusAsTaf(3000);
                            focusService.showIndicatorAt(currentPoint, true);
                        }
                        isFocusLocked = !isFocusLocked;
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Sub-mode byte 3 is the only value for which the flash option, flash button, help screen and
     * mirror parameters apply.
     */
    private boolean isCurrentModeLight() {
        if (currentLPMode == 3) {
            return true;

        }
        return false;
    }

    /**
     * Assumes a flash when characteristics are missing; otherwise uses the unboxed
     * FLASH_INFO_AVAILABLE value.
     */
    private boolean isHaveFlashLight() {
        boolean haveFlashLight = true;
        if (null != cameraCharacteristics) {
            haveFlashLight = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        }
        return haveFlashLight;
    }

    /**
     * Stored as a string under "focus_distance" in the "persist_on_awhile" scope for this mode's
     * entry type; readFocusDistance reads it back with the same arguments.
     */
    private void persistFocusDistance(float distance) {
        PreferencesUtil.writeString(preferences, "persist_on_awhile", "focus_distance",
                2, attributes.supportedEntryType, String.valueOf(distance));
    }

    /**
     * Stored as "x,y", e.g. (540, 960) becomes "540,960"; null is stored as "0,0", which reads
     * back as the no-lock point.
     */
    private void persistFocusPoint(Point point) {
        StringBuilder pointString = new StringBuilder();
        if (point != null) {
            pointString.append(point.x);
            pointString.append(",");
            pointString.append(point.y);
        } else {
            pointString.append("0,0");
        }
        PreferencesUtil.writeString(preferences, "persist_on_awhile", "focus_point",
                2, attributes.supportedEntryType, pointString.toString());
    }

    /**
     * Defaults to "0", meaning no lock; a non-numeric stored value makes parseFloat throw
     * NumberFormatException.
     */
    private float readFocusDistance() {
        return Float.parseFloat(PreferencesUtil.readString(preferences, "persist_on_awhile",
                "focus_distance", 2, attributes.supportedEntryType, "0"));
    }

    /**
     * Parses "x,y", e.g. "540,960" becomes Point(540, 960). Any other number of parts gives (0,
     * 0), and non-integer parts throw NumberFormatException.
     */
    private Point readFocusPoint() {
        Point point = null;
        String pointString = PreferencesUtil.readString(preferences, "persist_on_awhile",
                "focus_point", 2, attributes.supportedEntryType, "0,0");
        if (pointString != null) {
            String[] items = pointString.split(",");
            if (items.length == 2) {
                point = new Point(Integer.parseInt(items[0]), Integer.parseInt(items[1]));
            }
        }
        if (point == null) {
            point = new Point(0, 0);
        }
        return point;
    }

    /**
     * On the UI thread it first syncs currentLPMode with the menu. With no current item it selects
     * the default, forces byte 2, applies its tag and opens the menu. It then restores a persisted
     * lock only if the distance and both coordinates are nonzero. For example, distance 0.5 at (0,
     * 300) is not restored because x is 0.
     */
    private void refreshFocusLockedIndicator() {
        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
            @Override
            public void run() {
                LightPaintingMenuItem item = lightPaintingMenu.getCurrentItem();
                if (item == null) {
                    lightPaintingMenu.setDefaultMode();
                    currentLPMode = 2;
                    item = lightPaintingMenu.getCurrentItem();
                    if (item != null) {
                        setLightPaintingModeTag(item.getSupport());
                    }
                    uiController.showFullScreenView(lightPaintingMenuProvider);
                } else {
                    currentLPMode = item.getSupport().getLightPaintingMode();
                    setLightPaintingModeTag(item.getSupport());
                }
                float focusDistance = readFocusDistance();
                Point isFocusPoint = readFocusPoint();
                if (focusDistance != 0 && isFocusPoint.x != 0 && isFocusPoint.y != 0) {
                    if (null != focusService) {
                        focusService.setUnlockable(false);
                        focusService.setFocusDistance(focusDistance);
                        focusService.showIndicatorAt(isFocusPoint, false);
                    }
                    currentPoint = isFocusPoint;
                    focusLockIndicator.showLock(currentPoint);
                }
            }
        });

    }

    /**
     * Posts the change to the UI thread so the timer listener and other callbacks can call it.
     */
    private void setLightPaintFlashButtonVisibility(final int visibility) {
        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {

            @Override
            public void run() {
                manualFlashButton.setVisibility(visibility);
            }
        });

    }

    /**
     * Shows the flash option and button only for sub-mode 3 on a camera with flash. It writes the
     * sub-mode byte to both the capture and preview flows, then sends a preview capture to apply
     * it, and shows the sub-mode title as a bottom tip. It needs flashModeConfiguration and
     * tipService, which init sets.
     */
    private void setLightPaintingModeTag(LightPaintingSupport lightPaintingSupport) {
        if (isCurrentModeLight() && isHaveFlashLight()) {
            flashModeConfiguration.setVisible(true);
            setLightPaintFlashButtonVisibility(View.VISIBLE);
        } else {
            flashModeConfiguration.setVisible(false);
            setLightPaintFlashButtonVisibility(View.GONE);
        }
        flashModeConfiguration.update();
        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_LIGHT_PAINTING_MODE, lightPaintingSupport.getLightPaintingMode());
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_LIGHT_PAINTING_MODE, lightPaintingSupport.getLightPaintingMode());
        mode.getPreviewFlow().capture(null);
        tipService.showBottomTextTip(lightPaintingSupport.getTitle());
    }

    private void showLightHelp() {
        // Returns early when the camera reports no flash; with missing characteristics it
        // continues.
        if ((null != cameraCharacteristics) && !cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
            Log.d(TAG, "have not flashlight.");
            return;
        }
        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
            @Override
            public void run() {
                // The help screen appears once per sub-mode-3 entry until the help component
                // reports it has been read; each display is reported as a user action.
                if (!isCurrentModeLight() || lightPaintingHelpComponent.isRead()) {
                    return;
                }
                uiController.showFullScreenView(lightHelpComponentProvider);
                userActionCallback.onAction(UserActionService.UserAction.ACTION_LIGHTING_PAINTING_HELP_DIALOG, UserActionService.DialogAction.SHOW);
            }
        });

    }

    /**
     * Re-reads the persisted flash value so currentFlashMode matches it before the first exposure,
     * and clears the pause and black-screen flags for this session.
     */
    @Override
    public void active() {
        super.active();
        if (null != focusService) {
            focusService.addStateCallback(focusStateCallback);
        }
        isFromPause = false;
        enterBlackScreen = false;
        flashModeConfiguration.refreshValue();
        currentFlashMode = getFlashModeByName(flashModeConfiguration.getValue());
        lowBatteryLowTempExecutor.onAttach(mode);
        bus.register(this);
    }

    @Override
    public void deactive() {
        if (focusService != null) {
            focusService.removeStateCallback(focusStateCallback);
        }
        lowBatteryLowTempExecutor.onDetach();
        // The flags are checked before anything resets them, so a pause or black screen keeps the
        // lock for the next refresh; any other exit clears it.
        if (!isFromPause && !enterBlackScreen) {
            clearFocusLock();
        }

        focusLockIndicator.hideImmediately();
        bus.unregister(this);
        tipService.hideBottomTextTip();
        // The base deactive runs last, after this mode has detached its callbacks.
        super.deactive();
    }

    @Override
    public Configuration getConfiguration() {
        // Adds this mode's attributes and the flash option to the base configuration.
        Configuration configuration = super.getConfiguration();
        configuration.add(attributes);
        configuration.add(flashModeConfiguration);
        return configuration;
    }

    @Override
    public List<UiElement> getUiElements() {
        // Puts the more button on the effect bar and the lock indicator over the preview.
        return Arrays.asList(
                new UiElementImpl(10, Location.EFFECT_BAR, manualButton, null, null),
                new UiElementImpl(0, Location.PREVIEW_AREA, focusLockIndicator, null, null)
        );
    }

    @Override
    public void init(CameraEnvironment environment, PluginManagerController controller) {
        super.init(environment, controller);
        // Services are fetched before initView, because the help component is built with
        // userActionCallback.
        userActionCallback = (UserActionService.Callback) platformService.getService(UserActionService.class);
        tipService = platformService.getService(TipsPlatformService.class);
        focusService = platformService.getService(FocusService.class);

        attributes.modeName = LightPaintingMode.class.getName();
        attributes.modeType = ModeType.SINGLE_CAPTURE;
        attributes.supportedEntryType = 48;
        attributes.supportedCamera = 2;
        attributes.modeTitle = pluginContext.getString(R.string.GridList_Preview_Slow_Shutter);
        attributes.modeDesc = pluginContext.getString(R.string.mode_desc_light_painting);
        attributes.shutterButtonPreviewDescription = pluginContext.getString(R.string.click_to_capture);
        attributes.modeIcon = pluginContext.getDrawable(R.drawable.ic_camera_modes_lightpainting);
        attributes.frontRank = AppUtil.getInteger(R.integer.front_light_painting_rank);
        attributes.backRank = AppUtil.getInteger(R.integer.back_light_painting_rank);
        attributes.backToModeName = getBackToModeName();
        attributes.modeTitleId = R.string.GridList_Preview_Slow_Shutter;
        attributes.modeIconId = R.drawable.ic_camera_modes_lightpainting;

        // Order matters: views first, then the flash list, then the option built from that list.
        // The option stays hidden until setLightPaintingModeTag shows it for sub-mode 3.
        this.initView();
        this.initFlash();
        flashModeConfiguration = this.initOptionConfiguration();
        flashModeConfiguration.setVisible(false);

        lowBatteryLowTempExecutor = new LowBatteryLowTempExecutor(context, platformService, new LowBatteryLowTempExecutor.FlashExecutor() {
            @Override
            public void disableFlash() {
                if (null != flashModeConfiguration) {
                    flashModeConfiguration.setEnable(false, true);
                    flashModeConfiguration.setValue(LightPaintingFlashMode.FlashMode.off.toString(), false);
                    flashModeConfiguration.update();
                }
            }

            @Override
            public void enableFlash() {
                // Re-enabling restores the option to the last currentFlashMode, and does nothing
                // while that is null.
                if (null != flashModeConfiguration && null != currentFlashMode) {
                    flashModeConfiguration.setEnable(true, false);
                    flashModeConfiguration.setValue(currentFlashMode.getFlashMode().toString(), false);
                    flashModeConfiguration.update();
                }
            }
        });
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics characteristics) {
        // Availability comes only from the custom configuration; the passed characteristics are
        // ignored.
        return CustomConfigurationUtil.isSupportedLightPainting();
    }

    @Override
    protected void onCameraPause() {
        super.onCameraPause();
        // Marks a pause so the following deactive keeps the focus lock.
        isFromPause = true;
    }

    @Override
    protected void onEnterBlackScreen() {
        super.onEnterBlackScreen();
        // Marks the black screen so the following deactive keeps the focus lock.
        enterBlackScreen = true;
    }

    @Override
    protected void onExposureBegin() {
        super.onExposureBegin();
        // The flash button is set after the base begins the exposure, using the flash mode current
        // at that moment.
        initManualFlashButton();
    }

    @Override
    protected void onExposureEnd() {
        // The countdown is cancelled before the base ends the exposure, so a timed flash cannot
        // fire after exposure ends.
        manualFlashButton.cancel();
        super.onExposureEnd();
    }

    @Override
    protected void onFirstPreviewFrame() {
        super.onFirstPreviewFrame();
        // The first preview frame restores the sub-mode and any persisted focus lock, then may
        // show the help screen.
        refreshFocusLockedIndicator();
        showLightHelp();
    }

    @Override
    protected void onFocusDistanceGet(Float distance) {
        // Keeps the latest reported distance in the inherited field that a lock touch pins and
        // persists.
        focusDistance = distance;
    }

    @Subscribe
    public void onFocusEvent(CameraKeyEvent.FocusEvent event) {
        // A focus key event drops any lock and hides the indicator.
        clearFocusLock();
        focusLockIndicator.hideImmediately();
    }

    @Subscribe
    @Override
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged orientationChanged) {
        // Null events and orientation -1 are ignored before the base sees them.
        if (null == orientationChanged || orientationChanged.orientationChanged == -1) {
            return;
        }
        super.onOrientationChanged(orientationChanged);
        // Without rotation support only the base handles the change; otherwise the executor, menu
        // and help screen rotate too, each only when already built.
        if (!CustomConfigurationUtil.isSupportRotation()) {
            return;
        }

        if (null != lowBatteryLowTempExecutor) {
            lowBatteryLowTempExecutor.setOrientation(orientationChanged.orientationChanged, true);
        }
        if (null != lightPaintingMenu) {
            lightPaintingMenu.setOrientation(orientationChanged.orientationChanged, true);
        }

        if (null != lightPaintingHelpComponent) {
            lightPaintingHelpComponent.setOrientation(orientationChanged.orientationChanged, true);
        }
    }

    @Subscribe
    public void onShutterEvent(CameraKeyEvent.ShutterEvent event) {
        // Voice-triggered shutter events are ignored here.
        if ("voiceRecognition".equals(event.trigger) ||
                "voiceLevel".equals(event.trigger)) {
            return;
        }
        // A state-0 shutter event stops the capture drawable once; hasCaptureDrawableStoped
        // prevents a second stop.
        if (event.state == 0 && null != slowShutterCaptureDrawableElement && !hasCaptureDrawableStoped) {
            slowShutterCaptureDrawableElement.stop();
        }
    }

    @Override
    protected void onSlowShutterCaptureFailed() {
        // A failed capture re-syncs the sub-mode and restores the persisted lock indicator.
        refreshFocusLockedIndicator();
    }

    @Override
    protected void onSlowShutterCaptureStarted() {
        // A started capture re-syncs the sub-mode and persisted lock, as a failed capture does.
        refreshFocusLockedIndicator();
    }

    @Override
    protected void onTryAEEffected() {
        // The manual-flash parameter is set to 0 so the flash fires only from fireFlash. Sub-mode
        // 3 also sets the mirror parameter to 1 on both flows before the base runs.
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_MANUAL_FLASH_MODE, (byte) 0);
        if (isCurrentModeLight()) {
            mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_CAPTURE_MIRROR, (byte) 1);
            mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_CAPTURE_MIRROR, (byte) 1);
        }
        super.onTryAEEffected();
    }

    @Override
    protected void onTryAEOn() {
        super.onTryAEOn();
        // Both the service indicator and the lock indicator are hidden while the AE try is on.
        focusService.hideIndicator();
        focusLockIndicator.hideImmediately();
    }

    @Override
    protected void resetParams() {
        // Resets the manual-flash parameter and, in sub-mode 3, the mirror parameter on both flows
        // back to 0 before the base reset.
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_MANUAL_FLASH_MODE, (byte) 0);
        if (isCurrentModeLight()) {
            mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_CAPTURE_MIRROR, (byte) 0);
            mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_CAPTURE_MIRROR, (byte) 0);
        }
        super.resetParams();
    }
}
