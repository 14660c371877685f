package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2ex.CaptureRequestEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Beauty me (meiwo) in beauty mode: its settings item switches the camera's beauty-me on for the
 * photos; its
 * face registration page, opened from the settings, moves to the front camera and takes a preview
 * frame for each pose. The face engine is a native library the host lacks, so it reports each
 * registration as failed and the page stays at the first pose for another try.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class MeiwoFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();
    private final OtherFunctionSteps steps = new OtherFunctionSteps(host);

    @Test
    public void beautyMeSettingAndFaceRegistrationPage() throws Exception {
        host.startMainScreen();
        host.tap(host.viewByDescription("accessibility_enable_beauty"));
        host.waitUntil("beauty mode", 15000, () -> host.currentMode() != null
                && "com.huawei.camera2.mode.beauty.BeautyMode".equals(host.currentMode().modeName));
        host.idle(500);
        steps.openSettings();
        steps.openSetting("ActionBar_Beauty_Meiwo_Title");
        View toggle = host.view("beauty_me_switch");
        host.tap(toggle.findViewById(host.activity().getResources().getIdentifier("menu_switch_style_switch", "id",
                host.activity().getPackageName())));
        host.idle(500);
        steps.closeSettings();
        host.takePicture();
        assertEquals(Byte.valueOf((byte) 1),
                OtherFunctionSteps.lastStill(CameraHardware.BACK).get(CaptureRequestEx.HUAWEI_FACE_MEIWO));

        steps.openSettings();
        steps.openSetting("ActionBar_Beauty_Meiwo_Title");
        host.tap("menu_meiwo_settings_control_register_face");
        host.waitUntil("the face registration page on the front camera", 15000,
                () -> "front".equals(host.streamingCamera()) && host.isShown("register_face_shutter_button"));
        assertTrue(steps.showsText("beauty_me_register_face_tips_front"));
        // The page takes a preview frame for the pose; the engine's answer (failed, without the
        // native library) gives the shutter back for another try at the same pose.
        host.tap("register_face_shutter_button");
        host.waitUntil("the registration's answer", 5000, () -> host.view("register_face_shutter_button").isEnabled());
        assertTrue(steps.showsText("beauty_me_register_face_tips_front"));

        // Back asks whether to leave the page; leaving ends the registration.
        host.key("BACK");
        host.idle(500);
        assertEquals(host.text("beauty_me_dialog_message_1_ok"),
                steps.dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        steps.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(host.isShown("register_face_shutter_button"));
        assertTrue(host.isShown("shutter_button"));
    }
}
