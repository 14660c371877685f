/*
 * Opens the aperture mode from the header button and reads the aperture value last sent to the
 * back camera. It drags the bar and checks that the value moves away from the middle index. The
 * still request of the next picture must carry the same value as the preview.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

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
 * The wide aperture function in the aperture mode (the header's wide-aperture button): the
 * aperture starts at f/4.0 and follows its bar into the preview and the photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class ApertureFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();
    private final OtherFunctionSteps steps = new OtherFunctionSteps(host);

    @Test
    public void apertureBarSetsApertureOfPreviewAndPhoto() throws Exception {
        host.startMainScreen();
        host.tap(host.viewByDescription("accessibility_open_Large_aperture"));
        // The mode is identified by its class name, and currentMode can be null while the mode
        // switches.
        host.waitUntil("aperture mode", 15000, () -> host.currentMode() != null
                && "com.huawei.camera2.mode.aperturephoto.AperturePhotoMode".equals(host.currentMode().modeName));
        host.idle(1000);
        // The bar's middle, index 8 of the f-numbers: f/4.0.
        assertEquals(Integer.valueOf(8),
                CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequestEx.HUAWEI_APERTURE_VALUE));
        // The bar unfolds at a tap on its icon.
        host.tap("manual_menu_icon_layout");
        host.idle(800);
        // Drags the bar to the left by a quarter of its width, and the value must then move off
        // index 8.
        steps.drag(host.view("vertical_bar"), -host.view("vertical_bar").getWidth() / 4f, 0);
        host.idle(800);
        // The value is read after 800 ms of settling, and the photo below must use exactly this
        // value.
        Integer aperture = CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequestEx.HUAWEI_APERTURE_VALUE);
        assertNotEquals(Integer.valueOf(8), aperture);
        host.takePicture();
        // The photo's request must carry the value that the preview had after the drag.
        assertEquals(aperture, CoreFunctionSteps.lastStillRequest(CameraHardware.BACK).get(CaptureRequestEx.HUAWEI_APERTURE_VALUE));
    }
}
