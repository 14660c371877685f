/*
 * Checks document scan through a manual shot and an automatic one. The test switches to the mode,
 * checks its search tip, taps the shutter and waits for a new row. It then waits for a second row
 * that the mode takes by itself. assertSavedTrimmed reads each saved file back as a trimmed JPEG,
 * then the whole JPEG, then a 20-byte text tag, and checks their sizes against the row.
 */
package com.huawei.camera2.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.huawei.camera.host.CameraAppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Document scan: the picture the user takes is trimmed to the document the document engine finds
 * in it and saved with the whole picture behind it; the mode also finds the document in the preview
 * and takes it by itself once it holds still.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class DocumentRecognitionModeTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void takesTheDocumentTrimmedThenFindsItInThePreviewByItself() throws Exception {
        host.startMainScreen();
        host.switchMode("capture_mode_document_scan");
        assertEquals("com.huawei.camera2.mode.documentrecognition.DocumentRecognitionMode",
                host.currentMode().modeName);
        assertTrue(host.isShown("dr_component_layout"));
        assertEquals(host.text("dr_auto_mode_search_tip"), ExtraModeSteps.text(host, "tips_bottom_view"));
        // One second in the mode before the shutter is tapped.
        host.idle(1000);

        // Rows are indexed from rowsBefore: the manual shot is at rowsBefore and the automatic one
        // at rowsBefore + 1.
        int rowsBefore = host.mediaRows().size();
        host.tap("shutter_button");
        host.waitUntil("the saved document", ExtraModeSteps.TIMEOUT_MS, () -> host.mediaRows().size() > rowsBefore);
        assertSavedTrimmed(host.mediaRows().get(rowsBefore));

        // Once the result has been shown, the mode looks for the document in the preview again and
        // takes it by itself when it holds still.
        host.waitUntil("the document taken by itself", ExtraModeSteps.TIMEOUT_MS,
                () -> host.mediaRows().size() > rowsBefore + 1);
        assertSavedTrimmed(host.mediaRows().get(rowsBefore + 1));
    }

    /**
     * The saved file holds the picture trimmed to the document, the whole picture, then a 20-byte
     * tag with the whole picture's length; its row tells the trimmed picture's size.
     */
    private static void assertSavedTrimmed(ContentValues row) throws Exception {
        byte[] file = Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath());
        // The row's SIZE counts the whole file, both pictures and the tag included.
        assertEquals(file.length, (long) row.getAsLong(MediaStore.MediaColumns.SIZE));
        // The last 20 bytes are read as ISO-8859-1 and trimmed of padding; e.g. a whole picture of
        // 512000 bytes gives RECTIFY_512000.
        String tag = new String(file, file.length - 20, 20, StandardCharsets.ISO_8859_1).trim();
        assertTrue(tag, tag.startsWith("RECTIFY_"));
        int wholeLength = Integer.parseInt(tag.substring("RECTIFY_".length()));
        // The whole picture sits just before the tag; e.g. in a file of 700020 bytes with a
        // 512000-byte whole picture it spans bytes 188000 to 700000, and the trimmed one spans
        // bytes 0 to 188000.
        byte[] whole = Arrays.copyOfRange(file, file.length - 20 - wholeLength, file.length - 20);
        BitmapFactory.Options wholeBounds = bounds(whole);
        BitmapFactory.Options trimmedBounds = bounds(Arrays.copyOf(file, file.length - 20 - wholeLength));
        // Compared as a pixel count, so the check holds whichever way round the whole picture is
        // stored.
        assertEquals(3264 * 2448, wholeBounds.outWidth * wholeBounds.outHeight);
        assertTrue(trimmedBounds.outWidth * trimmedBounds.outHeight < wholeBounds.outWidth * wholeBounds.outHeight);
        // The row describes the trimmed picture, not the whole one behind it.
        assertEquals(trimmedBounds.outWidth, (int) row.getAsInteger(MediaStore.MediaColumns.WIDTH));
        assertEquals(trimmedBounds.outHeight, (int) row.getAsInteger(MediaStore.MediaColumns.HEIGHT));
    }

    private static BitmapFactory.Options bounds(byte[] jpeg) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is decoded: outWidth, outHeight and outMimeType are filled without
        // allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        // A part that does not decode as JPEG fails here.
        assertEquals("image/jpeg", bounds.outMimeType);
        return bounds;
    }
}
