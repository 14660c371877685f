/*
 * Runs a start/stop video recording mode on top of CaptureMode. init builds the VideoModeImpl, the
 * tip configuration, the focus and tip services and the shutter drawables; active then attaches
 * the callbacks and builds the timer views, and capture starts or stops the Recorder depending on
 * recordState. recordState is the shared state: the capture-process callback sets it on start and
 * end, onPaused and onResumed set it from the RecordStateCallback side, and capture and
 * onBackPressed read it. Starting a recording silences the ringer and changes focus behaviour, and
 * ending it restores both; timer view changes are posted to the main looper. init must run before
 * active, because active uses the mode and the context that init sets.
 */
package com.huawei.camera2.modebase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.VideoFlow;
import com.huawei.camera2.api.internal.VideoModeImpl;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.CameraDeviceService;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.sound.SoundUtil;
import com.huawei.camera2.ui.element.TimerIndicatorLayout;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Video mode base. Subclasses can change camera support, picture support, tips and focus handling
 * by overriding the protected hooks below.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
public abstract class AbstractVideoMode extends CaptureMode implements RecordStateCallback {

    /**
     * Created by initVideoFlow during init and stays null if init found no platform service.
     * active, capture, deactive and the preview status updates all dereference it.
     */
    protected VideoModeImpl mode;

    private ImageView recordIconView;
    private RecordTimerTextView timeIndicator;
    private TimerIndicatorLayout timeIndicatorLayout;
    /**
     * Set only in active, and only when the capture flow is a VideoFlow. Otherwise recordState
     * becomes -1, and capture then returns false without touching it.
     */
    private Recorder recorder;
    /**
     * Set in onCameraOpened. When true, recording start and end send HUAWEI_VIDEO_STATUS values of
     * 1 and 0 through the preview flow.
     */
    private boolean isVideoStatusTagSupported;
    private FocusService focusService;
    private TipsPlatformService tipService;
    private static final String TAG = "AbstractVideoMode";

    /**
     * True only from an active call that found a VideoFlow until deactive. While it is false,
     * onRecordingEnd skips the preview status reset and the timer update.
     */
    private boolean isActive = false;
    /**
     * Holds the last flag given to setSystemMute. True means the ringer was handled for recording
     * and mRingerModeSaved holds the mode to restore.
     */
    private boolean isRingingMode = false;
    /**
     * The ringer mode read just before silencing, which is restored when muting is lifted.
     */
    private int mRingerModeSaved;
//recordState :-1:not support video,0:stop,1:recording,2:pause
    private int recordState = 0;
    /**
     * Bound to the main looper. The recording callbacks post their view updates here so the views
     * are changed on the main thread whatever thread the callback ran on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public AbstractVideoMode(BundleContext bundleContext) {
        super(bundleContext);
    }

    /**
     * Inflates a new TimerIndicatorLayout on each call and links its icon to the timer text. It
     * runs from active, so each activation replaces the views that getUiElements and the callbacks
     * use.
     */
    private void initViews() {
        timeIndicatorLayout = new TimerIndicatorLayout(context);
        recordIconView = (ImageView) timeIndicatorLayout.findViewById(R.id.record_icon_view);
        timeIndicator = (RecordTimerTextView) timeIndicatorLayout.findViewById(R.id.record_timer_text_view);
        timeIndicator.setRecordIconView(recordIconView);
    }

    @Override
    public void active() {
        bus.register(this);
        mode.active();
        mode.getCaptureFlow().addCaptureProcessCallback(captureStateCallback);
        if (mode.getCaptureFlow() instanceof VideoFlow) {
            ((VideoFlow) mode.getCaptureFlow()).addRecordStateCallback(this);
            recorder = (Recorder) mode.getCaptureFlow();
            recordState = 0;
            isActive = true;
        } else {
            recordState = -1;
        }
        initViews();
        AppUtil.stopVoiceRecording();
    }

    @Override
    public boolean capture(CaptureParameter multiParam) {
        if (AppUtil.isCalling()) {
            if (tipService != null) {
                tipService.show(tipConfiguration,
                        context.getString(R.string.toast_calling_no_recording), 5000);
            }
            return false;
        } else if (recordState == 0) {
            Log.begin(TAG, "[schedule] start recording in video mode");
            boolean ret = recorder.start(multiParam);
            Log.end(TAG, "[schedule] start recording in video mode");
            return ret;
        } else if (recordState == 1 || recordState == 2) {
            return recorder.stop();
        } else {
            return false;
        }
    }

    @Override
    public void deactive() {
        Log.d(TAG, "[schedule] video mode deactive");
        mode.deactive();
        bus.unregister(this);
        isActive = false;
        super.deactive();
    }

    /**
     * @return whether disable unlock after auto focus in recording
     */
    protected boolean disableUnlockInRecording() {
        return true;
    }

    /**
     * @return whether hide caf indicator in video recording
     */
    protected boolean hideCafIndicatorInRecording() {
        return true;
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    /**
     * Starts from the public ringer mode. On API 22 and later it also tries getRingerModeInternal
     * by reflection and parses that result's text as an int. Any of the four caught reflection
     * errors is logged and the public value is kept.
     */
    public int getRingerMode(Context con) {
        AudioManager audioManager = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if(android.os.Build.VERSION.SDK_INT >= 22) {
            Class<AudioManager> cl = AudioManager.class;
            Method method = null;
            try {
                method = cl.getMethod("getRingerModeInternal");
                Object obj = method.invoke(audioManager);
                if (obj != null) {
                    ringerMode = Integer.parseInt(obj.toString());
                }
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "NoSuchMethodException:" + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.e(TAG, "IllegalAccessException:" + e.getMessage());
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "IllegalArgumentException:" + e.getMessage());
            } catch (InvocationTargetException e) {
                Log.e(TAG, "InvocationTargetException:" + e.getMessage());
            }
        }
        return ringerMode;
    }

    protected boolean getSupportTakePicture(){
        return true;
    }

    /**
     * get supported camera id.
     *
     * @return supported camera id
     */
    protected int getSupportedCameraId() {
        return 3;
    }

    @Override
    public List<UiElement> getUiElements() {
        List<UiElement> uiElements = super.getUiElements();
        if (uiElements == null) {
            uiElements = new ArrayList<>();
        }
        // Puts the timer layout from the last active call on the indicator bar. Before the first
        // active the layout is still null.
        UiElement element = new UiElementImpl(0, Location.INDICATOR_BAR, timeIndicatorLayout, null, null);
        uiElements.add(element);
        return uiElements;
    }

    @Override
    public void init(CameraEnvironment cameraEnvironment, PluginManagerController pluginManagerController) {
        super.init(cameraEnvironment, pluginManagerController);
        // Without a platform service, mode, tipConfiguration, focusService and tipService all stay
        // null.
        if (null != platformService) {
            initVideoFlow();
            tipConfiguration = initTipConfiguration();
            focusService = platformService.getService(FocusService.class);
            tipService = platformService.getService(TipsPlatformService.class);
        }
        Drawable preview;
        Drawable capture;

        // Each shutter state gets its own LayerDrawable around the shared background, paired with
        // the idle video icon for preview and the recording icon for capturing.
        LayerDrawable bgPreview = new LayerDrawable(new Drawable[]{(Drawable) pluginContext.getDrawable(R.drawable.bg_camera_shutterbutton_background_dr)});
        preview = pluginContext.getDrawable(R.drawable.bg_camera_shutterbutton_video_dr);
        attributes.shutterButtonPreviewDrawable = new ModeConfiguration.ShutterButtonDrawable(bgPreview, preview, true);

        LayerDrawable bgCapture = new LayerDrawable(new Drawable[]{(Drawable) pluginContext.getDrawable(R.drawable.bg_camera_shutterbutton_background_dr)});
        capture = pluginContext.getDrawable(R.drawable.bg_camera_shutterbutton_videoing_dr);
        attributes.shutterButtonCapturingDrawable = new ModeConfiguration.ShutterButtonDrawable(bgCapture, capture, true);
    }

    protected TipConfiguration initTipConfiguration() {
        return getBaseTipConfigurationBuilder()
                .tipShowType("tip_show_always")
                .tipToast();
    }

    protected void initVideoFlow(){
        mode = new VideoModeImpl(context, cameraService, bus,
                platformService.getService(CameraDeviceService.class), getSupportTakePicture());
    }

    @Override
    public boolean isAvailable(SilentCameraCharacteristics chars) {
        int cameraId = CameraUtil.getCurrentCameraType(chars);
        // The camera type must be a subset of the mask. With the default 3, type 1 gives 1 & 3 =
        // 1, which is available, while type 4 gives 4 & 3 = 0, which is not.
        return (cameraId & getSupportedCameraId()) == cameraId;
    }

    @Override
    public boolean onBackPressed() {
        Log.d(TAG, " [schedule] stop recording by pressing back key");
        // While recording or paused, back stops the recording and consumes the event instead of
        // letting the base class switch modes.
        if (recordState == 2 || recordState == 1) {
            recorder.stop();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics characteristics) {
        super.onCameraOpened(characteristics);
        Byte videoStatusTagValue = characteristics.get(CameraCharacteristicsEx.HUAWEI_VIDEO_STATUS_SUPPORTED);
        // A missing key gives null and counts as unsupported, like any value other than 1.
        isVideoStatusTagSupported = videoStatusTagValue != null && videoStatusTagValue.byteValue() == 1;
    }

    @Override
    public void onCaptureWhenRecording() {
    }

    @Override
    public void onPaused() {
        // Marks the state as paused, freezes the timer on the main thread, and puts back the
        // ringer mode if it had been silenced.
        recordState = 2;
        mHandler.post(new Runnable() {
            public void run() {
                timeIndicator.pause();
            }
        });
        if(isRingingMode) {
            setSystemMute(context, false);
        }
        Log.d(TAG, "recording pause,time paused");
    }

    /**
     * With true it saves the current ringer mode and switches to silent unless already silent.
     * With false it restores the saved mode unless that mode was silent. Example: saved NORMAL,
     * then recording start sets SILENT, and pause restores NORMAL. Calls with true and false must
     * alternate, or the saved value will already be the silenced one.
     */
    public void setSystemMute(Context con , boolean isRinging) {
        isRingingMode = isRinging;
        AudioManager audioManager = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);
        if( isRingingMode ) {
            mRingerModeSaved = getRingerMode(con);
            if(mRingerModeSaved != AudioManager.RINGER_MODE_SILENT) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
            Log.d(TAG, "mRingModeSaved = " + mRingerModeSaved);
        } else {
            if(mRingerModeSaved != AudioManager.RINGER_MODE_SILENT) {
                audioManager.setRingerMode(mRingerModeSaved);
            }
            Log.d(TAG, "setRingerMode : " + mRingerModeSaved);
        }
    }

    @Override
    public void onResumed() {
        // Marks the state as recording again, resumes the timer and silences the ringer once more.
        recordState = 1;
        mHandler.post(new Runnable() {
            public void run() {
                timeIndicator.resume();
            }
        });
        setSystemMute(context, true);
        Log.d(TAG, "recording resume,time resume");
    }

    @Override
    public void onStopped() {
    }

    // *********************************ImplementsCaptureProcessCallback**************************************************
    private CameraCaptureProcessCallback captureStateCallback = new CameraCaptureProcessCallback() {

        @Override
        public void onCaptureProcessCompleted(CaptureParameter multiParam, TotalCaptureResult dataObj) {
            Log.d(TAG, "recording process end");
            onRecordingEnd();
        }

        @Override
        public void onCaptureProcessFailed(CaptureFailure errorInfo) {
            Log.d(TAG, "recording process failed");


            // A null error returns before onRecordingEnd, so state, timer, focus and ringer stay
            // as they were during recording.
            if (null == errorInfo) {
                return;
            }
            onRecordingEnd();
            // Only reason 2 shows the no-recording toast for 5 seconds. tipService is used here
            // without the null check that capture does.
            if (errorInfo.getReason() == 2) {
                tipService.show(tipConfiguration,
                        context.getString(R.string.toast_voiceRecord_no_recording), 5000);
            }
        }

        @Override
        public void onCaptureProcessStarted(Mode.UserEventType userEventType) {
            Log.d(TAG, "recording process start");
            // recordState becomes 1 here rather than in capture, so the next capture call stops
            // the recording only after the flow has reported the start.
            recordState = 1;
            if (isVideoStatusTagSupported) {
                mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_VIDEO_STATUS, (byte) 0x01);
                // Sending a capture through the preview flow applies the status parameter that was
                // just set.
                mode.getPreviewFlow().capture(null);
            }

            mHandler.post(new Runnable() {
                public void run() {
                    Log.d(TAG, "show video time begin");
                    timeIndicator.start();
                    timeIndicatorLayout.show();
                }
            });
            SoundUtil.playSound(context, 1);
            if (hideCafIndicatorInRecording()) {
                focusService.showCafIndicator(false);
            }
            // Focus is unlocked at once, and unlocking after touch focus is turned off for the
            // recording. onRecordingEnd turns it back on.
            if (disableUnlockInRecording()) {
                focusService.unlockFocus(0L);
                focusService.enableUnlockAfterTouchFocus(false);
            }
            setSystemMute(context, true);
        }

        // Shared by the completed and failed paths. It resets the state to 0 and undoes what
        // onCaptureProcessStarted changed.
        private void onRecordingEnd() {
            recordState = 0;
            if (isActive) {
                if (isVideoStatusTagSupported) {
                    mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_VIDEO_STATUS, (byte) 0x00);
                    mode.getPreviewFlow().capture(null);
                }
                mHandler.post(new Runnable() {
                    public void run() {
                        SoundUtil.playSound(context, 2);
                        Log.d(TAG, "show video time end");
                        timeIndicator.stop();
                        timeIndicatorLayout.hide();
                    }
                });
            }

            // Focus and ringer restoration runs even when the mode is no longer active.
            if (hideCafIndicatorInRecording()) {
                focusService.showCafIndicator(true);
            }
            if (disableUnlockInRecording()) {
                focusService.enableUnlockAfterTouchFocus(true);
            }
            if(isRingingMode) {
                setSystemMute(context, false);
            }
        }
    };
// *****************************************Implement methods end***********************************
}
