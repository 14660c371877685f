/*
 * Follows a first start through the user guide, where location is put off for later, into the
 * watermark mode. It checks the hand-off between two functions: the watermark asks for the GPS
 * dialog, and pressing the dialog's enable button turns the GPS tag on. find searches the window's
 * views for the watermark library button, which shows that the watermark is running. That button
 * must be absent while the dialog waits and shown after the dialog is answered. The stored
 * location preferences are read both before and after.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.function.watermark.wm.CameraWMShowWMLocalLibButton;
import com.huawei.camera2.utils.PreferencesUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The watermark function asks for the GPS dialog when it starts; the GPS tag function answers it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class WaterMarkFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void gpsDialogAfterLocationPutOffTurnsGpsTagOnAndStartsWatermark() throws Exception {
        host.start("launcher");
        host.waitUntil("the user guide", 15000, () -> host.isShown("user_guide_layout"));
        // Through the guide to its location page, where the user puts location off for later.
        host.passUserGuideTo("location_guide_layout");
        // The tap is held back until the later button is clickable and has no layout pending, so
        // it lands on the laid-out button.
        host.waitUntil("the guide's later button taking taps", 15000, () -> host.view("user_guide_left_button").isClickable()
                && !host.view("user_guide_left_button").isLayoutRequested());
        host.tap("user_guide_left_button");
        host.waitUntil("the main screen with the camera streaming", 15000,
                () -> host.isShown("shutter_button") && !CameraHardware.streamingCameras().isEmpty());
        // readString falls back to off, so this passes whether the value was stored as off or
        // never stored.
        assertEquals("off", PreferencesUtil.readString("persist_forever", "location_extension", "off"));

        host.switchMode("water_mark_attention_dialog_title");
        host.waitUntil("the GPS dialog", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button must carry the enable text, so the click below is the one that turns
        // GPS on.
        assertEquals(host.text("gps_attention_dialog_enable"),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // No watermark yet: the function waits for the dialog to be answered.
        assertNull(find(host.activity().getWindow().getDecorView()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        host.waitUntil("the watermark on the preview", 15000, () -> find(host.activity().getWindow().getDecorView()) != null);
        assertEquals("on", PreferencesUtil.readString("persist_forever", "location_extension", "off"));
        // Both the location switch and the key holding the dialog's status end on, once the enable
        // button has been pressed.
        assertEquals("on", PreferencesUtil.readString("persist_forever", "location_gps_dialog_has_show_status", "off"));
    }

    /** The watermark's library button, shown with the watermark once the function is going. */
    private static View find(View view) {
        // The first shown view below the given one that is a CameraWMShowWMLocalLibButton, or
        // null.
        return CameraAppRule.findShown(view, found -> found instanceof CameraWMShowWMLocalLibButton);
    }
}
