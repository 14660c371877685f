/*
 * Offers a settings toggle that turns the flash's focus assist light on or off and writes the
 * choice into both the capture and preview requests. The calls run in order:
 * init(CameraEnvironment) fetches the battery and temperature services, builds the option and a
 * main-thread handler; onCameraOpened reads the support flags; preAttach drops the option when
 * there is no flash; attach registers the callbacks and posts an update. While battery or
 * temperature is low, the chosen value is saved, the toggle is forced off and disabled, then
 * restored once both recover.
 */
package com.huawei.camera2.function.flashassistfocus;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Handler;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.service.LowBatteryService;
import com.huawei.camera2.api.platform.service.LowTempService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2.utils.constant.UiRankConstant;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;

import org.osgi.framework.BundleContext;

public class FlashAssistFocusExtension extends FunctionBase {
    private static final String TAG = "FlashAssistFocusExtension";

    private static final String CONTROL_VALUE_ASSIST_FLASH_ON = "on";
    private static final String CONTROL_VALUE_ASSIST_FLASH_OFF = "off";
    private static final byte CONTROL_ASSIST_FLASH_MODE_ON = 1;
    private static final byte CONTROL_ASSIST_FLASH_MODE_OFF = 3;

    /**
     * Stays false until onCameraOpened reads the characteristics, so isAvailable reports false
     * before a camera opens.
     */
    private boolean flashAssistFocusSupported;      // FlashAssistFocus supported or not, confirm by HUAWEI_FLASH_ASSIST_FOCUS_SUPPORTED metadata
    private boolean isSupportedFlash = true;        // The device have flash or not, confirm by FLASH_INFO_AVAILABLE metadata

    private LowBatteryService lowBatteryService = null;
    private LowTempService lowTempService = null;
    private String savedOptionValue = null;         // save the current option value when in low battery or low temp
    /**
     * Tri-state: -1 is unknown, 1 low and 0 normal; the same coding applies to lowTemp.
     */
    private int lowBattery = -1;
    private int lowTemp = -1;

    private Handler handler;

    public FlashAssistFocusExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    /**
     * Every change records the state and reapplies the option, so the hardware value follows the
     * battery without user action.
     */
    private LowBatteryService.LowBatteryCallback lowBatteryCallback = new LowBatteryService.LowBatteryCallback() {
        @Override
        public void onLowBatteryChanged(boolean isLowBattery) {
            if (isLowBattery) {
                lowBattery = 1;
            } else {
                lowBattery = 0;
            }

            Log.d(TAG, "onLowBatteryChanged " + lowBattery);
            updateOptionConfiguration();
        }
    };

    private LowTempService.LowTempCallback lowTempCallback = new LowTempService.LowTempCallback() {
        @Override
        public void onLowTempChanged(boolean isLowTemp) {
            if (isLowTemp) {
                lowTemp = 1;
            } else {
                lowTemp = 0;
            }

            Log.d(TAG, "onLowTempChanged " + lowTemp);
            updateOptionConfiguration();
        }
    };

    /**
     * If a key lookup throws, the catch leaves isSupportedFlash at its earlier value, which starts
     * as true.
     */
    private void init(SilentCameraCharacteristics cameraCharacteristics) {
        if (cameraCharacteristics != null) {
            try {
                flashAssistFocusSupported = null != cameraCharacteristics
                        .get(CameraCharacteristicsEx.HUAWEI_FLASH_ASSIST_FOCUS_SUPPORTED);
                isSupportedFlash = (boolean) cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Exception ex:HUAWEI_FLASH_ASSIST_FOCUS_SUPPORTED:is not exist");
            }
        }
    }

    /**
     * Maps "on" to 1 and "off" to 3; any other value, null included, sends 0. The preview capture
     * call pushes the new value to the camera right away instead of waiting for the next capture.
     */
    private void setFlashAssistFocus(String option) {
        byte flashAssistFocusValue = 0;

        if (CONTROL_VALUE_ASSIST_FLASH_ON.equals(option)) {
            flashAssistFocusValue = CONTROL_ASSIST_FLASH_MODE_ON;
        } else if (CONTROL_VALUE_ASSIST_FLASH_OFF.equals(option)) {
            flashAssistFocusValue = CONTROL_ASSIST_FLASH_MODE_OFF;
        }

        mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_PROFESSIONAL_ASSIST_FLASH_MODE,
                flashAssistFocusValue);
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_PROFESSIONAL_ASSIST_FLASH_MODE,
                flashAssistFocusValue);
        mode.getPreviewFlow().capture(null);
    }

    private void updateOptionConfiguration() {
        // After preAttach has cleared the option on a device without flash, nothing is written
        // here.
        if (optionConfiguration == null) {
            return;
        }

        // The savedOptionValue check saves only on the first low event; a second one while already
        // forced would otherwise overwrite the user's choice with "off".
        if (lowBattery == 1 || lowTemp == 1) {
            // save the current value and force the option off
            if (savedOptionValue == null) {
                savedOptionValue = optionConfiguration.getValue();
                optionConfiguration.setValue(CONTROL_VALUE_ASSIST_FLASH_OFF, false);
                Log.d(TAG, "disable flash assist");
                optionConfiguration.setEnable(false, true);

                setFlashAssistFocus(CONTROL_VALUE_ASSIST_FLASH_OFF);
            }
        } else if (lowBattery == 0 && !Util.isLowTemp()) {
            if (savedOptionValue != null) {
                optionConfiguration.setValue(savedOptionValue, false);
                Log.d(TAG, "enable flash assist");
                optionConfiguration.setEnable(true, false);
                setFlashAssistFocus(savedOptionValue);
                savedOptionValue = null;
            } else {
                // With nothing saved, the current value is re-sent, so each callback keeps the
                // hardware in step with the toggle.
                setFlashAssistFocus(optionConfiguration.getValue());
            }
        }
        optionConfiguration.update();
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);

        if (null != lowBatteryService) {
            lowBatteryService.addCallback(lowBatteryCallback);
            // The current status is read after adding the callback, so the fields hold a real
            // value before the posted update uses them.
            lowBattery = lowBatteryService.getLowBatteryStatus();
        }

        if (null != lowTempService) {
            lowTempService.addCallback(lowTempCallback);
            lowTemp = lowTempService.getLowTempStatus();
        }

        if (null != handler) {
            // The update is posted rather than run directly, so it happens on the main looper
            // after attach returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateOptionConfiguration();
                }
            });
        }
    }

    @Override
    public void detach() {
        if (null != lowBatteryService) {
            lowBatteryService.removeCallback(lowBatteryCallback);
        }
        if (null != lowTempService) {
            lowTempService.removeCallback(lowTempCallback);
        }
        // Passing null removes every pending post, so an update queued by attach cannot run after
        // detach.
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
        }

        super.detach();
    }

    @Override
    public void init(CameraEnvironment cameraEnvironment) {
        super.init(cameraEnvironment);

        // Either service may come back null; attach and detach check for that before using them.
        lowBatteryService = platformService.getService(LowBatteryService.class);
        lowTempService = platformService.getService(LowTempService.class);

        this.optionConfiguration = initOptionConfiguration();

        if (null == handler) {
            // Created once and kept across later init calls, bound to the context's main looper.
            handler = new Handler(context.getMainLooper());
        }
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        // Defaults to "off"; each user change goes straight to setFlashAssistFocus, separate from
        // the low battery and temperature path.
        return getBaseOptionConfigurationBuilder().rank(UiRankConstant.SettingsMenu.FLASH_ASSIST_FOCUS.ordinal())
                .icon(pluginContext.getDrawable(R.drawable.ic_camera_setting_af_focus))
                .title(pluginContext.getString(R.string.af_auxiliary_light)).defaultValue(CONTROL_VALUE_ASSIST_FLASH_OFF)
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                    @Override
                    public void onValueChanged(String value) {
                        setFlashAssistFocus(value);
                    }
                }).toggle(Location.SETTINGS_MENU);
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics cameraCharacteristics) {
        // Ignores the argument and returns the flag cached by the last onCameraOpened.
        return flashAssistFocusSupported;
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics characteristics) {
        super.onCameraOpened(characteristics);

        // The flags are read before the refresh, so the option reflects the newly opened camera.
        init(characteristics);
        if (optionConfiguration != null) {
            optionConfiguration.update();
        }
    }

    @Override
    public void preAttach(Mode mode) {
        super.preAttach(mode);

        if (!isSupportedFlash) {
            Log.d(TAG, "The device not have flash!");
            // Clearing the option leaves updateOptionConfiguration and onCameraOpened with nothing
            // to refresh until init builds it again.
            optionConfiguration = null;
        }
    }
}
