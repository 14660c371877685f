/*
 * Takes pictures and compares each saved file's parent folder with the expected storage: internal
 * storage first, then the SD card after it is inserted, then internal storage again after the
 * preference is toggled. A second test fills the storage before the start and checks that a
 * shutter tap shows the full-storage message and saves no row. The helper searches the view tree
 * for a TextView with exactly the given text.
 */
package com.huawei.camera2.function.storagelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.function.SettingsMenu;
import com.huawei.camera2.storageservice.StorageUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The storage location function: pictures go to the phone's storage until an SD card comes in;
 * then the setting "Preferred storage location" appears, on at first, and pictures go to the SD
 * card, or to the phone again once it is switched off. With the storage full, the shutter takes
 * no picture and tells so.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class StorageLocationFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void picturesGoToSdCardWhenPreferred() throws Exception {
        host.startMainScreen();
        File internal = new File(StorageUtil.getCameraInternalStoragePath(host.activity()));
        // takePicture returns the saved file, so its parent folder shows which storage was used.
        assertEquals(internal, host.takePicture().getParentFile());
        SettingsMenu.open(host);
        // Without an SD card, the setting's title must not appear in the menu list.
        assertFalse(shows(host.view("list_menu_item"), host.text("prefer_storage_title")));
        SettingsMenu.close(host);

        File sdCard = CameraHardware.insertSdCard();
        // The idle gives the app a second to notice the new card.
        host.idle(1000);
        // With the card in and the preference on at first, pictures go to DCIM/Camera on the card.
        assertEquals(new File(sdCard, "DCIM/Camera"), host.takePicture().getParentFile());

        // The preference starts on, so one toggle turns it off and sends pictures back to internal
        // storage.
        SettingsMenu.toggle(host, "prefer_storage_title");
        SettingsMenu.close(host);
        assertEquals(internal, host.takePicture().getParentFile());
    }

    @Test
    public void fullStorageTakesNoPicture() throws Exception {
        // Storage is filled before the start, so the first shutter tap already finds it full.
        CameraHardware.fillStorage(Environment.getExternalStorageDirectory(), 50L * 1024 * 1024);
        host.startMainScreen();
        int before = host.mediaRows().size();
        host.tap("shutter_button");
        host.waitUntil("the storage full message", 5000,
                () -> shows(host.activity().getWindow().getDecorView(), host.text("toast_phone_not_enough_space")));
        // One and a half more seconds, so a late save would show up in the count below.
        host.idle(1500);
        assertEquals(before, host.mediaRows().size());
    }

    private static boolean shows(View view, String text) {
        // The same exact-text search as in the other tests: a shown TextView whose text equals the
        // string, spans included.
        return CameraAppRule.findShown(view,
                shown -> shown instanceof TextView && text.contentEquals(((TextView) shown).getText())) != null;
    }
}
