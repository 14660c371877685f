package com.huawei.camera2.api.plugin;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.UiElement;

import java.util.List;

/**
 * mode plugin declaration
 *
 */

public interface ModePlugin {
    /**
     * Get the configuration of the current mode plugin
     *
     * @return mode configuration to disclose mode plug-in's possibility of access system resources
     */
    Configuration getConfiguration();

    /**
     * Init mode plugin including resource allocation
     * When ModeManager controller occurs, this will be called
     */
    void init(CameraEnvironment cameraComponent, PluginManagerController pluginManagerController);

    /**
     * Destroy mode plugin and release related resources.
     */
    void destroy();

    /**
     * Active mode plugin including resource allocation. Before active should call getUiElements
     * When camera opened
     */
    void active();

    /**
     * Deactive mode plugin
     */
    void deactive();

    /**
     * Get the UI elements of the current MODE Before active
     *
     * @return list of UI elements
     */
    List<UiElement> getUiElements();

    /**
     * Check if plugin is available for current camera.
     * Be invoked when it relate to camera's open or close
     *
     * @param cameraCharacteristics camera information
     * @return true if plugin is available, false otherwise.
     */
    boolean isAvailable(SilentCameraCharacteristics cameraCharacteristics);

    /**
     * when need handle back key pressed and handled back pressed action.
     *
     * @return the plugin has handled back pressed action or not,
     * if plugin has handled back pressed action, return true, otherwise return false;
     */
    boolean onBackPressed();

    /**
     * when camera opened will be called
     */
    void onCameraOpened(SilentCameraCharacteristics cameraCharacteristics);

    /**
     * capture
     *
     * @return boolean judge capture result
     */
    boolean capture(CaptureParameter captureParameter);

    /**
     * get mode, such as photo mode, video mode
     *
     * @return mode information
     */
    Mode getMode();
}
