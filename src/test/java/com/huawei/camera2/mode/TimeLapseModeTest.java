/*
 * Checks time lapse from shutter to saved video, and that the back key stops it. While shooting,
 * the app shows a tip and feeds preview frames to its encoder and muxer. The second shutter press,
 * or the back key, ends the shot, and VideoSteps.savedVideo waits for the new video row. Because
 * Robolectric's codec passes raw frames through, the file length must be a whole number of YUV
 * frames. That lets the test count frames by division.
 */
package com.huawei.camera2.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.MediaStore;
import android.widget.TextView;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera2.mode.timelapse.TimeLapseMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * Time lapse: while it shoots, preview frames go through the app's AVC encoder and its muxer
 * (Robolectric's codec hands each frame on unchanged, its muxer writes the samples) into the video
 * file, which the app saves with its media row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class TimeLapseModeTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void encodesFramesIntoSavedVideo() throws Exception {
        host.startMainScreen();
        host.switchMode("capture_mode_timelapse");
        assertEquals(TimeLapseMode.class.getName(), host.currentMode().modeName);

        // Video rows are counted before the shot, so savedVideo returns only the row this shot
        // inserts.
        int before = VideoSteps.videoRows(host).size();
        host.tap("shutter_button");
        host.waitUntil("the shooting tip", VideoSteps.TIMEOUT_MS, () -> host.isShown("tips_bottom_view"));
        assertEquals(host.text("eu3_hwcamera_toast_supernightshot_shooting"),
                ((TextView) host.view("tips_bottom_view")).getText().toString());
        // About 2.5 s of shooting; at one frame per half second that leaves room for the two
        // frames asserted below.
        host.idle(2500);
        host.tap("shutter_button");
        ContentValues video = VideoSteps.savedVideo(host, before);

        File file = new File(video.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(file.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        // The app moves the shot's file to the row's name once the row is in.
        long size = video.getAsLong(MediaStore.MediaColumns.SIZE);
        // Polls because the file is moved to the row's name after the insert. Until the move is
        // done, the length at this path need not match.
        host.waitUntil("the video file", VideoSteps.TIMEOUT_MS, () -> file.length() == size);
        // A frame every half second, each a 1280x720 YUV 4:2:0 frame.
        assertEquals("1280x720", video.getAsString(MediaStore.Video.VideoColumns.RESOLUTION));
        // 1280 * 720 * 3 / 2 = 1,382,400 bytes per frame: full-size luma plus two quarter-size
        // chroma planes.
        long frameBytes = 1280 * 720 * 3 / 2;
        assertEquals(0, file.length() % frameBytes);
        assertTrue(file.length() / frameBytes >= 2);
        List<ContentValues> rows = host.mediaRows();
        // The last media row written must point at the renamed file, so no later row replaced it.
        assertEquals(file.getPath(), rows.get(rows.size() - 1).getAsString(MediaStore.MediaColumns.DATA));
        // The shutter coming back marks the end of saving. The test ends only once the app is idle
        // again.
        host.waitUntil("the saving bar gone", VideoSteps.TIMEOUT_MS, () -> host.isShown("shutter_button"));
    }

    @Test
    public void backKeyStopsShootingAndSavesVideo() throws Exception {
        host.startMainScreen();
        host.switchMode("capture_mode_timelapse");
        int before = VideoSteps.videoRows(host).size();
        host.tap("shutter_button");
        host.waitUntil("the shooting tip", VideoSteps.TIMEOUT_MS, () -> host.isShown("tips_bottom_view"));
        // About 1.5 s of shooting before the back key, so at least a frame or two has been
        // produced.
        host.idle(1500);

        host.key("BACK");
        VideoSteps.savedVideo(host, before);
        // Back here ends the shot instead of closing the activity, and the mode stays time lapse.
        assertFalse(host.activity().isFinishing());
        assertEquals(TimeLapseMode.class.getName(), host.currentMode().modeName);
    }
}
