package com.huawei.camera2.function.mute;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.huawei.camera2.sound.SoundUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.HwCameraCustUtils;
import com.huawei.camera2.utils.HwCustCustomConfigurationUtil;

/**
 * SystemMuteChangeReceiver manages registering and unregistering
 * BroadReceiver to system mute change message and the item of app mute and system mute.
 */
public class SystemMuteChangeReceiver {

    private BroadcastReceiver mSystemMuteReceiver; // system mute receiver
    private IntentFilter mSystemMuteFilter;    // system mute intent filter
    private Activity mActivity;
    private boolean mIsBroadcastRegistered = false;
    private boolean ringerModeChangeIgnored = false;
    HwCustCustomConfigurationUtil mCustUtil;

    public SystemMuteChangeReceiver() {
        /** system mute broadcast receiver **/
        mSystemMuteReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts arriving while ignored are dropped, not queued. A ringer change made
                // during recording is not applied when recording ends.
                if (ringerModeChangeIgnored) {
                    return;
                }
                if (!CustomConfigurationUtil.isMuteSupported()) {
                    return;
                }

                // The current ringer mode is read from AudioManager instead of the intent, so the
                // latest state wins.
                AudioManager audioManager = (AudioManager) mActivity
                        .getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = audioManager.getRingerMode();
                // Vibrate counts as muted, the same as silent. Only normal ringer mode unmutes.
                boolean systemMute = (ringerMode == AudioManager.RINGER_MODE_SILENT)
                        || (ringerMode == AudioManager.RINGER_MODE_VIBRATE);

                updateSystemMute(systemMute);
            }
        };

        mSystemMuteFilter = new IntentFilter("android.media.RINGER_MODE_CHANGED");
        mCustUtil = (HwCustCustomConfigurationUtil) HwCameraCustUtils.createObj(HwCustCustomConfigurationUtil.class);
    }

    /**
     * Update the property of system mute.
     *
     * @param systemMute system mute value
     */
    private void updateSystemMute(boolean systemMute) {
        SoundUtil.setSysMute(systemMute);
    }

    /**
     * Sets whether this system mute receiver ignores receiving the ringer mode changed broadcast.
     * @param isIgnored true if ignore it otherwise false
     */
    public void ignoreRingerModeChange(boolean isIgnored) {
        ringerModeChangeIgnored = isIgnored;
    }

    /**
     * Initialize broadcast-receiver to system mute change message.
     *
     * @param activity activity
     */
    public void initialize(Activity activity) {
        mActivity = activity;
        // No receiver is registered when the custom utility reports that mute ignores volume. The
        // registered flag keeps a repeated initialize from registering twice.
        if (!(mCustUtil != null && mCustUtil.isMuteIgnoreVolume(mActivity))) {
            if (!mIsBroadcastRegistered) {
                mActivity.registerReceiver(mSystemMuteReceiver, mSystemMuteFilter);
                mIsBroadcastRegistered = true;
            }
        }
    }

    /**
     * Unregister broadcast-receiver to system mute change message.
     */
    public void release() {
        // This checks the same condition as initialize. The flag keeps a second release from
        // unregistering twice.
        if (mCustUtil != null && mCustUtil.isMuteIgnoreVolume(mActivity)) {
            return;
        }
        if (mIsBroadcastRegistered) {
            mActivity.unregisterReceiver(mSystemMuteReceiver);
            mIsBroadcastRegistered = false;
        }
    }

}
