/*
 * Defines a single-capture beauty photo mode on top of AbstractPhotoMode. init fills the shared
 * attributes object, and getConfiguration then appends it to the configuration the base class
 * builds. When CustomConfigurationUtil.isEmuiLite() is true and disaleLiteCameraFeature() is
 * false, active registers a capture-process callback that stamps the time each capture process
 * completes. capture then refuses a new shot until a per-camera delay has passed since that stamp.
 * A failed process or a new activation clears the stamp, so nothing is held back afterwards.
 */
package com.huawei.camera2.mode.beauty;

import android.app.Activity;
import android.hardware.camera2.TotalCaptureResult;
import android.os.SystemClock;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.modebase.AbstractPhotoMode;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;

import org.osgi.framework.BundleContext;

/**
 * Beauty photo mode.
 */
public class BeautyMode extends AbstractPhotoMode
{
    /**
     * Camera id read from preferences in active; only "0" and "1" have a wait threshold in
     * capture, so any other id is never held back.
     */
    private String mCameraID = "0";
    /**
     * Elapsed-realtime milliseconds of the last completed capture process; 0 means there is
     * nothing to wait for, and capture skips the timing check entirely while it is 0.
     */
    private long mCaptureProcessCompletedTime = 0;
    private final Mode.CaptureFlow.CaptureProcessCallback captureProcessCallback = new CameraCaptureProcessCallback() {
        @Override
        public void onCaptureProcessCompleted(CaptureParameter parameter,
                                              TotalCaptureResult result) {
            super.onCaptureProcessCompleted(parameter, result);
            Log.d("BeautyMode", "onCaptureProcessCompleted ...");
            // Uses SystemClock.elapsedRealtime, the same clock capture compares against, so
            // changes to the wall clock do not stretch or shorten the wait.
            mCaptureProcessCompletedTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onCaptureProcessFailed(CaptureFailure result) {
            super.onCaptureProcessFailed(result);
            // Clearing the stamp on failure lets the next capture through at once.
            mCaptureProcessCompletedTime = 0;
        }
    };

    public BeautyMode(BundleContext context)
    {
        super(context);
    }

    @Override
    public void active() {
        super.active();
        mCaptureProcessCompletedTime = 0;
        // Outside the lite configuration the callback is not added and the camera id is left as it
        // was, so the stamp stays 0 and capture does not wait.
        if (!CustomConfigurationUtil.isEmuiLite() || CustomConfigurationUtil.disaleLiteCameraFeature()) {
            return;
        }

        this.mode.getCaptureFlow().addCaptureProcessCallback(this.captureProcessCallback);

        if (context != null) {
            // The cast requires context to be an Activity; "0" is passed as the default id for
            // this entry type.
            mCameraID = PreferencesUtil.readPersistCameraId(ActivityUtil.getCameraEntryType((Activity)context), "0");
        }
    }

    @Override
    public boolean capture(CaptureParameter parameter) {
        if (CustomConfigurationUtil.isEmuiLite() && !CustomConfigurationUtil.disaleLiteCameraFeature() &&
                mCaptureProcessCompletedTime != 0) {
            long now = SystemClock.elapsedRealtime();
            // Example: stamp 10000, now 10500, a gap of 500 ms. Camera "0" (limit 800) is refused,
            // while camera "1" (limit 300) passes and the stamp is reset.
            if (("0".equals(mCameraID) && now - mCaptureProcessCompletedTime < 800)
                    || ("1".equals(mCameraID) && now - mCaptureProcessCompletedTime < 300)) {
                Log.i("BeautyMode", "wait capture process completed...mCameraID: " + mCameraID);
                // Returning false rejects this shutter press; the stamp is kept, so a later press
                // is measured against the same completion time.
                return false;
            }
            // Once the wait has passed, the stamp is cleared so later captures skip the check
            // until another capture process completes.
            mCaptureProcessCompletedTime = 0;
        }
        return super.capture(parameter);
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
        attributes.modeName = "com.huawei.camera2.mode.beauty.BeautyMode";
        attributes.modeType = ModeType.SINGLE_CAPTURE;
        attributes.supportedEntryType = 48;
        attributes.supportedCamera = 3;
        attributes.modeTitle = pluginContext.getString(R.string.capture_mode_beauty_photo2);
        attributes.modeDesc = pluginContext.getString(R.string.mode_desc_beauty_photo);
        attributes.shutterButtonPreviewDescription = pluginContext.getString(R.string.click_to_capture);
        attributes.modeIcon = pluginContext.getDrawable(R.drawable.ic_camera_modes_beauty);
        attributes.frontRank = AppUtil.getInteger(R.integer.front_beauty_photo_rank);
        attributes.backRank = AppUtil.getInteger(R.integer.back_beauty_photo_rank);
        attributes.backToModeName = null;
        attributes.modeTitleId = R.string.capture_mode_beauty_photo2;
        attributes.modeIconId = R.drawable.ic_camera_modes_beauty;
        attributes.showModeIndicator = false;
        attributes.showInModeMenu = false;
        attributes.isModeGroup = true;
        attributes.modeGroupName = "com.huawei.camera2.mode.photo.PhotoMode";
        attributes.proSwitchMode = "com.huawei.camera2.mode.prophoto.ProPhotoMode";
    }

}
