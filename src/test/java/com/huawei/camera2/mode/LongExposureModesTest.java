package com.huawei.camera2.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaActionSound;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.R;
import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2ex.CaptureRequestEx;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaActionSound;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The long-exposure modes on the back camera: super night exposes for the time the camera metered
 * while its timer counts down, then saves; light painting offers its four scenes, shows the
 * exposure time while it exposes and saves when the user stops it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class LongExposureModesTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    /**
     * The display draws its frames at the pace of the clock, as a phone's does: the animations
     * that run for a whole exposure (the shutter's arc) then keep pace with it instead of running
     * the clock ahead to their end.
     */
    @Before
    public void framesKeepPaceWithTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void superNightExposesForTheMeteredTimeThenSaves() throws Exception {
        host.startMainScreen();
        host.switchMode("eu3_hwcamera_gridlist_shotmode_supernight2");
        assertEquals("com.huawei.camera2.mode.supernight.SuperNightMode", host.currentMode().modeName);
        // Its own controls: the ISO and shutter ("S") menus, both on AUTO.
        assertTrue(host.isShown("manual_menu_icon_value"));
        assertEquals("AUTO", ExtraModeSteps.text(host, "manual_menu_icon_value"));
        // Their icons stand one above the other, not on top of each other.
        ViewGroup effectBar = (ViewGroup) host.view("effect_bar");
        List<Rect> icons = new ArrayList<>();
        for (int i = 0; i < effectBar.getChildCount(); i++) {
            View icon = effectBar.getChildAt(i).findViewById(R.id.manual_menu_icon_layout);
            if (icon != null && icon.isShown()) {
                int[] xy = new int[2];
                icon.getLocationOnScreen(xy);
                icons.add(new Rect(xy[0], xy[1], xy[0] + icon.getWidth(), xy[1] + icon.getHeight()));
            }
        }
        assertEquals(2, icons.size());
        assertFalse(icons.toString(), Rect.intersects(icons.get(0), icons.get(1)));

        int rowsBefore = host.mediaRows().size();
        host.tap("shutter_button");
        host.waitUntil("the exposure timer", ExtraModeSteps.TIMEOUT_MS,
                () -> host.isShown("shutting_timer_text_view"));
        // The camera metered 4 s for the dark scene: the timer counts them down.
        assertEquals("00:04", ExtraModeSteps.text(host, "shutting_timer_text_view"));
        assertEquals(host.text("eu3_hwcamera_toast_supernightshot_shooting"),
                ExtraModeSteps.text(host, "supernightshot_shooting"));
        host.waitUntil("the saved picture", ExtraModeSteps.TIMEOUT_MS, () -> host.mediaRows().size() > rowsBefore);

        List<CaptureRequest> stills = ExtraModeSteps.stillCaptures(CameraHardware.BACK);
        CaptureRequest still = stills.get(stills.size() - 1);
        assertEquals((byte) 1, (byte) still.get(CaptureRequestEx.HUAWEI_LIGHT_PAINTING_MODE));
        assertEquals((byte) 0, (byte) still.get(CaptureRequestEx.HUAWEI_MANUAL_EXPOSURE_VALUE));
        File picture = new File(host.mediaRows().get(rowsBefore).getAsString("_data"));
        assertTrue(picture.length() > 0);
    }

    @Test
    public void lightPaintingScenesMenuExposesUntilStoppedThenSaves() throws Exception {
        host.startMainScreen();
        host.switchMode("GridList_Preview_Slow_Shutter");
        // The first time, its menu of four scenes comes up.
        host.waitUntil("the light painting scenes", ExtraModeSteps.TIMEOUT_MS, () -> host.isShown("lp_menu_item_car"));
        for (String scene : new String[] {"shutter_mode_car", "shutter_mode_light", "shutter_mode_water",
                "shutter_mode_star"}) {
            host.viewWithText("lp_menu_item_title", scene);
        }
        host.idle(500);
        host.tap("lp_menu_item_water");
        host.waitUntil("the scenes menu closed", ExtraModeSteps.TIMEOUT_MS, () -> !host.isShown("lp_menu_item_car"));
        assertEquals(host.text("shutter_mode_water"), ExtraModeSteps.text(host, "tips_bottom_view"));
        assertEquals((byte) 4, (byte) ExtraModeSteps.lastRequest(CameraHardware.BACK)
                .get(CaptureRequestEx.HUAWEI_LIGHT_PAINTING_MODE));

        int rowsBefore = host.mediaRows().size();
        host.tap("shutter_button");
        // While it exposes, the time exposed so far counts up.
        host.waitUntil("two seconds exposed", ExtraModeSteps.TIMEOUT_MS, () -> host.isShown("shutting_timer_text_view")
                && ExtraModeSteps.text(host, "shutting_timer_text_view").compareTo("00:02") >= 0);
        assertEquals(0, ExtraModeSteps.stillCaptures(CameraHardware.BACK).size());
        host.tap("light_painting_shutter");
        host.waitUntil("the saved picture", ExtraModeSteps.TIMEOUT_MS, () -> host.mediaRows().size() > rowsBefore);

        assertEquals("com.huawei.camera2.mode.lightpainting.LightPaintingMode", host.currentMode().modeName);
        List<CaptureRequest> stills = ExtraModeSteps.stillCaptures(CameraHardware.BACK);
        assertEquals(1, stills.size());
        assertEquals((byte) 4, (byte) stills.get(0).get(CaptureRequestEx.HUAWEI_LIGHT_PAINTING_MODE));
    }

    @Test
    public void lightPaintingFlashCountdownBeepsOnceATickAfterAQuickRestart() throws Exception {
        host.startMainScreen();
        host.switchMode("GridList_Preview_Slow_Shutter");
        host.waitUntil("the light painting scenes", ExtraModeSteps.TIMEOUT_MS, () -> host.isShown("lp_menu_item_light"));
        host.idle(500);
        host.tap("lp_menu_item_light");
        host.waitUntil("the flash help", ExtraModeSteps.TIMEOUT_MS, () -> host.isShown("light_painting_help_btn_ok"));
        host.tap("light_painting_help_btn_ok");
        host.idle(500);
        host.tap(host.classInWindows("PopupButton", 2));
        host.idle(500);
        host.tapText("Flash after 5 s");
        host.idle(500);
        host.tap("shutter_button");
        // Stopped just after its first beep and started again while its next tick is still due.
        host.waitUntil("the first beep", ExtraModeSteps.TIMEOUT_MS,
                () -> ShadowMediaActionSound.getPlayCount(MediaActionSound.FOCUS_COMPLETE) > 0);
        int rowsBefore = host.mediaRows().size();
        host.tap("light_painting_shutter");
        host.waitUntil("the saved picture", ExtraModeSteps.TIMEOUT_MS, () -> host.mediaRows().size() > rowsBefore);
        int beeps = ShadowMediaActionSound.getPlayCount(MediaActionSound.FOCUS_COMPLETE);
        host.tap("shutter_button");
        host.waitUntil("the flash button", ExtraModeSteps.TIMEOUT_MS,
                () -> host.isShown("light_painting_capturing_flash_button"));
        host.waitUntil("the flash", ExtraModeSteps.TIMEOUT_MS,
                () -> !host.isShown("light_painting_capturing_flash_button"));
        host.idle(1000);
        // 4 and 3 s before the flash one beep each, 2, 1 and 0 s three each.
        assertEquals(11, ShadowMediaActionSound.getPlayCount(MediaActionSound.FOCUS_COMPLETE) - beeps);
    }
}
