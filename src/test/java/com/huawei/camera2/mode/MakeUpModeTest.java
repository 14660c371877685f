/*
 * Checks that the front camera's makeup mode sends the chosen effect to the camera and saves the
 * photo. The test switches to the front camera and the makeup mode, then checks the effect menu.
 * It taps one effect and reads the newest preview request to the front camera. It then takes a
 * picture and checks that the newest still capture carries the same makeup flag and effect value.
 */
package com.huawei.camera2.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureRequest;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2ex.CaptureRequestEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * Makeup on the front camera (the one that reports makeup): its effect menu lists the effects the
 * camera supports, the chosen effect goes to the camera with the makeup flag, and the photo is
 * saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class MakeUpModeTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void appliesTheChosenEffectAndSavesThePhoto() throws Exception {
        host.startMainScreen();
        // The app starts on the back camera, so it has to switch before the makeup mode can be
        // chosen.
        host.switchCamera();
        host.switchMode("capture_mode_makeup");
        assertEquals("com.huawei.camera2.mode.makeup.MakeUpMode", host.currentMode().modeName);
        assertTrue(host.isShown("btn_show_effect_menu"));
        // The returned view is not used; the lookup is there only to require the no-effect entry
        // in the menu.
        host.viewByDescription("makeup_effects_none");

        host.tap(host.viewByDescription("makeup_effects_keaibabi"));
        // Gives the app time to send a preview request with the new effect before the newest
        // request is read.
        host.idle(300);
        CaptureRequest preview = ExtraModeSteps.lastRequest(CameraHardware.FRONT);
        assertEquals((byte) 1, (byte) preview.get(CaptureRequestEx.HUAWEI_MAKEUP_MODE));
        assertEquals((byte) 2, (byte) preview.get(CaptureRequestEx.HUAWEI_MAKEUP_EFFECT));

        File picture = host.takePicture();
        assertTrue(picture.length() > 0);
        List<CaptureRequest> stills = ExtraModeSteps.stillCaptures(CameraHardware.FRONT);
        // The still-capture list runs oldest first, so the picture just taken is the last entry.
        CaptureRequest still = stills.get(stills.size() - 1);
        assertEquals((byte) 1, (byte) still.get(CaptureRequestEx.HUAWEI_MAKEUP_MODE));
        assertEquals((byte) 2, (byte) still.get(CaptureRequestEx.HUAWEI_MAKEUP_EFFECT));
    }
}
