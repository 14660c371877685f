/*
 * Records video while watching the parameters sent to the audio algorithm client. The client keeps
 * both a log of every parameter set and a current value per key. The first test checks both during
 * recording and the value after stopping; the second switches on directional recording support and
 * checks that a recording with it on is saved as a non-empty mp4 file.
 */
package com.huawei.camera2.function.stereo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;
import android.widget.TextView;

import com.huawei.audioalgo.AudioAlgoClient;
import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.ShadowHardwareAudioManager;
import com.huawei.camera2.mode.VideoSteps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The stereo function: a video records its sound in stereo, the phone's audio algorithm service
 * set to the video scene of the camera in use while the recording runs, and off when it stops.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class StereoFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void recordingSetsTheStereoSceneUntilItStops() throws Exception {
        host.startMainScreen();
        host.switchMode("capture_mode_video");
        // Index into the client's log of set parameters; only entries added after it are checked.
        int before = AudioAlgoClient.parametersSet().size();

        VideoSteps.startRecording(host);
        // Views the log from the baseline to its current end, that is, only what starting the
        // recording set.
        List<String> set = AudioAlgoClient.parametersSet().subList(before, AudioAlgoClient.parametersSet().size());
        // On failure, the message prints the entries that were set.
        assertTrue(set.toString(), set.contains("RECORD_VDR_Camera=Back") && set.contains("RECORD_SCENE=video"));
        // A fresh client reads the current value, which must be video while the recording runs.
        assertEquals("video", new AudioAlgoClient().getParameter("RECORD_SCENE"));

        host.tap("shutter_button");
        // The tap stops the recording, and the scene is polled until it reads off.
        host.waitUntil("the stereo scene off", 15000, () -> "off".equals(new AudioAlgoClient().getParameter("RECORD_SCENE")));
    }

    @Test
    public void phoneWithDirectionalAudioOffersItForVideo() throws Exception {
        // Switched on before the start, so the app already sees the phone's support when the
        // screen opens.
        ShadowHardwareAudioManager.directionalRecording(true);
        host.startMainScreen();
        host.switchMode("capture_mode_video");
        host.tap(host.viewByDescription("open vdr"));
        String on = host.text("directivity_video_open");
        // Waits for a shown TextView whose text is the on string.
        host.waitUntil("directional audio on", 5000, () -> CameraAppRule.findShown(host.activity().getWindow().getDecorView(),
                view -> view instanceof TextView && on.contentEquals(((TextView) view).getText())) != null);

        // A recording with directional audio on starts, stops and is saved with its media row.
        VideoSteps.startRecording(host);
        VideoSteps.stopRecording(host);
        // The match is by file and not by count, so any row whose DATA path is a non-empty .mp4
        // passes and earlier photo rows don't matter.
        host.waitUntil("the video's media row", 15000, () -> host.mediaRows().stream().anyMatch(row -> {
            File video = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            return video.getName().endsWith(".mp4") && video.length() > 0;
        }));
    }
}
