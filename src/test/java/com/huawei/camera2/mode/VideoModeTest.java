/*
 * Checks the full video mode cycle and the back key. The recording test starts through VideoSteps,
 * pauses, and checks that the timer holds while paused and moves again after resume. After
 * stopping, it waits for a frame in the thumbnail and checks the saved file's folder, name, type
 * and duration. The duration must not exceed the wall time minus the measured pause.
 */
package com.huawei.camera2.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.function.thumbnail.ThumbnailBackground;
import com.huawei.camera2.mode.video.VideoMode;
import com.huawei.camera2.storageservice.StorageUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Video mode: the shutter starts a recording through the app's video flow and recorder, the timer
 * counts, pause and resume hold and restart it, the shutter stops it and the video is saved, a frame of it
 * in the thumbnail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class VideoModeTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void recordsPausesResumesAndSavesVideo() throws Exception {
        host.startMainScreen();
        host.switchMode("capture_mode_video");
        assertEquals(VideoMode.class.getName(), host.currentMode().modeName);

        // The start is taken before the shutter tap, so recorded is an upper bound on the real
        // recording time.
        long start = System.currentTimeMillis();
        VideoSteps.startRecording(host);
        assertFalse(VideoSteps.recordingRequests(CameraHardware.BACK).isEmpty());
        host.idle(1000);
        host.tap("btn_pause");
        // The pause button's description changing to "resume" marks the paused state.
        host.waitUntil("the recording paused", VideoSteps.TIMEOUT_MS, () -> host.text("accessibility_resume_recording_video")
                .contentEquals(host.view("btn_pause").getContentDescription()));
        // The pause is timed only after the pause shows and until just before resume. The measured
        // pause is therefore no longer than the real one, which keeps the duration bound loose.
        long pausedAt = System.currentTimeMillis();
        // The timer's last tick rounds the paused time to the second, then the timer holds.
        host.idle(1100);
        String pausedTime = VideoSteps.timer(host);
        // The timer must still read the same after another 1.5 s.
        host.idle(1500);
        assertEquals(pausedTime, VideoSteps.timer(host));
        long paused = System.currentTimeMillis() - pausedAt;
        host.tap("btn_pause");
        // The resumed timer must move off the paused value.
        host.waitUntil("the timer counting again", VideoSteps.TIMEOUT_MS, () -> !pausedTime.equals(VideoSteps.timer(host)));

        ContentValues video = VideoSteps.stopRecording(host);
        host.waitUntil("a frame of the video in the thumbnail", VideoSteps.TIMEOUT_MS,
                ((ThumbnailBackground) host.view("thumbnail_background_view"))::hasThumbnail);
        long recorded = System.currentTimeMillis() - start - paused;
        File file = new File(video.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(new File(StorageUtil.getCameraInternalStoragePath(host.activity())), file.getParentFile());
        assertTrue(file.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals("video/mp4", video.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The paused time is not counted in the video's duration.
        long duration = video.getAsLong(MediaStore.Video.VideoColumns.DURATION);
        // For example, 6000 ms wall time with a 2600 ms pause gives recorded = 3400. A duration of
        // 0 or above 3400 would fail.
        assertTrue("duration " + duration + " of " + recorded + " ms recorded", duration > 0 && duration <= recorded);
    }

    @Test
    public void backKeyStopsRecordingAndStaysInVideoMode() throws Exception {
        host.startMainScreen();
        host.switchMode("capture_mode_video");
        VideoSteps.startRecording(host);
        // Rows are counted after the start, so the row savedVideo waits for is the one the back
        // key's stop inserts.
        int before = VideoSteps.videoRows(host).size();

        host.key("BACK");
        VideoSteps.savedVideo(host, before);
        // The timer disappearing shows the recording has ended, not just that a row was written.
        host.waitUntil("the recording timer gone", VideoSteps.TIMEOUT_MS, () -> !host.isShown("record_timer_text_view"));
        assertFalse(host.activity().isFinishing());
        assertEquals(VideoMode.class.getName(), host.currentMode().modeName);
    }
}
