/*
 * Drives the camera app through its test host with key presses and broadcasts, then checks the
 * effects in three places: the media rows the host counts, the capture requests the fake camera
 * hardware records, and the broadcasts that Robolectric captured. Each test starts its own screen
 * through the rule, so picture counts are taken against a baseline read after the start. The two
 * helpers at the end read the newest recorded request and the actions of every broadcast sent so
 * far.
 */
package com.huawei.camera2.function.keyevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.function.SettingsMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The key event function: the volume keys take a picture or zoom as the settings say, the camera
 * key and a bluetooth headset's button take a picture, and a remote control is told when the
 * camera is ready for it and closes the camera when it goes away.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class KeyEventFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void volumeKeyTakesPictureThenZoomsWhenSetToZoom() throws Exception {
        host.startMainScreen();
        // Baseline of saved pictures; each later check counts from it, so rows that existed before
        // the test don't matter.
        int before = host.mediaRows().size();
        host.key("VOLUME_DOWN");
        host.waitUntil("the picture from the volume key", 15000, () -> host.mediaRows().size() == before + 1);

        // The switch to zoom comes only after the first picture, so the first press tests the
        // default volume key behaviour.
        SettingsMenu.choose(host, "volume_key_title", "Zoom");
        SettingsMenu.close(host);
        // The full active array is the unzoomed crop, so any crop narrower than it means the zoom
        // took effect.
        Rect full = CameraHardware.characteristics(CameraHardware.BACK)
                .get(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        host.key("VOLUME_UP");
        host.waitUntil("the preview zoomed in", 5000, () -> {
            Rect crop = lastRequest(CameraHardware.BACK).get(CaptureRequest.SCALER_CROP_REGION);
            // A null crop means the newest request set no zoom region yet, so the wait keeps
            // polling instead of failing.
            return crop != null && crop.width() < full.width();
        });
        // One more second of idle lets a late capture from the zoom press appear before the count
        // is checked.
        host.idle(1000);
        assertEquals("no picture while the volume key zooms", before + 1, host.mediaRows().size());
    }

    @Test
    public void cameraKeyAndHeadsetButtonTakePictures() throws Exception {
        host.startMainScreen();
        int before = host.mediaRows().size();
        host.key("CAMERA");
        host.waitUntil("the picture from the camera key", 15000, () -> host.mediaRows().size() == before + 1);
        // Pause after the first picture; the headset press must then bring the count to before +
        // 2, one picture per press.
        host.idle(1500);

        // A bluetooth headset's button, as the system passes it on.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.BLUETOOTH_BUTTON_COMMAND"),
                "com.huawei.camera.permission.PRIVATE");
        // The broadcast carries a receiver permission, so only receivers holding that permission
        // get it.
        host.waitUntil("the picture from the headset button", 15000, () -> host.mediaRows().size() == before + 2);
    }

    @Test
    public void remoteControlIsToldAndItsDisconnectClosesTheCamera() throws Exception {
        host.start("action:android.media.action.IMAGE_CAPTURE_REMOTE_CONTROL");
        // A first start may show the user guide, so either it or the shutter counts as the screen
        // being up; passUserGuide then clears it.
        host.waitUntil("the main screen", 15000, () -> host.isShown("user_guide_layout") || host.isShown("shutter_button"));
        host.passUserGuide();
        // The start broadcast is checked only once a camera streams, by which point it must
        // already have been sent.
        host.waitUntil("the camera streaming", 15000, () -> !CameraHardware.streamingCameras().isEmpty());
        assertTrue(broadcasts().contains("com.huawei.remotecontrol.start"));

        // The remote control's Enter key takes a picture.
        int before = host.mediaRows().size();
        // Counted from its own baseline, so pictures from starting up don't affect the check.
        host.key("ENTER");
        host.waitUntil("the picture from the remote control", 15000, () -> host.mediaRows().size() == before + 1);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.huawei.remotecontrol.disconnected"),
                "com.huawei.camera.permission.REMOTECONTROLLER");
        // Either state counts, because by the time of a poll the activity may already be
        // destroyed.
        host.waitUntil("the camera closed", 5000, () -> host.activity().isFinishing() || host.activity().isDestroyed());
    }

    /**
     * Returns the newest request recorded for the camera; with no recorded requests, get(-1) fails
     * with an index error, so call it only after the preview has started.
     */
    private static CaptureRequest lastRequest(String cameraId) {
        List<CaptureRequest> requests = CameraHardware.requests(cameraId);
        return requests.get(requests.size() - 1);
    }

    /**
     * Collects the action of every broadcast the application has sent in this test, in send order;
     * an intent without an action adds null.
     */
    private static List<String> broadcasts() {
        List<String> actions = new java.util.ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
