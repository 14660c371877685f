/*
 * The music stream is set to 7 before the app starts. The test turns audio control on from its
 * settings sub-menu and waits for the music volume to drop to 0. It then turns the control off and
 * waits for the volume to read 7 again. switchIn finds the toggle inside the control's view by a
 * depth-first search.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.huawei.camera.host.CameraAppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Music and FM muting (mutemusicfm): while audio control listens for the shutter sound, the
 * phone's music is silenced; switched off, the music comes back at its volume.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class MuteMusicFMFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();
    private final OtherFunctionSteps steps = new OtherFunctionSteps(host);

    @Test
    public void audioControlSilencesMusicUntilSwitchedOff() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The phone plays music at volume 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        host.startMainScreen();
        steps.openSettings();
        steps.openSetting("ActionBar_AudioControlSettings_Title");
        CompoundButton audioControl = switchIn(host.view("voice_capture_enable_switch"));
        // The first tap turns audio control on.
        host.tap(audioControl);
        host.waitUntil("the music silenced", 5000, () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0);

        // The switch takes taps again once the setting is stored.
        host.waitUntil("the switch ready", 5000, audioControl::isClickable);
        // The second tap, made once the switch is clickable again, turns it off.
        host.tap(audioControl);
        host.waitUntil("the music back", 5000, () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 7);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Returns the view itself when it is a CompoundButton, otherwise the first one found
     * depth-first among its children, or null when there is none; the caller taps the result, so a
     * null fails there.
     */
    private static CompoundButton switchIn(View view) {
        if (view instanceof CompoundButton) {
            return (CompoundButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CompoundButton found = switchIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
