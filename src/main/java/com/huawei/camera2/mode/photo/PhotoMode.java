/*
 * Configures the standard single-capture photo mode. init fills in the attributes object that is
 * in place after the parent's init: its name, type, ranks, strings and icons. When the device
 * supports it, init also links this mode to the professional photo mode and makes it the head of a
 * photo mode group. getConfiguration appends that same object to the parent's configuration, so
 * init must run first for the item to carry these values.
 */
package com.huawei.camera2.mode.photo;

import android.annotation.TargetApi;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.modebase.AbstractPhotoMode;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;

import org.osgi.framework.BundleContext;

@TargetApi(21)
public class PhotoMode extends AbstractPhotoMode {
    /**
     * Constructor
     * @param binding bind framework related service
     */
    public PhotoMode(BundleContext binding) {
        super(binding);
    }

    @Override
    public Configuration getConfiguration() {
        Configuration configuration = super.getConfiguration();
        ConfigurationItem[] items = new ConfigurationItem[1];
        items[0] = attributes;
        configuration.add(items);
        return configuration;
    }

    @Override
    public void init(CameraEnvironment env, PluginManagerController controller) {
        super.init(env, controller);
        // Unlike the pro modes, this reuses the attributes object already present after super.init
        // rather than creating a new one. Any field the parent set and this method does not
        // overwrite therefore stays as it was.
        attributes.modeName = "com.huawei.camera2.mode.photo.PhotoMode";
        attributes.modeType = ModeType.SINGLE_CAPTURE;
        attributes.supportedEntryType = 54;
        attributes.supportedCamera = 3;

        // With isDMSupported true, proSwitchMode points at ProPhotoMode, and ProPhotoMode points
        // its own proSwitchMode back here, so the two switch to each other.
        if (CustomConfigurationUtil.isDMSupported()) {
            attributes.proSwitchMode = "com.huawei.camera2.mode.prophoto.ProPhotoMode";
        }
        attributes.showModeIndicator = false;
        // The group name equals this mode's own name. ProPhotoMode joins the same group under
        // isDMSupported, hidden from the mode menu.
        attributes.isModeGroup = true;
        attributes.modeGroupName = "com.huawei.camera2.mode.photo.PhotoMode";
        attributes.modeTitle = context.getString(R.string.capture_mode_photo);
        attributes.modeDesc = pluginContext.getString(R.string.mode_desc_normal_photo);
        attributes.shutterButtonPreviewDescription = context.getString(R.string.click_to_capture);
        attributes.modeIcon = context.getDrawable(R.drawable.ic_camera_modes_photo);
        // The front and back ranks are read separately from integer resources, so this mode can
        // order differently for each camera facing.
        attributes.frontRank = AppUtil.getInteger(R.integer.front_normal_photo_rank);
        attributes.backRank = AppUtil.getInteger(R.integer.back_normal_photo_rank);
        attributes.backToModeName = null;
        attributes.modeTitleId = R.string.capture_mode_photo;
        attributes.modeIconId = R.drawable.ic_camera_modes_photo;
    }
}
