/*
 * Turns on post-processing in the fake camera hardware, takes one photo, and pauses the camera by
 * turning the screen off. It then checks four things: the post-process key on the last still
 * capture, the media row's path, the thumbnail in the camera folder's cache, and the folder stored
 * in the app's preferences. The helper walks recorded back-camera requests from newest to oldest
 * to find the last still capture.
 */
package com.huawei.camera2.function.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.storageservice.StorageUtil;
import com.huawei.camera2ex.CaptureRequestEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * On a phone that post-processes its pictures, photo mode asks the camera for post-processing and
 * gets the picture's quick thumbnail: the storage function inserts the photo's media row ahead of
 * the picture (the vendor's post-process service writes the picture) and keeps the thumbnail in
 * the camera folder's cache; when the camera pauses with such thumbnails left, it leaves the
 * folders with the daemon service, which clears them should the camera's process die.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class PostProcessStorageTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void postProcessedPhotoGetsItsRowAndThumbnailFirst() throws Exception {
        // Set before the start, so the app sets up photo mode with post-processing from the
        // beginning.
        CameraHardware.postProcessing(true);
        host.startMainScreen();
        host.idle(500);
        int rows = host.mediaRows().size();
        host.tap("shutter_button");
        // Only the row is waited for here; the picture file itself comes later.
        host.waitUntil("the photo's row", 15000, () -> host.mediaRows().size() > rows);

        List<ContentValues> all = host.mediaRows();
        // The newest row is taken to be the photo's.
        ContentValues row = all.get(all.size() - 1);
        String title = row.getAsString(MediaStore.MediaColumns.TITLE);
        String folder = StorageUtil.getCameraInternalStoragePath(host.activity());
        // The thumbnail's name is the row's title plus .thumbnail, in the cache subfolder of the
        // camera folder.
        File thumbnail = new File(folder, "cache/" + title + ".thumbnail");
        host.waitUntil("the quick thumbnail", 5000, thumbnail::isFile);
        // The camera pauses before the app's own cleaner drops the unclaimed row (10 s).
        host.screenOff();

        // The last still-capture request must have asked for post-processing with byte 1.
        assertEquals(Byte.valueOf((byte) 1), lastValue(CaptureRequestEx.HUAWEI_IMAGE_POST_PROCESS_MODE));
        // The row already points at the final jpg path in the camera folder.
        assertEquals(new File(folder, title + ".jpg"), new File(row.getAsString(MediaStore.MediaColumns.DATA)));
        // The jpg doesn't exist yet although its row does, which shows the row was inserted ahead
        // of the picture.
        assertFalse(new File(folder, title + ".jpg").exists());
        // The daemon service that the app starts keeps the folder for its later clean-up.
        assertEquals(folder, RuntimeEnvironment.getApplication().getSharedPreferences("preferences",
                Context.MODE_PRIVATE).getString("internalDirectory", null));
        // The thumbnail is still there after the pause, because the daemon service clears it only
        // after a process death.
        assertTrue(thumbnail.isFile());
        host.screenOn();
    }

    private static <T> T lastValue(android.hardware.camera2.CaptureRequest.Key<T> key) {
        List<android.hardware.camera2.CaptureRequest> requests = CameraHardware.requests(CameraHardware.BACK);
        // Newest first, so the first still capture found is the last one sent; preview requests
        // are skipped.
        for (int i = requests.size() - 1; i >= 0; i--) {
            // A request with no capture intent gives null and is skipped; the null check comes
            // first so unboxing can't fail.
            Integer intent = requests.get(i).get(android.hardware.camera2.CaptureRequest.CONTROL_CAPTURE_INTENT);
            if (intent != null && intent == android.hardware.camera2.CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE) {
                return requests.get(i).get(key);
            }
        }
        // Returns null when no still capture was recorded; the same happens when that request
        // doesn't carry the key.
        return null;
    }
}
