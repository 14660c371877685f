/*
 * Each test drives the real app through the CameraAppRule host, starting it from the launcher or
 * by a named entry, then reading back the mode, the streaming camera and the shown views. The
 * screen is a 360 by 640 dp portrait xxhdpi display with native graphics, so the saved JPEG is
 * decoded for real. startedScreen is shared by the entries that may show the user guide first.
 */
package com.huawei.camera.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The start from the launcher: the main screen in photo mode on the back camera, a photo from the
 * shutter button saved by the app's storage code, the switch to the front camera and the start
 * again on it; closed while the camera still opens, it closes and starts again; it starts again
 * after the screen went off, and through its activity-alias; another app's video capture intent
 * ends on back with RESULT_CANCELED.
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
        // The picture must sit directly in StorageUtil's internal storage folder, not in a
        // subfolder.
        assertEquals(new File(StorageUtil.getCameraInternalStoragePath(host.activity())), picture.getParentFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read, giving the mime type and size without decoding pixels.
        bounds.inJustDecodeBounds = true;
        byte[] jpeg = Files.readAllBytes(picture.toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        // Comparing the product, 7,990,272 pixels, lets either orientation of the 3264 by 2448
        // image pass.
        assertEquals(3264 * 2448, bounds.outWidth * bounds.outHeight);
        List<ContentValues> rows = host.mediaRows();
        // The last media row must record the same byte count as the file on disk.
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
            // start("launcher") is not followed by a wait for the main screen, so the next finish
            // comes while the camera is still opening.
            host.start("launcher");
        }
        host.finish();
        host.startMainScreen();
        // After the interrupted starts, a full start still streams from the back camera.
        assertEquals("back", host.streamingCamera());
    }

    @Test
    public void startsAgainAfterTheScreenWentOff() throws Exception {
        host.startMainScreen();
        host.screenOff();
        host.startMainScreen();
        assertEquals("back", host.streamingCamera());
    }

    @Test
    public void startsThroughItsActivityAlias() throws Exception {
        host.start("activity:com.huawei.camera");
        // The alias must resolve to CameraActivity itself.
        assertTrue(host.activity() instanceof CameraActivity);
        startedScreen();
    }

    @Test
    public void backOnAnotherAppsVideoCaptureReturnsCanceled() throws Exception {
        // As in the launcher, the display draws its frames in step with the clock: the intent asks for
        // its permissions in onCreate, before its first frame shows the camera.
        ShadowChoreographer.setPaused(true);
        host.start("video-capture");
        Activity camera = host.activity();
        startedScreen();
        host.key("BACK");
        // Back must finish the activity within fifteen seconds, and its result code is then read
        // from the shadow.
        host.waitUntil("the camera closing", 15000, camera::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }

    /** Passes the user guide and waits for the main screen of the started camera. */
    private void startedScreen() throws InterruptedException {
        // Either screen may come first, depending on whether the guide is still pending.
        host.waitUntil("the user guide or the shutter", 15000,
                () -> host.isShown("user_guide_layout") || host.isShown("shutter_button"));
        host.passUserGuide();
        host.waitForMainScreen();
    }
}
