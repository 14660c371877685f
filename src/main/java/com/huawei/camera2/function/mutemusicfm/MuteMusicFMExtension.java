/*
 * Silences the music stream and the FM stream (channel 10) when the camera signals a mute-start
 * user action. It saves both volumes first and restores them on the stop action or when the
 * activity pauses. Callbacks on the user-action, mode-switch and lifecycle services are added in
 * init and removed in destroy. hasMute records whether saved volumes await restore. keepMute, set
 * when a mode switch begins, lets one stop action pass without restoring.
 */
package com.huawei.camera2.function.mutemusicfm;

import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;

import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.service.ActivityLifeCycleService;
import com.huawei.camera2.api.platform.service.ModeSwitchService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.AppUtil;

import org.osgi.framework.BundleContext;

public class MuteMusicFMExtension extends FunctionBase {
    private static final String TAG = "osgi NCAM_" + MuteMusicFMExtension.class.getSimpleName();
    private UserActionService userActionService;
    private ModeSwitchService modeSwitchService;
    private ActivityLifeCycleService activityLifeCycleService;
    /**
     * Music volume captured just before muting, restored on stop or pause.
     */
    private int mMusicVolume;
    /**
     * FM volume captured before muting, or -1 when channel 10 is rejected, in which case restore
     * leaves FM alone.
     */
    private int mFMVolume;
    /**
     * True from the first start action until volumes are restored; it keeps a second start from
     * saving the muted zero over the real volumes.
     */
    private boolean hasMute = false;
    /**
     * Consumed by the next stop action or pause, both of which reset it to false.
     */
    private boolean keepMute = false;
    private ModeSwitchService.ModeSwitchCallback modeSwitchCallback = new ModeSwitchService.ModeSwitchCallback() {

        @Override
        public void onSwitchModeEnd() {
        }

        // keepMute takes the value of hasMute when switching into burst mode and false for other
        // targets; e.g. with hasMute true, switching to BurstMode makes the next stop action skip
        // the restore.
        @Override
        public void onSwitchModeBegin(String currentModePackageName, String nextModePackageName) {
            // nextModePackageName is mode package name you will switch to after switch mode finish
            // currentModePackageName is mode package name before switch mode
            // when doing light screen operation, nextModePackageName and currentModePackageName will be set to the same value
            keepMute = "com.huawei.camera2.mode.burst.BurstMode".equals(nextModePackageName) ? hasMute : false;
            Log.d(TAG, "switch mode begin keepMute = " + keepMute);
            // Equal current and next names are treated as a screen-light event and always keep the
            // mute, whatever hasMute is.
            if (currentModePackageName != null && currentModePackageName.equals(nextModePackageName)) {
                Log.d(TAG, "may be light screen currentMode = " + currentModePackageName);
                keepMute = true;
            }
        }
    };
    private ActivityLifeCycleService.LifeCycleCallback lifeCycleCallback = new ActivityLifeCycleService.LifeCycleCallback() {
        @Override
        public void onResume() {
        }

        // Pause restores regardless of keepMute, so volumes are put back before the activity goes
        // to the background.
        @Override
        public void onPause() {
            Log.d(TAG, "onPause mute music fm stop. hasMute = " + hasMute);
            if (hasMute) {
                resumeMusicAndFMVolume();
                hasMute = false;
            }
            keepMute = false;
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
        }
    };
    private UserActionService.Callback userActionCallback = new UserActionService.Callback() {

        @Override
        public void onKeyEvent(KeyEvent keyEvent) {

        }

        @Override
        public void onAction(UserActionService.UserAction action, Object obj) {
            switch (action) {
                case ACTION_MUTE_MUSIC_AND_FM_START:
                    Log.d(TAG, "mute music fm start.");
                    // Repeated start actions do not save again: e.g. music 7 is saved and set to
                    // 0, a second start is skipped, so stop restores 7 rather than 0.
                    if (!hasMute) {
                        startMutAndFMVolume();
                    }
                    hasMute = true;
                    break;
                case ACTION_MUTE_MUSIC_AND_FM_STOP:
                    Log.d(TAG, "mute music fm stop. keepMute = " + keepMute + " , hasMute = " + hasMute);
                    // A stop while keepMute is set leaves volumes muted and hasMute true, so the
                    // following stop or pause restores them.
                    if (!keepMute && hasMute) {
                        resumeMusicAndFMVolume();
                        hasMute = false;
                    }
                    keepMute = false;
                    break;
                default:
                    break;
            }
        }
    };

    public MuteMusicFMExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    @Override
    public void attach(Mode mode) {
        Log.d(TAG, "attach");
        super.attach(mode);
    }

    @Override
    public void destroy() {
        // Callbacks are removed only for services found in init; services not found there stay
        // null.
        super.destroy();
        if (userActionService != null) {
            userActionService.removeCallback(userActionCallback);
        }
        if (modeSwitchService != null) {
            modeSwitchService.removeModeSwitchCallback(modeSwitchCallback);
        }
        if (activityLifeCycleService != null) {
            activityLifeCycleService.removeCallback(lifeCycleCallback);
        }
    }

    @Override
    public void init(CameraEnvironment environment) {
        Log.d(TAG, "init");
        super.init(environment);
        // register callbacks with the platform services
        if (platformService != null) {
            userActionService = platformService.getService(UserActionService.class);
            if (userActionService != null) {
                Log.d(TAG, "add mute music fm action callback in init.");
                userActionService.addCallback(userActionCallback);
            }
            modeSwitchService = platformService.getService(ModeSwitchService.class);
            if (modeSwitchService != null) {
                Log.d(TAG, "add mode switch callback in init.");
                modeSwitchService.addModeSwitchCallback(modeSwitchCallback);
            }
            activityLifeCycleService = platformService.getService(ActivityLifeCycleService.class);
            if (activityLifeCycleService != null) {
                Log.d(TAG, "add life cycle callback in init.");
                activityLifeCycleService.addCallback(lifeCycleCallback);
            }
        }
    }

    private void muteMusicAndFMVolume() {
        AppUtil.setVolumeToChannel(0, AudioManager.STREAM_MUSIC);
        // FM is set to 0 even when saving it failed; setFMVolume logs and ignores the rejection.
        setFMVolume(0);
    }

    private void resumeMusicAndFMVolume() {
        AppUtil.setVolumeToChannel(mMusicVolume, AudioManager.STREAM_MUSIC);
        // -1 marks FM as unavailable, so only music is restored.
        if (mFMVolume == -1) {
            return;
        }
        setFMVolume(mFMVolume);
    }

    private void saveFMVolume() {
        try {
            // 10 is the FM stream channel
            mFMVolume = AppUtil.getVolumeFromChannel(10);
        } catch (IllegalArgumentException e) {
            com.huawei.camera2.utils.Log.e(TAG, "no FM style");
            mFMVolume = -1;
        }
    }

    private void setFMVolume(int index) {
        try {
            // An IllegalArgumentException for channel 10 is logged and ignored, leaving the music
            // stream handling unaffected.
            AppUtil.setVolumeToChannel(index, 10);
        } catch (IllegalArgumentException e) {
            com.huawei.camera2.utils.Log.e(TAG, "no FM style");
        }
    }

    /**
     * Both volumes are read before either is set to 0; otherwise the saved values would be 0 and
     * restore would keep the streams silent.
     */
    private void startMutAndFMVolume() {
        mMusicVolume = AppUtil.getVolumeFromChannel(AudioManager.STREAM_MUSIC);
        saveFMVolume();
        muteMusicAndFMVolume();
    }
}
