/*
 * Reaches each mode of the video group as a user would, starting from video mode. It drags the pro
 * menu up for pro video, switches to the front camera for beauty video and taps the wide aperture
 * button for aperture video. Each test records through VideoSteps and reads the first recording
 * request the camera got. It checks that the mode's setting is in that request. It then stops and
 * checks that the saved row is an MP4.
 */
package com.huawei.camera2.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.hardware.camera2.CaptureRequest;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.mode.aperturevideo.ApertureVideoMode;
import com.huawei.camera2.mode.beautyvideo.BeautyVideoMode;
import com.huawei.camera2.mode.provideo.ProVideoMode;
import com.huawei.camera2ex.CaptureRequestEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The modes of the video mode group, each reached from video mode as a user does: pro video
 * (the pro menu dragged up) with a manual exposure, beauty video (the front camera's video) and
 * aperture video (the wide aperture button), each recording with its settings to a saved video.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class VideoGroupModesTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void proVideoRecordsWithManualExposure() throws Exception {
        host.startMainScreen();
        host.switchMode("capture_mode_video");
        // Dragging the drag handle 600 px up opens the pro menu, which puts the app in pro video
        // mode.
        host.drag(host.view("drag_view"), 0, -600);
        // The mode name and the first-use guide are awaited together, since the guide can appear
        // after the switch.
        host.waitUntil("pro video mode with its guide", VideoSteps.TIMEOUT_MS,
                () -> ProVideoMode.class.getName().equals(host.currentMode().modeName) && host.isShown("pro_press_ok"));
        host.tap("pro_press_ok");
        host.waitUntil("the guide gone", VideoSteps.TIMEOUT_MS, () -> !host.isShown("full_screen_page"));
        // The exposure item is the parent of the title reading "EV". Tapping it opens its scale.
        View exposure = (View) host.viewWithText("pro_double_text_title", "EV").getParent();
        host.tap(exposure);
        host.waitUntil("the exposure scale", VideoSteps.TIMEOUT_MS, () -> host.isShown("pro_scale_view"));
        // A 300 px leftward drag moves the scale off its zero point. When the scale closes the pro
        // menu's first level returns.
        host.drag(host.view("pro_scale_view"), -300, 0);
        host.waitUntil("the pro menu back", VideoSteps.TIMEOUT_MS, () -> host.isShown("level1_layout"));
        String value = ((TextView) exposure.findViewById(R.id.pro_double_text_value)).getText().toString();
        // The value shown must have left "0", or the exposure check below could pass without any
        // change.
        assertFalse("0".equals(value));

        VideoSteps.startRecording(host);
        List<CaptureRequest> recording = VideoSteps.recordingRequests(CameraHardware.BACK);
        assertFalse(recording.isEmpty());
        // The shown exposure value, parsed as a float, must match the request's exposure
        // compensation within 0.01.
        assertEquals(Float.parseFloat(value), recording.get(0).get(CaptureRequestEx.HUAWEI_EXPOSURE_COMP_VALUE), 0.01f);
        ContentValues video = VideoSteps.stopRecording(host);
        assertEquals("video/mp4", video.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void beautyVideoRecordsWithBeautyOnFrontCamera() throws Exception {
        host.startMainScreen();
        // Video from the front camera leads to beauty video mode.
        host.switchCamera();
        host.tap(host.viewByDescription("accessibility_switch_to_video"));
        host.waitUntil("beauty video mode", VideoSteps.TIMEOUT_MS,
                () -> BeautyVideoMode.class.getName().equals(host.currentMode().modeName));
        // The beauty level as the menu icon shows it. Integer.valueOf below fails on text that is
        // not a whole number.
        String level = ((TextView) host.view("manual_menu_icon_value")).getText().toString();

        VideoSteps.startRecording(host);
        List<CaptureRequest> recording = VideoSteps.recordingRequests(CameraHardware.FRONT);
        assertFalse(recording.isEmpty());
        // Beauty mode is switched on (1) and the level sent equals the one shown.
        assertEquals(Byte.valueOf((byte) 1), recording.get(0).get(CaptureRequestEx.HUAWEI_FACE_BEAUTY_MODE));
        assertEquals(Integer.valueOf(level), recording.get(0).get(CaptureRequestEx.HUAWEI_FACE_BEAUTY_LEVEL));
        ContentValues video = VideoSteps.stopRecording(host);
        assertEquals("video/mp4", video.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void apertureVideoRecordsWithWideAperture() throws Exception {
        host.startMainScreen();
        host.switchMode("capture_mode_video");
        // The wide aperture button in video mode switches to aperture video.
        host.tap(host.viewByDescription("accessibility_open_Large_aperture"));
        host.waitUntil("aperture video mode", VideoSteps.TIMEOUT_MS,
                () -> ApertureVideoMode.class.getName().equals(host.currentMode().modeName));

        VideoSteps.startRecording(host);
        List<CaptureRequest> recording = VideoSteps.recordingRequests(CameraHardware.BACK);
        assertFalse(recording.isEmpty());
        assertEquals(Byte.valueOf((byte) 1), recording.get(0).get(CaptureRequestEx.HUAWEI_APERTURE_MODE));
        // Only presence is checked for the aperture value, since the default value is not fixed
        // here.
        assertTrue(recording.get(0).get(CaptureRequestEx.HUAWEI_APERTURE_VALUE) != null);
        ContentValues video = VideoSteps.stopRecording(host);
        assertEquals("video/mp4", video.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }
}
