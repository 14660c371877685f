/*
 * Defines a 3D panorama photo mode. init replaces the inherited configuration with a fresh one
 * holding its name, title, icon, ranks and entry and camera flags, then reads the secure-camera
 * flag from the launch Bundle. getConfiguration appends that configuration item to the parent's
 * configuration. isAvailable offers the mode only when a given app package is installed, the
 * device-owner check passes and the launch was not a secure one. Because isAvailable reads the
 * flag that init sets, it sees false until init has run.
 */
package com.huawei.camera2.mode.panorama3d;

import android.os.Bundle;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.modebase.AbstractPhotoMode;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Util;

import org.osgi.framework.BundleContext;

public class Panorama3DMode extends AbstractPhotoMode {
    /**
     * Holds the value read from the launch Bundle in init. Until init runs it stays false, so
     * isAvailable does not exclude a secure launch before then.
     */
    private boolean isSecureCamera = false;

    /**
     * Constructor
     *
     * @param binding bind framework related service
     */
    public Panorama3DMode(BundleContext binding) {
        super(binding);
    }

    @Override
    public Configuration getConfiguration() {
        Configuration configuration = super.getConfiguration();
        // A one-element array wraps this mode's own attributes so that they are added next to
        // whatever the parent configuration already holds.
        ConfigurationItem[] items = new ConfigurationItem[1];
        items[0] = attributes;
        configuration.add(items);
        return configuration;
    }

    @Override
    public void init(CameraEnvironment env, PluginManagerController controller) {
        super.init(env, controller);
        // Swaps in a new object after super.init, so every field not set below keeps the
        // ModeConfiguration default, not anything super.init left in attributes.
        attributes = new ModeConfiguration();
        attributes.modeName = "com.huawei.camera2.mode.panorama3d.Panorama3DMode";
        attributes.supportedEntryType = 48;
        attributes.supportedCamera = 3;
        attributes.isModeGroup = false;

        attributes.modeTitle =  pluginContext.getString(R.string.GridList_Preview_Panorama3D);
        attributes.modeIcon = pluginContext.getDrawable(R.drawable.ic_shooting_mode_panorama3d_dr);
        attributes.frontRank = AppUtil.getInteger(R.integer.front_panorama_3d_rank);
        attributes.backRank = AppUtil.getInteger(R.integer.back_panorama_3d_rank);
        attributes.backToModeName = null;
        attributes.modeTitleId = R.string.GridList_Preview_Panorama3D;
        attributes.modeIconId = R.drawable.ic_shooting_mode_panorama3d_dr;
        Bundle appParams = env.get(Bundle.class);
        // A missing key gives false, which treats the launch as a normal one.
        isSecureCamera = appParams.getBoolean("is-secure-camera", false);
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics silentCameraCharacteristics) {
        // All three checks must hold, and the package check runs first. For example, if the
        // package is installed and the device-owner check passes but the launch is secure, the
        // result is false.
        if (AppUtil.isAppInstalled("com.fyusion.sdk") && Util.isDeviceOwner() && !isSecureCamera) {
            return true;
        } else {
            return false;
        }
    }
}
