/*
 * Writes dual-sensor and mono-mode request parameters to both preview and capture flows, chosen by
 * three constructor flags. isAvailable passes only when the device's mono-mode-supported value
 * appears among its available dual-primary values. onCameraOpened caches that mono value, and
 * apply sends it as the dual-sensor mode, so onCameraOpened has to run before apply when applyDual
 * is set. Options, init, attach and detach do nothing.
 */
package com.huawei.camera2.function.simpleparameter;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.OptionConfigurationBuilder;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.utils.PluginContext;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;

public class MonoModeExecutor implements FunctionExecutor {
    /**
     * applyDual sends the cached value as the dual-sensor mode, applyMonoMode writes the mono-mode
     * key, and setModeOn picks 1 or 0 for it.
     */
    private final boolean applyDual;
    private final boolean applyMonoMode;
    private final boolean setModeOn;
    private Byte monoSupported;

    public MonoModeExecutor(boolean applyDual, boolean applyMonoMode, boolean setModeOn) {
        this.applyDual = applyDual;
        this.applyMonoMode = applyMonoMode;
        this.setModeOn = setModeOn;
    }

    @Override
    public void init(Context context, PluginContext envContext, SharedPreferences preferences, OptionConfigurationBuilder optionConfigurationBuilder) {
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics info) {
        // For example, a supported value of 2 with a dual-primary array of {0, 3, 2} is available.
        // If either characteristic is null, found stays false.
        Byte monoModeSupported = info.get(CameraCharacteristicsEx.HUAWEI_MONO_MODE_SUPPORTED);
        byte[] dualPrimaryArray = info.get(CameraCharacteristicsEx.HUAWEI_AVAILABLE_DUAL_PRIMARY);
        boolean found = false;
        if(monoModeSupported != null && dualPrimaryArray != null){
            for(byte dualPrimary : dualPrimaryArray){
                if(dualPrimary == monoModeSupported){
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    @Override
    public void apply(Mode mode) {
        if(applyDual) {
            mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_DUAL_SENSOR_MODE, monoSupported);
            mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_DUAL_SENSOR_MODE, monoSupported);
        }
        if(applyMonoMode) {
            if(setModeOn) {
                mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_MONO_MODE, (byte) 1);
                mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_MONO_MODE, (byte) 1);
            } else{
                mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_MONO_MODE, (byte) 0);
                mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_MONO_MODE, (byte) 0);
            }
        }
        // A single preview capture is issued after all parameters are set, even when both flags
        // are false.
        mode.getPreviewFlow().capture(null);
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

    @Override
    public void onCameraOpened(SilentCameraCharacteristics info) {
        // Remains null until the camera has been opened once.
        monoSupported = info.get(CameraCharacteristicsEx.HUAWEI_MONO_MODE_SUPPORTED);
    }
}
