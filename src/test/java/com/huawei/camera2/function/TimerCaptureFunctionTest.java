/*
 * Drives timer capture through the UI while the display is paused to follow the clock. Each test
 * picks a two second timer in the settings and fires the shutter: the on-screen button for the
 * back camera, the volume key for the front. It checks that no still request reaches the camera
 * while the count down shows, and that one has reached it once a new media file appears. The back
 * camera test also measures the wait against uptime and waits for the preview to fade back in. The
 * front test switches back at the end because the camera choice carries into the next test.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.function.timercapture.CountDownView;
import com.huawei.camera2.function.timercapture.JiongJiongView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The timer capture function: with a timer chosen in the settings, the shutter starts a count
 * down on the screen and the photo is taken when it ends, after which the preview is bright again;
 * the front camera counts down in its own view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class TimerCaptureFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    /**
     * The display draws its frames in step with the clock (at its refresh rate) rather than
     * moving the clock on for each frame it is asked for: the zoom bar's label asks for a new
     * layout in every frame, which would otherwise run the clock past the count down at once.
     */
    @Before
    public void displayFollowsTheClock() {
        // Set before any test step, so the frames drawn during startInPhotoMode already follow the
        // clock.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void twoSecondTimerCountsDownThenTakesThePhoto() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        CoreFunctionSteps.chooseSetting(host, "timer_capture_title", "2 seconds");
        // Media rows counted before the shutter, so the wait below can tell the new photo from
        // files already there.
        int rows = host.mediaRows().size();
        // Taken just before the tap: with a 2 second timer, the photo can only come after 2000 ms
        // of uptime have passed since this point.
        long pressed = SystemClock.uptimeMillis();
        host.tap("shutter_button");
        host.waitUntil("the count down", 5000, () -> {
            CountDownView countDown = CoreFunctionSteps.findShown(host, CountDownView.class);
            return countDown != null && countDown.isCountingDown();
        });
        // During the count down the back camera has had no still request yet, because the photo
        // waits for the timer.
        assertNull(CoreFunctionSteps.lastStillRequest(CameraHardware.BACK));
        host.waitUntil("the photo", 15000, () -> CoreFunctionSteps.newestFile(host, rows) != null);
        // Shows the photo did not come early: for example, a press at 10000 ms and a file found at
        // 12100 ms gives 2100, which passes.
        assertTrue(SystemClock.uptimeMillis() - pressed >= 2000);
        assertNotNull(CoreFunctionSteps.lastStillRequest(CameraHardware.BACK));
        // The capture dims the preview and fades it back in.
        View preview = host.view("preview").findViewWithTag("PreviewView");
        // Alpha is compared to exactly 1f, so a fade that stops short of full opacity fails the
        // wait.
        host.waitUntil("the preview at full brightness", 5000, () -> preview.getAlpha() == 1f);
    }

    @Test
    public void frontCameraCountsDownInItsPromptView() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        host.switchCamera();
        host.idle(500);
        CoreFunctionSteps.chooseSetting(host, "pref_camera_timer_front_title_424", "2 seconds");
        int rows = host.mediaRows().size();
        host.key("VOLUME_DOWN");
        host.waitUntil("the front count down", 5000, () -> CoreFunctionSteps.findShown(host, JiongJiongView.class) != null);
        // As with the back camera, the front camera has no still request while the prompt view
        // shows.
        assertNull(CoreFunctionSteps.lastStillRequest(CameraHardware.FRONT));
        host.waitUntil("the photo", 20000, () -> CoreFunctionSteps.newestFile(host, rows) != null);
        assertNotNull(CoreFunctionSteps.lastStillRequest(CameraHardware.FRONT));
        // The app starts again on the camera it last used: the back camera for the next test.
        host.switchCamera();
    }
}
