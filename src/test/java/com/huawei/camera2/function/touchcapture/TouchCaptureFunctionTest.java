/*
 * Checks touch to capture through the host, counting the rows each tap adds to the media store.
 * The back-camera test first shows that a tap with the setting off adds no row, then turns the
 * setting on in the settings menu and expects exactly one more row. The front-camera test switches
 * cameras and checks the recorded request list to show that a pinch sends no still-capture
 * request. It then expects one new row from a plain tap.
 */
package com.huawei.camera2.function.touchcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureRequest;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.function.SettingsMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The touch capture function: with "Touch to capture" on, a tap on the preview takes a picture;
 * on the back camera, which focuses, the tap's focus starts the picture, and on the front camera,
 * which has fixed focus and has the setting on from the start, the tap itself does and a pinch
 * does not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class TouchCaptureFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void tapOnPreviewTakesPictureOnceSwitchedOn() throws Exception {
        host.startMainScreen();
        int before = host.mediaRows().size();
        host.tap("preview");
        host.idle(2000);
        // Two seconds of idling give a tap time to save if it were going to; an unchanged count
        // shows the tap did not capture.
        assertEquals("a tap only focuses while the setting is off", before, host.mediaRows().size());

        SettingsMenu.toggle(host, "touch_to_capture_title");
        SettingsMenu.close(host);
        host.tap("preview");
        // The count has to land on exactly one more than before, so a tap that saved two pictures
        // would make the wait time out.
        host.waitUntil("the picture from the tap", 15000, () -> host.mediaRows().size() == before + 1);
    }

    @Test
    public void frontCameraTakesPictureOnTapFromTheStartButNotOnPinch() throws Exception {
        host.startMainScreen();
        host.switchCamera();
        host.idle(1000);
        // A pinch only zooms.
        int requestsBefore = CameraHardware.requests(CameraHardware.FRONT).size();
        host.pinchPreview(true);
        host.idle(1000);
        List<CaptureRequest> requests = CameraHardware.requests(CameraHardware.FRONT);
        // A request matches only when its capture intent equals STILL_CAPTURE; requests with no
        // intent set compare unequal and pass.
        assertTrue(requests.subList(requestsBefore, requests.size()).stream().noneMatch(request ->
                Integer.valueOf(CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE).equals(request.get(CaptureRequest.CONTROL_CAPTURE_INTENT))));
        int before = host.mediaRows().size();
        host.tap("preview");
        host.waitUntil("the picture from the tap", 15000, () -> host.mediaRows().size() == before + 1);
    }
}
