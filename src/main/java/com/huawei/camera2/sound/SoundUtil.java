/*
 * Plays camera sound clips through static methods and keeps their mute state. The enforced and
 * normal players are created lazily and shared. The burst player exists only between a burst start
 * call and its end call. setSysMute and setSettingMute each store a flag and then push the
 * combined value to all three clip classes. A true system flag always wins. shouldMute works out
 * whether capture should be silent, but it never changes the flags.
 */
package com.huawei.camera2.sound;

import android.content.Context;
import android.media.AudioManager;

import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;

public class SoundUtil {
    private static final String TAG = "osgi NCAM_" + SoundUtil.class.getSimpleName();

    /**
     * Together with isSettingMute, this is read only by mute().
     */
    private static boolean isSysMute = false;

    private static boolean isSettingMute = false;

    private static SoundClipsBurst.BurstPlayer brustSoundPlayer = null;
    private static SoundClipsEnforced.Player soundPlayer = null;
    private static SoundClipsNormal.Player normalSoundPlayer = null;

    /**
     * Silent and vibrate ringer modes both count as muted, and any other ringer mode returns
     * false.
     */
    private static boolean isSystemMute(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates both shared players under the class lock, so later play calls find them ready.
     * Calling it again leaves existing players in place.
     */
    public static void initSoundPlayer(Context context) {
        synchronized (SoundUtil.class) {
            if (soundPlayer == null) {
                soundPlayer = SoundClipsEnforced.getPlayer(context);
            }
            if (normalSoundPlayer == null) {
                normalSoundPlayer = SoundClipsNormal.getPlayer(context);
            }
        }
    }

    /**
     * Returns false outright when the configuration has no mute support. Otherwise, an "on" value
     * in any case for mute_extension, which defaults to "off", is enough. Only after that is the
     * ringer mode checked.
     */
    public static boolean shouldMute(Context context) {
        if (!CustomConfigurationUtil.isMuteSupported()) {
            return false;
        }
        String state = PreferencesUtil.readString("persist_forever", "mute_extension", 3, 63, "off");
        boolean extensionMute = "on".equalsIgnoreCase(state);

        if (extensionMute) {
            return extensionMute;
        }

        return isSystemMute(context);
    }

    public static void playSound(Context context, int action) {
        Log.d(TAG, "playSound, action: " + action);
        if (soundPlayer == null) {
            soundPlayer = SoundClipsEnforced.getPlayer(context);
        }
        soundPlayer.play(action);
    }

    public static void playNormalSound(Context context, int action) {
        synchronized (SoundUtil.class) {
            Log.d(TAG, "playNormalSound, action: " + action);
            if (normalSoundPlayer == null) {
                normalSoundPlayer = SoundClipsNormal.getPlayer(context);
            }
            normalSoundPlayer.play(action);
        }
    }

    /**
     * A start call creates the burst player. An end call releases it, clears the field and plays
     * the end clip through the enforced player. An end call with no player returns silently.
     */
    public static void playBrustSound(Context context, boolean start) {
        Log.d(TAG, "playBrustSound, isOn: " + start);
        if (start) {
            brustSoundPlayer = SoundClipsBurst.getPlayer(context);
        } else {
            if (brustSoundPlayer == null) {
                return;
            }
            brustSoundPlayer.release();
            brustSoundPlayer = null;
            // sound played when the burst ends
            SoundUtil.playSound(context, 11);
        }
    }

    /**
     * The ternary equals isSysMute || isSettingMute. For example, system false with setting true
     * gives true.
     */
    private static void mute() {
        Log.d(TAG, "mute");
        SoundClipsEnforced.setMute(isSysMute ? true : isSettingMute);
        SoundClipsBurst.setMute(isSysMute ? true : isSettingMute);
        SoundClipsNormal.setMute(isSysMute ? true : isSettingMute);
    }

    public static void setSysMute(boolean mute) {
        Log.d(TAG, "setSysMute, mute: " + mute);
        SoundUtil.isSysMute = mute;
        mute();
    }

    public static void setSettingMute(boolean mute) {
        Log.d(TAG, "setSettingMute, mute: " + mute);
        SoundUtil.isSettingMute = mute;
        mute();
    }
}
