/*
 * Runs a long-exposure photo mode with a fixed sequence. A shutter press first runs a try-AE
 * preview pass to learn the exposure time. It then shows a timed exposure screen, and at the end
 * of that exposure it issues doCapture and shows a saving page until preview returns. A
 * pre-capture handler holds back the capture promise, the preview callback resolves it once the
 * try-AE exposure time arrives, and capture-process callbacks drive the exposure UI. The semaphore
 * guards that shared promise between the camera callbacks and deactive(). resetParams() turns
 * try-AE off after each capture and records a sequence id that gates the next press.
 */
package com.huawei.camera2.modebase;

import android.app.Activity;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.internal.SlowShutterModeImpl;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.service.ActivityLifeCycleService;
import com.huawei.camera2.api.platform.service.BlackScreenService;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.ui.element.SavingBar;
import com.huawei.camera2.ui.element.SlowShutterCaptureDrawableElement;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2ex.CaptureRequestEx;
import com.huawei.camera2ex.CaptureResultEx;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.osgi.framework.BundleContext;

/**
 * SlowShutterMode
 */
public class SlowShutterMode extends AbstractPhotoMode {
    protected static final String TAG = "osgi NCAM_" + SlowShutterMode.class.getSimpleName();

    public Float focusDistance;// afFocusDistance

    /**
     * Exposure time read from a preview result that carries the light-painting exposure time while
     * a try-AE pass is on.
     */
    protected int exposureTime;// exposureTime

    protected ImageView longExposureShutter;
    protected RelativeLayout shuttingViewLayout;
    protected RelativeLayout shuttingTimerLayout;

    protected TimerTextView timeIndicator;

    /**
     * Cleared by active() and set by onFirstPreviewFrame, so the preview callback calls that hook
     * until the first completed preview frame.
     */
    protected boolean hasGotFirstPreviewFrame;

    /**
     * Set by deactive() and cleared by active(). Once it is set, onExposureEnd skips the capture
     * even if the exposure drawable still calls back.
     */
    protected boolean isDeactived;

    /**
     * Sequence id of the preview capture that turned try-AE off in resetParams. The pre-capture
     * handler refuses a press until preview results have reached it.
     */
    protected int tyeAeOffSequenceId;
    /**
     * Sequence id of the latest completed preview result, written on every preview frame.
     */
    protected int tyeAeOffReturnSequenceId;
    /**
     * Promise given to the pre-capture handler and held until try-AE yields an exposure time.
     * Whoever resolves or cancels it sets it back to null under the semaphore.
     */
    protected Promise promise;
    /**
     * True from onTryAEOn until onTryAEEffected. While it is true, a preview result with an
     * exposure time ends the try-AE pass.
     */
    protected boolean settingTryAE;
    protected SlowShutterCaptureDrawableElement slowShutterCaptureDrawableElement;
    /**
     * True while no exposure drawable is running. onExposureBegin clears it, and onExposureEnd
     * sets it again only when the capture goes ahead. Back press and deactive() stop the drawable
     * only while it is false.
     */
    protected boolean hasCaptureDrawableStoped = true;
    private FullScreenView savingFullScreenView;
    private SavingBar savingBar;
    /**
     * Set when the saving view is shown after doCapture. The next preview result reporting preview
     * exposure state 1 hides that view and the timer, then clears the flag.
     */
    private boolean showSavingPage = false;
    private FullScreenView provider;

    protected BlackScreenService blackScreenService;
    protected MenuConfigurationService menuConfigurationService;
    protected ActivityLifeCycleService activityLifeCycleService;
    private BlackScreenService.BlackScreenStateCallback mBlackScreenStateCallback;
    private ActivityLifeCycleService.LifeCycleCallback lifeCycleCallback;
    /**
     * Single permit, used as a lock around reads and writes of promise by the preview callback,
     * the pre-capture handler and deactive().
     */
    protected java.util.concurrent.Semaphore semaphore;// lock
    /**
     * Set true when the try-AE promise is resolved and cleared by any callback of captureCallback.
     * onExposureEnd captures only while it is true, and deactive() aborts captures while it is
     * true.
     */
    protected boolean captureing;
    protected TextView textView;
    /**
     * Added to the capture flow in active(). Each of its four callbacks clears captureing; start
     * and failure are also forwarded to the protected hooks.
     */
    CaptureCallback captureCallback;

    /**
     * constructor
     *
     * @param pluginBundleContext bundle context
     */
    public SlowShutterMode(BundleContext pluginBundleContext) {
        super(pluginBundleContext);

        // Shown after doCapture while the image saves. It hides the main UI areas, has no preview,
        // consumes back presses and refuses events, so the user cannot act until preview returns.
        savingFullScreenView = new FullScreenView() {
            @Override
            public View getView() {
                return savingBar;
            }

            @Override
            public void onVisibilityChanged(int visibility) {
            }

            @Override
            public List<MainUiAears> needHideAreas() {
                List<MainUiAears> masks = new ArrayList<MainUiAears>();
                masks.add(MainUiAears.MAIN_UI_AEARS);
                return masks;
            }

            @Override
            public boolean isNeedDisableFlash() {
                return false;
            }

            @Override
            public boolean hasPreview() {
                return false;
            }

            @Override
            public boolean isHideOnPause() {
                return true;
            }

            @Override
            public boolean onBackPressed() {
                return true;
            }

            @Override
            public boolean canAcceptEvent() {
                return false;
            }
        };
        // Shown over the live preview for the length of the exposure. A back press stops a running
        // exposure drawable and is always consumed.
        provider = new FullScreenView() {
            @Override
            public View getView() {
                return shuttingViewLayout;
            }

            @Override
            public void onVisibilityChanged(int visibility) {
            }

            @Override
            public List<MainUiAears> needHideAreas() {
                List<MainUiAears> masks = new ArrayList<MainUiAears>();
                masks.add(MainUiAears.MAIN_UI_AEARS);
                return masks;
            }

            @Override
            public boolean isNeedDisableFlash() {
                return false;
            }

            @Override
            public boolean hasPreview() {
                return true;
            }

            @Override
            public boolean isHideOnPause() {
                return true;
            }

            @Override
            public boolean onBackPressed() {
                if (slowShutterCaptureDrawableElement != null) {
                    if (!hasCaptureDrawableStoped) {
                        slowShutterCaptureDrawableElement.stop();
                    }
                }
                return true;
            }

            @Override
            public boolean canAcceptEvent() {
                return true;
            }
        };

        // The black-screen and life-cycle callbacks only forward onEnter and onPause to protected
        // hooks that are empty here. They are registered in active() and removed in deactive().
        mBlackScreenStateCallback = new BlackScreenService.BlackScreenStateCallback() {
            @Override
            public void onEnter() {
                onEnterBlackScreen();
            }

            @Override
            public void onExit() {

            }
        };
        lifeCycleCallback = new ActivityLifeCycleService.LifeCycleCallback() {
            @Override
            public void onResume() {

            }

            @Override
            public void onPause() {
                onCameraPause();
            }

            @Override
            public void onDestroy() {

            }

            @Override
            public void onWindowFocusChanged(boolean isHasFocus) {

            }
        };

        semaphore = new Semaphore(1);

        captureing = false;
        captureCallback = new CaptureCallback() {
            @Override
            public void onCaptureStarted(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, long timestamp, long frameNumber) {
                super.onCaptureStarted(cameraCaptureSession, captureRequest, timestamp, frameNumber);
                Log.d(TAG, "onCaptureStarted");
                captureing = false;
                onSlowShutterCaptureStarted();
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                super.onCaptureSequenceAborted(session, sequenceId);
                captureing = false;
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                captureing = false;
                onSlowShutterCaptureFailed();
            }

            @Override
            public void onCaptureCompleted(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, TotalCaptureResult result) {
                Log.d(TAG, "onCaptureCompleted");
                captureing = false;
            }
        };
    }

    protected TipConfiguration initTipConfiguration() {
        return getBaseTipConfigurationBuilder().tipHint(pluginContext.getString(R.string.eu3_hwcamera_toast_supernightpreview_tips));
    }

    @Override
    public Configuration getConfiguration() {
        // Adds the tip built in init() to the base configuration, so init() must have run first.
        Configuration configuration = super.getConfiguration();
        configuration.add(new ConfigurationItem[]{this.tipConfiguration});
        return configuration;
    }

    @Override
    public void active() {
        super.active();

        // Both sequence ids restart at 0, so 0 < 0 is false and the first press after activation
        // is never blocked by the handler.
        hasGotFirstPreviewFrame = false;

        tyeAeOffSequenceId = 0;
        tyeAeOffReturnSequenceId = 0;
        isDeactived = false;

        if (activityLifeCycleService != null) {
            activityLifeCycleService.addCallback(lifeCycleCallback);
        }

        if (blackScreenService != null) {
            blackScreenService.addCallback(mBlackScreenStateCallback);
        }
        cameraService.removePreviewImageReader();

        // add capture callback
        mode.getCaptureFlow().addCaptureCallback(captureCallback);

        // add preview callback
        mode.getPreviewFlow().addCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);

                if (!hasGotFirstPreviewFrame) {
                    onFirstPreviewFrame();
                }
                Byte preExpState = result.get(CaptureResultEx.HUAWEI_EXPOSURE_MODE_PREVIEW_STATE);
                // State 1 after a saving page was shown is taken to mean preview has resumed. The
                // flag is cleared here on the callback thread rather than inside the posted
                // runnable, so later frames do not post the runnable again.
                if (preExpState != null && preExpState.intValue() == 1 && showSavingPage) {
                    // preview is back: hide the saving page and the exposure timer
                    ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
                        @Override
                        public void run() {
                            if (uiController != null) {
                                uiController.hideFullScreenView();
                                timeIndicator.stop();
                                shuttingTimerLayout.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                    showSavingPage = false;
                }
                Float focusDis = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                onFocusDistanceGet(focusDis);

                // Recorded on every frame so the pre-capture handler can tell whether the
                // try-AE-off capture from resetParams has come back.
                tyeAeOffReturnSequenceId = result.getSequenceId();
                Integer tmpExposureTime = result.get(CaptureResultEx.HUAWEI_LIGHT_PAINTING_EXPOSURE_TIME);
                if (tmpExposureTime != null) {
                    // The exposure time is used only during a try-AE pass. onTryAEEffected clears
                    // settingTryAE before the promise is resolved, so later frames carrying the
                    // same key do not resolve it again.
                    if (settingTryAE) {
                        exposureTime = tmpExposureTime;
                        Log.d(TAG, "super exposureTime=" + exposureTime);
                        onTryAEEffected();
                        try {
                            semaphore.acquire();
                            // Null if deactive() already cancelled it or an earlier frame resolved
                            // it. captureing is set only when a promise is actually released,
                            // marking a capture as pending.
                            if (promise != null) {
                                promise.done();
                                promise = null;
                                captureing = true;
                            }
                            semaphore.release();
                        } catch (InterruptedException e) {
                            Log.e(TAG, "on capture completed exception." + e.getMessage());
                        }
                    }
                }
            }
        });

        // add preCaptureHandler
        mode.getCaptureFlow().addPreCaptureHandler(new Mode.CaptureFlow.PreCaptureHandler() {
            @Override
            public int getRank() {
                return 85;
            }

            @Override
            public void handle(CaptureParameter captureParameter, Promise promise) {
                Log.e(TAG, "tyeAeOffReturnSequenceId=" + tyeAeOffReturnSequenceId + ",tyeAeOffSequenceId=" + tyeAeOffSequenceId);
                // Example: resetParams got sequence id 12 but the newest preview result has id 11.
                // The try-AE-off request has not come back yet, so the press is cancelled. Once a
                // result with id 12 or higher is seen, a press goes ahead.
                if (tyeAeOffReturnSequenceId < tyeAeOffSequenceId) {
                    Log.e(TAG, "return for tryae off has not return");
                    promise.cancel();
                    return;
                }

                // The black screen stays disabled for the whole exposure; resetParams and the
                // cancel callback enable it again.
                if (blackScreenService != null) {
                    blackScreenService.disableBlackScreen();
                }
                // The promise is left pending here. It is stored before try-AE starts, so the
                // preview callback that gets the try-AE exposure time always finds it.
                try {
                    semaphore.acquire();
                    SlowShutterMode.this.promise = promise;
                    semaphore.release();
                } catch (InterruptedException e) {
                    Log.e(TAG, "semaphore InterruptedException:" + e.getMessage());
                }
                onTryAEOn();
            }
        });

        // add captureProcessCallback
        mode.getCaptureFlow().addCaptureProcessCallback(new Mode.CaptureFlow.CaptureProcessCallback() {
            @Override
            public void onCapturePostProcessCompleted() {

            }

            @Override
            public void onCaptureProcessPrepare() {
                onSlowShutterCapturePrepare();
            }

            @Override
            public void onCaptureProcessPrepareFailed() {

            }

            @Override
            public void onCaptureProcessStarted(Mode.UserEventType gestureType) {
                // The accessibility label switches to the stop action while the exposure runs.
                longExposureShutter.setContentDescription(context.getString(R.string.accessibility_capture_stop));
                // On the UI thread the steps run in this order: the exposure view is shown, the
                // timer starts, the timer layout appears, onExposureBegin clears
                // hasCaptureDrawableStoped, and then the drawable starts. The drawable's end
                // callback leads to the real capture.
                ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
                    @Override
                    public void run() {
                        if (uiController != null) {
                            uiController.showFullScreenView(provider);
                        }
                        onTimerStart();
                        shuttingTimerLayout.setVisibility(View.VISIBLE);
                        onExposureBegin();
                        slowShutterCaptureDrawableElement.start(new SlowShutterCaptureDrawableElement.SlowShutterExposureCallback() {
                            @Override
                            public void onExposureEnd() {
                                Log.d(TAG,"onExposureEnd");
                                // The exposure view is hidden before onExposureEnd swaps in the
                                // saving view.
                                if (uiController != null) {
                                    uiController.hideFullScreenView();
                                }
                                SlowShutterMode.this.onExposureEnd();
                            }
                        });
                    }
                });
            }

            @Override
            public void onCapturePostProcessCanceled() {

            }

            @Override
            public void onCaptureProcessFailed(com.huawei.camera2.api.plugin.core.CaptureFailure captureFailure) {
                // Failure and completion both turn try-AE off through resetParams. Cancel instead
                // re-enables the black screen and calls the failure hook.
                resetParams();
            }

            @Override
            public void onCaptureProcessCanceled() {
                if (blackScreenService != null) {
                    blackScreenService.enableBlackScreen();
                }
                onSlowShutterCaptureFailed();
            }

            @Override
            public void onCaptureProcessCompleted(CaptureParameter param, TotalCaptureResult captureResult) {
                resetParams();
            }
        });
    }

    @Override
    public void init(CameraEnvironment environment, PluginManagerController pluginController) {
        super.init(environment, pluginController);
        mode = new SlowShutterModeImpl(context, cameraService, environment);
        tipConfiguration = initTipConfiguration();

        // Services are looked up only when platformService is present. Otherwise they stay null,
        // and every use of the black-screen and life-cycle services in this class is null-checked.
        if (platformService != null) {
            blackScreenService = platformService.getService(BlackScreenService.class);
            menuConfigurationService = platformService.getService(MenuConfigurationService.class);
            activityLifeCycleService = platformService.getService(ActivityLifeCycleService.class);
        }

        // The saving bar is inflated here and shown later through savingFullScreenView.
        savingBar = (SavingBar) View.inflate(context, R.layout.saving_bar, null);
        savingBar.init(bus);
    }

    @Override
    public void deactive() {
        // A capture released by try-AE but not yet started is aborted so that it does not run
        // after the mode is left.
        if (captureing) {
            mode.getCaptureFlow().abortCaptures();
            captureing = false;
        }

        if (slowShutterCaptureDrawableElement != null) {
            if (!hasCaptureDrawableStoped) {
                slowShutterCaptureDrawableElement.stop();
            }
        }

        // Set before light-painting mode is turned off, so an exposure end that arrives later
        // skips doCapture.
        isDeactived = true;
        try {
            mode.getCaptureFlow().setParameter(CaptureRequestEx.HUAWEI_LIGHT_PAINTING_MODE, (byte) 0);
            mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_LIGHT_PAINTING_MODE, (byte) 0);
            resetParams();
            // Any promise still held is cancelled, so the capture flow is not left waiting on a
            // try-AE pass that will not finish.
            semaphore.acquire();
            if (promise != null) {
                promise.cancel();
                promise = null;
            }
            semaphore.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (activityLifeCycleService != null) {
            activityLifeCycleService.removeCallback(lifeCycleCallback);
        }

        if (blackScreenService != null) {
            blackScreenService.removeCallback(mBlackScreenStateCallback);
        }
        showSavingPage = false;
        // Base teardown runs last, after every callback this mode registered has been removed.
        super.deactive();
    }

    protected void resetParams() {
        // re-enable the black screen and turn off try-AE and relayout mode
        if (blackScreenService != null) {
            blackScreenService.enableBlackScreen();
        }
        // Unblocks the repeating request that onExposureEnd blocked before the capture.
        mode.getPreviewFlow().blockSetRepeatingRequest(false);
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_LIGHT_PAINTING_TRYAE, (byte) 0);
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_LIGHT_PAINTING_RELAYOUT_MODE, (byte) 0);
        Log.e(TAG, "test super night reset tryAe");
        // The id returned by this single capture becomes the bar that the next press must wait for
        // in the pre-capture handler.
        tyeAeOffSequenceId = mode.getPreviewFlow().capture(null);
    }

    /**
     * Receives the lens focus distance of every preview result, which may be null. It is empty
     * here and protected, so a subclass can override it.
     */
    protected void onFocusDistanceGet(Float focusDistance) {

    }

    /**
     * called when on exposure begin
     */
    protected void onExposureBegin() {
        hasCaptureDrawableStoped = false;
    }

    /**
     * called when capture failed
     */
    protected void onSlowShutterCaptureFailed() {
    }

    /**
     * called when capture prepare
     */
    protected void onSlowShutterCapturePrepare() {
    }

    /**
     * called when capture start
     */
    protected void onSlowShutterCaptureStarted() {
    }

    /**
     * called when exposure end
     */
    protected void onExposureEnd() {
        // Goes ahead only while the mode is active and a released capture is pending. Otherwise
        // the exposure just ends with a log entry.
        if (!isDeactived && captureing) {
            hasCaptureDrawableStoped = true;
            // Preview is blocked and its repeating request stopped before doCapture is issued;
            // resetParams unblocks it afterwards.
            mode.getPreviewFlow().blockSetRepeatingRequest(true);
            cameraService.stopRepeating();
            mode.getCaptureFlow().doCapture();

            ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
                @Override
                public void run() {
                    if (uiController != null) {
                        uiController.showFullScreenView(savingFullScreenView);
                    }
                }
            });
            showSavingPage = true;
        } else {
            Log.i(TAG, "onExposureEnd isDeactived="+isDeactived+", captureing=" +captureing);
        }
    }

    /**
     * Empty hook reached through lifeCycleCallback on activity pause; onEnterBlackScreen below is
     * the same for the black-screen callback.
     */
    protected void onCameraPause() {

    }

    protected void onEnterBlackScreen() {

    }

    /**
     * called when get the first preview frame
     */
    protected void onFirstPreviewFrame() {
        hasGotFirstPreviewFrame = true;
    }

    /**
     * called when the exposure timer starts
     */
    protected void onTimerStart() {
        timeIndicator.start();
    }

    /**
     * called when trya is effected
     */
    protected void onTryAEEffected() {
        // Turns relayout mode on together with the JPEG rotation for the current orientation, and
        // sends both in one preview capture. Clearing settingTryAE then ends the try-AE pass, so
        // later frames are ignored.
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_LIGHT_PAINTING_RELAYOUT_MODE,
                (byte) 1);
        int jpegRotation = CameraUtil.getJpegRotation(orientation, cameraService.getCameraCharacteristics());
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_ROTATION_VALUE, jpegRotation);
        Log.d(TAG, "huawei rotation jpegOrientation=" + jpegRotation);
        mode.getPreviewFlow().capture(null);
        settingTryAE = false;
    }

    /**
     * called when tryae start
     */
    protected void onTryAEOn() {
        // Try-AE is switched on by a single preview capture. settingTryAE then lets the preview
        // callback pick up the exposure time that the pass reports.
        mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_LIGHT_PAINTING_TRYAE, (byte) 1);
        mode.getPreviewFlow().capture(null);
        settingTryAE = true;
    }

}
