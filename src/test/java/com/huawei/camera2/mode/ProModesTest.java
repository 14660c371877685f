/*
 * Runs the pro photo and pro monochrome modes in Robolectric by dragging the pro handle up from
 * photo or monochrome. Each test moves ISO, shutter, exposure compensation and focus one step on
 * the scale, and drags the focus distance bar. It then checks that the last still capture carries
 * the values the pro menu shows. The helpers find each menu item through its title view and read
 * the value shown beside it. Each test ends by dragging the handle down and waiting for the base
 * mode to return.
 */
package com.huawei.camera2.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureRequest;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera2ex.CaptureRequestEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The pro modes, reached as a user does by drawing the pro handle up from photo or monochrome:
 * ISO, shutter, exposure compensation, manual focus and (for colour pictures) white balance set
 * on the pro menu reach the picture the app saves; drawing the handle down goes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class ProModesTest {
    /**
     * Upper limit for every wait in this class.
     */
    private static final long TIMEOUT_MS = 15000;

    @Rule
    public final CameraAppRule host = new CameraAppRule();
    /**
     * Built after host, since field initializers run in the order they are declared.
     */
    private final PhotoModeSteps steps = new PhotoModeSteps(host);

    @Test
    public void proPhotoAppliesManualSettingsToThePicture() throws Exception {
        host.startMainScreen();
        host.switchMode("capture_mode_photo");
        openProMode("com.huawei.camera2.mode.prophoto.ProPhotoMode");

        setManualValues();
        // White balance is set only in the colour pro mode, so only this test checks that the
        // still's white balance mode is not automatic.
        host.tap(host.viewByDescription("accessibility_white_balance"));
        chooseNextOnScale();
        steps.assertSaved(host.takePicture());
        CaptureRequest still = steps.lastStillCapture();
        assertManualValues(still);
        assertNotEquals(CaptureRequest.CONTROL_AWB_MODE_AUTO, (int) still.get(CaptureRequest.CONTROL_AWB_MODE));

        // Waits for the scale to close, so the drag below reaches the pro handle and not the
        // scale.
        host.waitUntil("the pro menu back", TIMEOUT_MS, () -> !host.isShown("pro_scale_view"));
        // A 600 px downward drag on the handle leaves the pro mode for photo mode.
        host.drag(host.view("drag_view"), 0, 600);
        steps.waitForMode("com.huawei.camera2.mode.photo.PhotoMode");
    }

    @Test
    public void proMonochromeAppliesManualSettingsToTheMonoPicture() throws Exception {
        host.startMainScreen();
        host.switchMode("capture_mode_black_white");
        openProMode("com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode");

        // White balance has no use for a mono picture: its pro menu has none.
        assertFalse(steps.isDescribedShown("accessibility_white_balance"));
        setManualValues();
        steps.assertSaved(host.takePicture());
        CaptureRequest still = steps.lastStillCapture();
        assertManualValues(still);
        assertEquals(1, (byte) still.get(CaptureRequestEx.HUAWEI_MONO_MODE));

        host.drag(host.view("drag_view"), 0, 600);
        steps.waitForMode("com.huawei.camera2.mode.whiteblack.WhiteBlackMode");
    }

    /** Draws the pro handle up and passes the pro guide while it shows. */
    private void openProMode(String modeName) throws InterruptedException {
        // A 600 px upward drag on the handle enters the pro mode named by modeName.
        host.drag(host.view("drag_view"), 0, -600);
        steps.waitForMode(modeName);
        host.idle(500);
        // Taps through as many guide pages as appear, which may be none.
        while (host.isShown("pro_press_ok")) {
            host.tap("pro_press_ok");
            host.idle(500);
        }
        // The menu layout must show before items can be tapped.
        host.waitUntil("the pro menu", TIMEOUT_MS, () -> host.isShown("level1_layout"));
    }

    /**
     * On the pro menu: ISO, shutter and exposure compensation one step from automatic, focus to
     * manual with the focus distance drawn on its bar.
     */
    private void setManualValues() throws InterruptedException {
        // Each item is opened, moved one step on the scale, and then left to close before the next
        // item is tapped.
        for (String item : new String[] {"ISO", "S", "EV", "AF"}) {
            host.tap(menuItem(item));
            chooseNextOnScale();
            // After its step, focus becomes manual and the distance bar appears, which is then
            // dragged 200 px to the right.
            if (item.equals("AF")) {
                host.waitUntil("the focus distance bar", TIMEOUT_MS, () -> host.isShown("pro_menu_seekbar"));
                host.drag(host.view("pro_menu_seekbar"), 200, 0);
            }
            // The scale closes on its own a while after the last touch.
            host.waitUntil("the pro menu back", TIMEOUT_MS, () -> !host.isShown("pro_scale_view"));
        }
    }

    private void chooseNextOnScale() throws InterruptedException {
        host.waitUntil("the pro scale", TIMEOUT_MS, () -> host.isShown("pro_scale_view"));
        // A 300 px drag to the left moves the scale by one value.
        host.drag(host.view("pro_scale_view"), -300, 0);
        host.idle(800);
    }

    private View menuItem(String title) {
        // The title text view sits inside the menu item, so its parent is the view to tap.
        return (View) host.viewWithText("pro_double_text_title", title).getParent();
    }

    private String shownValue(String title) {
        // The value view is looked up inside the same item as the title, so each title gets its
        // own value.
        return ((TextView) menuItem(title).findViewById(R.id.pro_double_text_value)).getText().toString();
    }

    /** The still capture carries what the pro menu shows. */
    private void assertManualValues(CaptureRequest still) {
        // The ISO shown on the menu must equal the ISO in the still capture.
        assertEquals(Integer.valueOf(shownValue("ISO")), still.get(CaptureRequestEx.HUAWEI_SENSOR_ISO_VALUE));
        String shutter = shownValue("S");
        assertTrue(shutter, shutter.startsWith("1/"));
        // The shutter must show as 1/N, and the still must carry 1000000 / N; for example, "1/250"
        // expects 4000.
        assertEquals(1000000 / Integer.parseInt(shutter.substring(2)),
                (int) still.get(CaptureRequestEx.HUAWEI_SENSOR_EXPOSURE_TIME));
        assertEquals(Float.parseFloat(shownValue("EV")), still.get(CaptureRequestEx.HUAWEI_EXPOSURE_COMP_VALUE), 0.01f);
        // A value of zero would mean the EV step never moved, so zero fails.
        assertNotEquals(0f, Float.parseFloat(shownValue("EV")), 0.01f);
        assertEquals("MF", shownValue("AF"));
        // Alongside the menu's MF, the vendor focus key must be 3 and the platform autofocus must
        // be off.
        assertEquals(3, (byte) still.get(CaptureRequestEx.HUAWEI_PROFESSIONAL_FOCUS_MODE));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) still.get(CaptureRequest.CONTROL_AF_MODE));
        // In Camera2, a focus distance of 0 means infinity, so a positive value shows that the
        // dragged distance reached the request.
        assertTrue(still.get(CaptureRequest.LENS_FOCUS_DISTANCE) > 0f);
    }
}
