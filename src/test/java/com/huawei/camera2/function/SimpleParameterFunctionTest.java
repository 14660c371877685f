/*
 * Starts in photo mode through CoreFunctionSteps and reads vendor and platform keys back from the
 * newest back-camera request or from the last still request. The reads follow mode switches and
 * setting taps. Each settings tap is followed by BACK and an idle to return to the preview. The
 * second test ends by switching back to the back camera, because the app starts again on the
 * camera it last used.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;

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
 * The simple parameters: the settings each mode sets (scene mode, dual sensor, JPEG and thumbnail
 * quality) and the switches of the settings menu (watermark, mirror, video stabilization) reach
 * the capture requests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class SimpleParameterFunctionTest {
    /**
     * Short name for the back camera's id in CameraHardware.
     */
    private static final String BACK = CameraHardware.BACK;

    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void eachModeSetsItsParameters() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        // Photo mode: the smart scene mode, both sensors of the dual camera, the vendor camera flag.
        assertEquals(33, (byte) CoreFunctionSteps.lastValue(BACK, CaptureRequestEx.HUAWEI_EXT_SCENE_MODE));
        assertEquals(3, (byte) CoreFunctionSteps.lastValue(BACK, CaptureRequestEx.HUAWEI_DUAL_SENSOR_MODE));
        assertEquals(1, (byte) CoreFunctionSteps.lastValue(BACK, CaptureRequestEx.HUAWEI_CAMERA_FLAG));
        // In plain photo mode the burst snapshot key stays 0.
        assertEquals(0, (byte) CoreFunctionSteps.lastValue(BACK, CaptureRequestEx.HUAWEI_BURST_SNAPSHOT_MODE));
        host.takePicture();
        // The JPEG qualities are read from the request of the picture just taken.
        CaptureRequest still = CoreFunctionSteps.lastStillRequest(BACK);
        // Photo mode is expected to give the still a JPEG quality of 95 and a thumbnail quality of
        // 70.
        assertEquals(95, (byte) still.get(CaptureRequest.JPEG_QUALITY));
        assertEquals(70, (byte) still.get(CaptureRequest.JPEG_THUMBNAIL_QUALITY));

        // Each switch is followed by an idle, so the new mode's requests reach the hardware before
        // they are read.
        host.switchMode("capture_mode_hdr");
        host.idle(500);
        assertEquals(34, (byte) CoreFunctionSteps.lastValue(BACK, CaptureRequestEx.HUAWEI_EXT_SCENE_MODE));
        host.switchMode("Video");
        host.idle(500);
        // Video mode sets the extended scene mode back to 0.
        assertEquals(0, (byte) CoreFunctionSteps.lastValue(BACK, CaptureRequestEx.HUAWEI_EXT_SCENE_MODE));
    }

    @Test
    public void settingsMenuSwitchesReachTheRequests() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        // The watermark key is 0 until the setting is tapped, and 1 after.
        assertEquals(0, (byte) CoreFunctionSteps.lastValue(BACK, CaptureRequestEx.HUAWEI_DM_WATERMARK_MODE));
        CoreFunctionSteps.tapSetting(host, "auto_add_watermark");
        assertEquals(1, (byte) CoreFunctionSteps.lastValue(BACK, CaptureRequestEx.HUAWEI_DM_WATERMARK_MODE));
        host.key("BACK");
        host.idle(500);

        host.switchMode("Video");
        host.idle(500);
        // Stabilization stays OFF in video until the steady-video setting is tapped; the int cast
        // unboxes the Integer.
        assertEquals(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF,
                (int) CoreFunctionSteps.lastValue(BACK, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE));
        CoreFunctionSteps.tapSetting(host, "pref_camera_steady_video_title_758");
        assertEquals(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON,
                (int) CoreFunctionSteps.lastValue(BACK, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE));
        host.key("BACK");
        host.idle(500);

        host.switchMode("Photo");
        // The mirror is set on the front camera, whose still request is read below.
        host.switchCamera();
        host.idle(500);
        // The mirror goes to the photo only.
        CoreFunctionSteps.tapSetting(host, "menu_item_mirror");
        host.key("BACK");
        host.idle(500);
        // The photo is taken with a volume key, and the check reads the front camera's last still
        // request.
        CoreFunctionSteps.takePictureWithVolumeKey(host);
        assertEquals(1, (byte) CoreFunctionSteps.lastStillRequest(CameraHardware.FRONT)
                .get(CaptureRequestEx.HUAWEI_CAPTURE_MIRROR));
        // The app starts again on the camera it last used: the back camera for the next test.
        host.switchCamera();
    }
}
