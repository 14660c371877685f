/*
 * Tests the flash button in the tab bar through CoreFunctionSteps.choosePopupOption. That call
 * opens the popup by the button's current description, returns the offered descriptions in order,
 * and taps one option. The results are read from the AE and flash keys of the back camera's newest
 * requests. The button's description follows the current flash mode, so each call uses the
 * description the previous choice left.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.hardware.camera2.CaptureRequest;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/**
 * The flash function: the tab bar's flash button offers auto, off, on and always on in photo
 * mode and off and always on in video mode; the choice sets the AE and flash modes of the preview
 * and of the photo. The front camera, which has no flash, offers none.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class FlashFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void photoFlashOnFiresForThePhotoAndAlwaysOnLightsTheTorch() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        List<String> options = CoreFunctionSteps.choosePopupOption(host, "accessibility_falsh_mode_auto",
                "accessibility_falsh_mode_on");
        // The list follows the popup's view order, so a change of order also fails this check.
        assertEquals(Arrays.asList(host.text("accessibility_falsh_mode_auto"), host.text("accessibility_falsh_mode_off"),
                host.text("accessibility_falsh_mode_on"), host.text("accessibility_falsh_mode_torch")), options);
        // On sets AE to always flash on the preview requests; after the picture, the still request
        // is checked for that AE mode and a single flash.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH,
                (int) CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequest.CONTROL_AE_MODE));
        host.takePicture();
        CaptureRequest still = CoreFunctionSteps.lastStillRequest(CameraHardware.BACK);
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, (int) still.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CaptureRequest.FLASH_MODE_SINGLE, (int) still.get(CaptureRequest.FLASH_MODE));

        // The button is now described as on, the mode chosen above.
        CoreFunctionSteps.choosePopupOption(host, "accessibility_falsh_mode_on", "accessibility_falsh_mode_torch");
        // Always on turns into plain AE on with the flash in torch mode.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON,
                (int) CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CaptureRequest.FLASH_MODE_TORCH,
                (int) CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequest.FLASH_MODE));
    }

    @Test
    public void videoOffersOffAndAlwaysOn() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        host.switchMode("Video");
        host.idle(500);
        // In video mode the button starts out described as off.
        List<String> options = CoreFunctionSteps.choosePopupOption(host, "accessibility_falsh_mode_off",
                "accessibility_falsh_mode_torch");
        assertEquals(Arrays.asList(host.text("accessibility_falsh_mode_off"), host.text("accessibility_falsh_mode_torch")),
                options);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH,
                (int) CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequest.FLASH_MODE));
    }

    @Test
    public void frontCameraHasNoFlashButton() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        host.switchCamera();
        host.idle(500);
        // None of the four descriptions may show while the front camera runs; isDescribedViewShown
        // turns a failed lookup into false.
        for (String flash : new String[] {"accessibility_falsh_mode_auto", "accessibility_falsh_mode_off",
                "accessibility_falsh_mode_on", "accessibility_falsh_mode_torch"}) {
            assertFalse(flash, CoreFunctionSteps.isDescribedViewShown(host, flash));
        }
    }
}
