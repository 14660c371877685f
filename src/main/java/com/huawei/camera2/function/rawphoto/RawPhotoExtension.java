/*
 * Saves a DNG copy of each still capture while the raw setting is "on". preAttach registers a
 * pre-capture handler and, for the stored setting, a raw-data handler on the mode's capture flow;
 * once the session is configured, a capture callback and a capture-process callback are added. The
 * pre-capture handler blocks user actions, onCaptureCompleted stores the TotalCaptureResult and
 * arms a timeout, and the raw image handler pairs that result with the image on one shared
 * background thread and writes it through DngCreator and StorageUtil. The block is lifted when the
 * file is saved, the timeout fires, the capture fails or is canceled, or detach ends a pending
 * save.
 */
package com.huawei.camera2.function.rawphoto;

import android.app.Activity;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCaptureSession.StateCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.platform.service.RawService;
import com.huawei.camera2.api.platform.service.UserActionBarrier;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureImage;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.event.GlobalChangeEvent.OrientationChanged;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.storageservice.RealStorageService;
import com.huawei.camera2.storageservice.StorageUtil;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2.utils.constant.UiRankConstant.SettingsMenu;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.osgi.framework.BundleContext;

public class RawPhotoExtension extends FunctionBase {
    private static final String TAG = "osgi NCAM_RawPhotoExtension";
    /**
     * Milliseconds to wait after a capture completes before the pending save is abandoned and a
     * failure tip is shown.
     */
    private static final int SAVE_RAW_TIME_OUT = 5000;

    /**
     * Shared by every instance and created lazily in getSaveRawHandler; the save path posts its
     * result, image and timeout work here, so they run in posting order on one thread.
     */
    private static HandlerThread saveRawThread = null;
    private static Handler saveRawHandler = null;

    private ImageView rawIcon;
    private TextView savingStateTextView;
    private RawService rawService;
    private StorageService storageService;
    /**
     * True from onCaptureCompleted until the file is saved, the timeout fires, or detach or
     * preAttach resets it; while true, the raw handler is left registered so the pending image can
     * still arrive.
     */
    private boolean isSavingRaw;

    private Timer getRawTimer;
    private CaptureCallback captureCallback;
    /**
     * rawImage and rawResult form the pair doSaveImage needs; the timeout clears only the result,
     * while a started save and detach clear both.
     */
    private CaptureImage rawImage = null;
    private TotalCaptureResult rawResult = null;
    /**
     * Wall-clock milliseconds from onCaptureStarted, passed to StorageUtil.saveRawImage with the
     * image.
     */
    private long captureStartTimeStamp;
    /**
     * EXIF rotation derived from the latest valid orientation event and written into the DNG.
     */
    private int orientation;
    private TipsPlatformService tipService;
    private boolean rawSupported;
    /**
     * Set by detach so that onImageSaved, when a save outlives the detach, removes the raw handler
     * and drops the mode itself.
     */
    private boolean detached;

    private UserActionService userActionService;
    /**
     * One barrier of type All; inserting and removing this same object brackets a single raw
     * capture.
     */
    private UserActionBarrier barrierAllEvent = new UserActionBarrier(UserActionBarrier.Type.All);

    public RawPhotoExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    /**
     * Only the failed and canceled events act here: no raw image will follow, so the barrier
     * inserted before the capture must be lifted or user input would stay blocked.
     */
    private Mode.CaptureFlow.CaptureProcessCallback captureProcessCallback = new Mode.CaptureFlow.CaptureProcessCallback() {
        @Override
        public void onCaptureProcessStarted(Mode.UserEventType userEvent) {
        }

        @Override
        public void onCaptureProcessCompleted(CaptureParameter captureParameter, TotalCaptureResult result) {
        }

        @Override
        public void onCaptureProcessFailed(CaptureFailure failure) {
            userActionService.removeBarrier(barrierAllEvent);
        }

        @Override
        public void onCaptureProcessCanceled() {
            userActionService.removeBarrier(barrierAllEvent);
        }

        @Override
        public void onCapturePostProcessCompleted() {
        }

        @Override
        public void onCapturePostProcessCanceled() {
        }

        @Override
        public void onCaptureProcessPrepare() {
        }

        @Override
        public void onCaptureProcessPrepareFailed() {

        }
    };

    /**
     * this extension process raw
     */
    private Mode.CaptureFlow.RawDataPostProcessHandler rawPostProcessHandler = new Mode.CaptureFlow.RawDataPostProcessHandler() {

        // Hands the image to the save thread, where it is kept only if a capture result is already
        // stored; otherwise the image is dropped and a pending timeout, if any, reports the
        // failure.
        @Override
        public void handle(final CaptureImage image) {
            Log.d(TAG, "image got");
            getSaveRawHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (null != rawResult) {
                        rawImage = image;
                        doSaveImage();
                    }
                }
            });
        }
    };

    /**
     * Runs on the save thread and does nothing unless both the image and its result are present,
     * since DngCreator needs the result's metadata and the saver needs the image.
     */
    private void doSaveImage() {
        if (rawImage == null || rawResult == null) {
            Log.d(TAG, "doSaveImage not ready!");
            return;
        }
        Log.d(TAG, "doSaveImage()");

        // The label shown here is hidden again by onImageSaved or by the timeout.
        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {

            @Override
            public void run() {
                savingStateTextView.setVisibility(View.VISIBLE);
            }
        });

        // The DNG header combines the camera's static characteristics with the stored per-frame
        // result, plus the rotation last set by onOrientationChanged.
        DngCreator creator = new DngCreator(cameraService.getCameraCharacteristics().getCharacteristics(), rawResult);
        creator.setOrientation(orientation);

        if (storageService == null) {
            Log.d(TAG, "storageService is null");
            return;
        }
        // Writes into the camera's internal storage path with the "dng" extension; completion
        // arrives through onImageSaved, while the pair below is cleared right away so the next
        // capture starts empty.
        StorageUtil.saveRawImage(context, rawImage, creator,
                storageService.getCameraInternalStoragePath(), "dng", captureStartTimeStamp,
                new RealStorageService.ImageSavedCallback() {

                    @Override
                    public void onImageSaved() {
                        Log.d(TAG, "raw saved");
                        // Cancelling the timer keeps the timeout from reporting a failure for a
                        // save that succeeded.
                        if (getRawTimer != null) {
                            getRawTimer.cancel();
                            getRawTimer = null;
                        }
                        // After a detach that left this save running, this is the last step that
                        // needs the mode, so the raw handler is removed and the mode dropped here.
                        if (detached) {
                            mode.getCaptureFlow().removeRawDataProcessHandler(rawPostProcessHandler);
                            mode = null;
                        }
                        isSavingRaw = false;
                        // Ends the user-action block set by the pre-capture handler.
                        userActionService.removeBarrier(barrierAllEvent);
                        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {

                            @Override
                            public void run() {
                                savingStateTextView.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                });
        rawImage = null;
        rawResult = null;
    }

    /**
     * Creates the thread and its handler once, under the class lock so two instances cannot start
     * two threads; the thread is not stopped here and later calls get the same handler.
     */
    protected static Handler getSaveRawHandler() {
        synchronized (RawPhotoExtension.class) {
            if (saveRawThread == null) {
                saveRawThread = new HandlerThread("SaveRawThread");
                saveRawThread.start();
                saveRawHandler = new Handler(saveRawThread.getLooper());
            }
            return saveRawHandler;
        }
    }

    /**
     * Sets rawSupported only when the custom configuration allows raw saving and the camera lists
     * the RAW capability; a null characteristics object or an IllegalArgumentException leaves the
     * previous value in place. Example: a camera listing only BACKWARD_COMPATIBLE gets false, so
     * isAvailable hides the option.
     */
    private void init(SilentCameraCharacteristics silentCharacteristics) {
        if (!CustomConfigurationUtil.isSupportedRawSaved()) {
            rawSupported = false;
            return;
        }
        if (silentCharacteristics == null) {
            return;
        }
        try {
            int[] availableCapabilities = silentCharacteristics
                    .get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            if (availableCapabilities != null) {
                for (int i : availableCapabilities) {
                    if (Integer.valueOf(i) == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW) {
                        rawSupported = true;
                        return;
                    }
                }
            }
            rawSupported = false;
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "Exception ex:HUAWEI_FLASH_ASSIST_FOCUS_SUPPORTED:is not exist");
            return;
        }
    }

    /**
     * Builds the hidden raw indicator with start and top margins from dimension resources;
     * setRawDataProcessHandler shows it once a raw session is configured and hides it when raw is
     * turned off.
     */
    private void initRawIcon() {
        rawIcon = new ImageView(context);
        rawIcon.setImageResource(R.drawable.ic_camera_setting_raw);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_START);
        params.setMarginStart(AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.raw_margin_left)));
        params.topMargin = AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.tab_bar_item_raw));
        rawIcon.setLayoutParams(params);
        rawIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the hidden saving label in white 16sp text, using the typeface from
     * Util.getLKTypeFace only when one is returned.
     */
    private void initSavingText() {
        savingStateTextView = new TextView(context);
        savingStateTextView.setText(pluginContext.getText(R.string.raw_image_saving_tips));
        savingStateTextView.setTextSize(16);
        Typeface typeface = Util.getLKTypeFace(context);
        if (typeface != null) {
            savingStateTextView.setTypeface(typeface);
        }
        savingStateTextView.setTextColor(pluginContext.getColor(android.R.color.white));
        savingStateTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * Applies a value in three steps: installs or removes the raw handler, tells the raw service
     * whether raw is open ("on" gives RAW_OPEN, any other value RAW_CLOSE), and reports the value
     * under this function's name to the menu configuration listener.
     */
    private void setRaw(final String value, boolean isInitializing) {
        setRawDataProcessHandler(value, isInitializing);
        if (rawService != null) {

            ((RawService.RawModeChangedCallback)rawService).onRawModeChanged(value.equals("on")? RawService.RawMode.RAW_OPEN : RawService.RawMode.RAW_CLOSE);
        }
        if (menuConfigurationService instanceof MenuConfigurationService.MenuConfigurationListener) {
            ((MenuConfigurationService.MenuConfigurationListener) menuConfigurationService).onConfigurationChanged(3,
                    functionConfiguration.getName(), value);
        }
    }

    /**
     * For "on", registers rawPostProcessHandler with a session state callback, passing false as
     * the first argument during preAttach and true for a menu change; any other value removes the
     * capture-process callback and hides the icon.
     */
    private void setRawDataProcessHandler(final String value, final boolean isInitializing) {
        if ("on".equals(value)) {
            mode.getCaptureFlow().addRawDataProcessHandler(!isInitializing, new StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The null check keeps one RawCaptureCallback per attach; detach clears the
                    // field so the next configured session registers a fresh one.
                    if (captureCallback == null) {
                        captureCallback = new RawCaptureCallback();
                        mode.getCaptureFlow().addCaptureCallback(captureCallback);
                    }
                    mode.getCaptureFlow().addCaptureProcessCallback(captureProcessCallback);
                    ActivityUtil.runOnUiThread((Activity) context, new Runnable() {

                        @Override
                        public void run() {
                            rawIcon.setVisibility(View.VISIBLE);
                        }
                    });
                }
                // CHECKSTYLE:OFF
                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // A pending save still needs the handler to receive its image, so it is only
                    // removed when nothing is being saved.
                    if (!isSavingRaw) {
                        mode.getCaptureFlow().removeRawDataProcessHandler(rawPostProcessHandler);
                    }
                }
                // CHECKSTYLE:ON

            }, rawPostProcessHandler);
        } else {
            mode.getCaptureFlow().removeCaptureProcessCallback(captureProcessCallback);
            // With a save pending, the handler is left registered so that image can still be
            // delivered.
            if (!isSavingRaw) {
                mode.getCaptureFlow().removeRawDataProcessHandler(rawPostProcessHandler);
            }
            ActivityUtil.runOnUiThread((Activity) context, new Runnable() {

                @Override
                public void run() {
                    rawIcon.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @Override
    public void attach(Mode dataModel) {
        super.attach(dataModel);
        detached = false;
    }

    /**
     * Tears down so an in-flight save can finish: setRaw("off") keeps the raw handler while
     * isSavingRaw is true, and the save thread's queue is emptied before the pending state is
     * judged.
     */
    @Override
    public void detach() {
        Log.begin(TAG, "detach");
        mode.getCaptureFlow().removePreCaptureHandler(mPreCaptureHandler);
        detached = true;
        bus.unregister(this);
        captureCallback = null;
        setRaw("off", false);
        // Drops queued work on the shared save thread, which may include an undelivered image, a
        // pending timeout report, or an onCaptureCompleted post that has not yet stored its
        // result.
        getSaveRawHandler().removeCallbacksAndMessages(null);
        // A save still waiting for its image cannot complete once its result is cleared, so end
        // it here instead of in onImageSaved.
        if (isSavingRaw && (rawResult != null || getRawTimer == null)) {
            isSavingRaw = false;
            mode.getCaptureFlow().removeRawDataProcessHandler(rawPostProcessHandler);
            userActionService.removeBarrier(barrierAllEvent);
        }
        if (getRawTimer != null) {
            getRawTimer.cancel();
            getRawTimer = null;
        }
        rawImage = null;
        rawResult = null;
        // Example: if doSaveImage already handed the file to the saver, rawResult is null and the
        // timer exists, so the branch above is skipped, isSavingRaw stays true, and the mode is
        // kept for onImageSaved to remove the handler and clear it.
        if (!isSavingRaw) {
            mode = null;
        }
        Log.end(TAG, "detach");
    }

    /**
     * Returns the views built in init(CameraEnvironment), so that must run first; the icon goes to
     * the tips screen and the saving label to the capture state bar.
     */
    @Override
    public List<UiElement> getUiElements() {
        return Arrays.asList(
                (UiElement)new UiElementImpl(0, Location.TIPSSCREEN, rawIcon, null, null),
                (UiElement)new UiElementImpl(0, Location.CAPTURE_STATE_BAR, savingStateTextView, null,
                    null));
    }

    /**
     * Must precede preAttach and getUiElements, which use the option configuration and both views
     * built here.
     */
    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        optionConfiguration = initOptionConfiguration();
        tipConfiguration = initTipConfiguration();
        tipService = platformService.getService(TipsPlatformService.class);
        userActionService = platformService.getService(UserActionService.class);
        initRawIcon();
        initSavingText();
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        return getBaseOptionConfigurationBuilder()
                .rank(SettingsMenu.RAW.ordinal())
                .icon(pluginContext.getDrawable(R.drawable.ic_camera_setting_raw))
                .title(pluginContext.getString(R.string.raw_image))
                .remark(pluginContext.getString(R.string.raw_image_remark))
                .defaultValue("off")
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                    @Override
                    public void onValueChanged(String newValue) {
                        if (mode != null) {
                            setRaw(newValue, false);
                        }
                    }
                })
                .describedToggle(Location.SETTINGS_MENU);
    }

    /**
     * The timeout uses this toast-style tip to show the save-failure message for 2000 ms.
     */
    protected TipConfiguration initTipConfiguration() {
        return getBaseTipConfigurationBuilder()
                .tipShowType("tip_show_always")
                .tipToast();
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics silentCharacteristics) {
        return rawSupported;
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics silentCharacteristics) {
        super.onCameraOpened(silentCharacteristics);
        init(silentCharacteristics);
    }

    /**
     * Received from the event bus between preAttach and detach; an orientation of -1 is ignored so
     * the last valid rotation stays in effect.
     */
    @Subscribe
    public void onOrientationChanged(OrientationChanged event) {
        if (event == null
        || event.orientationChanged == -1) {
            return;
        }
        orientation = CameraUtil.getExifInterfaceRotation(event.orientationChanged,
                cameraService.getCameraCharacteristics());
    }

    @Override
    public void preAttach(Mode dataModel) {
        super.preAttach(dataModel);
        dataModel.getCaptureFlow().addPreCaptureHandler(mPreCaptureHandler);
        storageService = platformService.getService(StorageService.class);
        rawService = platformService.getService(RawService.class);
        isSavingRaw = false;
        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {

            @Override
            public void run() {
                savingStateTextView.setVisibility(View.INVISIBLE);
            }
        });
        refreshConfigurationValue();
        setRawDataProcessHandler(optionConfiguration.getValue(), true);
        bus.register(this);// for orientation changed
    }

    /**
     * Registered on the capture flow once a raw session is configured; both methods act only while
     * the option is "on".
     */
    class RawCaptureCallback extends android.hardware.camera2.CameraCaptureSession.CaptureCallback {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            // isSavingRaw is set at once on the callback thread, but the timer and result are set
            // on the save thread so they are ordered with the image handler's posts.
            if (optionConfiguration.getValue().equals("on")) {
                Log.d(TAG, "onCaptureCompleted " + captureStartTimeStamp);
                isSavingRaw = true;
                getSaveRawHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Arms the timeout: if onImageSaved has not cancelled it within
                        // SAVE_RAW_TIME_OUT, the failure path runs on the save thread. Example:
                        // result stored at t, no save by t+5000 ms, so the label hides, the tip
                        // shows and the barrier lifts.
                        getRawTimer = new Timer();
                        getRawTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                getSaveRawHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "get rawImage timeOut");
                                        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
                                            @Override
                                            public void run() {
                                                savingStateTextView.setVisibility(View.INVISIBLE);
                                            }
                                        });
                                        if (tipService != null) {
                                            tipService.show(tipConfiguration,
                                                    pluginContext.getString(R.string.raw_image_saving_failed_tips),
                                                    2000);
                                        }

                                        // Clearing the result makes a late image be dropped by the
                                        // raw handler instead of being saved.
                                        rawResult = null;

                                        isSavingRaw = false;
                                        userActionService.removeBarrier(barrierAllEvent);
                                    }
                                });
                            }
                        }, SAVE_RAW_TIME_OUT);
                        // The result is stored after the timer is armed in the same run, so by the
                        // time the image handler can see it the timeout is already running.
                        rawResult = result;
                    }
                });
            }
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp,
                                     long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
            if (optionConfiguration.getValue().equals("on")) {
                // Wall-clock time, not the sensor timestamp argument, is recorded for the saved
                // file.
                captureStartTimeStamp = System.currentTimeMillis();
                Log.d(TAG, "onCaptureStarted " + captureStartTimeStamp);
            }
        }

    }

    /**
     * Runs before each capture at rank 90; with raw on it blocks all user actions until the raw
     * save path removes the barrier, and it resolves the promise in every case so the capture
     * proceeds.
     */
    private final Mode.CaptureFlow.PreCaptureHandler mPreCaptureHandler = new Mode.CaptureFlow.PreCaptureHandler() {
        @Override
        public int getRank() {
            return 90;
        }

        @Override
        public void handle(CaptureParameter captureParameter, Promise promise) {
            if (optionConfiguration.getValue().equals("on")) {
                userActionService.insertBarrier(barrierAllEvent);
            }
            promise.done();
        }
    };
}
