/*
 * Switches the fake camera's person in view on and off around the smile setting, and counts saved
 * rows against one baseline. There are two negative checks, each after a 1.5 s idle, and then a
 * positive wait for exactly one new picture.
 */
package com.huawei.camera2.function.smilecapture;

import static org.junit.Assert.assertEquals;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.function.SettingsMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The smile capture function: with "Capture smiles" on, the camera takes a picture when the face
 * before it smiles, and none while it does not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class SmileCaptureFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void smileTakesPictureOnceSwitchedOn() throws Exception {
        host.startMainScreen();
        CameraHardware.personInView(true);
        // The baseline is taken with the person already in view, so pictures from the start aren't
        // counted.
        int before = host.mediaRows().size();
        host.idle(1500);
        // With the setting off, 1.5 s with the person in view must add no row.
        assertEquals("no picture while the setting is off", before, host.mediaRows().size());

        // The person is taken out before the setting changes, so the next check covers the setting
        // on with nobody there.
        CameraHardware.personInView(false);
        SettingsMenu.toggle(host, "pref_camera_shootmode_entry_smile");
        SettingsMenu.close(host);
        host.idle(1500);
        // Setting on but nobody to smile: still no row after 1.5 s.
        assertEquals("no picture without a smile", before, host.mediaRows().size());
        CameraHardware.personInView(true);
        // Once the person is back, exactly one new row must appear; the == check fails if the
        // camera takes two.
        host.waitUntil("the picture of the smile", 15000, () -> host.mediaRows().size() == before + 1);
    }
}
