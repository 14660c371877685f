/*
 * Defines a high-speed video capture mode on top of the shared video mode base. init fills the
 * inherited attributes with name, type, titles, icons and ranks, and getConfiguration adds those
 * attributes as one extra item to the base configuration. isAvailable rejects tablets and null
 * characteristics, then requires at least one high-speed video size with at least one fps range.
 * initVideoFlow builds a HighSpeedVideoModeImpl with picture taking turned off, and active, after
 * the base activation, removes the capture and preview image readers and clears the JPEG capture
 * size.
 */
package com.huawei.camera2.mode.slowmotion;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.util.Size;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.HighSpeedVideoModeImpl;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.service.CameraDeviceService;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.modebase.AbstractVideoMode;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;

import java.util.Collections;

import org.osgi.framework.BundleContext;

public class SlowMotionMode extends AbstractVideoMode {
    public static final String MODE_NAME = "com.huawei.camera2.mode.slowmotion.SlowMotionMode";
    private final static String TAG = SlowMotionMode.class.getSimpleName();

    public SlowMotionMode(BundleContext bundleContext) {
        super(bundleContext);
    }

    @Override
    public void init(CameraEnvironment cameraEnvironment, PluginManagerController pluginManagerController) {
        super.init(cameraEnvironment, pluginManagerController);
        // The attributes set from here on are only filled in by init, and getConfiguration hands
        // out that same object, so init has to run before the configuration is read.
        attributes.modeName = MODE_NAME;
        attributes.modeType = ModeType.VIDEO_CAPTURE;
        attributes.supportedEntryType = 48;
        attributes.supportedCamera = 2;
        attributes.isModeGroup = false;
        attributes.modeTitle = pluginContext.getString(R.string.capture_mode_show_motion);
        attributes.modeDesc = pluginContext.getString(R.string.mode_desc_slow_motion);
        attributes.shutterButtonPreviewDescription = pluginContext.getString(R.string.accessibility_record_video);
        attributes.shutterButtonCapturingDescription = pluginContext.getString(R.string.accessibility_stop_recording_video);
        attributes.modeIcon = pluginContext.getDrawable(R.drawable.ic_camera_modes_slowmo);
        attributes.frontRank = AppUtil.getInteger(R.integer.front_slow_motion_rank);
        attributes.backRank = AppUtil.getInteger(R.integer.back_slow_motion_rank);
        // The return target comes from the base class rather than a fixed mode name.
        attributes.backToModeName = getBackToModeName();
        attributes.modeTitleId = R.string.capture_mode_show_motion;
        attributes.modeIconId = R.drawable.ic_camera_modes_slowmo;
    }

    @Override
    public Configuration getConfiguration() {
        Configuration configuration = super.getConfiguration();
        // A one-element array holds the attributes, so the mode adds exactly one item on top of
        // whatever the base configuration already holds.
        ConfigurationItem[] items = new ConfigurationItem[1];
        items[0] = this.attributes;
        configuration.add(items);
        return configuration;
    }

    @Override
    protected void initVideoFlow() {
        // Passes getSupportTakePicture(), which is always false here, so the high-speed flow is
        // built without still capture.
        mode = new HighSpeedVideoModeImpl(context, cameraService, bus, platformService.getService(CameraDeviceService.class), getSupportTakePicture());
    }

    @Override
    protected boolean getSupportTakePicture() {
        return false;
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics cameraCharacteristics) {
        // Tablets never get this mode, whatever the camera reports.
        if (AppUtil.isTabletProduct()) {
            return false;
        }
        if (cameraCharacteristics == null) {
            return false;
        }
        return isHighSpeedVideoSupported(cameraCharacteristics);
    }

    private boolean isHighSpeedVideoSupported(SilentCameraCharacteristics cameraCharacteristics) {
        // With no stream configuration map, the high-speed sizes can't be queried, so the mode is
        // reported unavailable.
        StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            return false;
        }
        Size[] sizes = map.getHighSpeedVideoSizes();
        if (sizes.length == 0) {
            return false;
        }
        // Support for any one size is enough. For example, with sizes 1280x720 and 1920x1080 where
        // only 1920x1080 lists an fps range, the loop still returns true on the second size.
        for (Size s : sizes) {
            android.util.Range<Integer>[] ranges = map.getHighSpeedVideoFpsRangesFor(s);
            if (ranges.length != 0) {
                Log.i(TAG, "isHighSpeedVideoSupported true");
                return true;
            }
        }
        return false;
    }

    @Override
    public void active() {
        super.active();
        // The capture reader is removed only if one exists, while the preview reader is removed
        // unconditionally.
        ImageReader imageReader = cameraService.getCaptureImageReader();
        if (imageReader != null) {
            cameraService.removeImageReaders(Collections.singletonList(imageReader));
        }
        cameraService.removePreviewImageReader();
        // Resets the capture size to null while keeping JPEG as the format, after both readers are
        // gone.
        cameraService.setCaptureSize(null, ImageFormat.JPEG);
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics cameraCharacteristics) {
        // Adds nothing beyond the base handling.
        super.onCameraOpened(cameraCharacteristics);
    }
}
