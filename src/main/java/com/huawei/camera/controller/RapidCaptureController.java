/*
 * Tracks whether CameraActivity was started through rapid capture, using a flag read from Util. In
 * that case it keeps the system UI hidden and installs a process-wide crash handler that clears
 * the flag and kills the process. The system UI is shown again and the rapid state cleared once
 * the first frame is drawn and the window has focus, or at once on a new intent. The activity must
 * forward its lifecycle and focus callbacks. onPause schedules delayed work that the next onResume
 * cancels.
 */
package com.huawei.camera.controller;

import android.content.IntentFilter;
import android.os.Handler;

import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * [Camera Framework]
 * The controller for RapidCapture feature.<br>
 */
public class RapidCaptureController {
    private static final String TAG = "osgi NCAM_" + RapidCaptureController.class.getSimpleName();
    private CameraActivity mActivity;
    /**
     * False during a rapid start until onFirstFrameDraw sets it, and true for a normal start, so
     * focus alone reveals the UI only when no rapid start is pending.
     */
    private boolean mScreenNailReady2Draw = true;
    private boolean mStartFromRapid = false;
    /**
     * While true, gaining focus does not reveal the UI or clear the rapid state.
     */
    private boolean mInDialogState = false;
    Handler mHandler = new Handler();

    private Runnable mHideSystemUIRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    private boolean mWindowFocus = false;

    /**
     * Constructor.<br>
     * @param activity The CameraActivity.
     */
    RapidCaptureController(CameraActivity activity) {
        mActivity = activity;
        checkStartFromRapid();
        if (mStartFromRapid) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.huawei.intent.ADDIMAGE");
            ActivityUtil.showSystemUI(mActivity, false);
            catchUnExpectedExceptions();
        }
    }

    private void catchUnExpectedExceptions() {
        // Replaces the default handler for every thread in the process. The rapid flag is cleared
        // before the kill, so the next launch is not treated as a rapid start.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Log.e(TAG, "catch exception when rapid start !!!" + getStackTrace(throwable));
                Util.setStartingFromRapid(false);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    private void checkStartFromRapid() {
        mStartFromRapid = Util.isStartingFromRapid();
        mScreenNailReady2Draw = mStartFromRapid ? false : true;
    }

    private String getStackTrace(Throwable e) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        Throwable cause = e;
        // Each throwable in the cause chain is printed into one string for the log line.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        String result = writer.toString();
        printWriter.close();
        return result;
    }

    public void onDestroy() {
    }

    public void onFirstFrameDraw() {
        mScreenNailReady2Draw = true;
        // Without focus the frame is only marked ready; onWindowFocusChanged finishes the reveal
        // when focus arrives.
        if (mWindowFocus) {
            Log.i(TAG, "FLOW OnFrameDrawnListener");
            Util.setCameraShow(true);
            // Posted to the UI thread because removeStartFromRapid changes system UI visibility.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeStartFromRapid();
                }
            });
        }
    }

    public void onNewIntent() {
        Log.v(TAG, "FLOW onNewIntent");
        checkStartFromRapid();
        if (mStartFromRapid) {
            ActivityUtil.showSystemUI(mActivity, false);
        }
        Util.setCameraShow(true);
        removeStartFromRapid();
    }

    public void onPause() {
        Log.v(TAG, "FLOW onPause");
        mHandler.postDelayed(mHideSystemUIRunnable, 200);
        // Clears the rapid state only if the pause lasts 2000 ms without a resume, since onResume
        // removes both pending tasks.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mStartFromRapid = false;
            }
        }, 2000);
    }

    public void onResume() {
        Log.v(TAG, "FLOW onResume");
        if (!mStartFromRapid) {// keep the system UI hidden while started from rapid capture
            ActivityUtil.showSystemUI(mActivity, true);
        }
        // A null token removes every pending callback and message on this handler, including both
        // tasks from onPause.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "FLOW onWindowFocusChanged:" + hasFocus);
        mWindowFocus = hasFocus;
        // Both conditions are needed: the first frame has been drawn, or this was not a rapid
        // start, and the window has focus.
        if (mScreenNailReady2Draw && mWindowFocus) {
            if (!mInDialogState) {
                Util.setCameraShow(true);
                removeStartFromRapid();
                return;
            }
        }
    }

    public void removeStartFromRapid() {
        ActivityUtil.showSystemUI(mActivity, true);
        mStartFromRapid = false;
    }
}
