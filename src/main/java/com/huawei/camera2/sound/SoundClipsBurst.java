/*
 * Plays a repeating shutter click for a burst. getPlayer builds a BurstPlayer that starts its own
 * handler thread and posts a runnable, which clicks and then re-posts itself every
 * BURST_SOUND_INTERVAL ms. The loop runs until release is called, so every player that is got must
 * be released. The static mute flag is shared by all players and read on every tick, so setMute
 * takes effect at the next click without stopping the loop.
 */
package com.huawei.camera2.sound;

import android.content.Context;
import android.media.MediaActionSound;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * The shutter sound repeated while a burst runs. Each player plays from getPlayer until release
 * on its own thread; the app's mute silences it.
 */
public class SoundClipsBurst {
    /**
     * Gap between two shutter sounds of a burst, in milliseconds.
     */
    private static final long BURST_SOUND_INTERVAL = 100;

    /**
     * Volatile because the caller's thread writes it and each player's sound thread reads it.
     */
    private static volatile boolean isMute = false;

    /**
     * Plays the shutter sound over and over until released.
     */
    public static class BurstPlayer {
        private final MediaActionSound mediaActionSound = new MediaActionSound();
        private final HandlerThread thread = new HandlerThread("BurstSoundThread");
        private final Handler handler;
        private final Runnable playRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isMute) {
                    mediaActionSound.play(MediaActionSound.SHUTTER_CLICK);
                }
                // The runnable re-posts itself whether it played or skipped while muted, so muting
                // never ends the loop; only release does.
                handler.postDelayed(this, BURST_SOUND_INTERVAL);
            }
        };

        BurstPlayer() {
            mediaActionSound.load(MediaActionSound.SHUTTER_CLICK);
            thread.start();
            handler = new Handler(thread.getLooper());
            // The first click plays at once and later ones follow every 100 ms, so a 1 s burst
            // gives about 10 clicks.
            handler.post(playRunnable);
        }

        /**
         * Stops the sound and frees the player; it cannot be played again.
         */
        public void release() {
            // This removes ticks that are already queued. A tick running on the sound thread at
            // this moment may still re-post itself, and the second removal inside the posted task
            // catches that.
            handler.removeCallbacks(playRunnable);
            // Released on the player's own thread, after a sound being played has been handed
            // over, so no play can reach the released sound.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacks(playRunnable);
                    mediaActionSound.release();
                    // quitSafely lets messages that are already due finish, then ends the thread.
                    thread.quitSafely();
                }
            });
        }
    }

    private SoundClipsBurst() {
    }

    /**
     * Starts a new burst sound.
     */
    public static BurstPlayer getPlayer(Context context) {
        return new BurstPlayer();
    }

    public static void setMute(boolean mute) {
        isMute = mute;
    }
}
