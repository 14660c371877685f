/*
 * Runs the storage path end to end. The RealStorageService instance is registered as the binder
 * that Robolectric hands out for its component, StorageUtil binds to it, and saveImage sends a
 * JPEG encoded from a blank 640x480 bitmap. The callback stores the saved path in a one-slot
 * array, and the test polls until it is set. The test then checks that the file sits directly in
 * DCIM/Camera and decodes as an image.
 */
package com.huawei.camera2.storageservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.controller.EntryPointSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The camera binds the storage service and saves a picture through it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealStorageServiceTest {
    @Test
    public void boundServiceSavesPictureAndReportsItsPath() throws IOException {
        CameraHardware.install();
        Application context = RuntimeEnvironment.getApplication();
        RealStorageService service = Robolectric.buildService(RealStorageService.class).create().get();
        // Without this registration, Robolectric's bindService has no binder to give StorageUtil's
        // connection for this component.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, RealStorageService.class),
                service.onBind(new Intent(context, RealStorageService.class)));
        StorageUtil.startService(context);
        EntryPointSteps.idle();

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/");
        // A lambda can only capture effectively final locals, so the callback writes its path into
        // this array instead of a plain variable.
        String[] saved = new String[1];
        StorageUtil.saveImage(context, jpeg.toByteArray(), 640, 480, folder.getPath() + "/", null,
                path -> saved[0] = path);
        EntryPointSteps.waitFor(() -> saved[0] != null);
        StorageUtil.endService();

        byte[] written = Files.readAllBytes(new File(saved[0]).toPath());
        assertEquals(folder.getPath(), new File(saved[0]).getParent());
        assertNotNull(BitmapFactory.decodeByteArray(written, 0, written.length));
    }
}
