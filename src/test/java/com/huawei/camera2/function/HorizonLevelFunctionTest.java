/*
 * The test starts the app, enters pro photo with the drag helper, switches on the horizontal level
 * in the settings and tilts the phone by 20 degrees through CameraHardware. It then reads the
 * angle the level view keeps in its private field. The choreographer is paused before the test so
 * that frames come only as the clock moves. The wait and the idle let the animated angle catch up
 * with the tilt.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.function.horizonlevel.HorizonLevelView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The horizontal level of pro photo mode: it draws its line at the tilt the phone's accelerometer
 * reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class HorizonLevelFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();
    private final OtherFunctionSteps steps = new OtherFunctionSteps(host);

    /** The level animates for as long as it shows: the display draws its frames in step with the clock. */
    @Before
    public void displayFollowsTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void levelFollowsThePhonesTilt() throws Exception {
        host.startMainScreen();
        host.waitUntil("the mode bar's handle", 10000, () -> host.isShown("drag_view"));
        steps.enterProPhoto();
        // The OK button shows on some runs only; it is tapped when present so that it does not
        // cover the preview during the settings swipe.
        if (host.isShown("pro_press_ok")) {
            host.tap("pro_press_ok");
            host.idle(500);
        }
        steps.openSettings();
        // A quick tap runs only what the tap makes due, so the clock stays still while the switch
        // is flipped.
        steps.quickTap(steps.settingSwitch("horizontal_level"));
        steps.closeSettings();
        CameraHardware.tilt(20f);
        HorizonLevelView level = steps.shownView(HorizonLevelView.class);
        // The angle the level draws its line at (counter-clockwise on the screen).
        host.waitUntil("the level tilted", 5000,
                () -> (float) ReflectionHelpers.getField(level, "mCurrentAngle") < -15);
        host.idle(1000);
        // A 20-degree tilt should be drawn as -20 within 1.5 degrees; the wait above only asked
        // for an angle below -15.
        assertEquals(-20f, (float) ReflectionHelpers.getField(level, "mCurrentAngle"), 1.5f);
    }
}
