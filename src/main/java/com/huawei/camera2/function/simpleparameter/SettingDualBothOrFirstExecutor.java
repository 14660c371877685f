/*
 * Sets the dual-sensor mode to 3 (both) or 0 (first) on the preview and capture flows. isAvailable
 * requires the device's dual-primary list to contain 3 or 0. onCameraOpened picks "both" unless
 * the device reports single reprocessing, and apply falls back to 0 when the low-temperature
 * check, enabled by the constructor, says so.
 */
package com.huawei.camera2.function.simpleparameter;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.OptionConfigurationBuilder;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PluginContext;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;

/**
 * Dual camera general executor
 *
 */
public class SettingDualBothOrFirstExecutor implements FunctionExecutor {

    private static final String TAG = SettingDualBothOrFirstExecutor.class.getSimpleName();

    /**
     * False until onCameraOpened runs, so an earlier apply writes 0.
     */
    private boolean mIsSetBoth;
    /**
     * When true, apply consults the low-temperature setting on every call.
     */
    private boolean mNeedCheckLowTemp = false;

    SettingDualBothOrFirstExecutor(boolean isLowTemp) {
        mNeedCheckLowTemp = isLowTemp;
    }

    @Override
    public void init(Context context, PluginContext envContext, SharedPreferences preferences, OptionConfigurationBuilder optionConfigurationBuilder) {

    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics info) {
        // A missing array makes the executor unavailable. For example, {1, 2} fails and {2, 0}
        // passes.
        byte [] dualPrimary = info.get(CameraCharacteristicsEx.HUAWEI_AVAILABLE_DUAL_PRIMARY);
        if(dualPrimary != null && isValueSupported(dualPrimary)) {
                return true;
        }
        return false;
    }

    // Supported when the dual sensor modes include 3 (both) or 0 (first)
    private boolean isValueSupported(byte[] dualPrimary) {
        boolean isFind = false;
        for (byte iDualPrimary : dualPrimary) {
            if (iDualPrimary == 3 || iDualPrimary == 0) {
                isFind = true;
                break;
            }
        }
        return isFind;
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics info) {
        Byte singleReprocess = info.get(CameraCharacteristicsEx.HUAWEI_DUAL_PRIMARY_SINGLE_REPROCESS);
        // Only a reported value of 1 selects first-only; a missing key or any other value keeps
        // both.
        if (singleReprocess != null && singleReprocess == 1) {
            mIsSetBoth = false;
        } else {
            mIsSetBoth = true;
        }
    }

    @Override
    public void apply(Mode mode) {
        boolean isLowTemp = false;
        if (mNeedCheckLowTemp) {
            // Read on every apply, so successive applies can choose different modes.
            isLowTemp = CustomConfigurationUtil.isLowTempDual2Single();
        }

        // For example, with mIsSetBoth true but low temperature reported, the else branch writes
        // 0. In both branches the preview capture follows the preview parameter, and the capture
        // flow parameter is only stored.
        if (mIsSetBoth && !isLowTemp) {
            mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_DUAL_SENSOR_MODE, (byte) 3);
            mode.getPreviewFlow().capture(null);
            Log.d(TAG, "SetParameter key=" + CaptureRequestEx.HUAWEI_DUAL_SENSOR_MODE + " value=" + 3);

            mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_DUAL_SENSOR_MODE, (byte) 3);
        } else {
            mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_DUAL_SENSOR_MODE, (byte) 0);
            mode.getPreviewFlow().capture(null);
            Log.d(TAG, "SetParameter key=" + CaptureRequestEx.HUAWEI_DUAL_SENSOR_MODE + " value=" + 0);

            mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_DUAL_SENSOR_MODE, (byte) 0);
        }
    }

    @Override
    public OptionConfiguration getOptionConfiguration() {
        return null;
    }

    @Override
    public void attach(FunctionExecutor self, Mode mode, OptionConfiguration baseOption, PlatformService optionService) {

    }

    @Override
    public void detach() {

    }
}
