package com.huawei.camera2.function.simpleparameter;

import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;

/**
 * This listener is used to get running status of executor by interface.
 */
public interface ExecutorListener {

    /**
     * Attach mode to this executor
     *
     * @param self
     *         self
     * @param mode
     *         mode
     * @param baseOption
     *         option configuration
     * @param optionService
     *         optionService
     */
    void attach(FunctionExecutor self, Mode mode, OptionConfiguration baseOption, PlatformService optionService);

    /**
     * detach mode
     */
    void detach();
}
