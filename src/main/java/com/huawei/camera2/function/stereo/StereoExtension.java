/*
 * Ties a StereoController to the capture flow of a recording mode. Stereo recording is switched on
 * while a capture is being prepared, and off when the capture fails, is canceled or recording
 * stops. When the mode allows VDR and the device reports VDR support, it also offers an on/off
 * tab-bar switch with icons for the camera facing, hint and toast tips, and four-channel input
 * during capture. Call order matters: init creates the controller, attach binds the service and
 * hooks the callbacks, onCameraOpened builds the option, and detach unhooks and unbinds.
 */
package com.huawei.camera2.function.stereo;

import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.TotalCaptureResult;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.modebase.RecordStateCallback;
import com.huawei.camera2.modebase.Recorder;
import com.squareup.otto.Subscribe;

import org.osgi.framework.BundleContext;

public class StereoExtension extends FunctionBase {
    private StereoController stereoController;
    private TipConfiguration tipToastConfiguration;
    private TipsPlatformService tipService;
    private Drawable drawable;
    private Drawable drawableOff;
    /**
     * True from openStereo until closeStereo. The option listener sends the VDR scene at once only
     * while this is set; otherwise the choice is read at the next open.
     */
    private boolean isInCapturing;
    /**
     * Mode-level permission for VDR, fixed at construction. VDR features appear only when this
     * flag and the device capability query are both true.
     */
    private final boolean isVDRSupportedInMode;
    /**
     * Opens stereo while a capture is being prepared and closes it when the capture fails or is
     * canceled; other events are ignored.
     */
    private Mode.CaptureFlow.CaptureProcessCallback captureProcessCallback =
            new CameraCaptureProcessCallback() {
                @Override
                public void onCaptureProcessCompleted(CaptureParameter captureParameters, TotalCaptureResult captureResult) {
                    // Do nothing
                }

                @Override
                public void onCapturePostProcessCompleted() {
                    // Do nothing
                }

                @Override
                public void onCaptureProcessFailed(CaptureFailure captureFailure) {
                    closeStereo();
                }

                @Override
                public void onCaptureProcessCanceled() {
                    closeStereo();
                }

                @Override
                public void onCapturePostProcessCanceled() {
                    // Do nothing
                }

                @Override
                public void onCaptureProcessStarted(Mode.UserEventType userEventType) {
                    // Do nothing
                }

                @Override
                public void onCaptureProcessPrepare() {
                    openStereo();
                }
            };

    public StereoExtension(final BundleContext context, FunctionConfiguration functionConfiguration, boolean isVDRSupported) {
        super(context, functionConfiguration);
        this.isVDRSupportedInMode = isVDRSupported;
    }

    @Override
    public void init(final CameraEnvironment platformEnvironment) {
        super.init(platformEnvironment);
        stereoController = new StereoController(context);
        tipService = platformService.getService(TipsPlatformService.class);
        // Without VDR support both tip configurations are cleared. onCameraOpened uses the same
        // test, so the option whose listener shows these tips is not built either.
        boolean isVDRSupported = isVDRSupportedInMode && stereoController.isVDRSupported();
        if (isVDRSupported) {
            tipConfiguration = initTipConfiguration();
            tipToastConfiguration = getBaseTipConfigurationBuilder().tipToast();
        }else{
            tipConfiguration = null;
            tipToastConfiguration = null;
        }
    }

    @Override
    public void attach(final Mode mode) {
        super.attach(mode);
        bus.register(this);
        stereoController.bindStereoService();
        // Callbacks are added only for capture flows that are Recorders, so other flows never open
        // or close stereo through this class.
        if (mode.getCaptureFlow() instanceof Recorder) {
            mode.getCaptureFlow().addCaptureProcessCallback(captureProcessCallback);
            ((Recorder) mode.getCaptureFlow()).addRecordStateCallback(closeStereoWhenRecordStopped);
        }
    }

    @Subscribe
    public void onOrientationChanged(com.huawei.camera2.event.GlobalChangeEvent.OrientationChanged orientationChanged) {
        stereoController.onOrientationChanged(orientationChanged.orientationChanged);
    }

    @Override
    public boolean isAvailable(final SilentCameraCharacteristics cameraCharacteristics) {
        // Availability depends only on the stereo service's scene list, not on the camera
        // characteristics passed in.
        return stereoController.isStereoServiceAvailable();
    }

    @Override
    public void onCameraOpened(final SilentCameraCharacteristics cameraCharacteristics) {
        // The facing must reach the controller before the next openStereo, because that call picks
        // the main-mic side from it.
        stereoController.onCameraOpened(cameraCharacteristics);
        boolean isVDRSupported = isVDRSupportedInMode && (stereoController.isVDRSupported());
        if(isVDRSupported) {
            if(cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)== CameraCharacteristics.LENS_FACING_FRONT){
                drawable = context.getDrawable(R.drawable.ic_camera_video_record_voice_front_on);
                drawableOff = context.getDrawable(R.drawable.ic_camera_video_record_voice_front_off);
            } else{
                drawable = context.getDrawable(R.drawable.ic_camera_video_record_voice_back_on);
                drawableOff = context.getDrawable(R.drawable.ic_camera_video_record_voice_back_off);
            }
                // Built after the drawables are chosen, because the option entries take the
                // drawable fields as they are at this moment.
                optionConfiguration = initOptionConfiguration();
        }else {
            // A null option makes openStereo treat VDR as off and skip four-channel input.
            optionConfiguration = null;
        }
    }

    /**
     * init option configuration.
     *
     * @return option configuration
     */
    @Override
    protected OptionConfiguration initOptionConfiguration() {
        return getBaseOptionConfigurationBuilder()
                .rank(6)
                .defaultValue("off")
                .option("", "off", drawableOff, "open vdr")
                .option("", "on", drawable, "close vdr")
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                    @Override
                    public void onValueChanged(String value) {
                        // Switching VDR during capture sends the new scene at once. Outside
                        // capture only the toast is shown, and the value is applied at the next
                        // open.
                        if ("on".equals(value)) {
                            if (isInCapturing) {
                                stereoController.setVDR(true);
                            }
                            tipService.show(tipToastConfiguration, context.getResources().getString(R.string.directivity_video_open), 2000);

                        } else {
                            if (isInCapturing) {
                                stereoController.setVDR(false);
                            }
                            tipService.show(tipToastConfiguration, context.getResources().getString(R.string.directivity_video_close), 2000);
                        }
                    }
                })
                .switchButton(Location.TAB_BAR);
    }

    /**
     * init the tip configuration.
     *
     * @return tipConfiguration
     */
    protected TipConfiguration initTipConfiguration() {
        return getBaseTipConfigurationBuilder().showHintIconWhenOptionOn(functionConfiguration.name)
                .tipHint(context.getString(R.string.directivity_video_tips));
    }

    /**
     * Appends the toast configuration to the base items; it is null when VDR is unsupported.
     */
    @Override
    public Configuration getConfiguration() {
        Configuration configuration = super.getConfiguration();
        configuration.add(new ConfigurationItem[]{tipToastConfiguration});
        return configuration;
    }

    /**
     * Closes stereo when recording stops; pause and resume leave it on.
     */
    private RecordStateCallback closeStereoWhenRecordStopped = new RecordStateCallback() {
        @Override
        public void onPaused() {
            //Do nothing.
        }

        @Override
        public void onResumed() {
            //Do nothing.
        }

        @Override
        public void onStopped() {
            closeStereo();
        }

        @Override
        public void onCaptureWhenRecording() {
            //Do nothing.
        }
    };

    @Override
    public void detach() {
        mode.getCaptureFlow().removeCaptureProcessCallback(captureProcessCallback);
        stereoController.unbindStereoService();
        bus.unregister(this);
        super.detach();
    }

    private void openStereo() {
        // VDR counts as opened only when the option exists and its current value is on.
        boolean isVDROpened = (optionConfiguration != null)&&"on".equals(optionConfiguration.getValue());
        stereoController.openStereo(isVDROpened);
        isInCapturing = true;
        // Four-channel input follows whether the VDR option exists, not its value.
        if (optionConfiguration != null) {
            stereoController.setFourChannelInput(true);
        }
    }

    private void closeStereo() {
        stereoController.closeStereo();
        isInCapturing = false;
        // Mirrors openStereo: four-channel input is switched off only when the VDR option exists.
        if (optionConfiguration == null) {
            return;
        }
        stereoController.setFourChannelInput(false);
    }
}
