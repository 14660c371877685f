package com.huawei.camera2.function.simpleparameter;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.OptionConfigurationBuilder;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.utils.PluginContext;

/**
 * An interface to configuration executor.
 * SimpleParameter would try to apply parameters obtained from this executor.
 */
public interface FunctionExecutor extends ExecutorListener {

    /**
     * Init executor
     *
     * @param context
     *         context
     * @param pluginContext
     *         PluginContext
     * @param preference
     *         SharedPreferences
     * @param optionConfigurationBuilder
     *         OptionConfigurationBuilder
     */
    void init(Context context, PluginContext pluginContext, SharedPreferences preference,
              OptionConfigurationBuilder optionConfigurationBuilder);

    /**
     * Check if the executor can be available
     *
     * @param info
     *         SilentCameraCharacteristics
     * @return boolean
     */
    boolean isAvailable(SilentCameraCharacteristics info);

    /**
     * Control apply method execute time in specified flow
     *
     * @param mode
     *         mode
     */
    void apply(Mode mode);

    /**
     * Get option configuration
     *
     * @return OptionConfiguration
     */
    OptionConfiguration getOptionConfiguration();

    /**
     * The callback of camera opened finished
     *
     * @param info
     *         SilentCameraCharacteristics
     */
    void onCameraOpened(SilentCameraCharacteristics info);
}
