package com.huawei.camera2.api.plugin.configuration;

import com.huawei.camera2.api.uicontroller.Location;

import java.util.List;

/**
 * Plugin configuration declaration
 */

public interface Configuration {
    /**
     * Get supported type
     *
     * @return FunctionConfiguration indicate function configuration
     */
    FunctionConfiguration getFunctionConfiguration();

    /**
     * Get supported type
     *
     * @return ModeConfiguration indicate mode configuration
     */
    ModeConfiguration getModeConfiguration();

    /**
     * Get all supported plugin list
     *
     * @return List of OptionConfiguration indicate option configuration
     */
    List<OptionConfiguration> getOptionConfigurations();

    /**
     * Get specific supported plugin list
     *
     * @param location Location indicate supported location
     * @return List of OptionConfiguration indicate option configuration
     */
    List<OptionConfiguration> getOptionConfigurations(Location location);

    /**
     * Get supported range info
     *
     * @return List of RangeConfiguration indicate range configuration
     */
    List<RangeConfiguration> getRangeConfigurations();

    /**
     * Get supported tip list
     *
     * @return List of TipConfiguration indicate tip configuration list
     */
    List<TipConfiguration> getTipConfigurations();

    /**
     * Add another configuration to this configuration
     *
     * @param configuration configuration to be added
     */
    void add(Configuration configuration);

    /**
     * Add configuration items to this configuration
     *
     * @param configurationItems feature list
     */
    void add(ConfigurationItem... configurationItems);

    /**
     * Remove item from configuration
     *
     * @param item to be removed
     */
    void remove(Configuration item);
}
