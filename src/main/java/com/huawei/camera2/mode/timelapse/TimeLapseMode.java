/*
 * Plugs time-lapse recording into the camera's mode framework as a video-capture mode. init builds
 * the delegate TimeLapseModeImpl, the begin/end feedback handler and every mode attribute (titles,
 * icons, shutter drawables, ranks). active then switches on the delegate and attaches the handler
 * to its capture flow. capture and deactive forward to the delegate, and an activity-destroy
 * callback releases it. init must run before active, capture, deactive or onBackPressed, since
 * each of these dereferences mode, which stays null until then.
 */
package com.huawei.camera2.mode.timelapse;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.ActivityLifeCycleService;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.mode.timelapse.mode.TimeLapseFlowImpl;
import com.huawei.camera2.mode.timelapse.mode.TimeLapseModeImpl;
import com.huawei.camera2.modebase.CaptureMode;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;

import org.osgi.framework.BundleContext;

/**
 * Implement the timelapse mode plugin.
 */
public class TimeLapseMode extends CaptureMode {
    private TimeLapseModeImpl mode;
    /**
     * Created in init and only attached to the capture flow in active.
     */
    private Mode.CaptureFlow.CaptureProcessCallback onTimeLapseBeginEndHandler;

    /**
     * Only onDestroy acts, releasing the delegate. It checks mode for null first, so a destroy
     * that comes before init does nothing.
     */
    private ActivityLifeCycleService.LifeCycleCallback lifeCycleCallback
            = new ActivityLifeCycleService.LifeCycleCallback() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onDestroy() {
            if (mode != null) {
                mode.destroy();
            }
        }
    };

    /**
     * The Constructor for TimeLapseMode
     *
     * @param context bundle context
     */
    public TimeLapseMode(BundleContext context) {
        super(context);
    }

    /**
     * Configure the time lapse mode.
     */
    @Override
    public void active() {
        super.active();
        mode.active();
        // The handler goes onto the delegate's capture flow, so start, end and failure events
        // reach the UI feedback.
        mode.getCaptureFlow().addCaptureProcessCallback(onTimeLapseBeginEndHandler);
    }

    /**
     * The Method is used to start or stop capture.
     *
     * @param captureParameter capture parameters
     * @return always true
     */
    @Override
    public boolean capture(CaptureParameter captureParameter) {
        mode.capture(captureParameter);
        // The delegate decides whether this call starts or stops recording. Its outcome is not
        // inspected, and true is returned every time.
        return true;
    }

    /**
     * Reset the time lapse mode.
     */
    @Override
    public void deactive() {
        // The delegate is deactivated before the base class, the reverse of the order used in
        // active.
        mode.deactive();
        super.deactive();
    }

    /**
     * get TimeLapseMode configuation
     *
     * @return configuation for TimeLapseMode
     */
    @Override
    public Configuration getConfiguration() {

        Configuration configuration = super.getConfiguration();
        // Appends the attributes filled in by init to the base configuration, so getConfiguration
        // gives full data only after init.
        configuration.add(new ConfigurationItem[]{attributes});
        return configuration;
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    /**
     * Initialize the time lapse mode.
     */
    @Override
    public void init(CameraEnvironment environment, PluginManagerController controller) {
        super.init(environment, controller);
        // Built from the camera service, bus and context that super.init provides, which is why
        // the base init must come first.
        mode = new TimeLapseModeImpl(cameraService, bus, platformService.getService(StorageService.class));
        onTimeLapseBeginEndHandler = new OnTimeLapseBeginEndHandler(
                context,
                platformService.getService(FocusService.class),
                platformService.getService(TipsPlatformService.class),
                uiController,
                bus);
        ActivityLifeCycleService lifeCycleServie = platformService.getService(ActivityLifeCycleService.class);
        // The lifecycle service may be missing. In that case no destroy callback is registered,
        // and the delegate is not released through this path.
        if (lifeCycleServie != null) {
            lifeCycleServie.addCallback(lifeCycleCallback);
        }

        attributes.modeName = "com.huawei.camera2.mode.timelapse.TimeLapseMode";
        attributes.modeType = ModeType.VIDEO_CAPTURE;
        attributes.supportedEntryType = 0x30;
        attributes.supportedCamera = 3;
        attributes.modeTitle = pluginContext.getString(R.string.capture_mode_timelapse);
        attributes.modeDesc = pluginContext.getString(R.string.mode_desc_time_lapse);
        attributes.shutterButtonPreviewDescription = pluginContext.getString(
                R.string.accessibility_record_video);
        attributes.shutterButtonCapturingDescription = pluginContext.getString(
                R.string.accessibility_stop_recording_video);
        attributes.modeIcon = pluginContext.getDrawable(R.drawable.ic_camera_modes_timelapse);

        // A single-layer LayerDrawable that wraps the preview shutter background.
        LayerDrawable shutterLayerDrawable = new LayerDrawable(new Drawable[]{
                pluginContext.getDrawable(R.drawable.bg_camera_shutterbutton_background_dr),
        });
        attributes.shutterButtonPreviewDrawable = new ModeConfiguration.ShutterButtonDrawable(
                shutterLayerDrawable, pluginContext.getDrawable(R.drawable.bg_camera_shutterbutton_video_dr), true);

        // While capturing, the shutter uses the animated element, so the coil ring is drawn for as
        // long as recording runs.
        TimeLapseDrawableElement shutterButtonDrawable = new TimeLapseDrawableElement(context);
        attributes.shutterButtonCapturingDrawable = new ModeConfiguration.ShutterButtonDrawable(
                shutterButtonDrawable,
                pluginContext.getDrawable(R.drawable.bg_camera_shutterbutton_videoing_dr), true);

        // Front and back ranks come from integer resources rather than fixed values.
        attributes.frontRank = AppUtil.getInteger(R.integer.front_time_lapse_rank);
        attributes.backRank = AppUtil.getInteger(R.integer.back_time_lapse_rank);
        attributes.backToModeName = getBackToModeName();

        attributes.modeTitleId = R.string.capture_mode_timelapse;
        attributes.modeIconId = R.drawable.ic_camera_modes_timelapse;
    }

    /**
     * check whether this mode is available
     *
     * @param ch camera characteristics
     * @return return TRUE if its available or else FALSE
     */
    @Override
    public boolean isAvailable(SilentCameraCharacteristics ch) {
        // The camera characteristics are ignored: availability depends only on the custom
        // configuration check.
        return CustomConfigurationUtil.isSupportedTimeLapse();
    }

    @Override
    public boolean onBackPressed() {
        // When a running time lapse is stopped, the back press is consumed and returns true.
        // Otherwise the base class handles it.
        if (!stopTimeLapse()) {
            return super.onBackPressed();
        }
        return true;
    }

    private boolean stopTimeLapse() {
        boolean stopSuccess = false;

        // Only a TimeLapseFlowImpl flow can be stopped here. Any other flow type leaves the result
        // false.
        if (mode.getCaptureFlow() instanceof TimeLapseFlowImpl) {
            stopSuccess = ((TimeLapseFlowImpl) mode.getCaptureFlow()).stop();
        }

        return stopSuccess;
    }

}
