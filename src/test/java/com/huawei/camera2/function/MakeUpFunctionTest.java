/*
 * The test switches to the front camera and makeup mode and reads the makeup effect key from the
 * front camera's last request. It picks an effect from the menu and checks that key on the last
 * preview request and on the still request. It then sets the scene through CameraHardware, first a
 * face turned aside and then a dark room, and waits for each warning text.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;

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
 * The makeup function in the makeup mode of the front camera: the effect chosen from its menu goes
 * to the preview and into the photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class MakeUpFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();
    private final OtherFunctionSteps steps = new OtherFunctionSteps(host);

    @Test
    public void chosenEffectReachesPreviewAndPhoto() throws Exception {
        host.startMainScreen();
        host.switchCamera();
        host.switchMode("capture_mode_makeup");
        // Before any choice the key reads 0.
        assertEquals(Byte.valueOf((byte) 0),
                CoreFunctionSteps.lastValue(CameraHardware.FRONT, CaptureRequestEx.HUAWEI_MAKEUP_EFFECT));
        // The effect menu may already be open; its button is tapped only when the effect's text is
        // not shown.
        if (!steps.showsText("makeup_effects_keaibabi")) {
            host.tap("btn_show_effect_menu");
            host.idle(800);
        }
        // The tap goes to the view that holds the effect's text.
        host.tap((View) steps.shownText("makeup_effects_keaibabi").getParent());
        host.idle(800);
        assertEquals(Byte.valueOf((byte) 2),
                CoreFunctionSteps.lastValue(CameraHardware.FRONT, CaptureRequestEx.HUAWEI_MAKEUP_EFFECT));
        host.takePicture();
        assertEquals(Byte.valueOf((byte) 2),
                CoreFunctionSteps.lastStillRequest(CameraHardware.FRONT).get(CaptureRequestEx.HUAWEI_MAKEUP_EFFECT));

        // The makeup engine warns of a face turned aside and of the dark (in this run: a second
        // start of the app in this JVM would come back in makeup mode).
        CameraHardware.personInView(false);
        CameraHardware.turnFaceAside(true);
        host.waitUntil("the warning of the face turned aside", 5000, () -> steps.showsText("makeup_side_face_Toast"));
        // The face is turned back before the dark is set, so the second warning comes from the
        // dark alone.
        CameraHardware.turnFaceAside(false);
        CameraHardware.darkRoom(true);
        host.waitUntil("the warning of the dark", 5000, () -> steps.showsText("makeup_dark_light_Toast"));
    }
}
