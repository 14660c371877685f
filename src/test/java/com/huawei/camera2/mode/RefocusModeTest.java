/*
 * Checks refocus on a back camera that reports no wide aperture: the mode is offered and chosen,
 * and one shutter press leaves exactly one file and one media row. The capture test polls the
 * media rows through refocusRow until a row's file has reached the size the row states and ends
 * with the refocus tag. It then walks the file's trailer to find each of the eight JPEGs in turn.
 * It ends at the contrast table that follows them.
 */
package com.huawei.camera2.mode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.storageservice.StorageUtil;
import com.huawei.camera2ex.CameraCharacteristicsEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Refocus on a phone whose back camera has all-focus and no wide aperture (the two exclude each
 * other): the mode is offered and chosen, and a shot (a burst of eight JPEGs and the camera's
 * contrast table) is saved as one refocus file with its media row, and nothing else.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class RefocusModeTest {
    /**
     * The seven bytes every finished refocus file ends with; endsWithRefocus matches them against
     * the file's tail.
     */
    private static final byte[] REFOCUS = "Refocus".getBytes(StandardCharsets.UTF_8);

    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void offeredOnAnAllFocusCameraAndChosen() throws Exception {
        // The back camera reports its big-aperture key as 0. Without a wide aperture the mode list
        // can offer refocus.
        ExtraModeSteps.phoneReports(CameraHardware.BACK, CameraCharacteristicsEx.HUAWEI_BIG_APERTURE_SUPPORTED, (byte) 0);
        host.startMainScreen();
        // The mode's label key is used as the app spells it.
        host.switchMode("GridList_Shotmode_list_Refoucs");
        assertEquals("com.huawei.camera2.mode.RefocusMode", host.currentMode().modeName);
        assertTrue(host.isShown("shutter_button"));
    }

    @Test
    public void captureSavesTheRefocusFileWithItsMediaRow() throws Exception {
        ExtraModeSteps.phoneReports(CameraHardware.BACK, CameraCharacteristicsEx.HUAWEI_BIG_APERTURE_SUPPORTED, (byte) 0);
        host.startMainScreen();
        host.switchMode("GridList_Shotmode_list_Refoucs");
        host.tap("shutter_button");
        // Polls because the app writes the file and inserts its row asynchronously. A row whose
        // file is still short or has no tag yet is skipped.
        host.waitUntil("the saved refocus file", ExtraModeSteps.TIMEOUT_MS, () -> refocusRow() != null);
        ContentValues row = refocusRow();
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(new File(StorageUtil.getCameraInternalStoragePath(host.activity())), file.getParentFile());
        // The shot leaves the refocus file and its row only, the row with the picture's size.
        assertEquals(1, host.mediaRows().size());
        // The storage folder holds this one file only, so no separate burst JPEG or table file was
        // left beside it.
        assertArrayEquals(new String[] {file.getName()}, file.getParentFile().list());
        assertTrue(row.getAsInteger(MediaStore.MediaColumns.WIDTH) > 0);
        assertTrue(row.getAsInteger(MediaStore.MediaColumns.HEIGHT) > 0);
        // The file: the eight JPEGs, the contrast table, the eight JPEG lengths, '\n' '\n' 8, the
        // focus point (two ints) and "Refocus".
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Wraps the 32 bytes of JPEG lengths, found by counting back from the end past the 7-byte
        // tag, the 8-byte focus point and the 3 bytes '\n' '\n' 8. With a 1000-byte file that is
        // bytes 950 to 981.
        ByteBuffer trailer = ByteBuffer.wrap(bytes, bytes.length - REFOCUS.length - 8 - 3 - 32, 32);
        int offset = 0;
        for (int i = 0; i < 8; i++) {
            // Each JPEG must start with the JPEG start-of-image marker at the offset the lengths
            // lead to.
            assertEquals((byte) 0xff, bytes[offset]);
            assertEquals((byte) 0xd8, bytes[offset + 1]);
            // ByteBuffer reads big-endian by default, so each length is read as a big-endian int.
            // Adding it moves offset to the start of the next JPEG.
            offset += trailer.getInt();
        }
        // After the eight lengths, offset points just past the last JPEG, where the contrast table
        // begins with these four bytes.
        assertArrayEquals("%%%%".getBytes(StandardCharsets.US_ASCII), Arrays.copyOfRange(bytes, offset, offset + 4));
    }

    /** The media row whose file is a whole refocus file (its size told, its trailer written), or null. */
    private ContentValues refocusRow() {
        for (ContentValues row : host.mediaRows()) {
            File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            Long size = row.getAsLong(MediaStore.MediaColumns.SIZE);
            // A null size means the row carries no size yet. A length that differs means the file
            // is still being written, so either way the row is not returned.
            if (size != null && file.length() == size && endsWithRefocus(file)) {
                return row;
            }
        }
        return null;
    }

    private static boolean endsWithRefocus(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // A file of seven bytes or fewer cannot hold a picture before the tag, so it does not
            // count.
            return bytes.length > REFOCUS.length
                    && Arrays.equals(REFOCUS, Arrays.copyOfRange(bytes, bytes.length - REFOCUS.length, bytes.length));
        } catch (java.io.IOException e) {
            // A file that cannot be read counts as unfinished, so waitUntil keeps polling instead
            // of failing.
            return false;
        }
    }
}
