/*
 * Checks that slow motion records through the high-speed path. After the mode is chosen and
 * recording starts, every request the back camera got with a recording surface must be marked as
 * part of a request list. Each must ask for a fixed 240 fps exposure target, and the saved row
 * must carry the slow-motion file name and a 1280x720 resolution.
 */
package com.huawei.camera2.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.hardware.camera2.CaptureRequest;
import android.provider.MediaStore;
import android.util.Range;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.mode.slowmotion.SlowMotionMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Slow motion: the recording runs in the camera's high-speed session, the camera gets the
 * high-speed request lists at the mode's frame rate, and the slow-motion video is saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class SlowMotionModeTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void recordsThroughHighSpeedSessionAndSavesVideo() throws Exception {
        host.startMainScreen();
        // The mode is reached by its label key, and the mode's own MODE_NAME constant confirms the
        // switch.
        host.switchMode("capture_mode_show_motion");
        assertEquals(SlowMotionMode.MODE_NAME, host.currentMode().modeName);

        VideoSteps.startRecording(host);
        // A high-speed recording cannot pause.
        assertFalse(host.isShown("btn_pause"));
        // Only requests with more than one target count, that is, preview plus recorder.
        // Preview-only requests from before the start are left out.
        List<CaptureRequest> recording = VideoSteps.recordingRequests(CameraHardware.BACK);
        assertFalse(recording.isEmpty());
        for (CaptureRequest request : recording) {
            assertTrue(request.isPartOfCRequestList());
            // Both ends at 240 pin the frame rate, and a range such as 30 to 240 would fail.
            assertEquals(new Range<>(240, 240), request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        }
        ContentValues video = VideoSteps.stopRecording(host);
        // The name pattern expects eight digits, an underscore and six digits after the prefix.
        assertTrue(video.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("SL_MO_VID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals("1280x720", video.getAsString(MediaStore.Video.VideoColumns.RESOLUTION));
    }
}
