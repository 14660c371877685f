/*
 * Checks that FileService, run through Robolectric as an IntentService, writes the byte array from
 * the "imageData" extra to the file named by the "imagePath" extra, then compares the file's bytes
 * with that array.
 */
package com.huawei.camera2.storageservice;

import static org.junit.Assert.assertArrayEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** A start of the file service writes the image data it is given to the given path. */
@RunWith(RobolectricTestRunner.class)
public class FileServiceTest {
    @Test
    public void startedServiceWritesImageData() throws IOException {
        File path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "image.jpg");
        byte[] data = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileService.class)
                .putExtra("imagePath", path.getPath()).putExtra("imageData", data);
        // handleIntent hands the intent to the service on the test thread, so the file is written
        // before the next line reads it back.
        Robolectric.buildIntentService(FileService.class, intent).create().handleIntent();
        assertArrayEquals(data, Files.readAllBytes(path.toPath()));
    }
}
