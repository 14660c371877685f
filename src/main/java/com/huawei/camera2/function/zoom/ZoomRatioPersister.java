package com.huawei.camera2.function.zoom;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import com.huawei.camera2.api.internal.BurstFlowImpl;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.ActivityLifeCycleService;
import com.huawei.camera2.api.platform.service.BlackScreenService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.core.Mode;

import java.util.List;

/**
 * ZoomRatioPersister should be used to control whether the zoom ratio needs to be persisted.
 * It tracks black screen, pause, background, gallery and burst capture states.
 */
public class ZoomRatioPersister {
    private static final String TAG = "osgi NCAM_" + ZoomRatioPersister.class.getSimpleName();

    private Context context;

    private BlackScreenService blackScreenService;

    private BlackScreenService.BlackScreenStateCallback blackScreenListener;

    private ActivityLifeCycleService activityLifeCycleService;

    private ActivityLifeCycleService.LifeCycleCallback lifeCycleListener;

    private boolean hasEnterBlackScreen = false;

    private boolean hasPaused = false;

    private boolean hasActivitySentToBackground;

    private boolean lastModeIsBurst = false;

    private UserActionService.Callback enterGalleryListener;

    private boolean hasEnterGallery;

    private UserActionService userActionService;

    private boolean hasInitialized = false;

    public ZoomRatioPersister() {
        // The constructor only builds the listeners. No events arrive until init registers them,
        // and the lifecycle listener needs the context that init stores.
        blackScreenListener = new BlackScreenService.BlackScreenStateCallback() {
            @Override
            public void onEnter() {
                hasEnterBlackScreen = true;
            }

            @Override
            public void onExit() {

            }
        };

        lifeCycleListener = new ActivityLifeCycleService.LifeCycleCallback() {
            @Override
            public void onPause() {
                // once the camera is paused, the last burst mode is no longer taken into account
                lastModeIsBurst = false;
                hasPaused = true;
                // This is evaluated at pause time, while the top task still shows whether another
                // package took the foreground.
                hasActivitySentToBackground = isActivitySentToBackground(context);
                Log.d(TAG, "onPause isActivitySentToBackground " + isActivitySentToBackground(context));
            }

            @Override
            public void onResume() {

            }

            @Override
            public void onDestroy() {

            }

            @Override
            public void onWindowFocusChanged(boolean hasFocus) {

            }

            public boolean isActivitySentToBackground(Context ctx) {
                List<RunningTaskInfo> runningTasks = ((ActivityManager) ctx.getSystemService(
                        Context.ACTIVITY_SERVICE)).getRunningTasks(1);
                if (runningTasks == null) {
                    return false;
                }
                // getRunningTasks(1) yields at most the top task. An empty or null list counts as
                // not in the background.
                return !runningTasks.isEmpty() && !runningTasks.get(0).topActivity.getPackageName()
                        .equals(ctx.getPackageName());
            }
        };

        enterGalleryListener = new UserActionService.Callback() {
            @Override
            public void onAction(UserActionService.UserAction action, Object extra) {
                if (action == UserActionService.UserAction.ACTION_ENTER_GALLERY) {
                    hasEnterGallery = true;
                }
            }

            @Override
            public void onKeyEvent(KeyEvent keyEvent) {

            }
        };
    }

    /**
     * If the current CaptureFlow is the burst type, or the last mode was burst, then return true;
     *
     * @param mode the mode instance
     * @return true for burst capture flow; else return false.
     */
    private boolean burstPersist(Mode mode) {
        // if current capture flow is burst, persist; else figure out whether the last capture flow
        // was burst
        if (!(mode.getCaptureFlow() instanceof BurstFlowImpl)) {
            // The burst state is used up once. For the flows burst, normal, normal, the checks
            // return true, true, false.
            if (lastModeIsBurst) {
                lastModeIsBurst = false;
                return true;
            }
        } else {
            lastModeIsBurst = true;
            return true;
        }
        return false;
    }

    /**
     * Checks whether the zoom ratio needs to be persisted and resets the recorded states.
     *
     * @param mode the mode instance
     * @return return true if needed, else false
     */
    public boolean acquireIsNeedPersist(Mode mode) {
        // Whether to keep the zoom ratio depends on the following scenario
        boolean isNeedPersist = hasEnterBlackScreen && !hasPaused;
        // A pause counts here only when this app's task was still on top at pause time and the
        // gallery was not entered, as after a screen-off or a dialog.
        boolean isNeedClear = hasPaused && !hasActivitySentToBackground && !hasEnterGallery;
        // If either state holds, the result is true whatever the capture flow. Only when neither
        // holds does the burst history decide.
        if (!isNeedPersist && !isNeedClear) {
            isNeedPersist = burstPersist(mode);
        } else {
            isNeedPersist = true;
        }
        Log.d(TAG, "hasPaused " + hasPaused
                + " hasActivitySentToBackground " + hasActivitySentToBackground
                + " hasEnterBlackScreen " + hasEnterBlackScreen
                + " isNeedPersist " + isNeedPersist);
        // These four flags are cleared on every check, so each event affects only the next call.
        // lastModeIsBurst is not cleared here; burstPersist and onPause handle it.
        hasActivitySentToBackground = false;
        hasEnterBlackScreen = false;
        hasEnterGallery = false;
        hasPaused = false;
        return isNeedPersist;
    }

    /**
     * Removes the registered callbacks.
     */
    public void destroy() {
        // Nothing is removed unless init ran, because the service fields are still null before
        // that.
        if (hasInitialized) {
            blackScreenService.removeCallback(blackScreenListener);
            activityLifeCycleService.removeCallback(lifeCycleListener);
            userActionService.removeCallback(enterGalleryListener);
            hasInitialized = false;
        }
    }

    /**
     * Registers the callbacks on the platform services.
     *
     * @param ctx     the context instance
     * @param service the platform service
     */
    public void init(Context ctx, PlatformService service) {
        // This guard keeps repeated init calls from registering the listeners twice. destroy
        // resets it, so init can register again later.
        if (!hasInitialized) {
            this.context = ctx;
            blackScreenService = service.getService(BlackScreenService.class);
            blackScreenService.addCallback(blackScreenListener);

            activityLifeCycleService = service.getService(ActivityLifeCycleService.class);
            activityLifeCycleService.addCallback(lifeCycleListener);
            userActionService = service.getService(UserActionService.class);
            userActionService.addCallback(enterGalleryListener);
            hasInitialized = true;
        }
    }
}
