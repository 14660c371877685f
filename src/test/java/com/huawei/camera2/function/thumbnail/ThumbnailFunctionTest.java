/*
 * Drives the camera app through the host rule to check the thumbnail view beside the shutter in
 * two cases. The first test starts with no picture, takes one and waits for the thumbnail to get a
 * bitmap. It then samples that bitmap's colours, taps it and matches the started activity's data
 * URI against the id of the newest media row. The second test writes a red JPEG into the camera's
 * storage folder and inserts its media row before the main screen starts, so the thumbnail can
 * only fill from the app's start-up lookup.
 */
package com.huawei.camera2.function.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera2.storageservice.StorageUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The thumbnail function: the last picture shows in the thumbnail beside the shutter, from the
 * start and after each new picture, and a tap on it opens that picture in the gallery.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class ThumbnailFunctionTest {
    /**
     * The rule owns the app for each test: starting screens, finding views by id name, taps, timed
     * waits and the media rows all go through it.
     */
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void newPictureShowsAndTapOpensItInGallery() throws Exception {
        host.startMainScreen();
        ThumbnailBackground thumbnail = (ThumbnailBackground) host.view("thumbnail_background_view");
        assertFalse("no picture yet", thumbnail.hasThumbnail());

        host.takePicture();
        // The check is repeated until hasThumbnail holds or 5000 ms pass; it was false just
        // before, as asserted above, so it must be the new capture that fills it.
        host.waitUntil("the picture in the thumbnail", 5000, thumbnail::hasThumbnail);
        // The back camera's scene upright: sky at the top, meadow at the bottom.
        Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        // Samples the centre column at one eighth and at seven eighths of the height; e.g. a
        // bitmap 120 px tall is read at y 15 and y 105, clear of the edges.
        int top = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 8);
        int bottom = shown.getPixel(shown.getWidth() / 2, shown.getHeight() * 7 / 8);
        // Blue above 200 and above green marks sky, and green more than 40 over blue marks meadow,
        // so a thumbnail turned upside down fails both checks.
        assertTrue("sky on top", Color.blue(top) > 200 && Color.blue(top) > Color.green(top));
        assertTrue("meadow below", Color.green(bottom) > Color.blue(bottom) + 40);

        host.tap(thumbnail);
        // Runs the main looper's queued work from the tap, so the activity start has been recorded
        // before it is peeked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("com.huawei.gallery.action.VIEW_PHOTO_FROM_HWCAMERA", gallery.getAction());
        List<ContentValues> rows = host.mediaRows();
        // The newest row is the last in the list; its _ID must be the id at the end of the
        // intent's data URI, so the tap opens the picture just taken.
        long id = rows.get(rows.size() - 1).getAsLong(MediaStore.MediaColumns._ID);
        assertEquals(id, ContentUris.parseId(gallery.getData()));
    }

    @Test
    public void lastPictureShowsFromTheStart() throws Exception {
        // A picture the camera took before: red all over.
        File folder = new File(StorageUtil.getCameraInternalStoragePath(RuntimeEnvironment.getApplication()));
        folder.mkdirs();
        // A 640 x 480 JPEG of solid red at quality 90 is written here before the app starts, so
        // nothing the app captures can produce it.
        File picture = new File(folder, "IMG_20240101_120000.jpg");
        Bitmap red = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, picture.getPath());
        row.put(MediaStore.MediaColumns.SIZE, picture.length());
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // DATE_TAKEN one minute before now marks the picture as taken earlier; the row points at
        // the file by its path, byte size and MIME type.
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis() - 60000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

        host.startMainScreen();
        ThumbnailBackground thumbnail = (ThumbnailBackground) host.view("thumbnail_background_view");
        // No picture is taken in this test: the thumbnail has to fill from the inserted row alone.
        host.waitUntil("the last picture in the thumbnail", 5000, thumbnail::hasThumbnail);
        Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        int middle = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // JPEG keeps a solid red near full red and near zero green, so the bounds 200 and 60 leave
        // room for compression while ruling out the camera's own scene.
        assertTrue(Color.red(middle) > 200 && Color.green(middle) < 60);
    }
}
