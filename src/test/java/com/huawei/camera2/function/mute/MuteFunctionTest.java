/*
 * Counts shutter-click sounds through Robolectric's MediaActionSound shadow around two pictures.
 * The first picture is taken with the default setting and the second after the mute item is
 * toggled in the settings menu; both are checked against one baseline.
 */
package com.huawei.camera2.function.mute;

import static org.junit.Assert.assertEquals;

import android.media.MediaActionSound;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera2.function.SettingsMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaActionSound;

/**
 * The mute function: a picture sounds the shutter click until Mute is switched on in the
 * settings; then pictures are taken silently.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class MuteFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void muteSwitchSilencesTheShutter() throws Exception {
        host.startMainScreen();
        // The baseline is read from the shadow and not assumed to be zero.
        int clicks = ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK);
        host.takePicture();
        // The first picture must add exactly one click.
        assertEquals(clicks + 1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));

        // This assumes mute starts off, so one toggle turns it on; the second picture must leave
        // the count at clicks + 1.
        SettingsMenu.toggle(host, "menu_item_mute");
        SettingsMenu.close(host);
        host.takePicture();
        assertEquals(clicks + 1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    }
}
