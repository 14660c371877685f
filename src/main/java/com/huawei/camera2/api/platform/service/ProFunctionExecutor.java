package com.huawei.camera2.api.platform.service;

/**
 * Reads the pro focus mode, and changes to it are observed through ProFunctionService.
 */
public interface ProFunctionExecutor {
    /**
     * Get current pro focus modes
     * @return pro focus mode
     */
    ProFunctionService.ProFocusMode getFocusMode();
}
