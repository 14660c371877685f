/*
 * Starts in photo mode, switches on raw_image in the pro settings and takes a photo. It then polls
 * the JPEG's folder until the dng helper finds a non-empty DNG, checks the file's TIFF header and
 * waits for the media row of that path. Polling is needed because the DNG may appear or fill in
 * later than the JPEG that takePicture returns.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;

import com.huawei.camera.host.CameraAppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The RAW photo function: in pro photo mode on a camera that reports RAW, the RAW setting saves a
 * DNG beside the JPEG of each photo, with its media row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class RawPhotoFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void rawSettingSavesADngBesideTheJpeg() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        CoreFunctionSteps.openProSettings(host);
        CoreFunctionSteps.tapSetting(host, "raw_image");
        // Back leaves the settings so the shutter is reachable.
        host.key("BACK");
        host.idle(500);
        File jpeg = host.takePicture();
        host.waitUntil("the DNG", 15000, () -> dng(jpeg.getParentFile()) != null);
        File dng = dng(jpeg.getParentFile());
        // A DNG is a TIFF file: it starts with the byte order mark and the TIFF magic number.
        byte[] header = new byte[4];
        try (InputStream in = new FileInputStream(dng)) {
            // All four header bytes must arrive in one read; a shorter file fails here.
            assertEquals(4, in.read(header));
        }
        // Both byte orders are accepted: II (little-endian) is followed by 42 then 0, and MM
        // (big-endian) by 0 then 42.
        assertTrue(dng.getName(), (header[0] == 'I' && header[1] == 'I' && header[2] == 42 && header[3] == 0)
                || (header[0] == 'M' && header[1] == 'M' && header[2] == 0 && header[3] == 42));
        // The media scanner gives the DNG its media row.
        host.waitUntil("the DNG's media row", 15000, () -> host.mediaRows().stream()
                .anyMatch(row -> dng.getPath().equals(row.getAsString(MediaStore.MediaColumns.DATA))));
    }

    /**
     * Returns the first .dng in the folder, matched without regard to case, or null when the
     * folder can't be listed, holds none, or the first one is still empty. With several DNGs, the
     * one returned depends on the order listFiles gives.
     */
    private static File dng(File directory) {
        File[] files = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".dng"));
        return files == null || files.length == 0 || files[0].length() == 0 ? null : files[0];
    }
}
