package com.huawei.camera2.api.plugin.core;

import com.huawei.camera2.api.plugin.configuration.TipConfiguration;

/**
 * <b>[Usage of lib-plugin-api]</b></br>
 * </br>
 * This interface is used to define a specific contract for a view that is used as a style of
 * tip view. A tip view has a dedicated type that looks different with other types. The type of the tip
 * view is returned by {@link #getType}.
 *
 * This interface should be implemented by a view necessarily for every View that will be specifically
 * used for display tips.
 *
 *
 */
public interface TipView {

    /**
     * Returns type of the view that represent the type of tip being displayed.
     * @return the type of view
     */
    TipConfiguration.Type getType();
}
