/*
 * Builds a hidden single-capture photo mode in which each still is followed by a voice-recording
 * phase. init must run first. It builds a hint tip and a toast tip, creates one begin/end handler
 * that receives both tips, and creates the VoicePhotoModeImpl that owns the preview and capture
 * flows. It then fills the shared attributes, which getConfiguration later publishes together with
 * the hint tip. active attaches the handler and deactive detaches it around the base lifecycle,
 * and the back key is consumed while the capture flow reports a capture in progress.
 */
package com.huawei.camera2.mode.voicephoto;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.TipConfigurationBuilder;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.mode.voicephoto.mode.VoicePhotoCaptureFlowImpl;
import com.huawei.camera2.mode.voicephoto.mode.VoicePhotoModeImpl;
import com.huawei.camera2.modebase.AbstractPhotoMode;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.LocalizeUtil;
import com.huawei.camera2.utils.Util;

import org.osgi.framework.BundleContext;

public class VoicePhotoMode extends AbstractPhotoMode {
    private static final String TAG = "osgi NCAM_" + VoicePhotoMode.class.getSimpleName();
    /**
     * Both tips are built once in init and passed to the begin/end handler, so init must run
     * before getConfiguration reads the hint.
     */
    private TipConfiguration tipConfigurationHint;
    private TipConfiguration tipConfigurationToast;
    private OnVoicePhotoBeginEndHandler onVoicePhotoBeginEndHandler;

    /**
     * The VoicePhotoMode constructor function.
     * @param context the bundle context
     */
    public VoicePhotoMode(BundleContext context) {
        super(context);
    }

    private TipConfiguration initTipConfigurationHint() {
        TipConfigurationBuilder tipConfigurationBuilder = getBaseTipConfigurationBuilder();
        // The localized hint gets the integer 10 as its only format argument, the same value given
        // to the mode description in init.
        return tipConfigurationBuilder.tipHint(LocalizeUtil.getLocalizeString(
                pluginContext.getString(R.string.voice_photo_shot_mode_localize_tips), new Object[] {10}));
    }

    private TipConfiguration initTipConfigurationToast() {
        TipConfigurationBuilder tipConfigurationBuilder = getBaseTipConfigurationBuilder();
        // Unlike the hint, the toast tip is forced to the "tip_show_always" show type.
        return tipConfigurationBuilder.tipShowType("tip_show_always").tipToast();
    }

    @Override
    public void active() {
        super.active();
        // Attach runs after the base activation; deactive mirrors this by detaching before the
        // base teardown.
        onVoicePhotoBeginEndHandler.attach();
    }

    @Override
    public void deactive() {
        // The inner mode is deactivated and the handler detached before the base class tears down,
        // which is the reverse of the order in active.
        mode.deactive();
        onVoicePhotoBeginEndHandler.detach();
        super.deactive();
    }

    @Override
    public Configuration getConfiguration() {
        Configuration config = super.getConfiguration();
        // Publishes the attributes filled in init plus the hint tip, both read from fields that
        // init sets.
        config.add(new ConfigurationItem[] {attributes});
        config.add(new ConfigurationItem[] {tipConfigurationHint});
        return config;
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    @Override
    public void init(CameraEnvironment env, PluginManagerController manager) {
        super.init(env, manager);
        tipConfigurationHint = initTipConfigurationHint();
        tipConfigurationToast = initTipConfigurationToast();
        // This one handler instance is also passed into VoicePhotoModeImpl, so this class, the
        // inner mode and its capture flow all share its recording state.
        onVoicePhotoBeginEndHandler = new OnVoicePhotoBeginEndHandler(pluginContext, platformService,
                this.platformService.getService(TipsPlatformService.class), this.uiController, bus,
                tipConfigurationHint, tipConfigurationToast);
        mode = new VoicePhotoModeImpl(context, cameraService, bus, platformService.getService(StorageService.class),
                onVoicePhotoBeginEndHandler);

        // The attributes are filled only after the inner mode exists; entry type and supported
        // camera are given as raw integers.
        attributes.isHidden = true;
        attributes.modeName = VoicePhotoMode.class.getName();
        attributes.modeType = ModeType.SINGLE_CAPTURE;
        attributes.supportedEntryType = 48;
        attributes.supportedCamera = 3;
        attributes.modeTitle = pluginContext.getString(R.string.capture_mode_voice_capture);
        ModeConfiguration modeAttributes = attributes;
        modeAttributes.modeDesc = LocalizeUtil.getLocalizeString(
                pluginContext.getString(R.string.mode_desc_voice_photo), new Object[] {10});
        attributes.shutterButtonPreviewDescription =
               pluginContext.getString(R.string.click_to_capture);
        attributes.modeIcon = pluginContext.getDrawable(R.drawable.ic_camera_modes_audionote);
        attributes.frontRank = AppUtil.getInteger(R.integer.front_voice_photo_rank);
        attributes.backRank = AppUtil.getInteger(R.integer.back_voice_photo_rank);
        attributes.backToModeName = getBackToModeName();
        attributes.modeTitleId = R.string.capture_mode_voice_capture;
        attributes.modeIconId = R.drawable.ic_camera_modes_audionote;

    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics characteristics) {
        // Either device flag rules the mode out before the base check on the camera
        // characteristics is consulted.
        if (Util.isSmallMemoryFeature() || CustomConfigurationUtil.isHighPixels()) {
            return false;
        }
        return super.isAvailable(characteristics);
    }

    @Override
    public boolean onBackPressed() {
        // Only a VoicePhotoCaptureFlowImpl can claim the back key. It returns true while a capture
        // is processing, so the key is consumed and the base handler never runs. Any other flow
        // type falls through to the base.
        if (mode.getCaptureFlow() instanceof VoicePhotoCaptureFlowImpl) {
            if (((VoicePhotoCaptureFlowImpl)mode.getCaptureFlow()).onBackPressed()) {
                return true;
            }
        }
        return super.onBackPressed();
    }

}
