package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.ui.render.PopupButton;
import com.huawei.camera2.ui.render.PopupItem;
import com.huawei.camera2ex.CaptureRequestEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The colour mode function: the tab bar's colour mode popup (standard, vivid, soft, as the camera
 * reports them) sets the colour mode of the preview and the photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class ColorModeFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void vividColourModeReachesPreviewAndPhoto() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        assertEquals(0, (byte) CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequestEx.ANDROID_HW_COLOR_MODE));
        CoreFunctionSteps.choosePopupOption(host, null, "colormode_title_bright");
        assertEquals(1, (byte) CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequestEx.ANDROID_HW_COLOR_MODE));
        host.takePicture();
        assertEquals(1, (byte) CoreFunctionSteps.lastStillRequest(CameraHardware.BACK)
                .get(CaptureRequestEx.ANDROID_HW_COLOR_MODE));

        // The popup shown a second time takes a tap on its option's text.
        host.tap(CameraAppRule.findShown(host.activity().getWindow().getDecorView(),
                view -> view instanceof PopupButton && view.getContentDescription() == null));
        host.waitUntil("the popup again", 5000, () -> host.findInWindows(view -> view instanceof PopupItem) != null);
        host.tapText("colormode_title_normal");
        host.waitUntil("the standard colour mode", 5000, () -> 0 == (byte) CoreFunctionSteps.lastValue(
                CameraHardware.BACK, CaptureRequestEx.ANDROID_HW_COLOR_MODE));

        // Left alone, the popup closes by itself 3 s after it opened.
        // (the button refuses presses for 100 ms after the popup closed)
        host.waitUntil("the popup closed", 5000, () -> host.findInWindows(view -> view instanceof PopupItem) == null);
        host.idle(300);
        host.tap(CameraAppRule.findShown(host.activity().getWindow().getDecorView(),
                view -> view instanceof PopupButton && view.getContentDescription() == null));
        host.waitUntil("the popup a third time", 5000, () -> host.findInWindows(view -> view instanceof PopupItem) != null);
        host.idle(2000);
        assertNotNull("the popup open 2 s after it opened", host.findInWindows(view -> view instanceof PopupItem));
        host.waitUntil("the popup closed by itself", 2500, () -> host.findInWindows(view -> view instanceof PopupItem) == null);
    }
}
