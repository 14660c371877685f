/*
 * Drives the user feedback around a time-lapse capture, called back by the capture flow at each
 * stage. On start it plays one sound, hides the continuous-autofocus indicator and shows a bottom
 * shooting tip. On completion or failure it plays another sound, restores the indicator, unlocks
 * focus, hides the tip and covers the screen with a saving bar. When post-processing completes or
 * is canceled, that full-screen view is hidden again. Every UI change goes through a main-looper
 * handler, so it runs on the UI thread whichever thread delivers the callback.
 */
package com.huawei.camera2.mode.timelapse;

import android.content.Context;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.sound.SoundUtil;
import com.huawei.camera2.ui.element.SavingBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Call back when time lapse begin or end.
 */
public class OnTimeLapseBeginEndHandler extends CameraCaptureProcessCallback {
    private final Context context;
    private final FocusService focusService;
    private final TipsPlatformService tipService;
    private final UIController uiController;
    private final SavingBar savingBar;
    /**
     * Bound to the main looper, so each posted Runnable runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Constructor of OnTimeLapseBeginEndHandler 
     * @param context the context of current app
     * @param focusService the service to lock/unlock focus
     * @param tipService the service to show/hide time lapse tips
     * @param uiController the ui controller
     * @param bus bus
     */
    public OnTimeLapseBeginEndHandler(Context context, FocusService focusService, TipsPlatformService tipService,
            UIController uiController, Bus bus) {
        this.context = context;
        this.focusService = focusService;
        this.tipService = tipService;
        this.uiController = uiController;
        // Inflated once and reused each time the saving screen is shown, so the layout root must
        // be a SavingBar or the cast throws. It is tied to the bus before any use.
        savingBar = (SavingBar) View.inflate(context, R.layout.saving_bar, null);
        savingBar.init(bus);
    }

    @Override
    public void onCapturePostProcessCanceled() {
        // Removes the saving screen that onCaptureProcessCompleted put up, so the user is not left
        // blocked when post-processing is dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                uiController.hideFullScreenView();
            }
        });
    }

    @Override
    public void onCapturePostProcessCompleted() {
        // Same teardown as the cancel path: the saving screen closes once post-processing
        // finishes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                uiController.hideFullScreenView();

            }
        });
    }

    @Override
    public void onCaptureProcessCompleted(CaptureParameter captureParameter, TotalCaptureResult captureResult) {
        // Plays sound 2 at the end, distinct from the sound 1 played in onCaptureProcessStarted.
        SoundUtil.playSound(context, 2);
        // Enable CAF
        focusService.showCafIndicator(true);
        // Focus is released only after the autofocus indicator is shown again, undoing the hide
        // done at start.
        focusService.unlockFocus(0L);
        handler.post(new Runnable() {
            @Override
            public void run() {
                tipService.hideBottomTextTip();
                // The saving screen reports no preview and accepts no events, hides the main UI
                // area, and is dropped on pause. It stays up until one of the post-process
                // callbacks hides it.
                uiController.showFullScreenView(new FullScreenView() {
                    @Override
                    public void onVisibilityChanged(int newVisibility) {
                    }

                    @Override
                    public boolean onBackPressed() {
                        // Reports the back press as handled, so back does not act while the saving
                        // screen is up.
                        return true;
                    }

                    @Override
                    public boolean isNeedDisableFlash() {
                        return false;
                    }

                    @Override
                    public View getView() {
                        return savingBar;
                    }

                    @Override
                    public boolean canAcceptEvent() {
                        return false;
                    }

                    @Override
                    public boolean hasPreview() {
                        return false;
                    }

                    @Override
                    public boolean isHideOnPause() {
                        return true;
                    }

                    @Override
                    public List<MainUiAears> needHideAreas() {
                        List<MainUiAears> areas = new ArrayList<MainUiAears>();
                        areas.add(MainUiAears.MAIN_UI_AEARS);
                        return areas;
                    }
                });
            }
        });
    }

    @Override
    public void onCaptureProcessFailed(CaptureFailure failure) {
        // A failure takes the same path as a normal end, passing null parameter and result.
        // onCaptureProcessCompleted must therefore never read either argument.
        onCaptureProcessCompleted(null, null);
    }

    @Override
    public void onCaptureProcessStarted(Mode.UserEventType eventType) {
        // Plays sound 1 to mark the start of the recording.
        SoundUtil.playSound(context, 1);
        // Disable CAF
        focusService.showCafIndicator(false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The tip shown while shooting reuses the supernightshot shooting string resource.
                tipService.showBottomTextTip(R.string.eu3_hwcamera_toast_supernightshot_shooting);
            }
        });

    }
}
