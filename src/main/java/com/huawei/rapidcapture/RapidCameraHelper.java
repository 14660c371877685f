/*
 * Drives one rapid-capture session as a subclass of AbstractCameraHelper, supplying overlay window
 * parameters and the layout, reacting to capture callbacks and starting the camera or a
 * placeholder activity. Two failure flags start true and are cleared only by a successful capture
 * or launch; onDestroy uses them to decide whether to clear the rapid-start flag. A start-only
 * launch also shows a brief full-screen light overlay. After a successful capture the helper
 * closes the camera and, if the screen is interactive, launches the camera activity and posts
 * handler message 2 after 5 s, which both launcher callbacks remove.
 */
package com.huawei.rapidcapture;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.RapidToastUtil;
import com.huawei.camera2.utils.Util;

public class RapidCameraHelper extends AbstractCameraHelper {

    /**
     * Full-screen view added for the light overlay; null whenever no overlay is shown.
     */
    private View mLightView = null;
    private boolean isTakePictureFailure;
    private boolean isActivityLaunchFailure;

    /**
     * RapidCameraHelper Construction
     *
     * @param context mContext
     * @param listener mListener
     */
    public RapidCameraHelper(Context context, Listener listener) {
        super(context, listener);
        // Both flags start true, so a session destroyed before any callback counts as failed.
        isTakePictureFailure = true;
        isActivityLaunchFailure = true;
    }

    private void startPlaceHolderActivity() {
        Log.i("RapidCameraHelper", "startPlaceHolderActivity");
        Intent launchIntent = new Intent();
        launchIntent.setClass(mContext, RapidPlaceHolderActivity.class);
        // TASK_ON_HOME is added only when the RapidUtil check on this context returns true.
        if (RapidUtil.isHwCameraLaunchedFromLauncher(mContext)) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        mContext.startActivity(launchIntent);
    }


    /**
     * Same full-screen overlay as genWindowParam but it adds FLAG_TURN_SCREEN_ON, and omits
     * FLAG_KEEP_SCREEN_ON and the brightness override.
     */
    public WindowManager.LayoutParams genLightWindowParam() {
        WindowManager.LayoutParams winParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, PixelFormat.OPAQUE);
        winParams.gravity = Gravity.CENTER;
        return winParams;
    }

    @Override
    public WindowManager.LayoutParams genWindowParam() {
        WindowManager.LayoutParams winParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                PixelFormat.OPAQUE);
        winParams.gravity = Gravity.CENTER;
        // Brightness for this overlay window is set to 0.7 on the 0-to-1 scale.
        winParams.screenBrightness = 0.7F;
        return winParams;
    }

    @Override
    protected int getLayout() {
        return R.layout.background_camera;
    }

    @Override
    public void launcherHwCamera() {
        // Start-only launch; its callbacks run on the launcher's worker thread, so the 150 ms
        // sleep blocks that thread, not this helper's handler.
        RapidActivityLauncher.launchActivity(mContext,
                new RapidActivityLauncher.Listener() {
                    @Override
                    public void onActivityLaunchSuccess() {
                        isActivityLaunchFailure = false;
                        SystemClock.sleep(150);
                        mHandler.sendEmptyMessageDelayed(2, 100);
                    }

                    @Override
                    public void onActivityLaunchFailure() {
                        isActivityLaunchFailure = true;
                        destroySelf();
                    }
                }, true);
        // The light view is added 100 ms after the launch request and its removal is scheduled 500
        // ms after that, so it shows from about 100 to 600 ms; the null checks keep a repeat call
        // from adding a second view.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mLightView == null) {
                    mLightView = new View(mContext);
                    if (mWindowManager != null) {
                        mWindowManager.addView(mLightView, genLightWindowParam());
                    }
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mLightView != null) {
                            if (mWindowManager != null) {
                                mWindowManager.removeView(mLightView);
                            }
                            mLightView = null;
                        }
                    }
                }, 500);
            }
        }, 100);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        /**
         * Launch Failure or TakePicture Failure
         */
        if (isTakePictureFailure || isActivityLaunchFailure) {
            Util.setStartingFromRapid(false);
        }
        // Finishes the placeholder activity if one is currently registered.
        if (RapidPlaceHolderActivity.getActivity() != null) {
            Log.i("RapidCameraHelper", "finish EmptyActivity");
            RapidPlaceHolderActivity.getActivity().finish();
        }
    }

    @Override
    public void onMediaSaved() {
        // Queues message 3 one second after the media is saved.
        mHandler.sendEmptyMessageDelayed(3, 1000);
    }

    @Override
    public void onTakePictureFailure() {
        isTakePictureFailure = true;
        destroySelf();
    }

    @Override
    public void onTakePictureSuccess(byte[] data) {
        Log.i("RapidCameraHelper", "onCallback called, will close camera and start hwcamera");
        // The failure flag is cleared before the base class handles the data and before the camera
        // is closed.
        isTakePictureFailure = false;
        super.onTakePictureSuccess(data);
        closeCamera();
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // The camera activity is launched only while the screen is interactive; with the screen
        // off, the session is marked as a launch failure and torn down at once.
        if (pm.isInteractive()) {
            RapidActivityLauncher.launchActivity(mContext, new RapidActivityLauncher.Listener() {
                @Override
                public void onActivityLaunchSuccess() {
                    mHandler.removeMessages(2);
                    isActivityLaunchFailure = false;
                    // The 50 ms sleep runs on the launcher's worker thread before the session
                    // destroys itself.
                    SystemClock.sleep(50);
                    destroySelf();
                }

                @Override
                public void onActivityLaunchFailure() {
                    mHandler.removeMessages(2);
                    isActivityLaunchFailure = true;
                    destroySelf();
                }
            }, false);
            mHandler.sendEmptyMessageDelayed(2, 5000);
        } else {
            Log.d("RapidCameraHelper", "in screen off, do not start hwcamera");
            isActivityLaunchFailure = true;
            destroySelf();
        }
    }

    @Override
    public void sendAddImage() {
        Log.i("RapidCameraHelper", "RapidCaptureBroadcast send");
        Intent intent = new Intent();
        intent.setAction("com.huawei.intent.ADDIMAGE");
        // Only receivers holding the given permission receive the broadcast.
        mContext.sendBroadcast(intent, "com.huawei.camera.permission.PRIVATE");
    }

    @Override
    public void showToast() {
        // The toast uses the same elapsed time and orientation compensation that a capture launch
        // puts into the camera intent.
        double elapsed = RapidTimeUtils.getElapsed();
        int orientation = RapidOrientation.getCompensation();
        RapidToastUtil.showPrettyToast(RapidToastUtil.inflate(mContext,
                (ViewGroup) mContentView), orientation, elapsed);
    }


    @Override
    public void startEmptyActivity() {
        // The rapid-start flag is set before the placeholder activity starts.
        Util.setStartingFromRapid(true);
        startPlaceHolderActivity();
    }
}
