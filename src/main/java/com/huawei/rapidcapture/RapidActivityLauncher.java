/*
 * Starts the camera activity for rapid capture, choosing the secure variant when the keyguard is
 * both locked and secure. launchActivity records the keyguard state in static fields, may call
 * through reflection so the keyguard waits for the activity, and hands the actual start to a
 * one-shot worker thread that reports through the Listener. The static fields are written on the
 * caller's thread and read later on the worker, so an overlapping second launch can change what a
 * pending start sees. In capture mode the worker blocks for up to 3 s, polling until the camera
 * reports itself shown, before it reports success.
 */
package com.huawei.rapidcapture;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.ReflectClass;
import com.huawei.camera2.utils.Util;

/**
 * * Launch Hwcamera Activity for rapid capture
 *
 */
public class RapidActivityLauncher {
    /**
     * A hidden platform class reached through ReflectClass; here it is used for a no-argument
     * static call whose result then receives instance calls.
     */
    private static ReflectClass activityManagerNative = new ReflectClass("android.app.ActivityManagerNative");

    /**
     * Snapshot of the keyguard state, refreshed by every launchActivity call and read by the
     * worker's runnable.
     */
    static boolean isKeyguard = false;
    static boolean isSecure = false;

    /**
     * Listener
     */
    public interface Listener {

        /**
         * This method is called after camera start up activity success
         */
        void onActivityLaunchSuccess();

        /**
         * This method is called after camera start up activity failed
         */
        void onActivityLaunchFailure();
    }

    /**
     * This method should be called to dismiss keyguard
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void dismissKeyguardLollipop() {
        // Gets the default activity manager object and calls its keyguardWaitingForActivityDrawn
        // method by reflection.
        Log.w("RapidCaptureService", "dismiss keyguard on launch");
        Object activityManagerObject = activityManagerNative.invokeS("getDefault");
        activityManagerNative.invoke(activityManagerObject,
                "keyguardWaitingForActivityDrawn");
    }

    /**
     * This method should be called to start hwcamera
     *
     * @param context       mContext to start hwcamera
     * @param listener      to initiate the interface
     * @param startOnly     whether the camera is only started without taking a picture
     */
    public static void launchActivity(final Context context, final Listener listener,
                                      final boolean startOnly) {
        Log.begin("RapidCaptureService", "RapidCaptureService.launchActivity");
        final KeyguardManager mKeyguardManager = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        isKeyguard = mKeyguardManager.isKeyguardLocked();
        isSecure = mKeyguardManager.isKeyguardSecure();
        // The reflective call runs only for a non-secure keyguard and only on SDK levels strictly
        // above LOLLIPOP, so not on level 21 itself.
        if (!isSecure && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            dismissKeyguardLollipop();
        }
        // Only exceptions thrown while creating and posting to the worker are caught here;
        // anything thrown inside the posted runnable happens on the worker thread and does not
        // reach this catch.
        try {
            startActivityForCurrentUser(context, listener, startOnly);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onActivityLaunchFailure();
        }
        Log.end("RapidCaptureService", "RapidCaptureService.launchActivity");
    }

    private static void resumeAppSwitches() {
        activityManagerNative.invoke(activityManagerNative.invokeS("getDefault"),
                "resumeAppSwitches");
    }

    private static void startActivityForCurrentUser(final Context context, final Listener listener,
                                                    final boolean startOnly) {
        // A new thread is created for each launch and ends after its single task.
        final HandlerThread worker = new HandlerThread("RapidCaptureService Worker");
        worker.start();
        Handler mWorker = new Handler(worker.getLooper());
        mWorker.post(new Runnable() {
            @Override
            public void run() {
                // Clears the shown flag before starting, so the poll below waits for a report from
                // this launch rather than an earlier one.
                Util.setCameraShow(false);
                Log.begin("RapidCaptureService", "RapidCaptureService.startActivityForCurrentUser");
                Intent intent;
                // The secure camera action is used only when the keyguard is both locked and
                // secure; any other combination gets the normal still-image action.
                if (isSecure && isKeyguard) {
                    intent = new Intent("android.media.action.STILL_IMAGE_CAMERA_SECURE");
                    intent.setComponent(new ComponentName("com.huawei.camera",
                            "com.huawei.camera.controller.SecureCameraActivity"));
                    intent.addFlags(0x00800000);
                    if (!startOnly) {
                        // The start time is passed only for a capture launch of the secure
                        // activity.
                        long rapidStartTime = (long) RapidTimeUtils.getRapidStartTime();
                        intent.putExtra("isStartingFromRapid", true);
                        intent.putExtra("rapidStartTime", rapidStartTime);
                    }
                } else {
                    intent = new Intent("android.media.action.STILL_IMAGE_CAMERA");
                    intent.setComponent(new ComponentName("com.huawei.camera", "com.huawei.camera"));
                }
                // These flags are added to both intent variants.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // A capture launch passes the measured elapsed time and orientation compensation;
                // a start-only launch passes a fixed elapsed value of 100.0 and no orientation.
                if (!startOnly) {
                    intent.putExtra("elapsed", RapidTimeUtils.getElapsed());
                    intent.putExtra("orientation", RapidOrientation.getCompensation());
                } else {
                    intent.putExtra("elapsed", 100.0);
                }
                // resumeAppSwitches is called by reflection right before startActivity.
                resumeAppSwitches();
                // The Util flags are set before startActivity; in start-only mode the rapid flag
                // is cleared again as soon as the start call returns.
                Util.setStartingFromRapid(true);
                Util.setStartingFromRapidStartOnly(startOnly);
                context.startActivity(intent);
                if (startOnly) {
                    Util.setStartingFromRapid(false);
                    listener.onActivityLaunchSuccess();
                    Log.end("RapidCaptureService", "RapidCaptureService.startActivityForCurrentUser");
                } else {
                    // In capture mode success is reported once the camera is shown or after the
                    // 3000 ms timeout; a timeout still ends in onActivityLaunchSuccess, never in
                    // failure.
                    if (Util.isCameraShown()) {
                        Log.i("RapidCaptureService", "FLOW startActivityForCurrentUser" +
                                " Camera is Shown");
                        listener.onActivityLaunchSuccess();
                    } else {
                        Log.i("RapidCaptureService", "FLOW startActivityForCurrentUser" +
                                " wait hwcamera shown begin");
                        long startWaitTime = System.currentTimeMillis();
                        // Polls every 10 ms, so at most about 300 checks before the timeout.
                        while (!Util.isCameraShown()) {
                            long currentTime = System.currentTimeMillis();
                            if (currentTime - startWaitTime > 3000L) {
                                Log.i("RapidCaptureService", "FLOW wait timeout : " +
                                        (currentTime - startWaitTime));
                                break;
                            }
                            try {
                                // An interrupt is swallowed and the loop keeps polling until shown
                                // or timed out.
                                Thread.sleep(10);
                            } catch (Exception e) {
                                //ignore;
                            }
                        }
                        Log.i("RapidCaptureService", "FLOW startActivityForCurrentUser"
                                + " wait hwcamera shown end");
                        listener.onActivityLaunchSuccess();
                    }
                    Log.end("RapidCaptureService", "RapidCaptureService.startActivityForCurrentUser");
                }
            }
        });

        // quitSafely still lets the already-posted runnable run before the looper stops, so the
        // worker thread ends after the launch completes.
        worker.quitSafely();

    }
}
