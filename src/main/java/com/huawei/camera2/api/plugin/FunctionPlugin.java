package com.huawei.camera2.api.plugin;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.UiElement;

import java.util.List;

/**
 * Function plugin declaration for UI function module and non-UI function module
 *
 */

public interface FunctionPlugin {
    /**
     * Get the configuration of the current function plugin
     *
     * @return FunctionPlugin's configuration which disclose plug-in's possibility of access system resources
     */
    Configuration getConfiguration();

    /**
     * Init function plugin including resource allocation
     *
     * @param cameraComponent CameraComponent to init related environment
     */
    void init(CameraEnvironment cameraComponent);

    /**
     * Destroy function plugin and release related resources
     */
    void destroy();

    /**
     * Get the UI elements of the current functionPlugin Before {@link #attach(Mode)}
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
     * Call when camera is open.
     *
     * @param cameraCharacteristics camera information
     */
    void onCameraOpened(SilentCameraCharacteristics cameraCharacteristics);

    /**
     * Attach the given mode module. Before attach should call getUi
     * It should be called after onCameraOpened
     *
     * @param mode Mode
     */
    void preAttach(Mode mode);

    /**
     * Attach the given mode module
     * It should be called after onCameraOpened
     *
     * @param mode Mode
     */
    void attach(Mode mode);

    /**
     * When mode changes, this will be called, default ready.
     *
     * @param mode changed {@link Mode} mode
     */
    void changeMode(Mode mode);

    /**
     * detach the given Mode module
     */
    void detach();

    /**
     * when need handle back key pressed action, this should be called.
     * To indicated whether back key pressed action is handled.
     *
     * @return the plugin has handled back key or not, true, if plugin has
     * handled back key pressed action, otherwise false;
     */
    boolean onBackPressed();

    /**
     * When session is available or not,this should be called
     *
     * @param available true if session is available
     */
    void onSessionAvailable(boolean available);
}
