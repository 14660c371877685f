/*
 * The test switches to video mode, turns stabilization on through its setting, then picks the 60
 * fps resolution and afterwards the standard one. After each step it reads the back camera's last
 * recorded request. A resolution change restarts the stream, so each choice is followed by a wait
 * for a camera to stream again and a further idle before the values are read.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.hardware.camera2.CaptureRequest;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2ex.CaptureRequestEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The high video frame rate function: the 1080p at 60 fps video resolution asks the camera for 60
 * frames a second, and video stabilization, which 60 fps does not allow, leaves the settings and
 * goes off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class HighVideoFpsFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void sixtyFpsResolutionAsksForSixtyFrames() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        host.switchMode("Video");
        host.idle(500);
        // Tapping the setting turns stabilization on; the back key then leaves the settings, so
        // the request that carries it goes out.
        CoreFunctionSteps.tapSetting(host, "pref_camera_steady_video_title_758");
        host.key("BACK");
        host.idle(500);
        assertEquals(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON,
                (int) CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE));

        CoreFunctionSteps.chooseSetting(host, "Resolution", "video_size_1920x1088_60fps");
        // Waits for any streaming camera, not the back one in particular.
        host.waitUntil("the camera streaming again", 15000, () -> !CameraHardware.streamingCameras().isEmpty());
        host.idle(1000);
        assertEquals(60, (int) CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequestEx.HUAWEI_HIGH_VIDEO_FPS));
        assertEquals(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF,
                (int) CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE));
        // At 60 fps the stabilization item is gone from the list, not merely switched off.
        assertFalse(CoreFunctionSteps.hasSetting(host, "pref_camera_steady_video_title_758"));

        CoreFunctionSteps.chooseSetting(host, "Resolution", "video_size_1920x1080");
        host.waitUntil("the camera streaming again", 15000, () -> !CameraHardware.streamingCameras().isEmpty());
        host.idle(1000);
        // Back at 1920x1080 the key reads 30, and stabilization is on again without another tap,
        // so the setting kept its value while it was hidden.
        assertEquals(30, (int) CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequestEx.HUAWEI_HIGH_VIDEO_FPS));
        assertEquals(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON,
                (int) CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE));
    }
}
