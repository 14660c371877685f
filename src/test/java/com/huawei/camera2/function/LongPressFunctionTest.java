/*
 * The test holds the shutter for two seconds twice, using the steps helper. The first press uses
 * the default setting: it waits for at least two new media rows, checks that the first new row's
 * name carries BURST, and waits for photo mode to return. The second press follows choosing focus
 * in the settings, and it must add exactly one row, not a burst one. Rows are counted before each
 * press so that only that press's pictures are judged.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.huawei.camera.host.CameraAppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The long-press shutter setting (long_press_extension): by default a long press on the shutter
 * shoots a burst; set to focus in the settings, the press is left to focusing and lifting the
 * finger takes a single picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class LongPressFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();
    private final OtherFunctionSteps steps = new OtherFunctionSteps(host);

    @Test
    public void longPressShootsBurstUntilSetToFocus() throws Exception {
        host.startMainScreen();
        int before = host.mediaRows().size();
        steps.longPress(host.view("shutter_button"), 2000);
        // Two rows at least make a burst; the row at index before, the first new one, is the one
        // whose name is checked.
        host.waitUntil("the burst's pictures", 15000, () -> host.mediaRows().size() >= before + 2);
        assertTrue(host.mediaRows().get(before).getAsString(MediaStore.MediaColumns.DISPLAY_NAME).contains("BURST"));
        // The settings are opened only after photo mode is current again.
        host.waitUntil("photo mode back", 15000,
                () -> "com.huawei.camera2.mode.photo.PhotoMode".equals(host.currentMode().modeName));

        steps.openSettings();
        steps.chooseSetting("menu_item_long_press", "long_press_focus");
        steps.closeSettings();
        int afterBurst = host.mediaRows().size();
        steps.longPress(host.view("shutter_button"), 2000);
        // A fixed three-second idle rather than a wait, because the check is that no more than one
        // picture arrives.
        host.idle(3000);
        // The press is left to focusing; lifting the finger takes one picture, no burst.
        List<ContentValues> rows = host.mediaRows();
        assertEquals(afterBurst + 1, rows.size());
        assertFalse(rows.get(rows.size() - 1).getAsString(MediaStore.MediaColumns.DISPLAY_NAME).contains("BURST"));
        // The press caused no mode change.
        assertEquals("com.huawei.camera2.mode.photo.PhotoMode", host.currentMode().modeName);
    }
}
