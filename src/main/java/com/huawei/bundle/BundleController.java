package com.huawei.bundle;

/**
 * Installs, removes and shows plugin bundles; PluginInstallReceiver drives it.
 */
public interface BundleController {
    /**
     * Installs the plugin file at the path.
     *
     * @param pluginFilePath path of the plugin file
     * @param modeName name of the mode the plugin brings, may be empty
     * @return whether the plugin was installed
     */
    boolean installPlugin(String pluginFilePath, String modeName);

    /**
     * Uninstalls the plugin installed from the file name.
     *
     * @param pluginFileName file name of the plugin
     * @return whether the plugin was uninstalled
     */
    boolean unInstallPlugin(String pluginFileName);

    /**
     * Makes the plugin visible again.
     *
     * @param pluginFileName file name of the plugin
     * @return whether the plugin is shown
     */
    boolean showPlugin(String pluginFileName);
}
