/*
 * Photo mode that adds its attributes and tip to the base configuration. It is unavailable on
 * small-memory or high-pixel devices. Under the lite configuration checked by
 * CustomConfigurationUtil, capture throttles itself using a completion timestamp set by a callback
 * that active() registers. A new capture is refused within 1000 ms of the last completed one.
 * After the first capture, one is also skipped while available memory is under 200 MB, for at most
 * 3 attempts in a row. All other captures go straight to the base class.
 */
package com.huawei.camera2.mode.hdr;

import android.app.ActivityManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.SystemClock;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.modebase.AbstractPhotoMode;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;

import org.osgi.framework.BundleContext;

public class HDRMode extends AbstractPhotoMode {
    /**
     * A completed capture records the time that capture() measures its 1000 ms wait from. A failed
     * capture resets it to 0, so no wait follows a failure.
     */
    CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            Log.d("HDRMode", "onCaptureProcessCompleted ...");
            HDRMode.this.mCaptureProcessCompletedTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            HDRMode.this.mCaptureProcessCompletedTime = 0;
        }
    };
    /**
     * A value of 0 means there is no pending completion time to wait on.
     */
    private long mCaptureProcessCompletedTime = 0;
    /**
     * This counts consecutive low-memory skips and is reset once a capture goes through.
     */
    private int mCaptureSkippedCnt = 0;
    private boolean mIsFirstCapture = true;

    public HDRMode(BundleContext bundleContext) {
        super(bundleContext);
    }

    private boolean isSystemlowMemory() {
        ActivityManager am = (ActivityManager) this.context.getSystemService("activity");
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        // available memory in MB
        long currentMemory = memoryInfo.availMem >> 20;
        Log.d("HDRMode", "current memory: " + currentMemory + "MB");
        return currentMemory < 200;
    }

    @Override
    public void active() {
        super.active();
        // The callback is added on each activation, and the throttle state is reset so that the
        // first capture after activation is never skipped for memory.
        this.mode.getCaptureFlow().addCaptureCallback(this.captureCallback);
        this.mCaptureProcessCompletedTime = 0;
        this.mCaptureSkippedCnt = 0;
        this.mIsFirstCapture = true;
    }

    @Override
    public boolean capture(CaptureParameter captureParameter) {
        // The throttling below applies only under the lite configuration and only while
        // disaleLiteCameraFeature returns false.
        if (CustomConfigurationUtil.isEmuiLite() && !CustomConfigurationUtil.disaleLiteCameraFeature()) {
            if (this.mCaptureProcessCompletedTime != 0) {
                // Example: a completion 600 ms ago refuses this capture and keeps the timestamp.
                // At 1000 ms or more, the timestamp is cleared and the checks continue.
                if (SystemClock.elapsedRealtime() - this.mCaptureProcessCompletedTime < 1000) {
                    Log.i("HDRMode", "wait capture process completed...");
                    return false;
                }
                this.mCaptureProcessCompletedTime = 0;
            }
            // With low memory, attempts after the first raise the counter 0→1→2→3 and are refused.
            // The fourth passes because the counter is no longer below 3.
            if (!this.mIsFirstCapture && this.mCaptureSkippedCnt < 3 && isSystemlowMemory()) {
                Log.i("HDRMode", "system low memory, skip capture.");
                this.mCaptureSkippedCnt++;
                return false;
            }
            // Reaching this line means the capture proceeds, so later attempts are no longer first
            // and the skip counter starts over.
            this.mIsFirstCapture = false;
            this.mCaptureSkippedCnt = 0;
        }
        return super.capture(captureParameter);
    }

    @Override
    public Configuration getConfiguration() {
        Configuration configuration = super.getConfiguration();
        // The mode's attributes and tip are appended after whatever the base configuration already
        // holds.
        configuration.add(new ConfigurationItem[]{this.attributes});
        configuration.add(new ConfigurationItem[]{this.tipConfiguration});
        return configuration;
    }

    @Override
    public void init(CameraEnvironment environment, PluginManagerController pluginManagerController) {
        super.init(environment, pluginManagerController);
        // super.init runs before pluginContext is used for strings, drawables and the tip.
        this.tipConfiguration = initTipConfiguration();
        this.attributes.modeName = "com.huawei.camera2.mode.hdr.HDRMode";
        this.attributes.modeType = ModeType.SINGLE_CAPTURE;
        this.attributes.supportedEntryType = 48;
        this.attributes.supportedCamera = 2;
        this.attributes.modeTitle = this.pluginContext.getString(R.string.capture_mode_hdr);
        this.attributes.modeDesc = this.pluginContext.getString(R.string.mode_desc_hdr);
        this.attributes.shutterButtonPreviewDescription = this.pluginContext.getString(R.string.click_to_capture);
        this.attributes.modeIcon = this.pluginContext.getDrawable(R.drawable.ic_camera_modes_hdr);
        this.attributes.frontRank = AppUtil.getInteger(R.integer.front_hdr_rank);
        this.attributes.backRank = AppUtil.getInteger(R.integer.back_hdr_rank);
        this.attributes.backToModeName = getBackToModeName();
        this.attributes.modeTitleId = R.string.capture_mode_hdr;
        this.attributes.modeIconId = R.drawable.ic_camera_modes_hdr;
    }

    protected TipConfiguration initTipConfiguration() {
        return getBaseTipConfigurationBuilder().tipHint(this.pluginContext.getString(R.string.Other_Preview_HdrMode));
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics cameraCharacteristics) {
        // Either device check hides the mode outright. Only when both are false does the base
        // class decide from the camera characteristics.
        if (Util.isSmallMemoryFeature() || CustomConfigurationUtil.isHighPixels()) {
            return false;
        }
        return super.isAvailable(cameraCharacteristics);
    }
}
