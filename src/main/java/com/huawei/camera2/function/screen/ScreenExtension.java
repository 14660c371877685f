/*
 * Ties a ScreenController to this camera function's lifecycle and event bus. init builds the
 * controller, fetches the platform's BlackScreenService, registers it as a controller callback,
 * reads the secure-camera flag and prepares the capture request. attach adds a capture-process
 * callback to the mode that brackets each capture with onCaptureStart and onCaptureFinished,
 * subscribes to the bus, and binds an executor that forwards black-screen enable and disable to
 * the controller. detach undoes these in reverse order. Orientation, LCD compensation light and
 * user-interaction events are passed to the controller; user interaction is dropped while paused.
 */
package com.huawei.camera2.function.screen;

import android.hardware.camera2.TotalCaptureResult;

import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.BlackScreenExecutor;
import com.huawei.camera2.api.platform.service.BlackScreenService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.event.UserInteractionEvent;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.squareup.otto.Subscribe;

import org.osgi.framework.BundleContext;

public class ScreenExtension extends FunctionBase {

    /**
     * Assigned in init. Every lifecycle method and bus handler uses it without a null check, so
     * init must run first; only the executor guards against null.
     */
    private ScreenController screenController;
    private Mode.Request screenOnRequest;
    /**
     * Cleared on attach and set on detach, so onUserInteraction drops events that arrive outside
     * the attached window.
     */
    private boolean isCameraPaused = false;
    private BlackScreenExecutor executor;
    private PlatformService platformService;
    /**
     * Added to the controller in init and removed in destroy, after which the field is cleared.
     */
    private BlackScreenService.BlackScreenStateCallback defaultCallback;

    public ScreenExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
        // Created in the constructor, so it exists before init; its methods tolerate a controller
        // that is still null.
        executor = new RealBlackScreenExecutor();
        defaultCallback = null;
    }

    private void prepareScreenOnRequest(){
        // The inner callbacks read the screenController field when they fire, not when this
        // request is built.
        screenOnRequest = new Mode.Request() {
            @Override
            public void apply(final Mode mode){
                // Each attach adds a fresh callback to the mode's capture flow. Start comes only
                // from prepare, and finish comes from cancel, failure or completion; post-process
                // events are ignored.
                mode.getCaptureFlow().addCaptureProcessCallback(new CameraCaptureProcessCallback() {
                    @Override
                    public void onCaptureProcessStarted(Mode.UserEventType captureType) {
                    }

                    @Override
                    public void onCaptureProcessCanceled() {
                        screenController.onCaptureFinished();
                    }

                    @Override
                    public void onCaptureProcessFailed(CaptureFailure failure) {
                        screenController.onCaptureFinished();
                    }

                    @Override
                    public void onCapturePostProcessCanceled() {
                    }

                    @Override
                    public void onCaptureProcessCompleted(CaptureParameter parameters, TotalCaptureResult totalCaptureResult) {
                        screenController.onCaptureFinished();
                    }

                    @Override
                    public void onCapturePostProcessCompleted() {
                    }

                    @Override
                    public void onCaptureProcessPrepare() {
                        screenController.onCaptureStart();
                    }
                });
            }
        };
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        // Needs screenOnRequest, which is built in init; calling attach before init would
        // dereference null.
        screenOnRequest.apply(mode);
        bus.register(this);
        screenController.onAttach();
        platformService.bindExecutor(BlackScreenService.class, executor);
        isCameraPaused = false;
    }

    @Override
    public void detach() {
        // The paused flag is set first, before the executor is unbound and the bus unregistered,
        // so interaction events delivered during teardown are intercepted.
        isCameraPaused = true;
        platformService.unbindExecutor(BlackScreenService.class);
        screenController.onDetach();
        bus.unregister(this);
        super.detach();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Removes the platform callback registered in init before the controller itself is torn
        // down.
        screenController.removeCallback(defaultCallback);
        defaultCallback = null;
        screenController.onDestroy();
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        screenController = new ScreenController(context, cameraService, uiController);
        platformService = environment.get(PlatformService.class);
        // The cast assumes the object returned for BlackScreenService also implements the
        // state-callback interface.
        defaultCallback = (BlackScreenService.BlackScreenStateCallback) platformService.getService(BlackScreenService.class);
        screenController.addCallback(defaultCallback);
        // Defaults to false when the extra info bundle has no such key.
        screenController.setSecureCamera(this.extraInfoCarrierBundle
                .getBoolean("is-secure-camera", false));
        prepareScreenOnRequest();
    }

    @Override
    public boolean onBackPressed(){
        return screenController.onBackPressed();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged orientation) {
        // A value of -1 means no usable orientation. Events are also skipped when the custom
        // configuration disables rotation.
        if(orientation == null || orientation.orientationChanged == -1
            || !CustomConfigurationUtil.isSupportRotation()){
            return;
        }
        if(screenController != null){
            screenController.setOrientation(orientation.orientationChanged,true);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onScreenLcdLightChanged(GlobalChangeEvent.ScreenLcdLightChanged lcdLight) {
        if (lcdLight == null) {
            return;
        }
        if (lcdLight.isScreenLight) {
            this.screenController.setLcdCompensateLightOn();
        } else {
            this.screenController.setLcdCompensateLightOff();
        }
        Log.d("LcdExtension", "LCD Receive ScreenLcdLight");
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onUserInteraction(UserInteractionEvent.OnUserInteraction onUserInteraction) {
        // The paused check comes first, so while paused even a null event is logged and dropped.
        if (this.isCameraPaused) {
            Log.w("ScreenService", "user interaction intercepted!");
        } else if (onUserInteraction != null) {
            this.screenController.onUserInteraction();
        }
    }

    /**
     * Being an inner class, it reads the outer screenController at call time, so the executor
     * bound on attach reaches the controller created in init.
     */
    class RealBlackScreenExecutor implements BlackScreenExecutor {

        @Override
        public void disableBlackScreen() {
            if (screenController == null) {
                return;
            }
            screenController.disableBlackScreen();
        }

        @Override
        public void enableBlackScreen() {
            if (screenController == null) {
                return;
            }
            screenController.enableBlackScreen();
        }

    }

}
