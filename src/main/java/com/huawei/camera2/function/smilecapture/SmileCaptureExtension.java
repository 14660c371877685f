/*
 * Turns a detected smiling face into a photo capture when the user has switched the smile capture
 * option on. init fetches the focus, smile face and lifecycle services and builds the settings
 * toggle. attach reads the toggle and registers the smile, focus and menu-conflict listeners, and
 * detach removes them again; the lifecycle callback, by contrast, stays registered from init until
 * destroy. On a smile, the callback checks the toggle, window focus, metering-separate state and a
 * 2-second cooldown, then posts a runnable on the main looper that starts a single capture through
 * the mode. Switching target tracking on turns this option off.
 */
package com.huawei.camera2.function.smilecapture;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.service.ActivityLifeCycleService;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.platform.service.SmileFaceService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.constant.UiRankConstant.SettingsMenu;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Feature Overview: This extension implements the smile capture logic.
 */
public class SmileCaptureExtension extends FunctionBase {

    private static final String TAG = "osgi NCAM_" + SmileCaptureExtension.class.getSimpleName();
    private SmileFaceService smileFaceService;
    private FocusService focusService;
    private ActivityLifeCycleService activityLifeCycleService = null;
    /**
     * Main-looper handler created without a message callback. The snap runnable runs on it, and
     * message 1 is only posted and queried as a cooldown marker.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Mirrors the option value: set on attach and on a user change through the option listener,
     * and cleared by the conflict listener.
     */
    private boolean isSmileCapture;
    /**
     * True while the focus service reports metering separated from focus; reset on attach, and
     * while set it blocks smile captures.
     */
    private boolean enterMeteringFocus;

    /**
     * @param bundleContext bundle context
     * @param configuration function configuration
     */
    public SmileCaptureExtension(BundleContext bundleContext, FunctionConfiguration configuration) {
        super(bundleContext, configuration);

    }

    /**
     * @param mode mode
     */
    @Override
    public void attach(Mode mode) {
        Log.d(TAG, "attach");
        super.attach(mode);

        enterMeteringFocus = false;

        // Reads the stored option value so that the flag matches the toggle when the mode is
        // entered.
        isSmileCapture = "on".equals(optionConfiguration.getValue());
        Log.d(TAG, "smile capture is opened = " + isSmileCapture);

        if (null != menuConfigurationService) {
            // Listens for the target tracking setting so that switching it on turns this option
            // off.
            menuConfigurationService.addMenuConfigurationListener(
                    conflictListener, "target_tracking_extension_photo");
        }

        if (smileFaceService != null) {
            smileFaceService.addSmileFaceCallback(smileFaceCallback);
        }

        if (null != focusService) {
            focusService.addStateCallback(mFocusCallBack);
        }
    }

    /**
     * @param environment camera env
     */
    @Override
    public void init(CameraEnvironment environment) {
        Log.d(TAG, "init");
        super.init(environment);
        // The option is built here and its value is read later in attach.
        optionConfiguration = initOptionConfiguration();

        if (platformService != null) {
            focusService = platformService.getService(FocusService.class);
            smileFaceService = platformService.getService(SmileFaceService.class);
            activityLifeCycleService = platformService.getService(ActivityLifeCycleService.class);
            // Registered here and removed in destroy, so window focus keeps being tracked across
            // attach and detach.
            if (null != activityLifeCycleService) {
                activityLifeCycleService.addCallback(lifeCycleListener);
            }
        }
    }

    @Override
    public void destroy() {
        if (null != activityLifeCycleService) {
            activityLifeCycleService.removeCallback(lifeCycleListener);
        }
        super.destroy();
    }

    @Override
    public void detach() {
        // Drops a pending snap runnable and the cooldown marker, so no capture starts after detach
        // and the next attach begins with no cooldown.
        mHandler.removeCallbacksAndMessages(null);

        if (null != menuConfigurationService) {
            menuConfigurationService.removeMenuConfigurationListener(
                    conflictListener, "target_tracking_extension_photo");
        }

        if (smileFaceService != null) {
            smileFaceService.removeSmileFaceCallback(smileFaceCallback);
        }

        if (null != focusService) {
            focusService.removeStateCallback(mFocusCallBack);
        }

        super.detach();
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        return getBaseOptionConfigurationBuilder()
                .rank(SettingsMenu.SMILE_CAPTURE.ordinal())
                .icon(pluginContext.getDrawable(R.drawable.ic_camera_setting_smilecapture))
                .title(pluginContext.getString(R.string.pref_camera_shootmode_entry_smile))
                .remark(pluginContext.getString(R.string.smile_capture_remark))
                .defaultValue("off")
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                    @Override
                    public void onValueChanged(String value) {
                        // Any value other than "on" disables capture.
                        isSmileCapture = "on".equals(value);
                    }
                })
                .describedToggle(Location.SETTINGS_MENU);
    }

    private SmileFaceService.SmileFaceCallback smileFaceCallback = new SmileFaceService.SmileFaceCallback() {

        @Override
        public void onSmileFaceDetected() {
            Log.d(TAG, "onSmileFaceDetected isSmileCapture = " + isSmileCapture + " , hasWindowFocus = "
                    + hasWindowFocus + " , enterMeteringFocus = " + enterMeteringFocus);
            // A pending message 1 blocks further smile captures for 2 seconds
            if (!isSmileCapture || mHandler.hasMessages(1) || !hasWindowFocus  || enterMeteringFocus) {
                return;
            }

            // Example: a smile at 0 s captures and posts message 1 for 2000 ms. A smile at 1.5 s
            // finds the message pending and is ignored, and a smile at 2.1 s captures again.
            mHandler.sendEmptyMessageDelayed(1, 2000);
            // The capture runs as a separate main-looper task, and the cooldown marker is already
            // set by the time it runs.
            mHandler.post(mDoSnapRunnable);
        }
    };

    private MenuConfigurationService.MenuConfigurationListener conflictListener =
            new MenuConfigurationService.MenuConfigurationListener() {

                @Override
                public void onConfigurationChanged(int level, String childKey, String newValue) {
                    // Only the target tracking key is acted on here.
                    if (!"target_tracking_extension_photo".equals(childKey)) {
                        return;
                    }

                    // Acts only when tracking turns on while smile capture is on: the stored value
                    // becomes off, the option is refreshed and the flag is cleared.
                    if ("on".equals(newValue) &&
                            "on".equals(optionConfiguration.getValue())) {
                        optionConfiguration.setValue("off", true);
                        optionConfiguration.update();
                        isSmileCapture = false;
                    }
                }
            };

    private Runnable mDoSnapRunnable = new Runnable() {
        @Override
        public void run() {
            // Without a mode there is nothing to capture, so the runnable does nothing.
            if (null == mode) {
                return;
            }
            List<Mode.CaptureFlow.PreCaptureHandler> preCaptureHandlers = mode.getCaptureFlow().getPreCaptureHandlers();
            List<Mode.CaptureFlow.PreCaptureHandler> filterHandlers = new ArrayList<Mode.CaptureFlow.PreCaptureHandler>();
            // If the handler list is null, no capture is started at all.
            if (null != preCaptureHandlers) {
                Log.d(TAG, "smile capture preCaptureHandlers size=" + preCaptureHandlers.size());
                // Skip the handlers ranked 3
                for (Mode.CaptureFlow.PreCaptureHandler handler : preCaptureHandlers) {
                    if (3 != handler.getRank()) {
                        filterHandlers.add(handler);
                    }
                }

                // Builds a single capture for the current camera type, tagged with trigger=smile.
                CaptureParameter parameter = new CaptureParameter(
                        CameraUtil.getCurrentCameraType(cameraService.getCameraCharacteristics()), ModeType.SINGLE_CAPTURE);
                parameter.addParameter("trigger", "smile");
                // Passes the filtered list, not the mode's full handler list, together with the
                // parameter.
                mode.capture(filterHandlers, parameter);
            }
        }
    };

    /**
     * Starts true so that smiles are acted on before any focus change is reported.
     */
    private boolean hasWindowFocus = true;
    private ActivityLifeCycleService.LifeCycleCallback lifeCycleListener = new ActivityLifeCycleService.LifeCycleCallback() {
        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onWindowFocusChanged(boolean newHasWindowFocus) {
            Log.d(TAG, "window hasFocus changed = " + newHasWindowFocus);
            hasWindowFocus = newHasWindowFocus;
        }

        @Override
        public void onDestroy() {
        }
    };

    private FocusService.FocusStateCallback mFocusCallBack = new FocusService.FocusStateCallback() {
        @Override
        public void onStart(Point tapPoint, boolean autoLock) {
        }

        @Override
        public boolean onFocused(boolean isSuccess, boolean autoLock) {
            return false;
        }

        @Override
        public void onUnLocked() {
        }

        @Override
        public void onFocusModeChanged(FocusService.FocusMode mode) {
        }

        @Override
        public void onEnterMeteringSeparate(boolean enterSeparate) {
            Log.d(TAG, "onEnterMeteringSeparate enter = " + enterSeparate);
            // While this is true, onSmileFaceDetected returns early.
            enterMeteringFocus = enterSeparate;
        }

        @Override
        public void onManualFocusDistanceChanged(float distance) {
        }
    };

}
