/*
 * Takes pictures with the front camera while polling the window's brightness, first in normal
 * light and then in a dark fake scene. It also checks that some front-camera request carried the
 * pre-flash key, and that the brightness goes back afterwards. The helper resets a shared flag,
 * polls during the capture wait, and returns whether full brightness was ever seen.
 */
package com.huawei.camera2.function.lcd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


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
 * The LCD function, the front camera's flash: in a dark room, with the front flash on auto as it
 * is from the start, the screen lights up at full brightness while the picture is taken, and
 * goes back afterwards; in a lit room it stays as it is.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class LcdFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    /**
     * Set during one picture whenever a poll sees full brightness; it is a field because the wait
     * lambda can't assign a local variable.
     */
    private boolean lit;

    @Test
    public void screenLightsUpForPictureInTheDark() throws Exception {
        host.startMainScreen();
        // The screen flash belongs to the front camera, so the test switches to it first.
        host.switchCamera();
        // In normal light the screen must never reach full brightness during the capture.
        assertFalse(takePictureWatchingTheScreen());

        // The half-second idle gives the app time to see the darker scene before the next picture.
        CameraHardware.darkRoom(true);
        host.idle(500);
        assertTrue("the screen lights the face", takePictureWatchingTheScreen());
        // Scans every recorded front-camera request for the pre-flash key set to byte 1; a request
        // without the key gives null and doesn't match.
        assertTrue("the camera was told of the screen's flash", CameraHardware.requests(CameraHardware.FRONT).stream()
                .anyMatch(request -> Byte.valueOf((byte) 1).equals(request.get(CaptureRequestEx.HUAWEI_PRE_LCD_FLASH))));
        // The wait allows up to 6 s for the brightness to leave full.
        host.waitUntil("the screen back to its brightness", 6000, () -> !isLit());
    }

    /** Takes a picture with the volume key (see IsoWhiteBalanceFunctionTest) and tells whether the screen lit up meanwhile. */
    private boolean takePictureWatchingTheScreen() throws InterruptedException {
        // Reset on each call, so a lit result from an earlier picture doesn't carry over.
        lit = false;
        int before = host.mediaRows().size();
        host.key("VOLUME_DOWN");
        host.waitUntil("the picture", 15000, () -> {
            // OR-ed on every poll, so a brief full-brightness moment before the picture arrives is
            // still recorded.
            lit |= isLit();
            return host.mediaRows().size() > before;
        });
        return lit;
    }

    private boolean isLit() {
        // Only exactly 1f counts as lit; any other value, including the window's unset default of
        // -1f, counts as not lit.
        return host.activity().getWindow().getAttributes().screenBrightness == 1f;
    }
}
