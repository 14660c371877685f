/*
 * Runs the back camera's photo modes in Robolectric through a CameraAppRule and the shared
 * PhotoModeSteps. Each test starts the app, enters a mode from the menu or the beauty button, and
 * checks the mode's class name and its own controls. It then takes a picture and checks both the
 * saved file and the vendor keys in the last still capture. Two more tests compare the mode menu
 * on the front and back cameras, and open the menu with a swipe while the phone is tilted.
 */
package com.huawei.camera2.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureRequest;
import android.view.View;
import android.widget.TextView;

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
 * The photo modes of the back camera: photo, HDR and monochrome chosen from the mode menu, beauty
 * switched on from the tab bar, each saving its picture through the app's own capture flow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class PhotoModesTest {
    // The vendor scene modes the ISP runs: smart scene for photos, HDR.
    private static final byte SCENE_SMART = 33;
    private static final byte SCENE_HDR = 34;

    @Rule
    public final CameraAppRule host = new CameraAppRule();
    /**
     * Declared after host, because field initializers run in order and the steps need the rule to
     * exist when they are built.
     */
    private final PhotoModeSteps steps = new PhotoModeSteps(host);

    @Test
    public void photoChosenAgainAfterHdrTakesSmartScenePicture() throws Exception {
        host.startMainScreen();
        // Entering HDR first means photo mode has to bring back its own functions after another
        // mode, which the scene check below tests.
        host.switchMode("capture_mode_hdr");
        host.switchMode("capture_mode_photo");
        assertEquals("com.huawei.camera2.mode.photo.PhotoMode", steps.currentMode());
        // Its own controls: the pro drag handle, no mode indicator.
        assertTrue(host.isShown("drag_view"));
        // Photo mode shows the pro drag handle but no mode indicator; HDR shows the indicator.
        assertFalse(host.isShown("mode_indicator"));

        steps.assertSaved(host.takePicture());
        // The functions of the photo mode came back with it: the smart scene, not HDR.
        assertEquals(SCENE_SMART, (byte) steps.lastStillCapture().get(CaptureRequestEx.HUAWEI_EXT_SCENE_MODE));
    }

    @Test
    public void hdrTakesHdrScenePicture() throws Exception {
        host.startMainScreen();
        host.switchMode("capture_mode_hdr");
        assertEquals("com.huawei.camera2.mode.hdr.HDRMode", steps.currentMode());
        // Its own controls: the mode indicator naming it and the HDR tip button.
        steps.assertIndicator("mode_indicator", "capture_mode_hdr");
        assertTrue(host.isShown("btn_show_hint"));

        steps.assertSaved(host.takePicture());
        assertEquals(SCENE_HDR, (byte) steps.lastStillCapture().get(CaptureRequestEx.HUAWEI_EXT_SCENE_MODE));
    }

    @Test
    public void monochromeTakesMonoPicture() throws Exception {
        host.startMainScreen();
        host.switchMode("capture_mode_black_white");
        assertEquals("com.huawei.camera2.mode.whiteblack.WhiteBlackMode", steps.currentMode());
        // Its own controls: the indicator of the monochrome group on the pro menu, the wide aperture button.
        steps.assertIndicator("pro_mode_indicator", "capture_mode_black_white");
        // The lookup stands as the check that the wide aperture button is there.
        host.viewByDescription("accessibility_open_Large_aperture");

        steps.assertSaved(host.takePicture());
        CaptureRequest still = steps.lastStillCapture();
        // The byte is widened, so it must equal 1 exactly.
        assertEquals(1, (byte) still.get(CaptureRequestEx.HUAWEI_MONO_MODE));
    }

    @Test
    public void beautyLevelChosenOnItsBarReachesThePictureUntilBeautyIsOff() throws Exception {
        host.startMainScreen();
        host.switchMode("capture_mode_photo");
        // The beauty button switches photo mode to the beauty mode; the tap is followed by a
        // settle time.
        steps.tapDescribed("accessibility_enable_beauty");
        assertEquals("com.huawei.camera2.mode.beauty.BeautyMode", steps.currentMode());
        host.passBeautyMeIntro();
        // The level icon shows 5 on entry, so any other value after the drag shows that the slide
        // took effect.
        assertEquals("5", ((TextView) host.view("manual_menu_icon_value")).getText().toString());

        // The user unfolds the level bar and slides it; the bar folds again on its own.
        host.tap("manual_menu_icon_layout");
        host.idle(800);
        // Drags along the bar by a quarter of its width.
        host.drag(host.view("vertical_bar"), host.view("vertical_bar").getWidth() / 4f, 0);
        host.idle(3500);
        // The bar's content description holds the level as a float; for example, "6.4" rounds to 6
        // and "7.5" to 8.
        String level = String.valueOf(Math.round(Float.parseFloat(host.view("vertical_bar").getContentDescription().toString())));
        assertNotEquals("5", level);

        steps.assertSaved(host.takePicture());
        CaptureRequest still = steps.lastStillCapture();
        assertEquals(1, (byte) still.get(CaptureRequestEx.HUAWEI_FACE_BEAUTY_MODE));
        // The level string is parsed back to an Integer to match the request key's type.
        assertEquals(Integer.valueOf(level), still.get(CaptureRequestEx.HUAWEI_FACE_BEAUTY_LEVEL));

        // The beauty button again leaves beauty for the photo mode, whose pictures have no beauty.
        // The picture can be saved before the app ends the capture; the tab bar's buttons take a tap once it has.
        host.waitUntil("the beauty button enabled", 15000,
                () -> host.viewByDescription("accessibility_disable_beauty").isEnabled());
        steps.tapDescribed("accessibility_disable_beauty");
        assertEquals("com.huawei.camera2.mode.photo.PhotoMode", steps.currentMode());
        host.takePicture();
        // Checks the newest still capture after leaving beauty mode, which must have the beauty
        // mode key at 0.
        assertEquals(0, (byte) steps.lastStillCapture().get(CaptureRequestEx.HUAWEI_FACE_BEAUTY_MODE));
    }

    @Test
    public void frontCameraOffersOnlyThePhotoModesItHasTheHardwareFor() throws Exception {
        host.startMainScreen();
        host.switchMode("capture_mode_photo");
        assertTrue(menuOffers("capture_mode_hdr"));
        assertTrue(menuOffers("capture_mode_black_white"));
        // Taps the parent of the photo entry's title, which chooses photo mode and so closes the
        // menu.
        host.tap((View) host.viewWithText("capture_title", "capture_mode_photo").getParent());
        host.idle(1000);

        host.switchCamera();
        // The three reads share one open menu, because menuOffers opens it only when it is not
        // already shown.
        boolean photo = menuOffers("capture_mode_photo");
        boolean hdr = menuOffers("capture_mode_hdr");
        boolean monochrome = menuOffers("capture_mode_black_white");
        host.tap((View) host.viewWithText("capture_title", "capture_mode_photo").getParent());
        host.idle(1000);
        boolean wideAperture = steps.isDescribedShown("accessibility_open_Large_aperture");
        // Switches back before asserting, so a failed check does not leave the app on the front
        // camera, where it would start the next test.
        host.switchCamera();
        // HDR runs on the back camera only; monochrome and the wide aperture need the second
        // sensor the front camera lacks.
        assertTrue(photo);
        assertFalse(hdr);
        assertFalse(monochrome);
        assertFalse(wideAperture);
    }

    @Test
    public void modeMenuOpensBySwipeWithThePhoneTurned() throws Exception {
        // Turned a quarter, the preview's page swipes run along the screen's long side.
        CameraHardware.tilt(90f);
        host.startMainScreen();
        host.idle(1000);
        // With the phone tilted, the swipe that opens the menu is "up", where the upright
        // menuOffers swipes "right".
        host.swipe("up");
        host.waitUntil("the mode menu", 15000, () -> host.isShown("mode_menu_page"));
    }

    /** Opens the mode menu and tells whether it offers the mode of that title; the menu stays open. */
    private boolean menuOffers(String title) throws InterruptedException {
        // Opens the menu only when it is closed, so calls in a row reuse one open menu.
        if (!host.isShown("mode_menu_page")) {
            host.swipe("right");
            host.waitUntil("the mode menu", 15000, () -> host.isShown("mode_menu_page"));
            host.idle(500);
        }
        // The title is looked for in the text of the shown views, formatted as
        // capture_title="<resolved title>".
        return host.shownViews().contains("capture_title=\"" + host.text(title) + "\"");
    }
}
