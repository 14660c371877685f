/*
 * Hosts the meiwo feature in beauty mode. init builds the commander, state, switch parameter and
 * settings menu, and IMeiwoContext exposes them to the views. On attach it applies the switch
 * parameter, reports it to the menu configuration service, and runs a pre-check that picks the
 * first full-screen view. If attach happens during a mode switch, the pre-check waits until the
 * switch ends. The class also relays key events, delivers one preview frame per capturePreview
 * call, and refreshes the menu when a parameter changes.
 */
package com.huawei.camera2.function.meiwo;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.KeyEvent;

import com.huawei.camera.model.capture.beautyme.BeautyMeImpl;
import com.huawei.camera2.api.cameraservice.CameraController;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.api.platform.service.BeautyMeCommandService;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.platform.service.ModeSwitchService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureData;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.event.CameraEvent;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PluginContext;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.osgi.framework.BundleContext;

public class MeiwoExtension extends FunctionBase implements IMeiwoContext, ParameterChangedListener {
    private static final String TAG = MeiwoExtension.class.getSimpleName();

    /**
     * True when the camera's LENS_FACING is 0, the front-facing value; set on each attach.
     */
    private boolean isFrontCamera;
    private BeautyMeCommand mCommand;
    private IMeiwoCaptureCallback mCaptureCallback;

    private BeautyMeStateParameter mStateParam;
    private MeiwoSwitchParameter mSwitchParam;
    private int mOrientation;

    private Size mPreviewSize;

    private MeiwoSettingsMenu mMenu;
    private IMeiwoEventCallback mMeiwoEventCallback;

    private TipsPlatformService tipService;

    private boolean isSecureCamera;
    private Handler mHandler;
    /**
     * mIsSwitchMode is true between the mode-switch begin and end callbacks; mNeedPreCheck records
     * that attach happened in that window.
     */
    private boolean mIsSwitchMode;
    private boolean mNeedPreCheck;

    private ModeSwitchService.ModeSwitchCallback modeSwitchCallback;
    private UserActionService.Callback processMeiwoKeyEventCallback;

    /**
     * After a Switch2Front command on the front camera, goes to face registration. Otherwise shows
     * the tips page when needShowBeautyTip holds, and failing that re-sends the last command to
     * restore its view. If no command has been sent yet, getCommand() is null and no view results.
     */
    private void meiwoPreCheck() {
        Log.i(TAG, "meiwoPreCheck");
        if (isFrontCamera) {
            if ("Switch2Front".equals(mCommand.getCommand())) {
                mCommand.sendCommand("RegisterFace");
                return;
            }
        }

        if (needShowBeautyTip()) {
            mCommand.sendCommand("MeiwoTips", "TIP_PAGE_PARAM_SHOW_CLOSE");
            return;
        }
        mCommand.sendCommand(mCommand.getCommand());
    }

    /**
     * True only outside the secure camera, when BeautyMeImpl reports support and the stored
     * register state is 0 (also the default when nothing is stored).
     */
    private boolean needShowBeautyTip() {
        if (isSecureCamera) {
            return false;
        }
        if (!BeautyMeImpl.instance().isBeautyMeSupported()) {
            return false;
        }

        int detectState = mStateParam.getBeautyMeState();
        return detectState == 0;
    }

    public MeiwoExtension(BundleContext context, FunctionConfiguration config) {
        super(context, config);
        mHandler = new Handler(Looper.getMainLooper());
        mIsSwitchMode = false;
        mNeedPreCheck = false;
        mMeiwoEventCallback = null;
        isSecureCamera = false;
        modeSwitchCallback = new ModeSwitchService.ModeSwitchCallback() {
            public void onSwitchModeBegin(String fromMode, String toMode) {
                mIsSwitchMode = true;
            }

            public void onSwitchModeEnd() {
                // The flag is cleared before posting, so each deferred attach posts one pre-check,
                // run 600 ms later on the main thread.
                if (mNeedPreCheck) {
                    mNeedPreCheck = false;
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            meiwoPreCheck();
                        }
                    }, 600);
                }
                mIsSwitchMode = false;
            }
        };
        // Passes key events to whatever IMeiwoEventCallback is set at that moment and drops them
        // if none is set; user actions are ignored.
        processMeiwoKeyEventCallback = new UserActionService.Callback() {

            @Override
            public void onAction(UserActionService.UserAction action, Object param) {
            }

            @Override
            public void onKeyEvent(KeyEvent keyEvent) {
                if (mMeiwoEventCallback != null) {
                    mMeiwoEventCallback.onKeyEvent(keyEvent);
                }
            }
        };
    }

    @Override
    public void attach(Mode m) {
        super.attach(m);
        bus.register(this); // Be sure to call unregister in detach
        platformService.getService(UserActionService.class).addCallback(processMeiwoKeyEventCallback);
        // Both parameters are reloaded on each attach. The state parameter ignores duplicate
        // listeners, so re-attaching does not add this object twice there.
        mStateParam.init();
        mStateParam.addParameterChangedListener(this);
        mSwitchParam.init();
        mSwitchParam.addParameterChangedListener(this);
        isFrontCamera = cameraService.getCameraCharacteristics().get(CameraCharacteristics.LENS_FACING) == 0;
        mSwitchParam.setParameter();
        ((MenuConfigurationService.MenuConfigurationListener) menuConfigurationService).onConfigurationChanged(
                2,
                "meiwo_extension",
                mSwitchParam.get());
        // Outside a mode switch the pre-check runs at once; during one, mNeedPreCheck becomes true
        // and onSwitchModeEnd posts the check later.
        if (!mIsSwitchMode) {
            meiwoPreCheck();
        }
        mNeedPreCheck = mIsSwitchMode;
    }

    /**
     * Passes one frame to mCaptureCallback, then clears it so later frames are ignored; the
     * promise is completed on every call.
     */
    Mode.CaptureFlow.PostCaptureHandler postPreviewCaptureHandler = new Mode.CaptureFlow.PostCaptureHandler() {
        public int getRank() {
            return 30;
        }

        public void handle(CaptureData captureData, Promise promise) {
            if (mCaptureCallback != null) {
                mCaptureCallback.onPreviewFrame(CameraUtil.getDataFromImage(captureData.getImage()));
                mCaptureCallback = null;
            }
            if (promise != null) {
                promise.done();
            }
        }
    };

    @Override
    public void capturePreview(IMeiwoCaptureCallback callback) {
        if (mode == null) {
            Log.w(TAG, "capturePreview with mode == null");
            return;
        }
        mCaptureCallback = callback;
        mode.getPreviewFlow().addPostCaptureHandler(postPreviewCaptureHandler);
    }

    @Override
    public void detach() {
        if(bus!=null) {
            bus.unregister(this);
        }
        // Removes the key-event relay added in attach; the parameter listeners stay registered.
        platformService.getService(UserActionService.class).removeCallback(processMeiwoKeyEventCallback);
        super.detach();
    }

    @Override
    public BeautyMeCommand getCommander() {
        return mCommand;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public int getOrientation() {
        return mOrientation;
    }

    @Override
    public PluginContext getPluginContext() {
        return pluginContext;
    }

    @Override
    public Size getPreviewSize() {
        return mPreviewSize;
    }

    @Override
    public BeautyMeStateParameter getStateParameter() {
        return mStateParam;
    }

    @Override
    public MeiwoSwitchParameter getSwitchParameter() {
        return mSwitchParam;
    }

    @Override
    public UIController getUIController() {
        return uiController;
    }

    @Override
    public List<UiElement> getUiElements() {
        // Reloads the switch value first so the new menu shows the stored setting; each call
        // builds new menu elements.
        mSwitchParam.init();
        return mMenu.provideUiElements();
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        context.getDir("meiwo", 1);
        // The UserActionService object is cast to its Callback interface and given to both the
        // commander and the menu.
        UserActionService.Callback userActionService =
                (UserActionService.Callback) platformService.getService(UserActionService.class);
        // The switch parameter must exist before MeiwoSettingsMenu is built, because its
        // constructor reads getSwitchParameter() and getPluginContext() from this object.
        mCommand = new BeautyMeCommand(this, platformService.getService(BeautyMeCommandService.class), userActionService);
        mStateParam = new BeautyMeStateParameter(preferences);
        mSwitchParam = new MeiwoSwitchParameter(this);
        // Must be read before the menu is built, since the menu disables its item in the secure
        // camera.
        isSecureCamera = extraInfoCarrierBundle.getBoolean("is-secure-camera", false);
        mMenu = new MeiwoSettingsMenu(environment, this, menuConfigurationService, userActionService, isSecureCamera);
        tipConfiguration = initTipConfiguration();
        this.tipService = platformService.getService(TipsPlatformService.class);

        ModeSwitchService changedService = environment.get(PlatformService.class).getService(ModeSwitchService.class);
        // Without a ModeSwitchService the switch flags stay false, so attach always runs the
        // pre-check at once.
        if (changedService != null) {
            Log.d(TAG, " getModeChangedService !");
            changedService.addModeSwitchCallback(modeSwitchCallback);
        }
    }

    protected TipConfiguration initTipConfiguration() {
        return getBaseTipConfigurationBuilder()
                .tipShowType("tip_show_always")
                .tipToast();
    }

    @Override
    public boolean isFrontCamera() {
        return isFrontCamera;
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics silentCameraCharacteristics){
        // The switch parameter is reapplied only when a session exists and a mode is attached; the
        // display orientation is recomputed on every open.
        if (sessionAvailable && mode != null) {
            mSwitchParam.setParameter();
        }
        mOrientation = CameraUtil.getDisplayOrientation(silentCameraCharacteristics, 0);
    }

    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged event) {
        // Ignored when rotation is unsupported, and -1 values are skipped; other values go to
        // every meiwo view through the commander.
        if (!CustomConfigurationUtil.isSupportRotation()) {
            return;
        }
        if (event != null && event.orientationChanged != -1 && mCommand != null) {
            mCommand.setOrientation(event.orientationChanged, true);
        }
    }

    @Override
    public void onParameterChanged(String scene, String see) {
        mMenu.refresh();
    }

    @Subscribe
    public void onPreviewSizeChanged(CameraEvent.PreviewSizeChanged event) {
        if (event == null) {
            return;
        }
        mPreviewSize = event.size;
    }

    @Override
    public void onSessionAvailable(boolean available){
        super.onSessionAvailable(available);
        // Same reapplication as onCameraOpened, for when the session becomes available after the
        // camera has opened.
        if (available && mode != null) {
            mSwitchParam.setParameter();
        }
    }

    @Override
    public void setEventCallback(IMeiwoEventCallback eventCallback) {
        mMeiwoEventCallback = eventCallback;
    }

    @Override
    public <T> void setParameter(CaptureRequest.Key<T> key, T value) {
        // Ignored before attach; otherwise the value goes to both the preview and capture flows,
        // so both use it.
        if (mode == null) {
            return;
        }
        mode.getPreviewFlow().setParameter(key, value);
        mode.getCaptureFlow().setParameter(key, value);
    }

    @Override
    public void showToast(int toast, int time) {
        if (tipService != null) {
            // Looks up the string resource with the host context and shows it as an always-shown
            // toast; nothing happens without a tip service.
            tipService.show(tipConfiguration, context.getResources().getString(toast), time);
        }
    }

    @Override
    public void switch2FrontBeauty() {
        // The host context must be an Activity. Front beauty mode is stored before the camera
        // switch, and the stored Switch2Front command later leads meiwoPreCheck to face
        // registration.
        MeiwoUtil.persistFrontBeautyMode((Activity) context);
        ((CameraController) cameraService).switchCamera();
    }
}
