/*
 * Defines the normal video capture mode. init fills the inherited attributes with its name, type,
 * titles, icons, ranks and switch targets, and getConfiguration adds those attributes to the
 * parent's configuration. The back-to mode is computed once during init from the activity's entry
 * type and the current camera's lens facing.
 */
package com.huawei.camera2.mode.video;

import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.modebase.AbstractVideoMode;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;

import org.osgi.framework.BundleContext;

/**
 * 普通视频模式。
 *
 */
public class VideoMode extends AbstractVideoMode
{
    private static final String TAG = VideoMode.class.getSimpleName();

    /**
     * 构造器
     * 
     * @param context
     */
    public VideoMode(BundleContext context)
    {
        super(context);
    }

    @Override
    protected String getBackToModeName()
    {
        int entryType = ActivityUtil.getCameraEntryType((Activity) context);
        // Entry type 1 gives no back-to mode, and entry type 4 gives none only when the current
        // camera reports LENS_FACING 0. Every other case defers to the parent.
        if (entryType == 1)
        {
            return null;
        }
        if (entryType == 4)
        {
            // 0 is the front-facing lens
            if ((Integer) cameraService.getCameraCharacteristics().get(CameraCharacteristics.LENS_FACING) == 0)
            {
                return null;
            }
        }
        return super.getBackToModeName();
    }

    @Override
    public Configuration getConfiguration()
    {
        Configuration configuration = super.getConfiguration();
        // Adds the single attributes item, which holds the values init wrote, to the configuration
        // the parent returned.
        configuration.add(new ConfigurationItem[] { attributes });
        return configuration;
    }

    @Override
    public void init(CameraEnvironment environment, PluginManagerController pluginManagerController)
    {
        // The parent runs first, so the assignments below overwrite any values it placed in these
        // attribute fields.
        super.init(environment, pluginManagerController);
        attributes.modeName = VideoMode.class.getName();
        attributes.modeType = ModeType.VIDEO_CAPTURE;
        attributes.supportedEntryType = 53;
        attributes.supportedCamera = 3;

        // proSwitchMode is set only when CustomConfigurationUtil.isDMSupported returns true;
        // otherwise it keeps its earlier value.
        if (CustomConfigurationUtil.isDMSupported())
        {
            attributes.proSwitchMode = "com.huawei.camera2.mode.provideo.ProVideoMode";
        }
        attributes.isModeGroup = true;
        attributes.modeGroupName = VideoMode.class.getName();
        attributes.modeTitle = pluginContext.getString(R.string.capture_mode_video);
        attributes.modeDesc = pluginContext.getString(R.string.mode_desc_normal_video);
        attributes.shutterButtonPreviewDescription = pluginContext.getString(R.string.accessibility_record_video);
        attributes.shutterButtonCapturingDescription = pluginContext.getString(R.string.accessibility_stop_recording_video);
        attributes.modeIcon = pluginContext.getDrawable(R.drawable.ic_camera_modes_video);
        attributes.frontRank = AppUtil.getInteger(R.integer.front_normal_video_rank);
        attributes.backRank = AppUtil.getInteger(R.integer.back_normal_video_rank);
        // Computed only here, so a later change of camera or entry type is not reflected until
        // init runs again.
        attributes.backToModeName = getBackToModeName();
        attributes.modeTitleId = R.string.capture_mode_video;
        attributes.modeIconId = R.drawable.ic_camera_modes_video;
    }

}
