package com.huawei.camera2.function.voicecapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera2.function.SettingsMenu;
import com.huawei.camera2.function.voicecapture.iflytek.wakeup.ivwzk;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The voice capture function: with Audio control on, the camera listens to the microphone and
 * takes a picture when a sound is much louder than the sounds before it. The voice command
 * engine (the iflytek wrapper) needs its native library, which the host has not, so it reports
 * itself off and the sound level is the one way offered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class VoiceCaptureFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    // The room the phone is in: quiet until someone shouts.
    private volatile boolean loud;

    @After
    public void unplugMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void loudSoundTakesPictureOnceAudioControlIsOn() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) ((i % 2 == 0 ? 1 : -1) * (loud ? 20000 : 100));
                }
                try {
                    // Sound comes in real time.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
        host.startMainScreen();
        assertFalse("no voice command engine without its native library", ivwzk.isVoiceRecognitionSupported());

        SettingsMenu.enter(host, "ActionBar_AudioControlSettings_Title", "voice_capture_enable_switch");
        View audioControl = host.view("voice_capture_enable_switch");
        host.tap(audioControl.findViewById(com.bumptech.glide.R.id.menu_switch_style_switch));
        host.idle(500);
        assertFalse("only the sound level is offered", host.isShown("menu_voice_capture_list_view"));
        SettingsMenu.close(host);

        int before = host.mediaRows().size();
        host.idle(2000);
        assertEquals("a quiet room takes no picture", before, host.mediaRows().size());
        loud = true;
        host.waitUntil("the picture from the loud sound", 15000, () -> host.mediaRows().size() > before);
    }
}
