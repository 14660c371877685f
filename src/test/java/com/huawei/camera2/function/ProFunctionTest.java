/*
 * Drives the app through CameraAppRule under Robolectric to check pro photo end to end. Each test
 * starts the main screen, enters pro photo through OtherFunctionSteps and works the pro controls.
 * It then reads back what reached the simulated back camera, either with
 * CoreFunctionSteps.lastValue or by scanning CameraHardware.requests. Both tests run in one app
 * life, so their order is fixed by name and only the first is sure to meet the guide. Leaving for
 * photo mode is always a drag of drag_view down by a third of the window height, then a wait on
 * the current mode's name.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureRequest;
import android.view.View;
import android.widget.TextView;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.function.horizonlevel.HorizonLevelView;
import com.huawei.camera2ex.CaptureRequestEx;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Pro photo, entered by dragging the pro menu's handle up from photo mode: its first-use guide
 * (guidance), the pro parameters (pro) that go into the preview and the capture, and the pro
 * settings: the focus assist light (flashassistfocus) and the horizontal level (horizonlevel).
 * Back in photo mode the pro values and the assist light are reset; back in pro photo its values
 * return.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class ProFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();
    /**
     * Built on the same rule instance, so every step acts on the app that the rule starts for the
     * test.
     */
    private final OtherFunctionSteps steps = new OtherFunctionSteps(host);

    @Test
    public void guideShowsOnceAndIsoReachesCaptureUntilBackInPhoto() throws Exception {
        host.startMainScreen();
        steps.enterProPhoto();
        // The guide must show on this first entry; the second test depends on it having been
        // dismissed here.
        assertTrue(host.isShown("pro_press_ok"));
        host.tap("pro_press_ok");
        host.idle(500);
        assertFalse(host.isShown("pro_press_ok"));

        // Tapping the parent of the ISO label, not the label, opens the scale for that parameter.
        host.tap((View) steps.shownText("ISO").getParent());
        host.idle(800);
        // A leftward drag of a third of the scale's width moves ISO off AUTO; for a 900 px scale
        // that is a 300 px drag.
        steps.drag(host.view("pro_scale_view"), -host.view("pro_scale_view").getWidth() / 3f, 0);
        host.idle(800);
        // The shown value sits in the ISO item's pro_double_text_value view, which is looked up by
        // resource name at run time.
        String iso = ((TextView) ((View) steps.shownText("ISO").getParent())
                .findViewById(host.activity().getResources().getIdentifier("pro_double_text_value", "id",
                        host.activity().getPackageName()))).getText().toString();
        assertNotEquals("AUTO", iso);
        // The number on screen must equal what the latest back-camera request carried, so the UI
        // and the request agree.
        assertEquals(Integer.valueOf(iso),
                CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequestEx.HUAWEI_SENSOR_ISO_VALUE));
        // Closing the scale (a second tap on ISO) brings the pro menu's handle back.
        host.tap((View) steps.shownText("ISO").getParent());
        host.idle(800);

        steps.drag(host.view("drag_view"), 0, host.activity().getWindow().getDecorView().getHeight() / 3f);
        host.waitUntil("photo mode", 15000,
                () -> "com.huawei.camera2.mode.photo.PhotoMode".equals(host.currentMode().modeName));
        host.idle(500);
        // In photo mode the same request key is expected to carry 0.
        assertEquals(Integer.valueOf(0),
                CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequestEx.HUAWEI_SENSOR_ISO_VALUE));

        steps.enterProPhoto();
        // A second entry in the same app life shows no guide.
        assertFalse(host.isShown("pro_press_ok"));
        assertEquals(Integer.valueOf(iso),
                CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequestEx.HUAWEI_SENSOR_ISO_VALUE));
        // The request count is taken before the shot so that the check below only looks at
        // requests sent for this picture.
        int requests = CameraHardware.requests(CameraHardware.BACK).size();
        host.takePicture();
        List<CaptureRequest> sent = CameraHardware.requests(CameraHardware.BACK);
        // The shot may send several requests, so it is enough that one new request is a still
        // capture with the restored ISO.
        assertTrue(sent.subList(requests, sent.size()).stream().anyMatch(request ->
                request.get(CaptureRequest.CONTROL_CAPTURE_INTENT) == CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE
                        && Integer.valueOf(iso).equals(request.get(CaptureRequestEx.HUAWEI_SENSOR_ISO_VALUE))));
    }

    @Test
    public void settingsFocusAssistLightAndHorizontalLevel() throws Exception {
        host.startMainScreen();
        steps.enterProPhoto();
        // The guide shows at the first entry of the app's life only (the test above).
        if (host.isShown("pro_press_ok")) {
            host.tap("pro_press_ok");
            host.idle(500);
        }
        // With the settings untouched the assist flash key carries 3; the switch below must change
        // it to 1.
        assertEquals(Byte.valueOf((byte) 3), CoreFunctionSteps.lastValue(CameraHardware.BACK,
                CaptureRequestEx.HUAWEI_PROFESSIONAL_ASSIST_FLASH_MODE));

        steps.openSettings();
        steps.toggleSetting("af_auxiliary_light");
        assertEquals(Byte.valueOf((byte) 1), CoreFunctionSteps.lastValue(CameraHardware.BACK,
                CaptureRequestEx.HUAWEI_PROFESSIONAL_ASSIST_FLASH_MODE));
        // The level animates for as long as it shows, and Robolectric draws each animation frame at
        // once and moves the clock on by it; so the level is looked at before the clock moves on,
        // then switched off again.
        View levelSwitch = steps.settingSwitch("horizontal_level");
        steps.quickTap(levelSwitch);
        // shownView returns the level view while it is on screen and null once it is gone, which
        // the next two checks rely on.
        assertNotNull(steps.shownView(HorizonLevelView.class));
        steps.quickTap(levelSwitch);
        assertNull(steps.shownView(HorizonLevelView.class));
        // The settings page is closed first because drag_view is on the main screen.
        steps.closeSettings();

        steps.drag(host.view("drag_view"), 0, host.activity().getWindow().getDecorView().getHeight() / 3f);
        host.waitUntil("photo mode", 15000,
                () -> "com.huawei.camera2.mode.photo.PhotoMode".equals(host.currentMode().modeName));
        host.idle(500);
        // Back in photo mode the assist flash key is reset to 0.
        assertEquals(Byte.valueOf((byte) 0), CoreFunctionSteps.lastValue(CameraHardware.BACK,
                CaptureRequestEx.HUAWEI_PROFESSIONAL_ASSIST_FLASH_MODE));
    }
}
