/*
 * Defines the refocus photo mode: init replaces the base mode with a RefocusModeImpl, whose
 * capture flow is a RefocusFlowImpl, and fills in the mode's attributes. While active, a
 * pre-capture handler switches autofocus to auto on both preview and capture flows and sends one
 * preview request before each capture. onBackPressed depends on init having run, since it casts
 * the capture flow to RefocusFlowImpl. isAvailable offers the mode only on cameras that report
 * all-focus support and do not report big-aperture support.
 */
package com.huawei.camera2.mode.refocus;

import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.RefocusFlowImpl;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.modebase.AbstractPhotoMode;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2ex.CameraCharacteristicsEx;

import org.osgi.framework.BundleContext;

/**
 * refocus photo mode
 */
public class RefocusMode extends AbstractPhotoMode {
    /**
     * Constructor.
     *
     * @param context bundle context
     */
    public RefocusMode(BundleContext context) {
        super(context);
    }

    @Override
    public void active() {
        super.active();
        // Registered after super.active() and removed after super.deactive(); both go through
        // this.mode, so init must have installed the RefocusModeImpl first.
        this.mode.getCaptureFlow().addPreCaptureHandler(mPreCaptureHandler);
    }

    @Override
    public void deactive() {
        super.deactive();
        this.mode.getCaptureFlow().removePreCaptureHandler(mPreCaptureHandler);
    }

    @Override
    public Configuration getConfiguration() {
        Configuration configuration = super.getConfiguration();
        configuration.add(new ConfigurationItem[]{this.attributes});
        return configuration;
    }

    @Override
    public void init(CameraEnvironment environment, PluginManagerController controller) {
        super.init(environment, controller);
        // Must come before anything that reads this.mode; active, deactive and onBackPressed all
        // rely on its RefocusFlowImpl capture flow.
        this.mode = new RefocusModeImpl(context, this.cameraService, this.bus, this.tipConfiguration, environment);
        this.attributes.modeName = "com.huawei.camera2.mode.RefocusMode";
        this.attributes.modeType = ModeType.SINGLE_CAPTURE;
        this.attributes.supportedEntryType = 48;
        this.attributes.supportedCamera = 2;
        this.attributes.modeTitle = pluginContext.getString(R.string.GridList_Shotmode_list_Refoucs);
        this.attributes.modeDesc = pluginContext.getString(R.string.mode_desc_refocus_photo);
        this.attributes.modeIcon = pluginContext.getDrawable(R.drawable.ic_camera_modes_all_focus);
        this.attributes.shutterButtonPreviewDescription
                = pluginContext.getString(R.string.click_to_capture);
        this.attributes.frontRank = AppUtil.getInteger(R.integer.front_refocus_mode_rank);
        this.attributes.backRank = AppUtil.getInteger(R.integer.back_refocus_mode_rank);
        this.attributes.backToModeName = getBackToModeName();
        this.attributes.modeIconId = R.drawable.ic_camera_modes_all_focus;
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics characteristics) {
        // Big aperture support wins over all-focus: e.g. big aperture null and all-focus 1 gives
        // true, big aperture 1 gives false whatever all-focus says, and a null all-focus gives
        // false.
        Byte bigApertureSupported = characteristics.get(CameraCharacteristicsEx.HUAWEI_BIG_APERTURE_SUPPORTED);
        if (bigApertureSupported != null && bigApertureSupported == 1) {
            return false;
        }
        Byte allfocusSupported = characteristics.get(CameraCharacteristicsEx.HUAWEI_ALLFOCUS_MODE_SUPPORTED);
        return allfocusSupported != null && allfocusSupported == 1;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true while either the refocus capture flow or this mode reports a capture in
        // progress; only when neither does the base class decide.
        boolean ret = (((RefocusFlowImpl) this.mode.getCaptureFlow()).isCapturing()) || this.isCapturing;
        return ret || super.onBackPressed();
    }

    /**
     * Switches preview and capture to auto focus and sends a preview request before capturing.
     */
    private final Mode.CaptureFlow.PreCaptureHandler mPreCaptureHandler = new Mode.CaptureFlow.PreCaptureHandler() {
        @Override
        public void handle(CaptureParameter parameters, Promise promise) {
            // Autofocus is set to auto on the preview flow too, and a preview request is issued at
            // once with that setting; promise.done() is called last, after the request is sent, so
            // the capture continues only then.
            RefocusMode.this.mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            RefocusMode.this.mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            RefocusMode.this.mode.getPreviewFlow().capture(null);
            promise.done();
        }

        @Override
        public int getRank() {
            return 105;
        }
    };

}
