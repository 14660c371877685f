/*
 * Provides a Settings-menu toggle that mutes camera sounds, shown only when the device's custom
 * configuration supports mute. init reads the stored option value and pushes it to SoundUtil, and
 * each later toggle change does the same through setMute. While attached, a
 * SystemMuteChangeReceiver tracks the system ringer mode. In recorder capture flows, a capture
 * callback makes that receiver ignore ringer changes from prepare until the capture completes, is
 * canceled or fails.
 */
package com.huawei.camera2.function.mute;

import android.app.Activity;
import android.hardware.camera2.TotalCaptureResult;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.modebase.Recorder;
import com.huawei.camera2.sound.SoundUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.constant.UiRankConstant.SettingsMenu;

import org.osgi.framework.BundleContext;

/**
 * Implements the mute function. This class inherits the {@link FunctionBase} class.
 */
public class MuteExtension extends FunctionBase {
    /**
     * Created once per extension and reused across attach and detach; its own registered flag
     * keeps repeated initialize calls from registering the broadcast receiver twice.
     */
    private SystemMuteChangeReceiver systemMuteChangeReceiver = new SystemMuteChangeReceiver();

    /**
     * Set only in init from the stored option; later toggle changes go straight to SoundUtil
     * without updating it.
     */
    private boolean isPrefMute;

    public MuteExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    /**
     * Called from the option change listener, so the app-level mute follows the toggle
     * immediately.
     */
    private void setMute(boolean mute) {
        SoundUtil.setSettingMute(mute);    // set camera sound muted or not by app
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        // Registers for ringer-mode broadcasts unless the customization utility reports that mute
        // ignores volume; the cast means the context must be an Activity here.
        systemMuteChangeReceiver.initialize((Activity) context);
        // Only recorder flows get the callback, so in other flows ringer changes are never
        // ignored.
        if (mode.getCaptureFlow() instanceof Recorder) {
            mode.getCaptureFlow().addCaptureProcessCallback(ignoreRingerModeChangeInRecording);
        }
    }

    @Override
    public void detach() {
        // Unregisters the broadcast receiver if initialize registered it; skipped under the same
        // customization check.
        systemMuteChangeReceiver.release();
        super.detach();
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        optionConfiguration = initOptionConfiguration();
        // set the value of mute
        isPrefMute = "on".equals(optionConfiguration.getValue());
        // Any value other than "on" counts as unmuted, e.g. "off" gives isPrefMute false and
        // SoundUtil unmuted.
        SoundUtil.setSettingMute(isPrefMute);
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        // Toggle item ranked by the ordinal of SettingsMenu.MUTE, with "off" as its default value.
        return getBaseOptionConfigurationBuilder()
                .rank(SettingsMenu.MUTE.ordinal())
                .icon(pluginContext.getDrawable(R.drawable.ic_camera_setting_sound))
                .title(pluginContext.getString(R.string.menu_item_mute))
                .defaultValue("off")
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                    @Override
                    public void onValueChanged(String value) {
                        setMute("on".equals(value));
                    }
                })
                .toggle(Location.SETTINGS_MENU);
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics characteristics) {
        // Availability depends only on the device's custom configuration, not on the camera
        // characteristics passed in.
        return CustomConfigurationUtil.isMuteSupported();
    }

    /**
     * Brackets each recording capture: ignoring starts at prepare and is cleared on every terminal
     * outcome, so a cancel or failure does not leave the receiver ignoring later ringer changes.
     */
    private Mode.CaptureFlow.CaptureProcessCallback ignoreRingerModeChangeInRecording = new CameraCaptureProcessCallback() {
        @Override
        public void onCaptureProcessPrepare() {
            // Ringer-mode broadcasts received from here on return early, so system mute is not
            // updated during the recording.
            systemMuteChangeReceiver.ignoreRingerModeChange(true);
        }

        @Override
        public void onCaptureProcessCompleted(CaptureParameter param, TotalCaptureResult result) {
            systemMuteChangeReceiver.ignoreRingerModeChange(false);
        }

        @Override
        public void onCaptureProcessCanceled() {
            systemMuteChangeReceiver.ignoreRingerModeChange(false);
        };

        @Override
        public void onCaptureProcessFailed(CaptureFailure failure) {
            systemMuteChangeReceiver.ignoreRingerModeChange(false);
        };
    };
}
