/*
 * Takes pictures in scenes set on the fake camera hardware (backlit, or shaky and zoomed in) and
 * searches the window's view tree for the matching hint text. The helper at the end does the text
 * search that both tests use.
 */
package com.huawei.camera2.function.smartscene;

import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The smart scene function: when the camera's processor hints at the scene, the picture comes
 * with the hint for the user; against the light, "HDR scene detected".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class SmartSceneFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void pictureAgainstTheLightTellsOfTheHdrScene() throws Exception {
        host.startMainScreen();
        // The hint is read from the app's resources, so the comparison uses exactly the text the
        // app would show.
        String hdr = host.text("hdr_snap_hint_Toast");
        host.takePicture();
        // Checked right after a picture in normal light: the HDR hint must not be shown.
        assertFalse(shows(host.activity().getWindow().getDecorView(), hdr));

        CameraHardware.againstTheLight(true);
        // Half a second lets the app take in the backlit scene before the shutter is pressed.
        host.idle(500);
        host.tap("shutter_button");
        // The hint may appear at any time within 10 s of the tap.
        host.waitUntil("the hint of the HDR scene", 10000, () -> shows(host.activity().getWindow().getDecorView(), hdr));
    }

    @Test
    public void shakyHandFarZoomedInIsToldToKeepThePhoneSteady() throws Exception {
        host.startMainScreen();
        CameraHardware.shakyHand(true);
        host.pinchPreview(true);
        // Two pinch-in gestures zoom the preview in twice before the shaky-hand picture.
        host.pinchPreview(true);
        host.idle(500);
        String steady = host.text("super_zoom_keep_phone_stable_hint_Toast");
        host.tap("shutter_button");
        host.waitUntil("the hint to keep the phone steady", 10000,
                () -> shows(host.activity().getWindow().getDecorView(), steady));
    }

    private static boolean shows(View view, String text) {
        // Searches the tree for a shown TextView whose text equals the string exactly;
        // contentEquals also matches a spanned CharSequence, not only a String.
        return CameraAppRule.findShown(view,
                shown -> shown instanceof TextView && text.contentEquals(((TextView) shown).getText())) != null;
    }
}
