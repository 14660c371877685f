/*
 * Turns hardware and headset shutter keys into shutter events on the camera bus, and arms a
 * fingerprint capture key while the activity is in the foreground. Key callbacks are registered on
 * attach and removed on detach; lifecycle callbacks are registered in init and removed in destroy.
 * Arming is delayed by a main-thread Handler message, so a pause before the delay ends only
 * cancels the message, while a later pause undoes the arming. A press posts a down event (0) and a
 * release posts an up event (1), tagged with the trigger mode of the last press; Enter posts both
 * on press.
 */
package com.huawei.camera2.function.keyevent;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.ActivityLifeCycleService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.event.CameraKeyEvent;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.Util;

import org.osgi.framework.BundleContext;

public class ShutterKeyExtension extends FunctionBase {
    private static final String TAG = ShutterKeyExtension.class.getSimpleName();
    private PlatformService mPlatformService;
    /**
     * True from the moment arming is scheduled, not only once it has run; activeFingerPrint and
     * deactiveFingerPrint each act only when this changes.
     */
    private boolean mIsFingerPrintActived = false;
    /**
     * Trigger mode of the last accepted key press; onShutterKeyUp reuses it, so it is null if a
     * release arrives before any press.
     */
    private String triggerMode;
    private ActivityLifeCycleService mActivityLifeCycleService = null;
    /**
     * Milliseconds between a resume (or init) and the fingerprint key actually being armed.
     */
    private final int ACTIVE_FINGER_PRINTER_DELAY_TIME = 2000;
    private final int MSG_ACTIVE_FINGER_PRINTER = 0;
    /**
     * Bound to the main looper, so arming runs on the main thread whichever thread scheduled it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ACTIVE_FINGER_PRINTER:
                Util.activeFingerPrintCaptureKey(context);
                break;

            default:
                Log.v(TAG, "Unhandled message: " + msg.what);
                break;
            }
        }
    };

    /**
     * Set by an Enter press and cleared by its release, so the release can tell whether the press
     * was already handled.
     */
    private boolean mIsReceiverEnterKeyDown = false;

    private ActivityLifeCycleService.LifeCycleCallback lifeCycleListener = new ActivityLifeCycleService.LifeCycleCallback() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            
        }

        @Override
        public void onResume() {
            Log.d(TAG, "activity lifecycle resume");
            activeFingerPrint();
        }

        @Override
        public void onPause() {
            Log.d(TAG, "activity lifecycle pause");
            deactiveFingerPrint();
        }

        @Override
        public void onDestroy() { }
    };

    public ShutterKeyExtension(BundleContext bundleContext, FunctionConfiguration configuration) {
        super(bundleContext, configuration);
    }

    private UserActionService.Callback processShutterKeyEventCallback = new UserActionService.Callback() {
        @Override
        public void onKeyEvent(KeyEvent event) {
            int keyCode = event.getKeyCode();
            int action = event.getAction();
            switch (keyCode) {
                case KeyEvent.KEYCODE_CAMERA:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (action == KeyEvent.ACTION_DOWN) {
                        onShutterKeyDown(keyCode, event);
                    } else if (KeyEvent.ACTION_UP == action) {
                        onShutterKeyUp();
                    }
                    break;
                // Enter posts both events on press. A release with no recorded press, for example
                // when the press went elsewhere, still posts both; a release after a press only
                // clears the flag, so one keystroke fires once.
                case KeyEvent.KEYCODE_ENTER:
                    if (action == KeyEvent.ACTION_DOWN) {
                        mIsReceiverEnterKeyDown = true;
                        onShutterKeyDown(keyCode, event);
                    } else if (KeyEvent.ACTION_UP == action) {
                        if (!mIsReceiverEnterKeyDown) {
                            onShutterKeyDown(keyCode, event);
                        } else {
                            mIsReceiverEnterKeyDown = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onAction(UserActionService.UserAction action, Object object) {
        }
    };

    private void activeFingerPrint() {
        if (mIsFingerPrintActived) {
            return;
        }

        mIsFingerPrintActived = true;
        mHandler.sendEmptyMessageDelayed(MSG_ACTIVE_FINGER_PRINTER, ACTIVE_FINGER_PRINTER_DELAY_TIME);
    }

    private void deactiveFingerPrint() {
        if (!mIsFingerPrintActived) {
            return;
        }

        mIsFingerPrintActived = false;
        // Example: resume at 0 ms and pause at 500 ms find the message still queued, so it is
        // removed and the key was never armed; a pause at 2500 ms finds no message and disarms
        // through Util.
        if (mHandler.hasMessages(MSG_ACTIVE_FINGER_PRINTER)) {
            mHandler.removeMessages(MSG_ACTIVE_FINGER_PRINTER);
        } else {
            Util.deactiveFingerPrintCaptureKey(context);
        }
    }

    private void onShutterKeyDown(int keyCode, KeyEvent event) {
        // Auto-repeat presses are dropped, so holding a key fires only once; for Enter this
        // returns before posting and leaves mIsReceiverEnterKeyDown set until the release.
        if (0 < event.getRepeatCount()) {
            return;
        } else if (KeyEvent.KEYCODE_CAMERA == keyCode) {
            triggerMode = "fingerprint";
        } else {
            triggerMode = "playAnswerKey";
        }
        
        // Enter gets both events back to back because its release posts nothing; other keys wait
        // for onShutterKeyUp. With a null bus nothing is posted for any key.
        if (KeyEvent.KEYCODE_ENTER == keyCode && null != bus) {
            bus.post(new CameraKeyEvent.ShutterEvent(0, triggerMode));
            bus.post(new CameraKeyEvent.ShutterEvent(1, triggerMode));
        } else {
            if (null != bus) {
                bus.post(new CameraKeyEvent.ShutterEvent(0, triggerMode));
            }
        }
    }

    private void onShutterKeyUp() {
        if (null != bus) {
            bus.post(new CameraKeyEvent.ShutterEvent(1, triggerMode));
        }
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        // Key handling is active only while attached to a mode; detach removes this same callback
        // object.
        UserActionService mUserActionService = platformService.getService(UserActionService.class);
        mUserActionService.addCallback(processShutterKeyEventCallback);
    }

    @Override
    public void destroy() {
        // Removes the lifecycle callback only if init found the service and added it.
        if (null != mActivityLifeCycleService) {
            mActivityLifeCycleService.removeCallback(lifeCycleListener);
        }
        
        super.destroy();
    }

    @Override
    public void detach() {
        UserActionService mUserActionService = platformService.getService(UserActionService.class);
        mUserActionService.removeCallback(processShutterKeyEventCallback);
        super.detach();
    }

    @Override
    public void init(CameraEnvironment cameraEnvironment) {
        super.init(cameraEnvironment);
        
        mPlatformService = cameraEnvironment.get(PlatformService.class);
        mActivityLifeCycleService = mPlatformService.getService(ActivityLifeCycleService.class);
        if (null != mActivityLifeCycleService) {
            mActivityLifeCycleService.addCallback(lifeCycleListener);
        }
        // Arms right away for the first foreground period; the flag stops the first onResume from
        // scheduling a second message.
        activeFingerPrint();
    }
}
