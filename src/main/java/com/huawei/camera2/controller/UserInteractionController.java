/*
 * Gates user input around captures, mode switches and pauses by inserting and removing barriers on
 * the UserActionExecutor passed in. It keeps three barriers: one blocks everything but the
 * shutter, one blocks swipes, and one blocks everything. The constructor inserts the
 * all-but-shutter barrier at once, so only the shutter works until a capture callback, a delayed
 * task or the end of a mode switch lifts it. init must be called to attach the capture callbacks
 * to each new current mode and to hook the mode-destroyed and mode-switch events.
 */
package com.huawei.camera2.controller;

import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;

import com.huawei.camera2.api.internal.VideoModeImpl;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.ModeSwitchService;
import com.huawei.camera2.api.platform.service.UserActionBarrier;
import com.huawei.camera2.api.platform.service.UserActionExecutor;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;

public class UserInteractionController
{
    private final CameraCaptureProcessCallback mCaptureStateCallback;

    private final CameraCaptureProcessCallback mPostVideoCallback;

    private final UserActionExecutor enabler;

    private UserActionBarrier barrierAllEventExceptShutter = new UserActionBarrier(
            UserActionBarrier.Type.AllExceptShutter);

    private UserActionBarrier barrierSwipe = new UserActionBarrier(UserActionBarrier.Type.Swipe);

    private UserActionBarrier allEven = new UserActionBarrier(UserActionBarrier.Type.All);

    /**
     * Bound to the main looper, so the delayed barrier removal always runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private PluginManager.CurrentModeDestroyedListener mModeDestoryedListener = new PluginManager.CurrentModeDestroyedListener()
    {
        @Override
        public void onCurrentModeDestroyed()
        {
            // Once the current mode is gone, only the shutter stays usable until a switch ends or
            // a capture callback lifts the barrier.
            enabler.insertBarrier(barrierAllEventExceptShutter);
        }
    };

    private ModeSwitchService.ModeSwitchCallback modeSwitchCallback = new ModeSwitchService.ModeSwitchCallback()
    {
        @Override
        public void onSwitchModeBegin(String from, String to)
        {
            // Non-shutter input is blocked for the whole switch and released in onSwitchModeEnd.
            enabler.insertBarrier(barrierAllEventExceptShutter);
        }

        @Override
        public void onSwitchModeEnd()
        {
            enabler.removeBarrier(barrierAllEventExceptShutter);
            enabler.removeAllBarriers();
        }
    };

    public UserInteractionController(final UserActionExecutor enabler)
    {
        super();
        this.enabler = enabler;
        // The controller starts in the blocked state, matching onPause and the mode-destroyed
        // listener.
        enabler.insertBarrier(barrierAllEventExceptShutter);

        this.mCaptureStateCallback = new CameraCaptureProcessCallback()
        {
            // The runnable is kept in a field so the completion, failure and cancel paths can
            // cancel this exact instance. Otherwise a removal still pending from one capture could
            // fire after the next capture's prepare and lift its new barrier early.
            private Runnable removeAllEventExceptShutterRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    enabler.removeBarrier(barrierAllEventExceptShutter);
                }
            };

            @Override
            public void onCaptureProcessPrepare()
            {
                // Inserted before the capture begins; it is normally lifted by completion, failure
                // or cancel, or by the delayed runnable.
                enabler.insertBarrier(barrierAllEventExceptShutter);
            }

            @Override
            public void onCaptureProcessCompleted(CaptureParameter donotUse, TotalCaptureResult result)
            {
                // The pending delayed removal is cancelled first because the barrier is removed
                // right away here.
                handler.removeCallbacks(this.removeAllEventExceptShutterRunnable);
                enabler.removeBarrier(barrierAllEventExceptShutter);
                enabler.removeBarrier(barrierSwipe);
            }

            @Override
            public void onCaptureProcessFailed(CaptureFailure failure)
            {
                handler.removeCallbacks(this.removeAllEventExceptShutterRunnable);
                enabler.removeBarrier(barrierAllEventExceptShutter);
                enabler.removeBarrier(barrierSwipe);
            }

            @Override
            public void onCaptureProcessCanceled()
            {
                handler.removeCallbacks(this.removeAllEventExceptShutterRunnable);
                enabler.removeBarrier(barrierAllEventExceptShutter);
                enabler.removeBarrier(barrierSwipe);
            }

            @Override
            public void onCaptureProcessStarted(Mode.UserEventType modeUserEvent)
            {
                // Only DisableSwipe schedules the early release. For any other event type,
                // non-shutter input stays blocked until the capture completes, fails or is
                // canceled.
                if (modeUserEvent == Mode.UserEventType.DisableSwipe)
                {
                    enabler.insertBarrier(barrierSwipe);
                    // After 100 ms other input reopens, while swipes stay blocked until the
                    // capture completes, fails or is canceled.
                    handler.postDelayed(this.removeAllEventExceptShutterRunnable, 100);
                }
            }
        };

        // Blocks all user actions while a video capture is being post-processed
        this.mPostVideoCallback = new CameraCaptureProcessCallback() {

            @Override
            public void onCaptureProcessCompleted(CaptureParameter captureParameter, TotalCaptureResult result) {
                // Only video captures raise the full barrier. It is lifted when post-processing
                // completes or is canceled.
                if (captureParameter.getModeType() == ModeType.VIDEO_CAPTURE) {
                    enabler.insertBarrier(allEven);
                }
            }

            @Override
            public void onCapturePostProcessCompleted() {
                enabler.removeBarrier(allEven);
            }

            @Override
            public void onCapturePostProcessCanceled() {
                enabler.removeBarrier(allEven);
            }
        };
    }

    /**
     * Every later change of current mode registers mCaptureStateCallback on that mode's capture
     * flow.
     */
    public void init(PluginManager pluginManager, PlatformService platformService)
    {
        pluginManager.addCurrentModeChangedListener(new PluginManager.CurrentModeChangedListener()
        {
            @Override
            public void onCurrentModeChanged(ModePluginWrap currentMode)
            {
                if (currentMode != null && currentMode.plugin != null)
                {
                    currentMode.plugin.getMode().getCaptureFlow()
                            .addCaptureProcessCallback(UserInteractionController.this.mCaptureStateCallback);
                    // Video modes also get the post-video callback, so they carry both callbacks.
                    if (currentMode.plugin.getMode() instanceof VideoModeImpl) {
                        currentMode.plugin.getMode().getCaptureFlow()
                                .addCaptureProcessCallback(UserInteractionController.this.mPostVideoCallback);
                    }
                }
            }
        });
        pluginManager.addCurrentModeDestroyedListener(mModeDestoryedListener);
        platformService.getService(ModeSwitchService.class).addModeSwitchCallback(modeSwitchCallback);
    }

    public void onPause()
    {
        // Pausing returns to the same blocked state the constructor sets up.
        enabler.insertBarrier(barrierAllEventExceptShutter);
    }
}
