/*
 * The test enables beauty and passes its intro, opens the beauty-me setting and taps its switch to
 * reach the intro again. It taps that intro's start, then registers the poses with registerPose,
 * which taps the page's shutter and waits until it is enabled again or gone. The first pose is
 * tried before personInView is called, to check that nothing is stored and that the page stays at
 * the pose. After that call, three poses lead to the parameters page. It then saves, takes a
 * picture, checks the beauty-me key on the front still request, and opens the backup provider's
 * file.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.ImageView;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.function.meiwo.MeiwoUtil;
import com.huawei.camera2ex.CaptureRequestEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Beauty me (meiwo) in beauty mode: its settings item turns the camera's beauty-me on for the
 * photos once the user's face is registered; until then it opens the intro page, whose start
 * moves to the front camera and opens the face registration page. The page takes a preview frame
 * for each of three poses and hands it to the face engine (the host's stand-in finds the face of
 * the person in front of the camera); once all three are registered the page of the beauty
 * parameters shows the registered face, and beauty-me is on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class MeiwoFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();
    private final OtherFunctionSteps steps = new OtherFunctionSteps(host);

    @Test
    public void faceRegistrationFromTheBeautyMeSetting() throws Exception {
        host.startMainScreen();
        // Beauty is turned on by the button with that description, and passBeautyMeIntro moves
        // past its intro before the settings open.
        host.tap(host.viewByDescription("accessibility_enable_beauty"));
        host.passBeautyMeIntro();

        // Without a registered face the switch opens the intro page again; its start leads on.
        steps.openSettings();
        steps.openSetting("ActionBar_Beauty_Meiwo_Title");
        // The switch is found inside its settings row by beautyMeSwitch.
        host.tap(beautyMeSwitch());
        host.idle(500);
        assertTrue(host.isShown("beauty_me_start_beauty"));
        host.tap("beauty_me_start_beauty");
        host.waitUntil("the face registration page on the front camera", 15000,
                () -> "front".equals(host.streamingCamera()) && host.isShown("register_face_shutter_button"));
        assertTrue(steps.showsText("beauty_me_register_face_tips_front"));

        // Nobody in front of the camera: the engine finds no face, the page stays at the pose.
        registerPose();
        assertTrue(steps.showsText("beauty_me_register_face_tips_front"));
        // The face directory comes from the app's own helper, so the test follows wherever the app
        // keeps the frames.
        File faces = new File(MeiwoUtil.getFaceYuvDirectory(host.activity()));
        // Nothing is written while no face is found: the directory does not exist yet.
        assertFalse(faces.exists());
        // Called before the next three poses, after which each pose moves the page on to its next
        // tip.
        CameraHardware.personInView(false);
        registerPose();
        assertTrue(steps.showsText("beauty_me_register_face_tips_half_side"));
        registerPose();
        assertTrue(steps.showsText("beauty_me_register_face_tips_look_down"));
        registerPose();
        // After the third pose the page leaves and the parameters page shows; the registered
        // face's image loads later, hence a second wait for its drawable.
        host.waitUntil("the beauty parameters page", 5000, () -> host.isShown("meiwo_parameter_save"));
        host.waitUntil("the registered face", 5000,
                () -> ((ImageView) host.view("review_image")).getDrawable() != null);
        // The front pose's frame is kept, upright (the 1440x1080 preview turned), for this page.
        assertArrayEquals(new String[] {"1_0_17_1080_1440"}, faces.list());

        host.tap("meiwo_parameter_save");
        host.waitUntil("the preview", 5000, () -> !host.isShown("meiwo_parameter_save"));
        host.takePicture();
        // Checked on the front still request of the picture taken after saving.
        assertEquals(Byte.valueOf((byte) 1),
                CoreFunctionSteps.lastStillRequest(CameraHardware.FRONT).get(CaptureRequestEx.HUAWEI_FACE_MEIWO));
        // The phone's backup app reads the registered face's files, zipped.
        assertTrue(host.openProviderFile(android.net.Uri.parse("content://com.huawei.camera.backupprovider/meiwo_files")) > 0);
    }

    private CompoundButton beautyMeSwitch() {
        // The switch is looked up inside the row by resource name, the same id that
        // OtherFunctionSteps uses for its toggles.
        return host.view("beauty_me_switch").findViewById(host.activity().getResources().getIdentifier(
                "menu_switch_style_switch", "id", host.activity().getPackageName()));
    }

    /**
     * Taps the page's shutter and waits for the engine's answer, which gives the shutter back (or,
     * for the last pose, leaves the page).
     */
    private void registerPose() throws InterruptedException {
        host.tap("register_face_shutter_button");
        // The short idle lets the shutter become disabled first, so the wait below does not pass
        // at once on a button that is still enabled.
        host.idle(100);
        host.waitUntil("the registration's answer", 5000, () -> !host.isShown("register_face_shutter_button")
                || host.view("register_face_shutter_button").isEnabled());
        // A further idle lets the page update its tip text before the caller reads it.
        host.idle(300);
    }
}
