/*
 * Names the two plugin market folders by asking BundleUtil.getBundlePath for a fixed subfolder
 * each: "plugins" for installable files and "pluginres" for resource files. Every caller that
 * needs either folder therefore gets the same File for the same context. The class keeps no state.
 */
package com.huawei.pluginmarket.util;

import android.content.Context;

import com.huawei.bundle.BundleUtil;

import java.io.File;

/**
 * Local directories of the plugin market's downloads.
 */
public class ImageCacheConfiguration {
    private ImageCacheConfiguration() {
    }

    /**
     * The directory the camera installs plugin bundles from (BundleManager reads the same one), so
     * a downloaded plugin file is installed where it lands.
     *
     * @param context context
     * @return plugin install directory
     */
    public static File getPluginInstallLocation(Context context) {
        return BundleUtil.getBundlePath(context, "plugins");
    }

    /**
     * The directory of downloaded plugin resource files, beside the install directory.
     *
     * @param context context
     * @return plugin resource directory
     */
    public static File getPluginResDirectory(Context context) {
        return BundleUtil.getBundlePath(context, "pluginres");
    }
}
