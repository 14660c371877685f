/*
 * Defines the beauty video recording mode on top of AbstractVideoMode. init fills the shared
 * attributes with a video-capture type, titles, accessibility descriptions, icon and ranks.
 * getConfiguration appends those attributes to the configuration built by the base class, so the
 * values set here appear only after init has run.
 */
package com.huawei.camera2.mode.beautyvideo;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.modebase.AbstractVideoMode;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;

import org.osgi.framework.BundleContext;

/**
 * Beauty video mode.
 */
public class BeautyVideoMode extends AbstractVideoMode
{
    public BeautyVideoMode(BundleContext context)
    {
        super(context);
    }

    @Override
    public Configuration getConfiguration()
    {
        Configuration configuration = super.getConfiguration();
        configuration.add(attributes);
        return configuration;
    }

    @Override
    public void init(CameraEnvironment environment, PluginManagerController controller)
    {
        super.init(environment, controller);
        attributes.modeName = "com.huawei.camera2.mode.beautyvideo.BeautyVideoMode";
        attributes.modeType = ModeType.VIDEO_CAPTURE;
        attributes.supportedEntryType = 48;
        attributes.supportedCamera = 3;
        attributes.modeTitle = pluginContext.getString(R.string.capture_mode_video);
        attributes.modeDesc = pluginContext.getString(R.string.mode_desc_beauty_video);
        attributes.shutterButtonPreviewDescription = pluginContext.getString(R.string.accessibility_record_video);
        // Separate descriptions are given for the shutter while previewing and while recording, so
        // accessibility services announce start and stop differently.
        attributes.shutterButtonCapturingDescription = pluginContext.getString(R.string.accessibility_stop_recording_video);
        attributes.modeIcon = pluginContext.getDrawable(R.drawable.ic_camera_modes_beautyvideo);
        attributes.frontRank = AppUtil.getInteger(R.integer.front_beauty_video_rank);
        attributes.backRank = AppUtil.getInteger(R.integer.back_beauty_video_rank);
        // Unlike the beauty photo mode, which sets this to null, the return target here comes from
        // the base class.
        attributes.backToModeName = getBackToModeName();
        attributes.modeTitleId = R.string.capture_mode_beauty_video;
        attributes.modeIconId = R.drawable.ic_camera_modes_beautyvideo;
        attributes.showInModeMenu = false;
        attributes.isModeGroup = true;
        // The pro video switch target is set only when CustomConfigurationUtil.isDMSupported() is
        // true; otherwise proSwitchMode keeps whatever value the base class left.
        if (CustomConfigurationUtil.isDMSupported()) {
            attributes.proSwitchMode = "com.huawei.camera2.mode.provideo.ProVideoMode";
        }
        // Groups this mode under the video mode named here while it stays out of the mode menu on
        // its own.
        attributes.modeGroupName = "com.huawei.camera2.mode.video.VideoMode";
    }
}
