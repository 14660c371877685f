/*
 * Two tests on where photos end up. The first takes a photo in photo mode, then checks its folder
 * against StorageUtil and compares the newest media row with the file. The second starts the app
 * with an image-capture request that names an output file, retakes once on the review page and
 * then confirms. It checks the activity's result code, that the output decodes as a JPEG, and that
 * the count of media rows did not grow.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.storageservice.StorageUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The storage function: a photo of photo mode is saved in the camera folder with its media row,
 * and a photo for another app's capture intent goes, once confirmed on the review page, to the
 * place the caller named, which gets it back as the activity's result. (Burst series and videos
 * are saved through the same function in the burst and video mode tests.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class StorageFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void photoIsSavedInTheCameraFolderWithItsMediaRow() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        File photo = host.takePicture();
        // The photo's folder must be the camera folder that StorageUtil gives for this activity.
        assertEquals(new File(StorageUtil.getCameraInternalStoragePath(host.activity())), photo.getParentFile());
        List<ContentValues> rows = host.mediaRows();
        // The newest row is taken to be the photo's, so no other insert may come between the shot
        // and this read.
        ContentValues row = rows.get(rows.size() - 1);
        assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The title is the file name without .jpg; for example, IMG_1.jpg gives IMG_1.
        assertEquals(photo.getName().replace(".jpg", ""), row.getAsString(MediaStore.MediaColumns.TITLE));
        // The recorded size must match the bytes on disk.
        assertEquals(photo.length(), (long) row.getAsLong(MediaStore.MediaColumns.SIZE));
    }

    @Test
    public void imageCaptureIntentReturnsThePhotoToTheCaller() throws Exception {
        File output = new File(Environment.getExternalStorageDirectory(), "Download/caller.jpg");
        // The caller's folder is created first so the save has somewhere to go.
        output.getParentFile().mkdirs();
        // Another app asks for the photo.
        Bundle extras = new Bundle();
        // A file Uri names the output place, as a calling app would pass it.
        extras.putParcelable(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        host.start("image-capture", extras);
        // The activity is kept so its result can be read after it finishes.
        Activity camera = host.activity();
        host.waitUntil("the user guide or the shutter", 15000,
                () -> host.isShown("user_guide_layout") || host.isShown("shutter_button"));
        host.passUserGuide();
        // Waiting for a streaming camera as well means the shutter tap below reaches a running
        // session.
        host.waitUntil("the camera streaming", 15000,
                () -> host.isShown("shutter_button") && !CameraHardware.streamingCameras().isEmpty());
        host.idle(500);
        // Counted before the shot, to show later that the photo adds no row.
        int rows = host.mediaRows().size();
        host.tap("shutter_button");
        host.waitUntil("the review page", 15000, () -> host.isShown("btn_review_confirm"));
        // A retake: the review page goes and comes again with its buttons.
        host.tap("btn_review_cancel");
        host.waitUntil("the shutter again", 15000, () -> !host.isShown("btn_review_confirm"));
        host.tap("shutter_button");
        host.waitUntil("the review page again", 15000, () -> host.isShown("btn_review_confirm"));
        host.tap("btn_review_confirm");
        // Confirming finishes the camera; isFinishing ends the wait.
        host.waitUntil("the camera closing", 15000, camera::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header, enough to learn the MIME type without loading
        // the pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(output.getPath(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        // The photo is the caller's: the camera adds none to the gallery.
        assertEquals(rows, host.mediaRows().size());
        // The output must hold data, not merely exist.
        assertTrue(output.length() > 0);
    }
}
