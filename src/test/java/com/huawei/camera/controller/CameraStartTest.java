package com.huawei.camera.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera2.storageservice.StorageUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The start from the launcher: the main screen in photo mode on the back camera, a photo from the
 * shutter button saved by the app's storage code, the switch to the front camera and the start
 * again on it; closed while the camera still opens, it closes and starts again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class CameraStartTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void startsInPhotoModeSavesPhotoAndSwitchesToFrontCamera() throws Exception {
        host.startMainScreen();
        assertEquals("com.huawei.camera2.mode.photo.PhotoMode", host.currentMode().modeName);
        assertEquals("back", host.streamingCamera());

        File picture = host.takePicture();
        assertEquals(new File(StorageUtil.getCameraInternalStoragePath(host.activity())), picture.getParentFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        byte[] jpeg = Files.readAllBytes(picture.toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        assertEquals(3264 * 2448, bounds.outWidth * bounds.outHeight);
        List<ContentValues> rows = host.mediaRows();
        assertEquals(jpeg.length, (long) rows.get(rows.size() - 1).getAsLong(MediaStore.MediaColumns.SIZE));

        host.switchCamera();
        assertEquals("front", host.streamingCamera());
        assertTrue(host.isShown("shutter_button"));

        // Started again, the app comes back on the camera it last used.
        host.finish();
        host.startMainScreen();
        assertEquals("front", host.streamingCamera());
    }

    @Test
    public void closesWhileTheCameraOpensAndStartsAgain() throws Exception {
        host.startMainScreen();
        // Closed right after each start: the camera opens before the preview surface is there.
        for (int i = 0; i < 2; i++) {
            host.finish();
            host.start("launcher");
        }
        host.finish();
        host.startMainScreen();
        assertEquals("back", host.streamingCamera());
    }
}
