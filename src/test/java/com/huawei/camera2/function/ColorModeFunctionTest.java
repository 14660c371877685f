/*
 * Starts in photo mode, picks the vivid colour through the popup, and checks that the back
 * camera's preview and still requests carry colour mode 1, where standard is 0. It reopens the
 * popup, taps standard by its text, and waits for the preview value to return to 0. It then checks
 * the popup's self-closing timing: still open 2 s after opening, and gone within a further 2.5 s.
 * The button is searched in the activity's decor view, while the options are searched across all
 * shown windows.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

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
        // The cast unboxes the value so assertEquals compares numbers. At startup the preview
        // carries 0, standard.
        assertEquals(0, (byte) CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequestEx.ANDROID_HW_COLOR_MODE));
        CoreFunctionSteps.choosePopupOption(host, null, "colormode_title_bright");
        assertEquals(1, (byte) CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequestEx.ANDROID_HW_COLOR_MODE));
        host.takePicture();
        assertEquals(1, (byte) CoreFunctionSteps.lastStillRequest(CameraHardware.BACK)
                .get(CaptureRequestEx.ANDROID_HW_COLOR_MODE));

        // The popup shown a second time takes a tap on its option's text.
        openPopup("the popup again");
        host.tapText("colormode_title_normal");
        // Polls the preview's last request value until it returns to 0 after the tap is handled.
        host.waitUntil("the standard colour mode", 5000, () -> 0 == (byte) CoreFunctionSteps.lastValue(
                CameraHardware.BACK, CaptureRequestEx.ANDROID_HW_COLOR_MODE));

        // Left alone, the popup closes by itself 3 s after it opened.
        // (the button refuses presses for 100 ms after the popup closed)
        host.waitUntil("the popup closed", 5000, () -> popupItem() == null);
        // 300 ms clears the 100 ms lockout with room to spare before the button is tapped again.
        host.idle(300);
        openPopup("the popup a third time");
        // Together with the wait of up to 2500 ms below, this brackets the 3 s auto close: the
        // popup is open at 2 s and closed by 4.5 s.
        host.idle(2000);
        assertNotNull("the popup open 2 s after it opened", popupItem());
        host.waitUntil("the popup closed by itself", 2500, () -> popupItem() == null);
    }

    /** Taps the colour mode button (the popup button that has no description) and waits for its popup. */
    private void openPopup(String what) throws InterruptedException {
        // Lacking a content description is what tells the colour mode button apart from the other
        // PopupButtons in the decor view.
        host.tap(CameraAppRule.findShown(host.activity().getWindow().getDecorView(),
                view -> view instanceof PopupButton && view.getContentDescription() == null));
        host.waitUntil(what, 5000, () -> popupItem() != null);
    }

    /** An option of the popup in any window shown, or null. */
    private View popupItem() {
        // Searches every shown window rather than only the activity's decor view, and returns the
        // first PopupItem found.
        return host.findInWindows(view -> view instanceof PopupItem);
    }
}
