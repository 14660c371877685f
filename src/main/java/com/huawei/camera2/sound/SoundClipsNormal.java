/*
 * Plays non-action sounds from one app-wide Player, which getPlayer makes on its first call and
 * shares afterwards. The constructor loads the focus-complete sound, and play uses it for action
 * 0. A static volatile mute flag is read on each play, so setMute silences the shared player at
 * once from any thread.
 */
package com.huawei.camera2.sound;

import android.content.Context;
import android.media.MediaActionSound;

import com.huawei.camera2.utils.Log;

/**
 * Sounds that are no camera action, such as the countdown tick of the timer, played through
 * MediaActionSound and silenced by the app's mute.
 */
public class SoundClipsNormal {
    private static final String TAG = "osgi NCAM_" + SoundClipsNormal.class.getSimpleName();

    private static volatile boolean isMute = false;

    private static Player player;

    /**
     * Plays the sound of an action number: 0 countdown tick.
     */
    public static class Player {
        private final MediaActionSound mediaActionSound = new MediaActionSound();

        Player() {
            mediaActionSound.load(MediaActionSound.FOCUS_COMPLETE);
        }

        public void play(int action) {
            if (isMute) {
                return;
            }
            if (action == 0) {
                mediaActionSound.play(MediaActionSound.FOCUS_COMPLETE);
            } else {
                Log.w(TAG, "no sound for action " + action);
            }
        }
    }

    private SoundClipsNormal() {
    }

    /**
     * The player is shared by the whole app and made on first use.
     */
    public static synchronized Player getPlayer(Context context) {
        // Synchronized together with the null check, so concurrent first calls share one Player.
        if (player == null) {
            player = new Player();
        }
        return player;
    }

    public static void setMute(boolean mute) {
        isMute = mute;
    }
}
