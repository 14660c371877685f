/*
 * Checks the three paths of Audio control through the host. The sound-level test feeds the
 * recorder from a source whose samples follow the loud field, so the test switches the room from
 * quiet to loud between its two checks. The keyword test calls hear on the recorder shadow
 * instead. The call test turns Audio control on during a call and waits for the tip text.
 * turnOnAudioControl switches Audio control on, waits for the list of ways, picks one by its text
 * and closes the settings.
 */
package com.huawei.camera2.function.voicecapture;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.ShadowHardwareAudioRecord;
import com.huawei.camera2.function.SettingsMenu;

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
 * takes a picture when a sound is much louder than the sounds before it (sound level), or when
 * someone says the keyword (voice command, through the keyword engine's stand-in).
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
        // The recorder source is set statically, so it is cleared after each test to keep the next
        // test's recorder from being fed by this one's source.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void loudSoundTakesPictureWithSoundLevel() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    // Alternates the sign on each sample: ±100 while quiet and ±20000 once loud, a
                    // 200-fold jump in amplitude.
                    audioData[offsetInShorts + i] = (short) ((i % 2 == 0 ? 1 : -1) * (loud ? 20000 : 100));
                }
                try {
                    // Sound comes in real time.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the thread reading the microphone can still
                    // see it and stop.
                    Thread.currentThread().interrupt();
                }
                // Reports every requested short as read, so the recorder never gets a short read.
                return sizeInShorts;
            }
        });
        host.startMainScreen();
        turnOnAudioControl("ListViewFirstLine_AudioControl_VoiceDecibelLevel");

        int before = host.mediaRows().size();
        // Two quiet seconds must add no row before the room turns loud.
        host.idle(2000);
        assertEquals("a quiet room takes no picture", before, host.mediaRows().size());
        loud = true;
        host.waitUntil("the picture from the loud sound", 15000, () -> host.mediaRows().size() > before);
    }

    @Test
    public void spokenKeywordTakesPictureWithVoiceCommand() throws Exception {
        host.startMainScreen();
        turnOnAudioControl("voice_capture_by_recognition_only_cheese");

        int before = host.mediaRows().size();
        host.idle(2000);
        assertEquals("silence takes no picture", before, host.mediaRows().size());
        // Delivers the keyword to the recognition path; any new row after that counts as the
        // capture.
        ShadowHardwareAudioRecord.hear("keyword");
        host.waitUntil("the picture from the keyword", 15000, () -> host.mediaRows().size() > before);
    }

    @Test
    public void inACallAudioControlTellsTheMicrophoneIsInUse() throws Exception {
        host.startMainScreen();
        // The phone is put in a call before the switch is tapped, so Audio control is turned on
        // while the microphone is taken.
        host.call(true);
        SettingsMenu.enter(host, "ActionBar_AudioControlSettings_Title", "voice_capture_enable_switch");
        host.tap(host.view("voice_capture_enable_switch").findViewById(com.bumptech.glide.R.id.menu_switch_style_switch));
        host.idle(300);
        // Out of the Audio control page and the settings: the tip waits for the preview.
        host.key("BACK");
        // The pause lets the first BACK finish leaving the Audio control page before the second
        // one closes the settings.
        host.idle(700);
        host.key("BACK");
        // The tip is looked up by its resource name and then matched by its full text against any
        // shown TextView in the window.
        String tip = host.text("toast_audiocontrol_unusualtips");
        host.waitUntil("the tip that the microphone is in use", 5000, () -> CameraAppRule.findShown(
                host.activity().getWindow().getDecorView(),
                view -> view instanceof TextView && tip.contentEquals(((TextView) view).getText())) != null);
    }

    /** Turns Audio control on and takes the way of capture with that text. */
    private void turnOnAudioControl(String way) throws InterruptedException {
        SettingsMenu.enter(host, "ActionBar_AudioControlSettings_Title", "voice_capture_enable_switch");
        View audioControl = host.view("voice_capture_enable_switch");
        host.tap(audioControl.findViewById(com.bumptech.glide.R.id.menu_switch_style_switch));
        // The list of ways appears only once the switch is on, so its radio items can be found
        // only after this wait.
        host.waitUntil("the ways of capture", 5000, () -> host.isShown("menu_voice_capture_list_view"));
        // The tap goes to the parent of the title text, which is the whole list row.
        host.tap((View) host.viewWithText("menu_item_radio_title", way).getParent());
        host.idle(600);
        SettingsMenu.close(host);
    }
}
