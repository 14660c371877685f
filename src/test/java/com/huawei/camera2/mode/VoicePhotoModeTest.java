/*
 * Checks voice photo from mode choice to saved file. The shutter takes the picture and the mode
 * then records ten seconds of sound. The app appends the sound and a 20-byte tag to the picture
 * and records the sound's length in the row's hw_voice_offset. The test waits for that column,
 * then splits the file from its end: tag, then sound, then picture. Each part is checked, and the
 * temporary recording folder must be left empty.
 */
package com.huawei.camera2.mode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera2.mode.voicephoto.VoicePhotoMode;
import com.huawei.camera2.storageservice.StorageUtil;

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
import java.util.List;

/**
 * The voice photo mode chosen from the mode menu: its shutter takes a picture, then records the
 * sound for the mode's ten seconds, and the app saves the picture with the sound appended to it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class VoicePhotoModeTest {
    // The tag the app writes after the sound: "HWVOICE_" and the sound's length, 20 bytes.
    private static final int TAG_BYTES = 20;
    /**
     * The AMR file magic, which the appended sound starts with.
     */
    private static final byte[] AMR_HEADER = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);

    @Rule
    public final CameraAppRule host = new CameraAppRule();
    /**
     * Built on the same rule, so the steps drive the same app instance.
     */
    private final PhotoModeSteps steps = new PhotoModeSteps(host);

    @Test
    public void shutterTakesPictureAndSavesTheSoundRecordedAfterIt() throws Exception {
        host.startMainScreen();
        host.switchMode("capture_mode_voice_capture");
        assertEquals(VoicePhotoMode.class.getName(), steps.currentMode());
        // Its own controls: the mode indicator naming it and its tip button.
        steps.assertIndicator("mode_indicator", "capture_mode_voice_capture");
        assertTrue(host.isShown("btn_show_hint"));

        host.tap("shutter_button");
        // After the picture the recording screen counts down the mode's ten seconds.
        host.waitUntil("the recording screen", ExtraModeSteps.TIMEOUT_MS, () -> host.isShown("count_down_circle_parent"));
        // The countdown starts at the mode's ten seconds.
        assertEquals("00:10", ExtraModeSteps.text(host, "timeidicator"));
        // Twice the usual timeout, since the ten-second recording runs before the save. The
        // isEmpty check comes first so lastRow never reads an empty list.
        host.waitUntil("the picture saved with its sound", 2 * ExtraModeSteps.TIMEOUT_MS,
                () -> !host.mediaRows().isEmpty() && lastRow().getAsLong("hw_voice_offset") != null);

        ContentValues row = lastRow();
        File picture = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        steps.assertSaved(picture);
        byte[] bytes = Files.readAllBytes(picture.toPath());
        // The row's stated size covers the whole file, sound and tag included.
        assertEquals(bytes.length, (long) row.getAsLong(MediaStore.MediaColumns.SIZE));
        // The picture, then the AMR sound of ten seconds (a 20 ms frame a byte), then the tag.
        int sound = row.getAsInteger("hw_voice_offset");
        // 6 header bytes plus 10000 / 20 = 500 frames of one byte each gives 506.
        assertEquals(AMR_HEADER.length + 10000 / 20, sound);
        // For a file of 300,000 bytes that is 300000 - 20 - 506 = 299,474, where the picture ends.
        int soundStart = bytes.length - TAG_BYTES - sound;
        // The bytes before the sound must decode as an image on their own.
        assertNotNull(BitmapFactory.decodeByteArray(bytes, 0, soundStart));
        assertArrayEquals(AMR_HEADER, Arrays.copyOfRange(bytes, soundStart, soundStart + AMR_HEADER.length));
        // The tag is "HWVOICE_" and the length, padded with spaces to 20 characters, so
        // "HWVOICE_506" gets nine spaces. It is read as ISO-8859-1, one char per byte.
        assertEquals(String.format("%-20s", "HWVOICE_" + sound),
                new String(bytes, bytes.length - TAG_BYTES, TAG_BYTES, StandardCharsets.ISO_8859_1));
        // The recording's own file is gone and the recording screen with it.
        assertEquals(0, new File(StorageUtil.getInternalStoragePath(host.activity()), ".voicephoto").list().length);
        host.waitUntil("the recording screen gone", ExtraModeSteps.TIMEOUT_MS, () -> !host.isShown("count_down_circle_parent"));
    }

    private ContentValues lastRow() {
        List<ContentValues> rows = host.mediaRows();
        return rows.get(rows.size() - 1);
    }
}
