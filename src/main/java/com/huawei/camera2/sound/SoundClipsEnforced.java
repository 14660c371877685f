/*
 * Plays the camera's action sounds from one app-wide Player. getPlayer makes the Player on its
 * first call and returns the same one after that. play maps an action number onto one of four
 * MediaActionSound sounds and checks the shared mute flag on every call, so setMute applies at
 * once for every holder of the player.
 */
package com.huawei.camera2.sound;

import android.content.Context;
import android.media.MediaActionSound;

import com.huawei.camera2.utils.Log;

/**
 * The camera's action sounds (shutter, recording start and stop, panorama, pause and resume,
 * burst end, scale ticks). They are played through MediaActionSound, whose sounds the system
 * plays on the enforced stream, so they sound even when the ringer is silent; only the app's mute
 * silences them.
 */
public class SoundClipsEnforced {
    private static final String TAG = "osgi NCAM_" + SoundClipsEnforced.class.getSimpleName();

    /**
     * Volatile, so a plays on one thread sees a mute set on another thread.
     */
    private static volatile boolean isMute = false;

    private static Player player;

    /**
     * Plays the sound of an action number:
     * 1 recording start, 2 recording stop, 4 pause, 5 resume, 6 panorama start, 7 panorama end,
     * 8 shutter, 11 burst end, 12 scale tick.
     */
    public static class Player {
        private final MediaActionSound mediaActionSound = new MediaActionSound();

        Player() {
            // Loads every sound that play can pick, before the first play.
            mediaActionSound.load(MediaActionSound.SHUTTER_CLICK);
            mediaActionSound.load(MediaActionSound.START_VIDEO_RECORDING);
            mediaActionSound.load(MediaActionSound.STOP_VIDEO_RECORDING);
            mediaActionSound.load(MediaActionSound.FOCUS_COMPLETE);
        }

        public void play(int action) {
            if (isMute) {
                return;
            }
            // Several actions share a sound. Resume and panorama start use the recording-start
            // sound, pause and panorama end use the recording-stop sound, and burst end uses the
            // shutter click.
            switch (action) {
                case 1:
                case 5:
                case 6:
                    mediaActionSound.play(MediaActionSound.START_VIDEO_RECORDING);
                    break;
                case 2:
                case 4:
                case 7:
                    mediaActionSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
                    break;
                case 8:
                case 11:
                    mediaActionSound.play(MediaActionSound.SHUTTER_CLICK);
                    break;
                case 12:
                    mediaActionSound.play(MediaActionSound.FOCUS_COMPLETE);
                    break;
                // Numbers with no case, such as 3, 9 or 10, only log a warning and play nothing.
                default:
                    Log.w(TAG, "no sound for action " + action);
                    break;
            }
        }
    }

    private SoundClipsEnforced() {
    }

    /**
     * The player is shared by the whole app and made on first use.
     */
    public static synchronized Player getPlayer(Context context) {
        // Synchronized together with the null check, so concurrent first calls still make only one
        // Player.
        if (player == null) {
            player = new Player();
        }
        return player;
    }

    public static void setMute(boolean mute) {
        isMute = mute;
    }
}
