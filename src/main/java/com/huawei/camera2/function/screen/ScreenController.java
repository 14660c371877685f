/*
 * Controls a camera activity's screen: keep-on state, the idle black screen and window brightness.
 * Capture events and user interaction call exitBlackScreen or keepScreenOn, which set
 * FLAG_KEEP_SCREEN_ON and either start or cancel a delayed MSG_ENTER_POWER_SAVING_MODE on a
 * main-looper handler. When that message fires, the camera closes, a full-screen dialog appears
 * and callbacks get onEnter. A touch, back or cancel on the dialog reopens the camera and
 * dismisses the dialog 200 ms later, which fires onExit and restarts the timer. onAttach and
 * onDetach bracket the lifecycle through isDestroyed.
 */
package com.huawei.camera2.function.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Range;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.CameraController;
import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.platform.SimpleFullScreenView;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.api.platform.service.BlackScreenService;
import com.huawei.camera2.ui.element.RotateTextView;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ScreenController {

    private static final String TAG = "osgi NCAM_" + ScreenController.class.getSimpleName();

    private Activity activity = null;
    private UIController uiController = null;
    private CameraService cameraService = null;
    private boolean isSecureCamera = false;
    private boolean isCapturing = false;

    /**
     * Window brightness used in automatic brightness mode; it keeps 0.7 when the constructor's
     * transform returns -1.
     */
    private float cameraBrightness = 0.7f;
    private Context context = null;

    private PowerManager powerManager = null;
    private Dialog powerSavingModeView = null;
    private View emptyView = null;
    private View view = null;
    /**
     * Idle time in milliseconds before the black screen is entered; it is recomputed in the
     * constructor and on each onAttach.
     */
    private long enterPowerSavingDelay;
    /**
     * Last orientation passed to setOrientation, applied again to the dialog text when the dialog
     * is shown.
     */
    private int orientation;

    private static final int MSG_ENTER_POWER_SAVING_MODE = 1;
    private static final int MSG_SET_LCD_SCREEN_BRIGHTNESS = 4;

    private static final int MSG_CLEAR_POWER_SAVING_RELEASE = 3;
    private static final int MSG_RESET_LCD_COMPENSATE_LIGHT_OFF = 2;
    /**
     * When false, the idle timer is never scheduled and the screen stays on; an already shown
     * dialog is left as it is.
     */
    private boolean isBlackScreenEnable = true;
    /**
     * Set by onDetach and cleared by onAttach; while set, the timer is not rescheduled and the
     * dialog is not created.
     */
    private boolean isDestroyed;

    /**
     * addCallback keeps this list free of duplicates. onEnter fires after the dialog is shown, and
     * onExit fires only from mRemovePowerSavingModeViewRunnable, not from onDestroy or the delayed
     * clear.
     */
    private List<BlackScreenService.BlackScreenStateCallback> stateCallbacks =
            new ArrayList<BlackScreenService.BlackScreenStateCallback>();

    /**
     * Posted by exitPowerSavingMode 200 ms after the camera reopens, so callbacks learn of the
     * exit only once the dialog is gone.
     */
    private Runnable mRemovePowerSavingModeViewRunnable = new Runnable() {

        @Override
        public void run() {
            removePowerSavingModeView();
            for (BlackScreenService.BlackScreenStateCallback callback : stateCallbacks) {
                callback.onExit();
            }
        }
    };

    /**
     * Bound to the main looper, so every message is handled on the UI thread whatever thread sent
     * it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            //do enter power saving mode
            case MSG_ENTER_POWER_SAVING_MODE:
                // Clearing the flag first lets the system timeout turn off the display even when
                // enterPowerSavingMode returns early.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                enterPowerSavingMode();
                break;

            //do removePowerSavingModeView
            case MSG_CLEAR_POWER_SAVING_RELEASE:
                removePowerSavingModeView();
                break;

            // reset lcd compensate light
            case MSG_RESET_LCD_COMPENSATE_LIGHT_OFF:
                resetLcdCompensateLight();
                break;

            //set lcd screen brightness
            case MSG_SET_LCD_SCREEN_BRIGHTNESS:
                // The window brightness becomes 160 / 255, about 0.63.
                setLcdScreenBrightness(160);
                break;

            default:
                Log.v(TAG, "Unhandled message: " + msg.what);
                break;
            }
        }
    };

    public ScreenController(Context context, CameraService cameraService, UIController uiController) {
        this.context = context;
        this.activity = (Activity) context;
        this.cameraService = cameraService;
        this.uiController = uiController;

        powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

        // This stays -1 if the reflective transform fails, and then the default cameraBrightness
        // is kept.
        int brightness = -1;
        Range<Integer> range = CustomConfigurationUtil.getScreenBrightnessRange();
        if (null != range) {
            brightness = transformBrightness(range.getUpper(), range.getLower(),
                    240);
        } else {
            // Without a configured range, 255 and 4 are passed as max and min with the same level.
            brightness = transformBrightness(255,
                    4, 240);
        }

        // Converts the 0-255 result to a window fraction; for example, 204 gives 204 / 255 = 0.8.
        cameraBrightness = brightness != -1 ? (float) brightness / 255.0F : cameraBrightness;
        initEnterPowerSavingDelay();
    }

    /**
     * Cancels any pending entry and keeps the screen on with no timer until enableBlackScreen is
     * called.
     */
    public void disableBlackScreen() {
        isBlackScreenEnable = false;
        keepScreenOn();
    }

    public void enableBlackScreen() {
        isBlackScreenEnable = true;
        // During a capture the timer stays off; onCaptureFinished schedules it again.
        if (isCapturing || null == activity || activity.isFinishing()) {
            return;
        }

        keepScreenOnAwhile();
    }

    /**
     * Only restarts or cancels the idle timer; an open dialog is removed by exitPowerSavingMode,
     * not here.
     */
    public void exitBlackScreen() {
        if (isCapturing || null == activity || activity.isFinishing()) {
            return;
        }

        if (isBlackScreenEnable) {
            keepScreenOnAwhile();
        } else {
            keepScreenOn();
        }
    }

    /**
     * Drops the pending entry message and sets the flag, but schedules nothing, so the screen
     * stays on.
     */
    public void keepScreenOn() {
        if (null == activity) {
            return;
        }

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.i(TAG, "keepScreenOn");
                mHandler.removeMessages(MSG_ENTER_POWER_SAVING_MODE);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Removing before sending leaves at most one pending entry, so each call restarts the
     * countdown. With a 30000 ms delay, an interaction at time t moves entry to t + 30 s.
     */
    public void keepScreenOnAwhile() {
        if (null == activity || isDestroyed) {
            return;
        }

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.i(TAG, "keepScreenOnAwhile");
                mHandler.removeMessages(MSG_ENTER_POWER_SAVING_MODE);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mHandler.sendEmptyMessageDelayed(MSG_ENTER_POWER_SAVING_MODE, enterPowerSavingDelay);
            }
        });
    }

    /**
     * Reads the delay again because the system screen-off timeout may have changed while detached.
     * It creates the compensation view once, restores normal brightness and starts the timer.
     */
    public void onAttach() {
        initEnterPowerSavingDelay();
        isDestroyed = false;
        if (view == null) {
            view = new View(context);
            view.setBackgroundColor(context.getResources().getColor(R.color.lcd_compensation_light));
        }
        setScreenMaxBrightness(false);
        exitBlackScreen();
    }

    /**
     * Consumes the back key only while the dialog is showing.
     */
    public boolean onBackPressed() {
        if (powerSavingModeView != null) {
            exitPowerSavingMode();
            return true;
        }

        return false;
    }

    public void onCaptureFinished() {
        Log.d(TAG, "onCaptureFinished");
        isCapturing = false;
        // Posted so the timer decision runs on the main thread and reads isBlackScreenEnable at
        // that moment.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (isBlackScreenEnable) {
                    keepScreenOnAwhile();
                } else {
                    keepScreenOn();
                }
            }
        });
    }

    public void onCaptureStart() {
        Log.d(TAG, "onCaptureStart");
        isCapturing = true;
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                keepScreenOn();
            }
        });
    }

    /**
     * Cancels the delayed clear posted by onDetach and dismisses the dialog at once.
     */
    public void onDestroy() {
        mHandler.removeMessages(MSG_CLEAR_POWER_SAVING_RELEASE);
        removePowerSavingModeView();
    }

    /**
     * Dropping view means setLcdCompensateLightOn shows nothing until onAttach. The dialog is
     * dismissed after 500 ms, and isDestroyed then blocks new timers and entry.
     */
    public void onDetach() {
        view = null;
        mHandler.sendEmptyMessageDelayed(MSG_CLEAR_POWER_SAVING_RELEASE, 500L);
        resetScreenOn();
        isDestroyed = true;
    }

    public void onUserInteraction() {
        Log.d(TAG, "user interaction start");
        if (activity == null) {
            return;
        }

        exitBlackScreen();
        Log.d(TAG, "user interaction end");
    }

    public void removeCallback(BlackScreenService.BlackScreenStateCallback callback) {
        stateCallbacks.remove(callback);
    }

    /**
     * Runs on the UI thread because it hides views and changes window attributes.
     */
    public void setLcdCompensateLightOff() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                resetLcdCompensateLight();
            }
        });
    }

    /**
     * Sets the window to full brightness (1.0) and covers the screen with the compensation-colour
     * view, if one exists.
     */
    public void setLcdCompensateLightOn() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setScreenMaxBrightness(true);
                if (view != null) {
                    uiController.showFullScreenView(new SimpleFullScreenView(view));
                }
            }
        });
    }

    /**
     * Maps a 0-255 level to a fraction, so 255 gives 1.0. Unlike setScreenBrightness, it changes
     * the window on the calling thread.
     */
    public void setLcdScreenBrightness(int level) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        float value = level / 255.0F;
        layoutParams.screenBrightness = value;
        window.setAttributes(layoutParams);
    }

    /**
     * The orientation is stored every time. If the dialog is showing and the orientation is 180 or
     * 540, the text is not rotated; 90 rotates it.
     */
    public void setOrientation(int startOrientation, boolean animation) {
        orientation = startOrientation;
        if (null != powerSavingModeView) {
            RotateTextView powerSavingText = (RotateTextView) powerSavingModeView
                    .findViewById(R.id.power_saving_text);
            if (orientation % 360 == 180) {
                return;
            }
            if (powerSavingText != null) {
                powerSavingText.setOrientation(startOrientation, animation);
            }
        }
    }

    public void setSecureCamera(boolean isSecureCamera) {
        this.isSecureCamera = isSecureCamera;
    }

    /**
     * It returns early if a dialog already exists, after onDetach, while the activity is finishing
     * or for an external capture intent. Otherwise the camera closes, its ID is saved for
     * reopening, the dialog is shown and callbacks are notified.
     */
    private void enterPowerSavingMode() {
        if (powerSavingModeView != null || isDestroyed) {
            return;
        }

        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (ActivityUtil.isExternalCaptureIntent(activity)) {
            return;
        }

        ((CameraController) cameraService).closeCamera(null);
        // Save the current camera ID for the next opening
        final int cameraType = ActivityUtil.getCameraEntryType(activity);
        // "0" is used when no camera ID has been persisted for this entry type.
        String cameraId = PreferencesUtil.readPersistCameraId(cameraType,
                "0");
        PreferencesUtil.writeLastCameraId(cameraType, cameraId);
        showPowerSavingModeView();
        setOrientation(orientation, true);
        for (BlackScreenService.BlackScreenStateCallback callback : stateCallbacks) {
            callback.onEnter();
        }
    }

    /**
     * The camera reopens before the dialog goes. Calls within 200 ms each post the runnable, but
     * the first run removes the rest with removeCallbacks, so onExit fires once. exitBlackScreen
     * then restarts the timer.
     */
    private void exitPowerSavingMode() {
        if (null == activity || activity.isFinishing()) {
            return;
        }

        ((CameraController) cameraService).openCamera();

        mHandler.postDelayed(mRemovePowerSavingModeViewRunnable, 200L);
        exitBlackScreen();
    }

    /**
     * defaultDelay is the system screen-off timeout in milliseconds, or -1 if it is not set.
     */
    private void initEnterPowerSavingDelay() {
        int defaultDelay = -1;
        try {
            defaultDelay = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            Log.d(TAG, "Can not find setting: " + Settings.System.SCREEN_OFF_TIMEOUT + "\n"
                    + e.getCause());
        }
        int powerSavingDelayTime = CustomConfigurationUtil.getPowerSavingDelayTime();
        // A configured value of 0 means the delay in seconds comes from the resource.
        if (powerSavingDelayTime == 0) {
            powerSavingDelayTime = context.getResources().getInteger(
                    R.integer.power_saving_mode_delay);
        }

        // A 60-second setting is shortened to 30 s when the system timeout is positive and at most
        // 30000 ms. For example, 15000 gives 30000 and 120000 gives 60000; any other setting is
        // multiplied by 1000, so 10 gives 10000.
        if (powerSavingDelayTime == 60) {
            if (defaultDelay > 0 && defaultDelay <= 30000) {
                enterPowerSavingDelay = 30000L;
            } else {
                enterPowerSavingDelay = 60000L;
            }
        } else {
            enterPowerSavingDelay = 1000L * powerSavingDelayTime;
        }

    }

    /**
     * Safe to call repeatedly. Dismissing the dialog triggers its dismiss listener, which hides
     * the cover view, and cancelling the runnable stops a later onExit.
     */
    private void removePowerSavingModeView() {
        Log.d(TAG, "removePowerSavingModeView " + powerSavingModeView);
        if (powerSavingModeView != null) {
            powerSavingModeView.dismiss();
            powerSavingModeView = null;
        }
        mHandler.removeCallbacks(mRemovePowerSavingModeViewRunnable);
    }

    private void resetLcdCompensateLight() {
        // reset view
        if (view != null && view.isAttachedToWindow()) {
            uiController.hideFullScreenView();
        }

        setScreenMaxBrightness(false);
    }

    /**
     * A window brightness of -1 makes the window follow the system brightness. An unset brightness
     * mode reads as 0, which is treated as manual.
     */
    private void resetScreenBrightness() {
        float value = -1.0f;

        if (Settings.System.getInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, 0) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            // In auto brightness mode use the camera brightness
            value = cameraBrightness;
        }
        setScreenBrightness(value);
    }

    /**
     * The pending entry is cancelled right away on the calling thread; the flag is cleared later
     * on the UI thread.
     */
    private void resetScreenOn() {
        Log.i(TAG, "resetScreenOn");
        mHandler.removeMessages(MSG_ENTER_POWER_SAVING_MODE);
        if (null == activity) {
            return;
        }
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    private void setScreenBrightness(float brightness) {
        setScreenBrightness(brightness, false);
    }

    /**
     * When lower is true the value is subtracted from the current window brightness; otherwise it
     * replaces it.
     */
    private void setScreenBrightness(final float brightness, final boolean lower) {
        ActivityUtil.runOnUiThread(activity, new Runnable() {

            @Override
            public void run() {
                Window window = activity.getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                if (lower) {
                    layoutParams.screenBrightness -= brightness;
                } else {
                    layoutParams.screenBrightness = brightness;
                }
                window.setAttributes(layoutParams);
            }
        });
    }

    /**
     * true sets full brightness (1.0); false restores the mode-dependent value from
     * resetScreenBrightness.
     */
    private void setScreenMaxBrightness(boolean isLessHundredth) {
        if (isLessHundredth) {
            setScreenBrightness(1);
        } else {
            resetScreenBrightness();
        }
    }

    /**
     * A new dialog is built on each entry. A secure camera shows it over the lock screen;
     * otherwise the keyguard is dismissed, except for external capture intents. Show and dismiss
     * toggle the empty cover view, and cancel exits power-saving mode.
     */
    private void showPowerSavingModeView() {
        Log.d(TAG, "showPowerSavingModeView");
        if (activity == null || activity.isFinishing() || isDestroyed) {
            return;
        }

        // Kept in a field because the show listener wraps it in the cover view later.
        emptyView = LayoutInflater.from(context).inflate(R.layout.empty_view, null);
        powerSavingModeView = new Dialog(activity, R.style.fullscreenDialog);
        powerSavingModeView.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        if (isSecureCamera) {
            powerSavingModeView.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else if (!ActivityUtil.isExternalCaptureIntent(activity)) {
            powerSavingModeView.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        powerSavingModeView.getWindow().setWindowAnimations(R.style.powerDismissAnimation);
        powerSavingModeView.setContentView(R.layout.power_saving_mode_view_fixed_text);

        powerSavingModeView.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                uiController.showFullScreenView(new BlackScreenEmptyCoverView(emptyView));
            }
        });

        powerSavingModeView.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                uiController.hideFullScreenView();
            }
        });

        powerSavingModeView.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                exitPowerSavingMode();
            }
        });

        View powerSavingView = powerSavingModeView.findViewById(R.id.power_saving_mode_view);
        TextView powerSavingText = (TextView) powerSavingModeView
                .findViewById(R.id.power_saving_text);
        Util.setLKTypeFace(context, powerSavingText);

        if (powerSavingView != null) {
            powerSavingView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_DOWN triggers exit, so one gesture exits once, and never after
                    // onDetach. Returning true consumes every touch on the dialog.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !isDestroyed) {
                        exitPowerSavingMode();
                    }
                    return true;
                }
            });
        }

        Window dialogWindow = powerSavingModeView.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Width is the full screen width and height matches the parent, so the dialog covers the
        // whole preview.
        lp.width = AppUtil.getScreenWidth();
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.flags = lp.flags | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        dialogWindow.setAttributes(lp);

        Log.d(TAG, "powerSavingModeView.show() " + powerSavingModeView);
        powerSavingModeView.show();
    }

    /**
     * Transforms the brightness level through the system PowerManager to get the custom brightness.
     *
     * @return brightness for screen, or -1 if it can not be transformed
     */
    private int transformBrightness(int max, int min, int level) {
        int brightness = -1;
        Log.i(TAG, "app: transformBrightness: max = " + max + ";min = " + min + "; level = " + level);
        try {
            // The method is looked up by reflection on the runtime PowerManager class and called
            // with max, min and level in that order. Any caught failure leaves brightness at -1,
            // and finally returns it.
            Method transformBrightnessMethod = powerManager.getClass().getMethod(
                    "transformBrightness", int.class, int.class, int.class);
            brightness = (Integer) transformBrightnessMethod.invoke(powerManager, max, min, level);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "transformBrightness,NoSuchMethodException");
        } catch (IllegalAccessException e) {
            Log.w(TAG, "transformBrightness,IllegalAccessException");
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "transformBrightness,IllegalArgumentException");
        } catch (InvocationTargetException e) {
            Log.w(TAG, "transformBrightness,InvocationTargetException");
        } finally {
            Log.i(TAG, "app: transformBrightness: brightness = " + brightness);
            return brightness;
        }
    }

    /**
     * Duplicates are found with equals, so registering the same callback twice adds it once.
     */
    public void addCallback(BlackScreenService.BlackScreenStateCallback callback) {
        if (stateCallbacks.contains(callback)) {
            return;
        }

        stateCallbacks.add(callback);
    }
}
