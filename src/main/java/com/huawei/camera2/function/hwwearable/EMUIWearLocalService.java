/*
 * Links the camera to a paired watch as a bound and started service: start intents tagged with a
 * "start_from" extra either launch the camera or queue state updates for the watch. Every update
 * is a DataMap posted to the main handler under message code 10001. The handler forwards it
 * through TransHelper once a watch node is known, and otherwise posts it again after 100 ms. A
 * plug-in registers a PlugInCallback, which the service asks whether the current mode supports the
 * watch and tells to start working. The TransHelper exists only between onCreate and onDestroy.
 */
package com.huawei.camera2.function.hwwearable;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;

import com.google.android.gms.wearable.DataMap;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;

import java.util.List;

public class EMUIWearLocalService extends Service {
    private static final String TAG = "LocalService";
    /**
     * Created in the constructor with the no-argument Handler constructor, so it is bound to the
     * looper of the constructing thread; every update for the watch passes through it.
     */
    private Handler mMainHandler;
    private KeyguardManager mKeyguardManager = null;
    /**
     * Null before onCreate and after onDestroy; in those windows the handler skips the message and
     * does not retry it.
     */
    private TransHelper mTransHelper = null;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Null until addPlugInCallback runs; without it, a resume sends an empty map and startUpJudger
     * treats the mode as unsupported.
     */
    private PlugInCallback mPlugInCallback = null;

    /**
     * isInSupportMode picks between the "running" and "unavailable" reports, and startWorking is
     * called when the camera is already on top.
     */
    interface PlugInCallback {
        void startWorking();

        boolean isInSupportMode();
    }

    /**
     * Returned from onBind so a client in the same process can call getService and reach this
     * instance directly.
     */
    public class LocalBinder extends Binder {
        EMUIWearLocalService getService() {
            return EMUIWearLocalService.this;
        }
    }

    public EMUIWearLocalService() {
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // arg1 counts attempts: senders start it at 1 and each retry adds one, so
                    // retries happen for arg1 1 through 29, and the last try comes 29 × 100 ms =
                    // 2.9 s after the first.
                    case 10001:
                        if (mTransHelper != null) {
                            if (mTransHelper.getConnectedState()) {
                                Log.d(TAG, "send message success");
                                // msg.obj must be a DataMap, which every sender here supplies; it
                                // is serialized and sent on the fixed path
                                // "information_from_phone" with no result callback.
                                DataMap data = (DataMap) msg.obj;
                                mTransHelper.sendToWearable("information_from_phone", data.toByteArray(), null);
                            } else if (msg.arg1 < 30) {
                                // Not connected yet: retry later, up to 30 attempts
                                Message myMsg = mMainHandler.obtainMessage();
                                myMsg.what = 10001;
                                // The retry carries the same DataMap object rather than a rebuilt
                                // one.
                                myMsg.obj = msg.obj;
                                myMsg.arg1 = msg.arg1 + 1;
                                mMainHandler.sendMessageDelayed(myMsg, 100);
                            }
                        }
                        break;
                }

            }
        };
    }

    /**
     * Replaces any earlier callback, and null clears it.
     */
    public void addPlugInCallback(PlugInCallback callback) {
        if (mPlugInCallback != callback) {
            mPlugInCallback = callback;
        }
    }

    /**
     * Only the most recent task is examined: an empty list or a top activity from another package
     * gives false, and a null list is logged and also gives false.
     */
    private boolean isCameraTop() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfoList = activityManager.getRunningTasks(1);
        if (runningTaskInfoList == null) {
            Log.e(TAG, "isCameraTop there is no tasks , return");
            return false;
        }
        boolean isTop = runningTaskInfoList.isEmpty() ||
                !runningTaskInfoList.get(0).topActivity.getPackageName().equals("com.huawei.camera") ? false : true;
        Log.d(TAG, " isCameraTop isTop : " + isTop);
        return isTop;
    }

    /**
     * True only when the keyguard is showing and is protected by a secure credential; if no
     * KeyguardManager is obtained, both checks return false.
     */
    private boolean isSecureLocked() {
        Log.d(TAG, "isSecureLocked");
        boolean locked = keyguardLocked();
        boolean isSecure = keyguardSecure();
        Log.d(TAG, "isSecureLocked : " + locked + " isSecure : " + isSecure);
        return locked && isSecure ? true : false;
    }

    private boolean keyguardLocked() {
        if (mKeyguardManager == null) {
            mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        }
        return mKeyguardManager != null ? mKeyguardManager.isKeyguardLocked() : false;
    }

    private boolean keyguardSecure() {
        if (mKeyguardManager == null) {
            mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        }
        return mKeyguardManager != null ? mKeyguardManager.isKeyguardSecure() : false;
    }

    /**
     * Maps the persisted value read with default "0" to a default mode: "1" selects the beauty
     * mode class with camera id 1, and any other value, for example "0", selects the photo mode
     * class with camera id 2.
     */
    private void modifyDefaultCameraMode() {
        Log.d(TAG, "modifyDefaultCameraMode");
        String modeIdDefault = PreferencesUtil.readPersistCameraId(48, "0");
        String modeDefault = "com.huawei.camera2.mode.photo.PhotoMode";
        if ("1".equals(modeIdDefault)) {
            modeDefault = "com.huawei.camera2.mode.beauty.BeautyMode";
        }
        Log.d(TAG, "modifyDefaultCameraMode : " + modeDefault);
        int cameraId = "1".equals(modeIdDefault) ? 1 : 2;
        PreferencesUtil.writePersistMode(cameraId, 48, modeDefault);
    }

    /**
     * A pause sends camera_state=exit. A resume sends camera_state=running when the plug-in's mode
     * supports the watch and mode_state=unavailable otherwise; with no callback registered, the
     * map is sent empty.
     */
    private void notifyCameraResumeOrPause(boolean pause) {
        DataMap data = new DataMap();
        if (pause) {
            data.putString("camera_state", "exit");
        } else if (mPlugInCallback != null) {
            if (mPlugInCallback.isInSupportMode()) {
                data.putString("camera_state", "running");
            } else {
                data.putString("mode_state", "unavailable");
            }
        }
        Log.v(TAG, "notifyCameraResumeOrPause data: " + data + " TransHelper: " + mTransHelper);
        Message msg = mMainHandler.obtainMessage(10001);
        msg.obj = data;
        msg.arg1 = 1;
        mMainHandler.sendMessage(msg);
    }

    /**
     * Resets the default mode, then opens this package's still-image camera in a new task,
     * clearing activities above it, and tags the launch as coming from the watch.
     */
    private void startNormalCamera() {
        Log.d(TAG, "startNormalCamera");
        modifyDefaultCameraMode();
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        intent.setPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("start_from", "start_from_watch");
        startActivity(intent);
        Log.d(TAG, "startNormalCamera");
    }

    /**
     * Used when the keyguard is locked and secure: launches the secure still-image action, which
     * can open over the lock screen, and keeps it out of recents.
     */
    private void startSecurityCamera() {
        Log.d(TAG, "startNormalCamera");
        modifyDefaultCameraMode();
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
        intent.setPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("start_from", "start_from_watch");
        startActivity(intent);
        Log.d(TAG, "startSecurityCamera");
    }

    /**
     * The order of checks matters: a secure lock wins even when the camera is on top, a camera
     * that is not on top is launched, and only a camera on top in a supported mode gets
     * startWorking. A camera on top in an unsupported mode only has the screen woken.
     */
    private void startUpJudger() {
        boolean isInModeSupport = false;
        if (mPlugInCallback != null) {
            isInModeSupport = mPlugInCallback.isInSupportMode();
        }
        Log.d(TAG, "startUpJudger mPlugInCallback = " + mPlugInCallback + " isInSuportMode " + isInModeSupport);
        wakeUpScreen();
        if (isSecureLocked()) {
            startSecurityCamera();
        } else if (!isCameraTop()) {
            startNormalCamera();
        } else if (isInModeSupport) {
            resumePlugInWork();
        }
    }

    /**
     * The wake lock turns the screen on and releases itself after 2000 ms, so it needs no release
     * call and no reference is kept.
     */
    private void wakeUpScreen() {
        Log.d(TAG, "wakeUpScreen");
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        int wakeType = PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP;
        PowerManager.WakeLock wakeLock = pm.newWakeLock(wakeType, "wearWakeUp");
        wakeLock.acquire(2000);
        Log.d(TAG, "startCamera wakeup screen for 2 S");
    }

    public void notifyCameraResume() {
        notifyCameraResumeOrPause(false);
    }

    public void notifyCameraPause() {
        notifyCameraResumeOrPause(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The "start_from" extra picks the action: the watch value runs startUpJudger, the api1 resume
     * value reports the mode unavailable, and the api1 pause value reports it available. A missing
     * or unknown value only reaches the default return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand enter");
        if (null == intent) {
            Log.e(TAG, "onStartCommand() intent is null ,return ");
            return START_NOT_STICKY;
        }
        String stateFrom = intent.getStringExtra("start_from");
        DataMap data = new DataMap();
        if ("start_from_watch".equals(stateFrom)) {
            startUpJudger();
        } else if ("api1_camera_onresume".equals(stateFrom)) {
            data.putString("mode_state", "unavailable");
            Message msg = mMainHandler.obtainMessage(10001);
            msg.obj = data;
            msg.arg1 = 1;
            mMainHandler.sendMessage(msg);
            Log.d(TAG, "onStartCommand api_onresume");
        } else if ("api1_camera_onpause".equals(stateFrom)) {
            data.putString("mode_state", "available");
            Message msg = mMainHandler.obtainMessage(10001);
            msg.obj = data;
            msg.arg1 = 1;
            mMainHandler.sendMessage(msg);
            Log.d(TAG, "onStartCommand api_onpause");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate mTransHelper: " + mTransHelper);
        // The constructor of TransHelper starts connecting to the Wearable API at once.
        if (mTransHelper == null) {
            mTransHelper = new TransHelper(EMUIWearLocalService.this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Only the reference is dropped, so messages still queued or retrying on the handler are
        // discarded when they run.
        mTransHelper = null;
    }

    /**
     * Does nothing when no callback is registered.
     */
    public void resumePlugInWork() {
        Log.d(TAG, "resumePlugInWork callback : " + mPlugInCallback);
        if (mPlugInCallback != null) {
            mPlugInCallback.startWorking();
        }
    }
}
