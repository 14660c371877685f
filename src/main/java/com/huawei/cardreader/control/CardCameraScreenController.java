/*
 * Keeps the window's keep-screen-on flag set for one minute after resume and after each user
 * interaction while not paused, using a delayed clear posted on a main-looper handler. Pause
 * clears the flag at once and cancels any pending clear.
 */
package com.huawei.cardreader.control;

import android.app.Activity;
import android.os.Handler;

public class CardCameraScreenController {
    private Activity mActivity;
    private Handler mHandler;
    private boolean mPaused = true;
    // Drops the keep-screen-on window flag (128) once the delay has passed.
    private Runnable mClearScreenDelayRunnable = new Runnable() {

        public void run() {
            CardCameraScreenController.this.mActivity.getWindow().clearFlags(128);
        }
    };

    public CardCameraScreenController(Activity activity) {
        this.mActivity = activity;
        this.mHandler = new Handler(this.mActivity.getMainLooper());
    }

    private void resetScreenOn() {
        this.mHandler.removeCallbacks(this.mClearScreenDelayRunnable);
        this.mActivity.getWindow().clearFlags(128);
    }

    /**
     * Removing the pending clear before reposting restarts the 60000 ms window, so repeated calls
     * extend the minute instead of stacking timers.
     */
    public void keepScreenOnAwhile() {
        this.mHandler.removeCallbacks(this.mClearScreenDelayRunnable);
        this.mActivity.getWindow().addFlags(128);
        this.mHandler.postDelayed(this.mClearScreenDelayRunnable, 60000L);
    }

    public void onDestroy() {
        this.mActivity = null;
    }

    public void onPause() {
        this.mPaused = true;
        resetScreenOn();
    }

    public void onResume() {
        this.mPaused = false;
        keepScreenOnAwhile();
    }

    public void onUserInteraction() {
        if (!this.mPaused) {
            keepScreenOnAwhile();
        }
    }
}
