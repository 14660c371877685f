/*
 * Checks that tracking moves the autofocus region. The test starts photo mode, turns the tracking
 * setting on, leaves the menu with BACK and lets the simulated scene move. It then taps where the
 * preview shows the sun and reads the back camera's newest AF regions through focusY. The first
 * wait fixes the height of the picked region, and the second needs that height to grow by more
 * than 300 sensor pixels as the sun moves.
 */
package com.huawei.camera2.function;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Object tracking (the native tracker's stand-in follows what the user picked): with it on in the
 * settings menu, a tap on the sun seen on screen picks it as the target, and while the sun glides
 * across the picture the focus region the app asks of the camera follows it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class TargetTrackingFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void focusFollowsTheTrackedTarget() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        CoreFunctionSteps.tapSetting(host, "pref_target_tracking_title_379");
        host.key("BACK");
        host.idle(500);
        CameraHardware.sceneMoves(true);
        // Where the preview shows the sun (a quarter in from its right and top edges).
        float[] sun = CoreFunctionSteps.previewPoint(host, 0.75f, 0.25f);
        CoreFunctionSteps.tapAt(host, sun[0], sun[1]);
        // focusY gives 0 while no region has been asked, so any positive value means the tap
        // reached the camera.
        host.waitUntil("focus on the picked sun", 10000, () -> focusY() > 0);
        // Captured once, so the next wait measures the movement from where the target was picked,
        // not from a later position.
        int picked = focusY();
        // The sun glides to the left on screen, which is down the sensor of the back camera
        // (mounted a quarter turn clockwise).
        host.waitUntil("focus following the sun", 20000, () -> focusY() > picked + 300);
    }

    /** The vertical middle of the newest focus region the app asked of the back camera, or 0 for none. */
    private static int focusY() {
        MeteringRectangle[] regions = CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequest.CONTROL_AF_REGIONS);
        // The middle of the first region only: a region at y 1000 with height 200 gives 1100, and
        // a null or empty array gives 0.
        return regions == null || regions.length == 0 ? 0 : regions[0].getY() + regions[0].getHeight() / 2;
    }
}
