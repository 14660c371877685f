/*
 * Checks the wide aperture button of photo and monochrome modes. Each test switches mode, taps the
 * button by its accessibility description and checks the mode class. It then moves the aperture
 * bar with chooseAperture, takes a picture and reads the last still-capture request through
 * PhotoModeSteps. That request must carry the chosen aperture and a mode flag of 1, and tapping
 * the closing description returns to the plain mode class.
 */
package com.huawei.camera2.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.hardware.camera2.CaptureRequest;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera2ex.CaptureRequestEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The wide aperture modes, switched on with the aperture button of photo and monochrome: the
 * aperture chosen on the aperture bar reaches the picture the app saves; the button again
 * switches the wide aperture off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class ApertureModesTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();
    /**
     * Built from the host field so its steps act on this test's app; field initialisers run in
     * order, so host already exists here.
     */
    private final PhotoModeSteps steps = new PhotoModeSteps(host);

    @Test
    public void aperturePhotoSavesPictureWithTheChosenAperture() throws Exception {
        host.startMainScreen();
        host.switchMode("capture_mode_photo");
        steps.tapDescribed("accessibility_open_Large_aperture");
        assertEquals("com.huawei.camera2.mode.aperturephoto.AperturePhotoMode", steps.currentMode());

        int aperture = chooseAperture();
        steps.assertSaved(host.takePicture());
        CaptureRequest still = steps.lastStillCapture();
        // The flag is read as a byte; photo uses the aperture mode key and monochrome the mono
        // mode key, both checked against 1.
        assertEquals(1, (byte) still.get(CaptureRequestEx.HUAWEI_APERTURE_MODE));
        assertEquals(aperture, (int) still.get(CaptureRequestEx.HUAWEI_APERTURE_VALUE));

        steps.tapDescribed("accessibility_close_Large_aperture");
        assertEquals("com.huawei.camera2.mode.photo.PhotoMode", steps.currentMode());
    }

    @Test
    public void apertureMonochromeSavesMonoPictureWithTheChosenAperture() throws Exception {
        host.startMainScreen();
        host.switchMode("capture_mode_black_white");
        steps.tapDescribed("accessibility_open_Large_aperture");
        assertEquals("com.huawei.camera2.mode.aperturewhiteblack.ApertureWhiteBlackMode", steps.currentMode());

        int aperture = chooseAperture();
        steps.assertSaved(host.takePicture());
        CaptureRequest still = steps.lastStillCapture();
        assertEquals(1, (byte) still.get(CaptureRequestEx.HUAWEI_APERTURE_MONO_MODE));
        assertEquals(aperture, (int) still.get(CaptureRequestEx.HUAWEI_APERTURE_VALUE));

        steps.tapDescribed("accessibility_close_Large_aperture");
        assertEquals("com.huawei.camera2.mode.whiteblack.WhiteBlackMode", steps.currentMode());
    }

    /**
     * Unfolds the aperture bar, slides it and lets it fold again; returns the aperture step the
     * bar then stands at (its accessibility description), which differs from the one the camera
     * had.
     */
    private int chooseAperture() throws InterruptedException {
        // Unfolds the aperture bar; the 800 ms pause lets it open before the current value is
        // read.
        host.tap("manual_menu_icon_layout");
        host.idle(800);
        // The aperture value of the last request, read before the drag so the drag can be shown to
        // change it.
        int before = steps.lastRequestValue(CaptureRequestEx.HUAWEI_APERTURE_VALUE);
        // Drags left by a quarter of the bar's width, e.g. 60 px on a bar 240 px wide, with no
        // vertical move.
        host.drag(host.view("vertical_bar"), -host.view("vertical_bar").getWidth() / 4f, 0);
        // 3500 ms covers the slide and the bar folding again before its description is read.
        host.idle(3500);
        // The description holds the step as a decimal and is rounded to the nearest int; e.g.
        // "12.6" gives 13.
        int after = Math.round(Float.parseFloat(host.view("vertical_bar").getContentDescription().toString()));
        assertNotEquals(before, after);
        return after;
    }
}
