/*
 * JUnit tests under Robolectric of photo mode on the back camera. They act through
 * CameraHardware's controls (covering the second lens, overheating) and through pinches on the
 * preview. They then check the tip the user sees, the event reported to Reporter, and the vendor
 * keys in the newest recorded capture requests. Each test starts the main screen itself, after the
 * Before method has overridden a system property so the heat drop needs only a short run.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.bd.Reporter;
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
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * What photo mode does with the back camera's two sensors: a covered second lens is told to the
 * user and reported (dualcamerastatus); a phone grown hot drops to one sensor (overhot); zooming
 * past 2x turns the camera's scope mode on, and back below 2x off (superzoom).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class DualCameraFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();
    /**
     * OtherFunctionSteps gives showsText and a pinch on a given view, used here in place of
     * CoreFunctionSteps.pinch.
     */
    private final OtherFunctionSteps steps = new OtherFunctionSteps(host);

    /**
     * The phone's product lets the camera drop a sensor for heat 2 s after it resumes (the
     * default is 60 s of use, which the app counts in real time).
     */
    @Before
    public void productOverHotDelay() {
        // Runs before each test, so the override is in place before startMainScreen.
        ShadowSystemProperties.override("ro.camera.overhot_elapsed", "2");
    }

    @Test
    public void coveredSecondLensIsToldAndReported() throws Exception {
        host.startMainScreen();
        host.idle(500);
        // Checked first, so the later wait shows the tip appeared only after the lens was covered.
        assertFalse(steps.showsText("toast_wideaperture_lensconveredtips"));
        CameraHardware.coverSecondLens(true);
        host.waitUntil("the covered-lens tip", 5000, () -> steps.showsText("toast_wideaperture_lensconveredtips"));
        // The report is checked only once the tip shows.
        assertTrue(Reporter.getEvents().contains("eventId:1067"));
    }

    @Test
    public void hotPhoneDropsToOneSensor() throws Exception {
        host.startMainScreen();
        // Photo mode runs both sensors (3).
        assertEquals(Byte.valueOf((byte) 3),
                CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequestEx.HUAWEI_DUAL_SENSOR_MODE));
        CameraHardware.overheat(true);
        // Waits up to 10 s for the newest request that sets the key to carry 0, which leaves room
        // after the 2 s override.
        host.waitUntil("one sensor", 10000, () -> Byte.valueOf((byte) 0).equals(
                CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequestEx.HUAWEI_DUAL_SENSOR_MODE)));
        host.takePicture();
        // The still request of the picture taken afterwards must carry 0 too, not only the preview
        // requests.
        assertEquals(Byte.valueOf((byte) 0), CoreFunctionSteps.lastStillRequest(CameraHardware.BACK)
                .get(CaptureRequestEx.HUAWEI_DUAL_SENSOR_MODE));
    }

    @Test
    public void zoomPastTwoTurnsScopeModeOn() throws Exception {
        host.startMainScreen();
        // The lossless zoom stops at 2x; a second pinch goes on past it.
        steps.pinch(host.view("preview"), 300, 1300);
        steps.pinch(host.view("preview"), 300, 1300);
        // Lets the zoom settle before the newest request is read.
        host.idle(1000);
        assertEquals(Byte.valueOf((byte) 1), CoreFunctionSteps.lastValue(CameraHardware.BACK,
                CaptureRequestEx.HUAWEI_SCOPE_MODE));
        // Two pinches from 1300 down to 300 take the zoom back below 2x. Because lastValue reads
        // the newest request that sets the key, the app must send 0 here, not just leave the key
        // out.
        steps.pinch(host.view("preview"), 1300, 300);
        steps.pinch(host.view("preview"), 1300, 300);
        host.idle(1000);
        assertEquals(Byte.valueOf((byte) 0), CoreFunctionSteps.lastValue(CameraHardware.BACK,
                CaptureRequestEx.HUAWEI_SCOPE_MODE));
    }
}
