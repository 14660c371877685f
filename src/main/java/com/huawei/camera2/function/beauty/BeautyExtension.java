/*
 * Provides a face-beauty function for the camera. When the camera opens, it reads the device's
 * beauty support flag and level range. It then builds a foldable seek bar for the level and, where
 * supported, a portrait-mode toggle, and writes the matching vendor request keys to both the
 * capture and the preview flows. The order of calls matters: init registers the mode-switch
 * callback and fetches the tips service, onCameraOpened fills minLevel and maxLevel and creates
 * the menu configurations, attach pushes the current level and portrait state into the mode, and
 * detach hides the menus. The shared fields level and isBeautyVideoMode are written by the
 * listeners and the callback, and read by the request objects when they are applied.
 */
package com.huawei.camera2.function.beauty;

import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Log;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.platform.service.ModeSwitchService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.LocalizeUtil;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;

import org.osgi.framework.BundleContext;

/**
 * This class provide basic features of faceBeauty. 
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
public class BeautyExtension extends FunctionBase {
    /**
     * Set true in onCameraOpened when the supplied support key reads 1; until then the seek bar
     * listener ignores value changes.
     */
    private boolean isBeautyAvailable = false;

    /**
     * True only when DM is supported, the portrait-mode characteristic equals 1 and the first
     * specific supported mode is the beauty mode; both portrait requests do nothing while it is
     * false.
     */
    private boolean isPortraitModeAvailable = false;

    /**
     * Characteristic key given to the constructor and read by isAvailable and onCameraOpened,
     * where the value 1 means beauty is supported.
     */
    private CameraCharacteristics.Key<Byte> beautySupport;
    /**
     * Current beauty level, rounded from the seek bar value; levelChangedRequest reads it at apply
     * time, so it must be updated before that request runs.
     */
    private int level = 0;
    /**
     * Bounds taken from the beauty range characteristic; they stay 0 when the characteristic is
     * absent, and equal bounds mean no seek bar is built.
     */
    private int minLevel = 0;
    private int maxLevel = 0;
    private ModeSwitchService modeSwitchService = null;
    /**
     * Rewritten at every mode-switch start; when true, enabling beauty also writes 0 to the MEIWO
     * key.
     */
    private boolean isBeautyVideoMode = false;
    private TipsPlatformService tipService;

    /**
     * Seek bar step read from a dimension resource and handed to the builder as a string.
     */
    private float mSeekBarStepValue = AppUtil.getFloatValue(R.dimen.beauty_seek_bar_step_value);

    private ModeSwitchService.ModeSwitchCallback modeSwitchCallback = new ModeSwitchService.ModeSwitchCallback() {
        @Override
        public void onSwitchModeBegin(String fromMode, String toMode) {
            // Only the beauty video mode sets the flag; any other target, including null
            // (equalsIgnoreCase returns false), clears it.
            if ("com.huawei.camera2.mode.beautyvideo.BeautyVideoMode".equalsIgnoreCase(toMode)) {
                isBeautyVideoMode = true;
            } else {
                isBeautyVideoMode = false;
            }
        }

        @Override
        public void onSwitchModeEnd() {

        }
    };

    /**
     * Writes the level field to both flows, then calls capture on the preview flow; a null mode is
     * ignored.
     */
    private Mode.Request levelChangedRequest = new Mode.Request() {
        @Override
        public void apply(Mode request) {
            if (request != null) {
                request.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_FACE_BEAUTY_LEVEL, level);
                request.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_FACE_BEAUTY_LEVEL, level);
                request.getPreviewFlow().capture(null);
                Log.d("BeautyExtension", "levelAppliedTo:" + level);
            }
        }
    };

    /**
     * Turns beauty on (byte 1) in both flows; in beauty video mode it also sets MEIWO to 0 before
     * the preview capture.
     */
    private Mode.Request beautyOnRequest = new Mode.Request() {
        @Override
        public void apply(Mode request) {
            if (request != null) {
                request.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_FACE_BEAUTY_MODE, (byte) 1);
                request.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_FACE_BEAUTY_MODE, (byte) 1);

                if (isBeautyVideoMode) {
                    request.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_FACE_MEIWO, (byte) 0);
                    request.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_FACE_MEIWO, (byte) 0);
                }
                request.getPreviewFlow().capture(null);
                Log.d("BeautyExtension", "BeautyAppliedOn");
            }
        }
    };

    /**
     * Gated on isPortraitModeAvailable, so on devices without portrait support the toggle does not
     * reach the camera.
     */
    private Mode.Request portraitModeOnRequest = new Mode.Request() {
        @Override
        public void apply(Mode request) {
            if (request != null && isPortraitModeAvailable) {
                request.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_PORTRAIT_MODE, (byte) 1);
                request.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_PORTRAIT_MODE, (byte) 1);
                request.getPreviewFlow().capture(null);
                Log.d("BeautyExtension", "portrait mode enabled");
            }
        }
    };

    /**
     * Mirror of the on request, writing 0 instead of 1, with the same null and availability
     * checks.
     */
    private Mode.Request portraitModeOffRequest = new Mode.Request() {
        @Override
        public void apply(Mode request) {
            if (request != null && isPortraitModeAvailable) {
                request.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_PORTRAIT_MODE, (byte) 0);
                request.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_PORTRAIT_MODE, (byte) 0);
                request.getPreviewFlow().capture(null);
                Log.d("BeautyExtension", "portrait mode disabled");
            }
        }
    };

    /**
     * Rounds the slider float to the nearest int before localizing; for example, 4.6 shows as a
     * localized 5.
     */
    private RangeConfiguration.ShownValueListener shownValueListener = new RangeConfiguration.ShownValueListener() {
        @Override
        public String getShowValue(float value) {
            return LocalizeUtil.getLocalizeNumber(Math.round(value));
        }
    };

    public BeautyExtension(BundleContext context,
                           CameraCharacteristics.Key<Byte> beautySupport,
                           FunctionConfiguration functionConfig) {
        super(context, functionConfig);
        this.beautySupport = beautySupport;
    }

    /**
     * Only the first entry of specificSupportedMode is checked against the beauty mode; a null or
     * empty array gives false.
     */
    private boolean checkModeSupportedPortraitMode() {
        if (functionConfiguration.specificSupportedMode != null
                && functionConfiguration.specificSupportedMode.length >= 1) {
            return "com.huawei.camera2.mode.beauty.BeautyMode".equals(
                    functionConfiguration.specificSupportedMode[0]);
        }
        return false;
    }

    /**
     * Does nothing unless DM is supported, so isPortraitModeAvailable and optionConfiguration keep
     * their earlier values in that case.
     */
    private void checkPortraitModeAvailable(SilentCameraCharacteristics silentCharacteristic) {
        if (CustomConfigurationUtil.isDMSupported()) {
            Byte isPortraitModeSupported = silentCharacteristic.get(CameraCharacteristicsEx.HUAWEI_PORTRAIT_MODE_SUPPORTED);
            Log.d("BeautyExtension","HUAWEI_PORTRAIT_MODE_SUPPORTED: " + isPortraitModeSupported);
            if (isPortraitModeSupported == null || isPortraitModeSupported != 1 || !checkModeSupportedPortraitMode()) {
                isPortraitModeAvailable = false;
                // Clearing the toggle makes attach, detach and updateMenuVisibility skip it.
                optionConfiguration = null;
                Log.d("BeautyExtension", "isPortraitModeAvailable: false");
                return;
            }

            isPortraitModeAvailable = true;
            // Returns the existing toggle if one was already built, so repeated camera opens reuse
            // it.
            optionConfiguration = initOptionConfiguration();
            Log.d("BeautyExtension", "isPortraitModeAvailable: true");
        }
    }

    /**
     * Passes the portrait value to the menu service through its listener interface; attach sends
     * type 2 and a user change sends type 1.
     */
    private void notifyPortraitModeChanged(int type, String value) {
        MenuConfigurationService.MenuConfigurationListener menuConfigurationListener =
                (MenuConfigurationService.MenuConfigurationListener) this.menuConfigurationService;
        menuConfigurationListener.onConfigurationChanged(type, "portrait_mode", value);
    }

    /**
     * The level value reaches the camera through the level field, which levelChangedRequest reads
     * when applied to the current mode.
     */
    private void setBeautyLevel(int level) {
        levelChangedRequest.apply(this.mode);
    }

    /**
     * Runs on the activity's UI thread, so context must be an Activity for the cast; each
     * configuration is skipped when null.
     */
    private void updateMenuVisibility(final boolean visible) {
        ActivityUtil.runOnUiThread((Activity)context, new Runnable() {
            @Override
            public void run() {
                if (rangeConfiguration != null) {
                    if (visible) {
                        Log.d("BeautyExtension", "show menu");
                    } else {
                        Log.d("BeautyExtension", "hide menu");
                    }
                    rangeConfiguration.setVisible(visible);
                    rangeConfiguration.update();
                }

                if (optionConfiguration != null) {
                    optionConfiguration.setVisible(visible);
                    optionConfiguration.update();
                }
            }
        });
    }

    @Override
    public void attach(Mode request) {
        super.attach(request);
        // Level must be read from the seek bar before the requests run; for example, the value
        // "7.0" gives level 7, which levelChangedRequest then sends.
        level = Math.round(Float.valueOf(rangeConfiguration.getValue()));
        beautyOnRequest.apply(request);
        levelChangedRequest.apply(request);
        // Portrait is only switched on here; a stored "off" sends no request on attach.
        if (optionConfiguration != null && "on".equals(optionConfiguration.getValue())) {
            portraitModeOnRequest.apply(request);
        }
        updateMenuVisibility(true);
        bus.register(this);
        if (optionConfiguration != null) {
            notifyPortraitModeChanged(2, optionConfiguration.getValue());
        }
    }

    @Override
    public void detach() {
        // Unregisters from the bus before hiding the menus, then lets the base class finish
        // detaching.
        bus.unregister(this);
        rangeConfiguration.setVisible(false);
        rangeConfiguration.update();

        if (optionConfiguration != null) {
            optionConfiguration.setVisible(false);
            optionConfiguration.update();
        }

        super.detach();
    }

    @Override
    public void init(CameraEnvironment env) {
        super.init(env);

        // The mode-switch callback is registered only when the service exists; without it,
        // isBeautyVideoMode stays false.
        PlatformService platformService = env.get(PlatformService.class);
        modeSwitchService = platformService.getService(ModeSwitchService.class);
        if (modeSwitchService != null) {
            modeSwitchService.addModeSwitchCallback(modeSwitchCallback);
        }

        tipService = platformService.getService(TipsPlatformService.class);
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        if (optionConfiguration != null) {
            return optionConfiguration;
        }
        return getBaseOptionConfigurationBuilder()
                .rank(16)
                .name("portrait_mode")
                .defaultValue("on")
                .option(context.getString(R.string.accessibility_disabled_portrait_mode),
                        "on",
                        context.getDrawable(R.drawable.btn_portait_mode_active))
                .option(context.getString(R.string.accessibility_enable_portrait_mode),
                        "off",
                        context.getDrawable(R.drawable.btn_portait_mode))
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                    @Override
                    public void onValueChanged(String newValue) {
                        // Shows a toast for the new state when a tips service exists, then applies
                        // the matching request to the current mode and notifies the menu service
                        // with type 1.
                        if (tipService != null) {
                            tipService.showToast("on".equals(newValue) ? context.getString(R.string.portrait_mode_enabled) : context.getString(R.string.portrait_mode_disabled),2000);
                        }
                        if ("on".equals(newValue)) {
                            portraitModeOnRequest.apply(mode);
                        } else {
                            portraitModeOffRequest.apply(mode);
                        }
                        notifyPortraitModeChanged(1, newValue);
                    }
                })
               .toggleButton(Location.EFFECT_BAR);
    }

    /**
     * Builds the seek bar from minLevel to maxLevel with default "5", its mid value set to
     * minLevel and a diff of 1; the bounds must be set before this is called.
     */
    protected RangeConfiguration initRangeConfiguration() {
        if (rangeConfiguration != null) {
            return rangeConfiguration;
        }
        return getBaseRangeConfigurationBuilder()
                .rank(15)
                .name(functionConfiguration.name)
                .valueDescription(context.getString(R.string.accessibility_beauty_level))                .valueDescriptionType(1)
                .defaultValue("5")
                .seekBarFadeAbility(false)
                .seekBarMinValue(String.valueOf(minLevel))
                .seekBarMaxValue(String.valueOf(maxLevel))
                .seekBarMidValue(String.valueOf(minLevel))
                .seekBarStepValue(String.valueOf(mSeekBarStepValue))
                .seekBarDiffValue(String.valueOf(1))
                .seekBarLevelVisibility(true)
                .valueVisible(true)
                .alwaysShow(true)
                .shownValueListener(shownValueListener)
                .seekBarThumbDrawable(context.getDrawable(R.drawable.ic_camera_beauty_beautyadjust))
                .seekBarProgressDrawable(context.getDrawable(R.drawable.bar_beauty))
               .menuConfigurationService(menuConfigurationService)
               .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                   @Override
                   public void onValueChanged(String newValue) {
                       // Changes are dropped until beauty is marked available; the log prints the
                       // previous level, since level is updated after it; for example, "3.4"
                       // becomes 3.
                       if (true == isBeautyAvailable) {
                           Log.d("BeautyExtension", "level Changed To:" + level);
                           float value = Float.valueOf(newValue);
                           level = Math.round(value);
                           setBeautyLevel(level);
                       }
                   }
               })
               .horizontalSeekBar(Location.EFFECT_BAR ,RangeConfiguration.Type.FOLDABLE_HORIZONTAL_SEEK_BAR_ITEM);
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics silentCharacteristics) {
        // Only the value 1 counts as supported; a missing key or any other value gives false.
        Byte beautySupportbyte = silentCharacteristics.get(beautySupport);
        if (beautySupportbyte != null && beautySupportbyte == 1) {
            return true;
        }
        return false;
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics silentCharacteristic) {
        super.onCameraOpened(silentCharacteristic);
        Byte beautySupportByte = silentCharacteristic.get(beautySupport);
        // The range array is expected to hold the minimum at index 0 and the maximum at index 1;
        // for example, {0, 10} gives a seek bar from 0 to 10.
        int[] range = silentCharacteristic.get(CameraCharacteristicsEx.HUAWEI_FACE_BEAUTY_RANGE);
        if (beautySupportByte != null && beautySupportByte == 1) {
            isBeautyAvailable = true;
        }
        if (range != null) {
            minLevel = range[0];
            maxLevel = range[1];
            Log.d("BeautyExtension", "range:" + range[0] + "-" + range[1]);
        }
        // With no range the bounds stay 0 and 0, so no seek bar is created; the portrait check
        // runs last, after the support flag and bounds are set.
        if (minLevel != maxLevel) {
            rangeConfiguration = initRangeConfiguration();
        }
        checkPortraitModeAvailable(silentCharacteristic);
    }
}
