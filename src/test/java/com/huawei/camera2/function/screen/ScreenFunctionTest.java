/*
 * Moves Robolectric's main looper clock forward to simulate a user who doesn't touch the phone,
 * then checks streaming cameras, the latest dialog and the window flags. One test taps the black
 * screen's cover and one presses Back to reopen the camera. A third test touches the preview
 * midway to show that a touch restarts the one-minute count.
 */
package com.huawei.camera2.function.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.bumptech.glide.R;
import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The screen function: the camera keeps the screen on while it is used; a minute without use it
 * closes the camera behind a black power-saving screen, and a tap on that screen opens the camera
 * again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class ScreenFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void idleCameraGoesToBlackScreenAndTapBringsItBack() throws Exception {
        host.startMainScreen();
        // The keep-screen-on bit is tested on its own among the window's flags.
        assertTrue("the screen is kept on", (host.activity().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // A minute passes with nobody touching the phone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Idling 61 s passes the one-minute limit; closing the camera isn't instant, so it is
        // waited for.
        host.waitUntil("the camera closed", 5000, () -> CameraHardware.streamingCameras().isEmpty());
        // The most recently shown dialog is taken to be the black screen.
        Dialog blackScreen = ShadowDialog.getLatestDialog();
        assertTrue(blackScreen.isShowing());
        View cover = blackScreen.findViewById(R.id.power_saving_mode_view);
        // The shown text must equal the app's power-saving string resource.
        assertEquals(host.activity().getString(R.string.power_saving_text),
                ((android.widget.TextView) blackScreen.findViewById(R.id.power_saving_text)).getText().toString());

        // Down time and event time are both the current uptime, as MotionEvent.obtain expects for
        // a new gesture.
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at the cover's centre, with no ACTION_UP, is all the test sends to
        // wake the camera.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cover.getWidth() / 2f, cover.getHeight() / 2f, 0);
        blackScreen.dispatchTouchEvent(down);
        // The camera must stream again before the dialog is checked.
        host.waitUntil("the camera streaming again", 15000, () -> !CameraHardware.streamingCameras().isEmpty());
        // Gives the dialog half a second to dismiss after streaming resumes.
        host.idle(500);
        assertFalse(blackScreen.isShowing());
    }

    @Test
    public void backOnTheBlackScreenOpensTheCameraAgain() throws Exception {
        host.startMainScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.waitUntil("the camera closed", 5000, () -> CameraHardware.streamingCameras().isEmpty());
        // Searches every window for the shutter button; null means none of them shows it while the
        // black screen is up.
        assertNull("the black screen hides the shutter", host.findInWindows(view -> view.getId() == R.id.shutter_button));
        // Back on the black screen must reopen the camera; the isFinishing check below confirms
        // the activity wasn't closed instead.
        host.key("BACK");
        host.waitUntil("the camera streaming again", 15000, () -> !CameraHardware.streamingCameras().isEmpty());
        assertFalse(host.activity().isFinishing());
    }

    @Test
    public void touchesPutTheBlackScreenOff() throws Exception {
        host.startMainScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // The tap splits 80 s into two 40 s spans, so the phone is never untouched for a full
        // minute and the idle count must start again from the tap.
        host.tap("preview");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        host.idle(500);
        assertFalse("80 s of which the last 40 untouched keep the camera on", CameraHardware.streamingCameras().isEmpty());
        // No dialog of any kind may have been shown during the test.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
