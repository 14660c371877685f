/*
 * Builds a camera folder with a cache thumbnail and a matching media row, and starts the daemon
 * service once with the folder in its intent. It then creates a second instance and gives it a
 * null intent with the retry flag, as when the system restarts a service after its process died.
 * The test waits until the service stops itself, then checks that the cache is empty and that no
 * image rows remain.
 */
package com.huawei.camera2.function.storage.postprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.controller.EntryPointSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;

/**
 * The camera leaves the folders of unsaved thumbnails with the daemon service; restarted by the
 * system after its process died, the service clears the thumbnails and their media rows.
 */
@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {
    @Test
    public void restartClearsLeftoverThumbnailsAndTheirRows() throws IOException {
        // Installs the fake camera hardware before any service is built.
        CameraHardware.install();
        Application context = RuntimeEnvironment.getApplication();
        File internal = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        File cache = new File(internal, "cache");
        // mkdirs returns false when the folder already exists, so a cache left over in the same
        // environment would fail this setup.
        assertTrue(cache.mkdirs() && new File(cache, "IMG_1.thumbnail").createNewFile());
        ContentValues row = new ContentValues();
        // The row's path pairs with the thumbnail by name: IMG_1.jpg in the folder above the
        // cache.
        row.put(MediaStore.Images.Media.DATA, internal.getPath() + "/IMG_1.jpg");
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

        Intent intent = new Intent(context, DaemonService.class).putExtra("internalDirectory", internal.getPath());
        // The first start hands the folder to the service only through the intent extra.
        Robolectric.buildService(DaemonService.class, intent).create().startCommand(0, 1);
        ServiceController<DaemonService> restarted = Robolectric.buildService(DaemonService.class).create();
        // The restarted instance gets no intent, so it has to find the folder from what the first
        // start left behind.
        restarted.get().onStartCommand(null, Service.START_FLAG_RETRY, 2);
        // The service stopping itself marks the end of its clean-up.
        EntryPointSteps.waitFor(() -> shadowOf(restarted.get()).isStoppedBySelf());

        // The cache folder itself stays; only its contents must be gone.
        assertEquals(0, cache.list().length);
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            // No image rows may remain, including the one inserted above.
            assertEquals(0, cursor.getCount());
        }
    }
}
