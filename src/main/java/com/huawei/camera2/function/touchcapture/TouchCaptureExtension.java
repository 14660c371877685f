/*
 * Adds a settings-menu toggle that, when on, makes a touch on the preview take a photo. On attach,
 * normal variants pick a trigger path based on the autofocus check made when the camera opened.
 * Without both continuous-picture and auto AF, single taps on the preview go through a
 * GestureDetector. With both, a user-started focus in the FocusService fires the shot instead.
 * Either path posts shutter events on the bus while the shared enable flag is set. Turning target
 * tracking on switches the toggle off. init must run before attach, which reads the option value.
 */
package com.huawei.camera2.function.touchcapture;

import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.ConfigurationBuilder;
import com.huawei.camera2.api.internal.OptionConfigurationBuilder;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.event.CameraKeyEvent;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.constant.UiRankConstant;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * The touch capture feature related extension. The touch capture means touching screen will trigger a shot.
 */
public abstract class TouchCaptureExtension extends FunctionBase {
    private static final String TAG = "osgi NCAM_" + TouchCaptureExtension.class.getSimpleName();

    /**
     * Mirrors whether the toggle is on. Both trigger paths and both listeners read or write it.
     */
    private boolean mIsTouchCaptureEnable = false;
    /**
     * Recomputed on each camera open. Holds false until then.
     */
    private boolean mIsAutoFocusSupported = false;

    /**
     * Non-null only from an attach that took the tap path until the next detach.
     */
    private GestureDetector gestureDetector = null;
    /**
     * Fetched only in the autofocus path, so it stays null if attach always took the tap path.
     */
    private FocusService focusService;

    public TouchCaptureExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    @Override
    public void init(CameraEnvironment cameraEnvironment) {
        super.init(cameraEnvironment);
        // Stores the toggle so that attach, detach and conflictListener can read and change its
        // value. These all dereference it, so init has to come first.
        this.optionConfiguration = initOptionConfiguration();
    }

    /**
     * configuration
     */
    @Override
    public Configuration getConfiguration() {
        // Conflict variants build their configuration from functionConfiguration alone, so the
        // toggle built in init is not part of what is returned here.
        if (isForConflict()) {
            return ConfigurationBuilder.of(new ConfigurationItem[]{functionConfiguration});
        } else {
            return super.getConfiguration();
        }
    }

    /**
     * Receives opened notification from CAMERA.
     * @param characteristics the informations about the new camera's characteristics
     */
    @Override
    public void onCameraOpened(SilentCameraCharacteristics characteristics) {
        super.onCameraOpened(characteristics);
        // attach reads this flag later to choose between the tap path and the focus path, so the
        // camera must be opened before attach for the choice to match it.
        mIsAutoFocusSupported = isCameraAutoFocusSupported(characteristics);
        Log.d(TAG, "onCameraOpened autoFocus supported = " + mIsAutoFocusSupported);
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        if (!isForConflict()) {
            // The flag is seeded from the stored value here because the change listener only fires
            // on later changes.
            mIsTouchCaptureEnable = ("on".equals(optionConfiguration.getValue()));
            Log.d(TAG, "attach: autoFocus supported = " + mIsAutoFocusSupported);

            // Without both AF modes, each tap is routed through the gesture detector. Otherwise
            // the shot is tied to focus-start callbacks.
            if (!mIsAutoFocusSupported) {
                gestureDetector = new GestureDetector(this.context, gestureListener);
                uiController.addPreviewTouchListener(touchListener);
            } else {
                focusService = platformService.getService(FocusService.class);
                focusService.addStateCallback(onFocusStateChangedListener);
            }
        }

        // Every variant, conflict ones included, registers this listener, so turning target
        // tracking on always turns the toggle off.
        if (menuConfigurationService != null) {
            menuConfigurationService.addMenuConfigurationListener(conflictListener, "target_tracking_extension_photo");
        }
    }

    @Override
    public void detach() {
        if (!isForConflict()) {
            // The touch listener is removed even if attach took the focus path. The focus callback
            // is removed only if the focus service was fetched.
            uiController.removePreviewTouchListener(touchListener);
            gestureDetector = null;
            if (focusService != null) {
                focusService.removeStateCallback(onFocusStateChangedListener);
            }
        }
        if (menuConfigurationService != null) {
            menuConfigurationService.removeMenuConfigurationListener(conflictListener, "target_tracking_extension_photo");
        }
        super.detach();
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        OptionConfigurationBuilder builder = getBaseOptionConfigurationBuilder()
                .rank(UiRankConstant.SettingsMenu.TOUCH_CAPTURE.ordinal())
                .icon(this.pluginContext.getDrawable(R.drawable.ic_camera_setting_touch))
                .title(this.pluginContext.getString(R.string.touch_to_capture_title));
        // The default comes from getDefaultSetting. The listener keeps the enable flag in step
        // with later toggle changes.
        return builder.defaultValue(getDefaultSetting(this.functionConfiguration.supportedCamera == 1))
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                    @Override
                    public void onValueChanged(String value) {
                        Log.d(TAG, "Touch Capture setting changed to " + value);
                        setTouchCaptureEnable("on".equals(value));
                    }
                })
                .toggle(Location.SETTINGS_MENU);
    }

    /**
     * Trace: a custom value of "on" with isFront true gives "on". Any other non-empty value with
     * isFront true gives "off". An empty value, or isFront false, falls back to "on" when
     * supportedCamera is 1 and "off" otherwise.
     */
    private String getDefaultSetting(boolean isFront) {
        String setting = CustomConfigurationUtil.getFrontTouchSnapshotEnabledDefault();
        if (!setting.isEmpty() && isFront) {
            return "on".equals(setting) ? "on" : "off";
        }
        return (this.functionConfiguration.supportedCamera == 1) ? "on" : "off";
    }

    /**
     * A null characteristics object counts as no autofocus. Otherwise both CONTINUOUS_PICTURE and
     * AUTO must be among the available AF modes. The int array is copied into a list only so
     * contains can be used.
     */
    private boolean isCameraAutoFocusSupported(SilentCameraCharacteristics characteristics) {
        if (characteristics == null) {
            return false;
        }
        int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        List<Integer> afModeList = new ArrayList<>();
        for (int mode : afModes) {
            afModeList.add(mode);
        }
        return afModeList.contains(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) && afModeList.contains(CameraMetadata.CONTROL_AF_MODE_AUTO);
    }

    /**
     * The shot fires at focus start, without waiting for the focus result. onFocused then uses the
     * isFromUser value stored by onStart rather than its own parameter.
     */
    private FocusService.FocusStateCallback onFocusStateChangedListener = new FocusService.FocusStateCallback() {
        private boolean isFromUser;

        @Override
        public void onStart(Point point, boolean isFromUser) {
            this.isFromUser = isFromUser;
            if (isFromUser && mIsTouchCaptureEnable) {
                postShutterEvent();
            }
        }

        @Override
        public boolean onFocused(boolean result, boolean isFromUser) {
            // Returns true at most once per user-started focus, and only while enabled. Clearing
            // the stored flag makes later results return false until the next user start.
            if (this.isFromUser && mIsTouchCaptureEnable) {
                this.isFromUser = false;
                return true;
            }
            return false;
        }

        @Override
        public void onUnLocked() {
        }

        @Override
        public void onEnterMeteringSeparate(boolean isActive) {
        }

        @Override
        public void onManualFocusDistanceChanged(float distance) {
        }

        @Override
        public void onFocusModeChanged(FocusService.FocusMode focusMode) {
        }
    };

    private MenuConfigurationService.MenuConfigurationListener conflictListener = new MenuConfigurationService.MenuConfigurationListener() {
        @Override
        public void onConfigurationChanged(int location, String key, String value) {
            // Reacts only when target tracking is switched on. If the toggle is already off,
            // nothing changes.
            if ("target_tracking_extension_photo".equals(key) && "on".equals(value)) {
                if ("on".equals(optionConfiguration.getValue())) {
                    optionConfiguration.setValue("off", true);
                    optionConfiguration.update();
                    // The flag is cleared directly as well as the toggle, so triggers stop even if
                    // setValue does not reach the change listener.
                    setTouchCaptureEnable(false);
                }
            }
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // On a wide-screen tablet, touches whose view is a RelativeLayout are ignored. All
            // other touches go to the gesture detector, which exists because this listener is only
            // added in the tap path.
            boolean ignoreEvent = AppUtil.isTabletProduct() && AppUtil.isWideScreenTablet() && v instanceof RelativeLayout;
            return !ignoreEvent && gestureDetector.onTouchEvent(event);
        }
    };

    public abstract boolean isForConflict();

    private void setTouchCaptureEnable(boolean enable) {
        this.mIsTouchCaptureEnable = enable;
    }

    /**
     * Posts two ShutterEvents in order, with 0 and then 1 as the first argument, both tagged
     * "touch". Both trigger paths share this method.
     */
    private void postShutterEvent() {
        bus.post(new CameraKeyEvent.ShutterEvent(0, "touch"));
        bus.post(new CameraKeyEvent.ShutterEvent(1, "touch"));
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            Log.d(TAG, "onSingleTapUp  event=" + event);
            // The tap is consumed only while enabled. When disabled it returns false, reporting
            // the tap as unhandled.
            if (mIsTouchCaptureEnable) {
                postShutterEvent();
                return true;
            } else {
                return false;
            }
        }
    };
}
