package com.huawei.camera2.api.plugin.configuration;

/**
 * plugin option configuration declaration
 *
 */

public interface ConfigurationItem {
    /**
     * Identifies the item. FunctionConfiguration returns its name field and ModeConfiguration
     * returns modeName; both are null until assigned.
     */
    String getName();
}
