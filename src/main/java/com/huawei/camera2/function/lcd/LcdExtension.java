/*
 * Lights the screen as a front flash, and holds the capture until auto exposure settles under that
 * light. On camera open, init(characteristics) decides whether the feature is available and shows
 * the auto/off option. The option value in type picks the AE and flash parameters through
 * setLcdRequest. Each completed preview result goes to processCaptureResult, which updates
 * isNeedLcd and a three-entry window of AE states. At capture time a rank-29 handler may light the
 * screen after a focus unlock, and a rank-32 handler may light it and send an AE precapture
 * trigger while keeping the capture promise. That promise is released when the window matches a
 * converged pattern after the trigger's result arrives, or after a 2 s timeout, and the light is
 * turned off by a 4 s timer or by the end of the capture process.
 */
package com.huawei.camera2.function.lcd;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.OptionConfigurationBuilder;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.event.GlobalChangeEvent.ScreenLcdLightChanged;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2ex.CameraCharacteristicsEx;
import com.huawei.camera2ex.CaptureRequestEx;
import com.huawei.camera2ex.CaptureResultEx;

import java.util.Arrays;

import org.osgi.framework.BundleContext;

/**
 * Front lcd process
 */
public class LcdExtension extends FunctionBase {
    /**
     * Each entry is three AE state values written back to back, oldest first, in the same form
     * that isCaptured builds from aeStates.
     */
    private static final String[] AE_FINIFH_MODES = {"112", "122", "222"};
    protected TipsPlatformService tipService;
    /**
     * Refreshed from every preview result by isNeedLcd(CaptureResult); if the result lacks the
     * key, the previous value is kept.
     */
    private boolean isNeedLcd = false;
    /**
     * Written only by the rank-29 pre-capture handler, and read by processPreCapture in the same
     * capture.
     */
    private boolean notNeedDoAePrecapture;
    /**
     * Set only by init(characteristics), and only when the camera reports no flash hardware.
     */
    private boolean isLcdAvailable = false;
    /**
     * True from openLight until closeLight; while it is true, openLight does nothing and
     * processPreCapture reports binning "on".
     */
    private boolean isLight = false;
    /**
     * Holds the current option value; setLcdRequest applies nothing unless it is exactly "auto" or
     * "off".
     */
    private String type;
    private boolean isTriggerResponded;
    /**
     * Sequence IDs start at -1 so that no result counts as answering a trigger before one is sent.
     */
    private int lastSequenceId = -1;
    private int lastTriggerSequenceId = -1;
    /**
     * Bound to the main looper, so the light-off and pre-capture timeout runnables run on the main
     * thread whatever thread posts them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A sliding window of the last three AE states. It starts at -1, so "-1-1-1" matches no entry
     * of AE_FINIFH_MODES until three real states have arrived.
     */
    private int[] aeStates = new int[] { -1, -1, -1 };
    /**
     * Index 1 of icons and lcdValues belongs to "auto" and index 0 to "off", but desciptions is
     * ordered the other way round; initOptionConfiguration pairs them to match.
     */
    private int[] icons = new int[] {R.drawable.ic_camera_front_flash_off, R.drawable.ic_camera_front_flash_auto};
    private int[] desciptions = new int[] {R.string.accessibility_front_flash_mode_auto, R.string.accessibility_front_flash_mode_off};
    private int[] lcdValues = new int[] {R.string.pop_item_off, R.string.pop_item_auto};
    /**
     * Both requests are applied directly by setLcdRequest and only forward to the overridable
     * setLcdOff and setLcdOn.
     */
    Mode.Request lcdOffRequest = new Mode.Request() {
        public void apply(Mode mode) {
            setLcdOff(mode);
        }
    };

    Mode.Request lcdAutoRequest = new Mode.Request() {
        public void apply(Mode mode) {
            setLcdOn(mode);
        }
    };

    /**
     * Non-null only while a pre-capture started by sendAeTrigger is waiting; finishPreCapture
     * releases it once and sets it back to null.
     */
    public Promise preCapturePromise;
    /**
     * Posted 4000 ms after the light is opened, and again after a pre-capture finishes.
     */
    private Runnable lcdLightRunnable = new Runnable() {
        @Override
        public void run() {
            closeLight();
        }
    };

    /**
     * A 2000 ms fallback so that a capture whose AE never reaches a converged pattern still has
     * its promise released.
     */
    private Runnable preCaptureTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("LcdExtension", "ae delay");
            finishPreCapture();
        }
    };

    /**
     * constructor
     * @param context extension's context, null for builtin mode
     * @param functionConfiguration the extension's configuration
     */
    public LcdExtension(BundleContext context, FunctionConfiguration functionConfiguration) {
        super(context, functionConfiguration);
    }

    /**
     * Posts the light-off event only when the light is on and auto mode is available; otherwise it
     * leaves isLight and the pending timer unchanged.
     */
    private void closeLight() {
        Log.d("LcdExtension", "isLight:" + isLight + "isNeedLcd:" + isNeedLcd + " ,isLcdAvailable:" + isLcdAvailable + " ,type:" + type);
        if (isLight && isLcdAutoAvailable()) {
            Log.d("LcdExtension", "lcd light close light");
            bus.post(new ScreenLcdLightChanged(false));
            isLight = false;
            handler.removeCallbacks(lcdLightRunnable);
        }
    }

    /**
     * The timeout is cancelled on every call. When no promise is pending, nothing else happens, so
     * a late timeout after convergence does nothing.
     */
    private void finishPreCapture() {
        handler.removeCallbacks(preCaptureTimeoutRunnable);
        Log.d("LcdExtension", "finishPreCapture");
        if (preCapturePromise != null) {
            preCapturePromise.done();
            preCapturePromise = null;
            handler.postDelayed(lcdLightRunnable, 4000);
        }
    }

    // true when the last three ae states match one of the converged sequences
    private boolean isCaptured(int[] aeStates) {
        // For example, a window of {1, 1, 2} builds "112", which matches, while {-1, 2, 2} builds
        // "-122", which does not.
        StringBuffer sb = new StringBuffer();
        for (int state: aeStates) {
            sb.append(state);
        }
        for (String modes : AE_FINIFH_MODES) {
            if (sb.toString().equals(modes)) {
                return true;
            }
        }
        return false;
    }

    private boolean isLcdAutoAvailable() {
        // Requires hardware support from init and the option set to "auto"; with no option
        // configuration yet, this is false.
        return optionConfiguration == null ? false : (isLcdAvailable && "auto".equals(optionConfiguration.getValue()));
    }

    /**
     * The pre-LCD flash request goes to the camera before the light-on event is posted, and the 4
     * s auto-off timer is restarted.
     */
    private void openLight() {
        if (!isLight) {
            Log.d("LcdExtension", "open lcd light");
            sendPreLcdFlash();
            isLight = true;

            bus.post(new ScreenLcdLightChanged(true));
            handler.removeCallbacks(lcdLightRunnable);
            handler.postDelayed(lcdLightRunnable, 4000);
        }
    }

    /**
     * Runs under the same lock as processCaptureResult, so a result cannot see the new promise
     * with a stale trigger sequence ID.
     */
    private void sendAeTrigger(Mode mode, Promise preCapturePromise) {
        synchronized (this) {
            Log.d("LcdExtension", "sendAeTrigger");
            this.preCapturePromise = preCapturePromise;
            mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // The sequence ID of the trigger capture marks the first result that can count as the
            // trigger's response.
            lastTriggerSequenceId = mode.getPreviewFlow().capture(null);
            isTriggerResponded = false;

            // Starts the 2 s timeout that makes finishPreCapture release the promise even if AE
            // never matches.
            handler.postDelayed(preCaptureTimeoutRunnable, 2000);
        }
    }

    private void sendPreLcdFlash() {
        // The pre-flash flag is sent only when the vendor characteristic equals 1; a missing key
        // or any other value only logs.
        Byte isSupported = cameraService.getCameraCharacteristics().get(CameraCharacteristicsEx.HUAWEI_PRE_LCD_SUPPORTED);
        if (isSupported != null && (1 == isSupported)) {
            Log.d("LcdExtension", "set prepare lcd flash flag start");
            mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_PRE_LCD_FLASH, (byte) 1);
            mode.getPreviewFlow().capture(null);
        } else {
            Log.d("LcdExtension", "prepare lcd flash flag is not supported, supported: "+ isSupported);
        }
    }

    /**
     * Does nothing before a mode is attached, and applies at most one request, chosen by type.
     */
    private void setLcdRequest() {
        if (mode == null) {
            Log.w("LcdExtension", "unable to set lcd");
            return;
        }
        Log.d("LcdExtension", "setting....." + type);
        if ("off".equals(type)) {
            lcdOffRequest.apply(mode);
        }
        if ("auto".equals((type))) {
            lcdAutoRequest.apply(mode);
        }
    }

    @Override
    public void attach(Mode mode) {
        // Listeners are registered, the light state is reset and type is re-read from the option
        // before any capture callbacks are added.
        super.attach(mode);
        bus.register(this);
        isLight = false;
        type = optionConfiguration.getValue();
        // Every completed preview result feeds processCaptureResult, which drives both the need
        // flag and AE convergence.
        mode.getPreviewFlow().addCaptureCallback(new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession sesssion, CaptureRequest request, TotalCaptureResult result) {
                if (result != null) {
                    processCaptureResult(result);
                }
            }
        });
        // The light is turned off when a capture process is cancelled, completes or fails; the
        // other callbacks do nothing.
        mode.getCaptureFlow().addCaptureProcessCallback(new CameraCaptureProcessCallback() {
            @Override
            public void onCaptureProcessCanceled() {
                closeLight();
            }

            @Override
            public void onCaptureProcessStarted(Mode.UserEventType eventType) {

            }

            @Override
            public void onCaptureProcessCompleted(CaptureParameter captureParameter, TotalCaptureResult totalCaptureResult) {
                closeLight();
            }

            @Override
            public void onCaptureProcessFailed(CaptureFailure failure) {
                closeLight();
            }

            @Override
            public void onCapturePostProcessCompleted() {

            }

            @Override
            public void onCaptureProcessPrepare() {

            }

            @Override
            public void onCapturePostProcessCanceled() {

            }
        });
        mode.getCaptureFlow().addPreCaptureHandler(new Mode.CaptureFlow.PreCaptureHandler() {
            @Override
            public int getRank() {
                return 29;
            }
            @Override
            public void handle(CaptureParameter captureParameter, final Promise promise) {
                // If focus unlocks here, the light goes on and notNeedDoAePrecapture is set, which
                // makes processPreCapture skip the AE trigger. Only this handler writes the flag,
                // and it clears it at the start of each capture. The promise is released either way.
                notNeedDoAePrecapture = false;
                if (isNeedLcd && isLcdAutoAvailable()) {
                    FocusService focusService = platformService.getService(FocusService.class);
                    // The light opens and the AE trigger is skipped only when unlockFocus(0)
                    // returns true.
                    boolean is = focusService.unlockFocus(0);
                    if (is) {
                        openLight();
                        notNeedDoAePrecapture = true;
                    }
                }
                promise.done();
            }
        });
        // Delegates to processPreCapture so that subclasses can add steps before the base logic.
        mode.getCaptureFlow().addPreCaptureHandler(new Mode.CaptureFlow.PreCaptureHandler() {
            @Override
            public int getRank() {
                return 32;
            }

            @Override
            public void handle(CaptureParameter captureParameter, final Promise promise) {
                processPreCapture(captureParameter, promise);
            }
        });
        // isLcdAvailable was set in init(characteristics) when the camera opened; without it, no
        // AE or flash parameters are applied here.
        if (isLcdAvailable) {
            setLcdRequest();
        }
    }

    @Override
    public void detach() {
        // The extension unregisters from the bus before the base detach runs.
        bus.unregister(this);
        super.detach();
    }

    /**
     * Hides the option first, and shows it again only when there is no flash and the compensation
     * key is non-zero. If the lookup throws, isLcdAvailable keeps its previous value.
     */
    protected void init(SilentCameraCharacteristics characteristics) {
        optionConfiguration.setVisible(false);
        if (characteristics != null) {
            boolean isFlashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            Log.d("LcdExtension", "isFlashAvailable:" + isFlashAvailable);
            if (!isFlashAvailable) {
                try {
                    Byte isSupported = (Byte) characteristics.get(CameraCharacteristicsEx.HUAWEI_LCD_COMPENSATE_SUPPORTED);
                    if (isSupported != null) {
                        isLcdAvailable = (isSupported != 0);
                    } else {
                        Log.e("LcdExtension", "HUAWEI_LCD_COMPENSATE_SUPPORTED:is not exist");
                        isLcdAvailable = false;
                    }
                } catch (IllegalArgumentException ex) {
                    Log.e("LcdExtension", "Exception ex:HUAWEI_LCD_COMPENSATE_SUPPORTED:is not exist");
                }
                if (isLcdAvailable) {
                    optionConfiguration.setVisible(true);
                }
            }
        }
    }

    @Override
    public void init(CameraEnvironment cameraEnvironment) {
        super.init(cameraEnvironment);
        // The option is built before type is read from it; tipService is looked up only when a
        // platform service exists, and subclasses use it.
        optionConfiguration = initOptionConfiguration();
        type = optionConfiguration.getValue();
        tipConfiguration = initTipConfiguration();
        if (platformService != null) {
            tipService = platformService.getService(TipsPlatformService.class);
        }
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        // The option has rank 10 and defaults to "auto". Its listener stores the new value and
        // re-applies the AE and flash parameters at once.
        OptionConfigurationBuilder builder = getBaseOptionConfigurationBuilder();
        builder.rank(10);
        builder.defaultValue("auto");
        builder.optionChangeListener(new MenuConfiguration.ValueChangedListener(){
            @Override
            public void onValueChanged(String value) {
                type = value;
                setLcdRequest();
            }
        });
        // "auto" uses icons[1] and lcdValues[1] with desciptions[0], and "off" uses the index-0
        // icon and value with desciptions[1].
        builder.option("auto", "auto", pluginContext.getDrawable(icons[1]), context.getString(lcdValues[1]), context.getString(desciptions[0]));
        builder.option("off", "off", pluginContext.getDrawable(icons[0]), context.getString(lcdValues[0]), context.getString(desciptions[1]));
        return builder.popupButtonGroup(Location.TAB_BAR);
    }

    protected TipConfiguration initTipConfiguration() {
        return getBaseTipConfigurationBuilder().tipShowType("tip_show_always").tipToast();
    }

    /**
     * Any non-zero byte in the vendor result key means compensation is needed; a missing or
     * unknown key leaves isNeedLcd as it was.
     */
    protected void isNeedLcd(CaptureResult result) {
        try {
            Byte paraByte = (Byte) (result.get(CaptureResultEx.HUAWEI_NEED_LCD_COMPENSATE));
            if (paraByte != null) {
                isNeedLcd = (paraByte != 0);
            } else {
                Log.e("LcdExtension", "HUAWEI_NEED_LCD_COMPENSATE:is not exist");
            }
        } catch (IllegalArgumentException ex) {
            Log.e("LcdExtension", "Exception ex:HUAWEI_NEED_LCD_COMPENSATE:is not exist");
        }
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics characteristics) {
        super.onCameraOpened(characteristics);
        // Availability and option visibility are recomputed on every camera open, after the base
        // handling.
        init(characteristics);
    }

    @Override
    public void onSessionAvailable(boolean available) {
        super.onSessionAvailable(available);
        // Re-applies the current option whenever session availability changes, whether it becomes
        // available or not.
        setLcdRequest();
    }

    /**
     * The trigger counts as answered once a result's sequence ID reaches the trigger's ID, and it
     * stays answered until the next trigger. For example, with the trigger at 12, a result with ID
     * 11 does not count, but ID 12 does; a window of {1, 2, 2} then builds "122" and finishes the
     * pre-capture, provided compensation is needed or the light is on.
     */
    protected void processCaptureResult(CaptureResult result) {
        synchronized (this) {
            isNeedLcd(result);
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            if (aeState != null) {
                // Shifts the window left by one and appends the newest state; results without an
                // AE state leave the window unchanged.
                aeStates[0] = aeStates[1];
                aeStates[1] = aeStates[2];
                aeStates[2] = aeState;
            }
            if (lastSequenceId != result.getSequenceId()) {
                lastSequenceId = result.getSequenceId();
            }
            if (preCapturePromise != null) {
                if (lastSequenceId >= lastTriggerSequenceId) {
                    isTriggerResponded = true;
                }
                if (isNeedLcd || isLight) {
                    Log.d("LcdExtension", "ae_state:" + Arrays.toString(aeStates) + " lastSequenceId: "+ lastSequenceId + ",lastTriggerSequenceId" + lastTriggerSequenceId + " ae_lock: " + result.get(CaptureResult.CONTROL_AE_LOCK));
                    if (isCaptured(aeStates) && isTriggerResponded) {
                        Log.d("LcdExtension", "GOT CONVERGED, finsh precapture.");
                        finishPreCapture();
                    }
                }
            }
        }
    }

    /**
     * In the triggering branch the promise is held until finishPreCapture runs. Otherwise it is
     * released at once, with binning following whether the light is already on.
     */
    protected void processPreCapture(CaptureParameter captureParameter, Promise promise) {
        Log.d("LcdExtension", "isNeedLcd:" + isNeedLcd + " ,isLcdAvailable:" + isLcdAvailable + " ,type:" + type);
        if (isNeedLcd && isLcdAutoAvailable() && !notNeedDoAePrecapture) {
            captureParameter.addParameter("binning", "on");
            openLight();
            sendAeTrigger(mode, promise);
        } else {
            String binningState;
            if (isLight) {
                binningState = "on";
            } else {
                binningState = "off";
            }
            captureParameter.addParameter("binning", binningState);
            promise.done();
        }
    }

    /**
     * AE is set to plain ON and the flash to off on both flows, and a preview capture sends the
     * change right away.
     */
    protected void setLcdOff(Mode mode) {
        mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        mode.getCaptureFlow().setParameter(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);

        mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        mode.getPreviewFlow().setParameter(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        mode.getPreviewFlow().capture(null);
        Log.d("LcdExtension", mode.getClass().getSimpleName() + "Apply: off" + isNeedLcd);
    }

    /**
     * Uses the auto-flash AE mode while keeping FLASH_MODE off on both flows, then sends one
     * preview capture so the change takes effect.
     */
    protected void setLcdOn(Mode mode) {
        mode.getCaptureFlow().setParameter(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        mode.getCaptureFlow().setParameter(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        mode.getPreviewFlow().setParameter(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        mode.getPreviewFlow().setParameter(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        mode.getPreviewFlow().capture(null);
        Log.d("LcdExtension", mode.getClass().getSimpleName() + "Apply: auto" + isNeedLcd);
    }
}
