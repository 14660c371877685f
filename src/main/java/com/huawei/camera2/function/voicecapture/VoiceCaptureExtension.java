/*
 * Plugs voice capture into a camera mode. init builds the parameters, VoiceCaptureManager, menu
 * and ShutterButtonAction, and fetches platform services. attach registers listeners and resumes
 * the manager; detach removes them and destroys the manager. A start-failure tip raised while a
 * full screen page is shown is deferred, then shown when the page hides or capture next starts.
 * The full screen callbacks also tell the shared ShutterButtonAction when a page is showing, so
 * voice triggers cannot fire the shutter behind a page.
 */
package com.huawei.camera2.function.voicecapture;

import android.app.Activity;
import android.util.Log;

import com.bumptech.glide.R;
import com.huawei.camera2.api.internal.ConfigurationBuilder;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.CountDownService;
import com.huawei.camera2.api.platform.service.FullScreenPageService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.function.voicecapture.parameter.VoiceCaptureModeParameter;
import com.huawei.camera2.function.voicecapture.parameter.VoiceCaptureParameter;
import com.huawei.camera2.function.voicecapture.ui.ShutterButton;
import com.huawei.camera2.function.voicecapture.ui.VoiceCaptureMenu;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.CameraUtil;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.osgi.framework.BundleContext;

public class VoiceCaptureExtension extends FunctionBase {
    private static final String TAG = VoiceCaptureExtension.class.getSimpleName();
    private VoiceCaptureParameter mParam;
    private VoiceCaptureModeParameter mModeParam;
    private VoiceCaptureManager mVoiceCaptureManager;
    private VoiceCaptureMenu mVoiceCaptureMenu;
    private ShutterButton mShutterButton;
    private OptionConfiguration mShortcutSwitchItem;
    private TipsPlatformService tipService;
    private FullScreenPageService mFullScreenPageService;
    /**
     * True between the page's onShow and onHide; decides whether a start-failure tip shows at once
     * or is deferred.
     */
    private boolean mIsFullScreenPageShow = false;
    /**
     * Set when a failure tip is deferred; cleared when the tip is shown, when a page hides, or
     * when capture stops.
     */
    private boolean mShowStartFailureToastLater;
    private ShutterButtonAction mShutterButtonAction;

    public VoiceCaptureExtension(BundleContext context, FunctionConfiguration functionConfiguration) {
        super(context, functionConfiguration);
    }

    private FullScreenPageService.FullScreenPageCallBack mFullScreenPageCallBack = new FullScreenPageService.FullScreenPageCallBack() {
        @Override
        public void onShow(FullScreenView view) {
            mIsFullScreenPageShow = true;
            mShutterButtonAction.onFullScreenShow();
        }

        @Override
        public void onHide() {
            mIsFullScreenPageShow = false;
            mShutterButtonAction.onFullScreenHide();
            // Show toast after hiding FullScreenPage.
            if (mShowStartFailureToastLater && mVoiceCaptureMenu.isVoiceCaptureTurnOn()) {
                // Shown only if voice capture is still on in the menu. The flag below is cleared
                // either way, so one deferred failure gives at most one tip.
                showTip();
            }
            // After show, reset to default value
            mShowStartFailureToastLater = false;
        }
    };

    @Override
    public Configuration getConfiguration() {
        // Combines the shortcut switch option built in init with this function's configuration;
        // before init the first item is null.
        return ConfigurationBuilder.of(new ConfigurationItem[]{mShortcutSwitchItem, functionConfiguration});
    }

    protected TipConfiguration initTipConfiguration() {
        return getBaseTipConfigurationBuilder().tipShowType("tip_show_always").tipToast();
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);

        mParam = new VoiceCaptureParameter(preferences);
        mModeParam = new VoiceCaptureModeParameter();
        mModeParam.queryCapability();
        mShutterButton = new ShutterButton(context);

        mShutterButtonAction = new ShutterButtonAction(bus);

        // Without the platform service init stops here, leaving the manager, menu, tip, page and
        // countdown services unset.
        if (platformService == null) {
            Log.e(TAG, "platformService == null in init!!!");
            return;
        } else {
            UserActionService.Callback callback = (UserActionService.Callback) platformService.getService(UserActionService.class);
            // The user-action service is cast to its callback type and handed to the manager
            // together with both parameter objects.
            mVoiceCaptureManager = new VoiceCaptureManager((Activity) context, mParam, mModeParam, callback);
        }

        mVoiceCaptureMenu = new VoiceCaptureMenu(environment, mParam, mModeParam, mShutterButton, pluginContext, menuConfigurationService, platformService.getService(TipsPlatformService.class));

        // The manager and the full screen callbacks share this ShutterButtonAction, so page
        // visibility gates voice shutter events. The shutter button and this extension's listener
        // both receive manager state changes.
        mVoiceCaptureManager.initialize(mShutterButtonAction);
        mVoiceCaptureManager.addStateChangedListener(mShutterButton);
        mVoiceCaptureManager.addStateChangedListener(mVoiceCaptureStateChangedListener);

        mShortcutSwitchItem = initOptionConfiguration();
        tipConfiguration = initTipConfiguration();

        tipService = platformService.getService(TipsPlatformService.class);
        mFullScreenPageService = platformService.getService(FullScreenPageService.class);
        // May stay null, in which case attach and detach skip the countdown callback.
        countDownService = platformService.getService(CountDownService.class);
    }

    private OnVoiceCaptureStateChangedListener mVoiceCaptureStateChangedListener = new OnVoiceCaptureStateChangedListener() {
        @Override
        public void onVoiceCaptureStart() {
            // A tip deferred by an earlier failure is shown on the next successful start, but only
            // if no page is up.
            if (mShowStartFailureToastLater && !mIsFullScreenPageShow) {
                showTip();
                mShowStartFailureToastLater = false;
            }
        }

        @Override
        public void onVoiceCaptureStartFailure() {
            // Tips only when the stored preference allows it.
            if (mParam.readShowStartFailureToastValue()) {
                // Defer the tip while a full screen page is shown.
                if (mIsFullScreenPageShow) {
                    mShowStartFailureToastLater = true;
                } else {
                    showTip();
                }
            }
        }

        @Override
        public void onVoiceCaptureStop() {
            mShowStartFailureToastLater = false;
        }
    };

    private void showTip() {
        if (tipService != null) {
            // Shows the toast_audiocontrol_unusualtips string with a duration argument of 2000;
            // does nothing if the tip service was not found.
            tipService.show(tipConfiguration, this.context.getString(R.string.toast_audiocontrol_unusualtips), 2000);
        }
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        // Bus registration delivers orientation events to onOrientationChanged while attached.
        this.bus.register(this);
        mParam.addParameterChangedListener(mVoiceCaptureManager);
        // The camera id is read from the current camera's characteristics, so it is refreshed on
        // each attach.
        mParam.setCameraId(CameraUtil.getCameraID(cameraService.getCameraCharacteristics()));
        // Resumed after the parameter listener is added, so the manager receives later parameter
        // changes.
        mVoiceCaptureManager.resume();
        mVoiceCaptureMenu.attach();
        if (mFullScreenPageService != null) {
            mFullScreenPageService.addFullScreenPageCallBack(mFullScreenPageCallBack);
        }
        if (countDownService != null) {
            countDownService.addCallback(countDownCallback);
        }
    }

    @Override
    public void detach() {
        bus.unregister(this);
        if (mFullScreenPageService != null) {
            mFullScreenPageService.removeFullScreenPageCallBack(mFullScreenPageCallBack);
        }
        if (countDownService != null) {
            countDownService.removeCallback(countDownCallback);
        }
        // Clears the full screen flag, so the next attach starts with shutter events allowed even
        // if the page never reported hide.
        mShutterButtonAction.onPause();
        mParam.removeParameterChangedListener(mVoiceCaptureManager);
        // Destroyed after its parameter listener is removed; the next attach resumes it.
        this.mVoiceCaptureManager.destroy();
        mVoiceCaptureMenu.detach();
        super.detach();
    }

    @Override
    public List<UiElement> getUiElements() {
        return mVoiceCaptureMenu.provideUiElements();
    }

    @Override
    public void changeMode(Mode mode) {
        super.changeMode(mode);
    }

    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged orientationChange) {
        if (mShutterButton != null) {
            mShutterButton.setOrientation(orientationChange.orientationChanged, true);
        }
    }

    // Listens for countdown events to track whether the front timer is counting.
    private CountDownService countDownService;
    /**
     * Set by a countdown start of type 1 and cleared by any countdown stop.
     */
    private boolean isFrontTimerCounting = false;

    private final CountDownService.CountDownCallback countDownCallback = new CountDownService.CountDownCallback() {
        @Override
        public void onCountDownStart(int selfTimerType) {
            // Update the status after the timer is started
            if (selfTimerType == 1) {
                isFrontTimerCounting = true;
            }
        }

        @Override
        public void onCountDownStop(int selfTimerType) {
            // Update the status after the timer is stopped
            isFrontTimerCounting = false;
        }
    };

}
