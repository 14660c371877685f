/*
 * Drives an external remote-control helper through broadcasts tied to the camera activity's
 * lifecycle. init subscribes to lifecycle and user-action callbacks and starts the controller at
 * once; each resume starts it again and each pause stops it. mIsRemoteControllerStarted keeps
 * start and stop paired, so repeated calls do nothing. Start always broadcasts a start message
 * and, when the activity was opened with the remote-control capture action, also listens for a
 * disconnect broadcast that finishes the activity. Stop removes that listener and broadcasts a
 * stop message unless the user went to the gallery since the last start.
 */
package com.huawei.camera2.function.keyevent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.KeyEvent;

import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.ActivityLifeCycleService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.functionbase.FunctionBase;

import org.osgi.framework.BundleContext;

public class RemoteControllerExtension extends FunctionBase {
    private static final String TAG = RemoteControllerExtension.class.getSimpleName();
    /**
     * Guard shared by start and stop, so each one acts only when the state actually changes.
     */
    private boolean mIsRemoteControllerStarted = false;
    private PlatformService mPlatformService;
    private UserActionService mUserActionService = null;
    private ActivityLifeCycleService mActivityLifeCycleService = null;
    /**
     * Set when the user opens the gallery and cleared on each start; while it is set, stop leaves
     * the remote controller running by not sending the stop broadcast.
     */
    private boolean mStartGallery = false;

    /**
     * Registered only for remote-control launches; the cast in onReceive requires the base context
     * to be an Activity, which is finished when the disconnect broadcast arrives.
     */
    private BroadcastReceiver mRemoteControlDisconnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "receive the remote control disconnected message");
            ((Activity) RemoteControllerExtension.this.context).finish();
        }
    };

    /**
     * Key events are ignored; only the enter-gallery action is recorded, for stopRemoteController
     * to read.
     */
    private UserActionService.Callback mUserActionCallback = new UserActionService.Callback() {
        @Override
        public void onKeyEvent(KeyEvent event) {}

        @Override
        public void onAction(UserActionService.UserAction action, Object object) {
            if (UserActionService.UserAction.ACTION_ENTER_GALLERY.equals(action)) {
                Log.d(TAG, "onEnterGallery");
                mStartGallery = true;
            }
        }
    };

    private ActivityLifeCycleService.LifeCycleCallback lifeCycleListener = new ActivityLifeCycleService.LifeCycleCallback() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
        }

        @Override
        public void onResume() {
            Log.d(TAG, "lifeCycleListener onResume");
            startRemoteController();
        }

        @Override
        public void onPause() {
            Log.d(TAG, "lifeCycleListener onPause");
            stopRemoteController();
        }

        @Override
        public void onDestroy() { }
    };

    public RemoteControllerExtension(BundleContext bundleContext,
            FunctionConfiguration configuration) {
        super(bundleContext, configuration);
    }

    private void startRemoteController() {
        if (mIsRemoteControllerStarted) {
            return;
        }
        mIsRemoteControllerStarted = true;
        mStartGallery = false;

        if (isRemoteControl()) {
            // Passing the permission means only senders holding it can deliver the disconnect
            // broadcast, and the null scheduler runs onReceive on the main thread.
            pluginContext.registerReceiver(mRemoteControlDisconnectedReceiver,
                    new IntentFilter("com.huawei.remotecontrol.disconnected"),
                    "com.huawei.camera.permission.REMOTECONTROLLER", null);
        }

        Intent intent = new Intent();
        intent.setAction("com.huawei.remotecontrol.start");
        Log.i(TAG, "send remote start message");
        // The start broadcast goes out on every start, remote-control launch or not, and reaches
        // only receivers holding the permission.
        pluginContext.sendBroadcast(intent, "com.huawei.camera.permission.REMOTECONTROLLER");
    }

    private void stopRemoteController() {
        if (!mIsRemoteControllerStarted) {
            return;
        }

        mIsRemoteControllerStarted = false;

        // Mirrors the registration condition in startRemoteController, since unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        if (isRemoteControl()) {
            pluginContext.unregisterReceiver(mRemoteControlDisconnectedReceiver);
        }

        // Example: resume starts the controller and clears mStartGallery, the user taps the
        // gallery, then pause follows; mStartGallery is now true, so no stop broadcast is sent.
        if (!mStartGallery) {
            Intent intent = new Intent();
            intent.setAction("com.huawei.remotecontrol.stop");
            Log.i(TAG, "send remote stop message");
            pluginContext.sendBroadcast(intent, "com.huawei.camera.permission.REMOTECONTROLLER");
        }
    }

    @Override
    public void destroy() {
        Log.d(TAG, "RemoteControllerExtension is destory");
        super.destroy();
        // Callbacks are removed only for services that init found; a null service means nothing
        // was added to it.
        if (null != mUserActionService) {
            mUserActionService.removeCallback(mUserActionCallback);
        }

        if (null != mActivityLifeCycleService) {
            mActivityLifeCycleService.removeCallback(lifeCycleListener);
        }
    }

    @Override
    public void init(CameraEnvironment environment) {
        Log.d(TAG, "RemoteControllerExtension is init");
        super.init(environment);
        // getService is called on the result without a null check, so the environment must supply
        // a PlatformService.
        mPlatformService = environment.get(PlatformService.class);
        mActivityLifeCycleService = mPlatformService.getService(ActivityLifeCycleService.class);
        if (null != mActivityLifeCycleService) {
            mActivityLifeCycleService.addCallback(lifeCycleListener);
        } else {
            Log.w(TAG, "get ActivityLifeCycleService fail");
        }

        mUserActionService = mPlatformService.getService(UserActionService.class);
        if (null != mUserActionService) {
            mUserActionService.addCallback(mUserActionCallback);
        } else {
            Log.w(TAG, "get UserActionService fail");
        }
        // Starts immediately rather than waiting for onResume; the started flag keeps the first
        // onResume from sending a second start broadcast.
        startRemoteController();
    }

    /**
     * Reads the action of the Intent that launched the hosting activity, so context must be an
     * Activity. Both start and stop check the result to decide whether the disconnect receiver is
     * involved.
     */
    public boolean isRemoteControl() {
        return "android.media.action.IMAGE_CAPTURE_REMOTE_CONTROL".equals(
                ((Activity) context).getIntent().getAction());
    }
}
