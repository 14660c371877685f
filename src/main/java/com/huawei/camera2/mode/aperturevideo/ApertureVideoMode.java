/*
 * Defines a big-aperture video mode whose touch-focus region follows the bokeh focus region the
 * camera reports. init fills the attributes, builds the hint tip and fetches the FocusService.
 * active attaches a fresh BokehFocusCallback to the preview flow. On its first usable result that
 * callback hides the CAF indicator, makes focus non-unlockable and enables detection, and from
 * then on it forwards each changed region to the focus service. deactive turns those three focus
 * settings back, and because both the callback and deactive use focusService, init must run before
 * active.
 */
package com.huawei.camera2.mode.aperturevideo;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.TipConfigurationBuilder;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.modebase.AbstractVideoMode;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.LocalizeUtil;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureResultEx;

import java.util.Objects;

import org.osgi.framework.BundleContext;

/**
 * Aperture video mode
 */
public class ApertureVideoMode extends AbstractVideoMode {

    /**
     * Built in init and added by getConfiguration, so it stays null until init has run.
     */
    TipConfiguration hintTipConfiguration;

    /**
     * Assigned at the end of init and dereferenced by the preview callback and by deactive.
     */
    private FocusService focusService;

    public ApertureVideoMode(BundleContext bundleContext) {
        super(bundleContext);
    }

    private TipConfiguration initHintTipConfiguration() {
        TipConfigurationBuilder tipConfigurationBuilder = getBaseTipConfigurationBuilder();
        String tipHint = LocalizeUtil.getLocalizeString(pluginContext.getString(
            R.string.hwcamera_toast_aperturepreview_localize_tips), 2);
        return tipConfigurationBuilder.tipHint(tipHint);
    }

    /**
     * Each activation adds a new callback, so each one starts with hasInitialized false and no
     * last rectangle.
     */
    @Override
    public void active() {
        super.active();
        mode.getPreviewFlow().addCaptureCallback(new BokehFocusCallback());
    }

    /**
     * Moves the touch focus region to the bokeh AF region reported in each preview result.
     */
    class BokehFocusCallback extends CameraCaptureSession.CaptureCallback {
        /**
         * Last rectangle sent to the focus service; it is null at first, so the first valid region
         * is always sent.
         */
        private MeteringRectangle lastRectangle;
        /**
         * Makes the three focus-service settings happen once per callback instance, on the first
         * result that carries a four-element region.
         */
        private boolean hasInitialized;

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            int[] location = null;
            try {
                location = (int[]) result.get(CaptureResultEx.HUAWEI_VIDEO_BOKEH_AF_REGION);
                // Results without the key, or with any length other than 4, are ignored and leave
                // the focus state as it was.
                if (location != null && location.length == 4) {
                    MeteringRectangle meteringRectangle;
                    if (!this.hasInitialized) {
                        ApertureVideoMode.this.focusService.showCafIndicator(false);
                        ApertureVideoMode.this.focusService.setUnlockable(false);
                        ApertureVideoMode.this.focusService.enableDetectingWhenNotUnlockable(true);
                        this.hasInitialized = true;
                    }
                    // The array is read as left, top, right, bottom, and width and height are
                    // derived as x1 - x0 and y1 - y0; for example {100, 200, 400, 500} becomes a
                    // 300 by 300 rectangle at (100, 200) with weight 1000.
                    int x0 = location[0];
                    int y0 = location[1];
                    int x1 = location[2];
                    int y1 = location[3];
                    // an all-zero region gets weight 0, any other region full weight
                    if (x0 == 0 && y0 == 0 && x1 == 0 && y1 == 0) {
                        // If x1 < x0 or y1 < y0, the width or height is negative and
                        // MeteringRectangle throws IllegalArgumentException, which the catch below
                        // absorbs.
                        meteringRectangle = new MeteringRectangle(x0, y0, x1 - x0, y1 - y0, 0);
                    } else {
                        meteringRectangle = new MeteringRectangle(x0, y0, x1 - x0, y1 - y0, 1000);
                    }
                    // MeteringRectangle equality covers position, size and weight, so a repeated
                    // region does not call setTafRegion again.
                    if (!Objects.equals(meteringRectangle, this.lastRectangle)) {
                        ApertureVideoMode.this.focusService.setTafRegion(meteringRectangle);
                        this.lastRectangle = meteringRectangle;
                    }
                }
            } catch (IllegalArgumentException e) {
                // results without a readable bokeh region are skipped
            }
        }
    }

    /**
     * Reverts the first-result focus settings even when no region arrived during this activation.
     */
    @Override
    public void deactive() {
        super.deactive();
        focusService.showCafIndicator(true);
        focusService.setUnlockable(true);
        focusService.enableDetectingWhenNotUnlockable(false);
    }

    /**
     * Answers false to this base-class hook, as do getSupportTakePicture and
     * hideCafIndicatorInRecording below.
     */
    @Override
    protected boolean disableUnlockInRecording() {
        return false;
    }

    @Override
    public Configuration getConfiguration() {
        Configuration configuration = super.getConfiguration();
        configuration.add(attributes);
        configuration.add(hintTipConfiguration);
        return configuration;
    }

    @Override
    protected boolean getSupportTakePicture() {
        return false;
    }

    @Override
    protected boolean hideCafIndicatorInRecording() {
        return false;
    }

    @Override
    public void init(CameraEnvironment cameraEnv, PluginManagerController pluginManagerController) {
        // Runs first since the lines below use pluginContext and platformService, which this class
        // does not assign.
        super.init(cameraEnv, pluginManagerController);
        hintTipConfiguration = initHintTipConfiguration();

        attributes.modeName = ApertureVideoMode.class.getName();
        attributes.modeType = ModeType.VIDEO_CAPTURE;
        attributes.supportedEntryType = 48;
        attributes.supportedCamera = 2;
        attributes.modeTitle = pluginContext.getString(R.string.capture_mode_video);
        attributes.shutterButtonPreviewDescription =
                pluginContext.getString(R.string.accessibility_take_big_aperture_video);
        attributes.modeIcon = pluginContext.getDrawable(R.drawable.ic_shooting_mode_wideaperture_video_dr);

        attributes.frontRank = AppUtil.getInteger(R.integer.front_wide_aperture_video_rank);
        attributes.backRank = AppUtil.getInteger(R.integer.back_wide_aperture_video_rank);
        attributes.isModeGroup = true;
        attributes.modeGroupName = "com.huawei.camera2.mode.video.VideoMode";
        attributes.proSwitchMode = "com.huawei.camera2.mode.provideo.ProVideoMode";
        attributes.showModeIndicator = false;
        attributes.showInModeMenu = false;
        // Unlike the constant attributes above, the back-to mode name comes from the base class.
        attributes.backToModeName = getBackToModeName();
        focusService = platformService.getService(FocusService.class);
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics silentCameraCharacteristics) {
        // Available only when the big-aperture characteristic is present and equals 1; null or any
        // other value gives false.
        Byte b = silentCameraCharacteristics.get(CameraCharacteristicsEx.HUAWEI_BIG_APERTURE_SUPPORTED);
        if (b != null && b.intValue() == 1) {
            return true;
        }
        return false;
    }
}
