/*
 * Stand-in for the DNG writer behind android.hardware.camera2.DngCreator (native code in Android,
 * absent under Robolectric, where writeByteBuffer writes nothing): it writes the RAW sensor
 * pixels (16 bits each, Bayer RGGB) as a DNG, a TIFF file with the image's size, its EXIF
 * orientation and the DNG tags that describe a colour filter array, as the phone's writer does.
 */
package com.huawei.camera.host;

import android.hardware.camera2.DngCreator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

@Implements(value = DngCreator.class)
public class ShadowHardwareDngCreator {
    // TIFF field types.
    private static final short BYTE = 1;
    private static final short ASCII = 2;
    private static final short SHORT = 3;
    private static final short LONG = 4;
    private static final byte[] UNIQUE_CAMERA_MODEL = "Camera\0".getBytes(StandardCharsets.US_ASCII);

    // The EXIF orientation (1 is upright), which TIFF and DNG share.
    private int orientation = 1;

    @Implementation
    protected void nativeSetOrientation(int exifOrientation) {
        orientation = exifOrientation;
    }

    /** Writes the pixels of rawBuffer, from offset on, rowStride bytes a row, as a DNG. */
    @Implementation
    protected void nativeWriteImage(OutputStream out, int width, int height, ByteBuffer rawBuffer, int rowStride,
            int pixStride, long offset, boolean isDirect) throws IOException {
        // Android's DngCreator also writes calibration tags from the capture's metadata, such as
        // black and white levels and colour matrices; this file carries only these sixteen
        // entries.
        int entries = 16;
        int ifdSize = 2 + entries * 12 + 4;
        int modelOffset = 8 + ifdSize;
        int dataOffset = modelOffset + UNIQUE_CAMERA_MODEL.length;
        int dataSize = width * height * 2;
        ByteBuffer file = ByteBuffer.allocate(dataOffset + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        file.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
        file.putShort((short) entries);
        entry(file, 254, LONG, 1, 0);                       // NewSubfileType: the main image
        entry(file, 256, LONG, 1, width);                   // ImageWidth
        entry(file, 257, LONG, 1, height);                  // ImageLength
        entry(file, 258, SHORT, 1, 16);                     // BitsPerSample
        entry(file, 259, SHORT, 1, 1);                      // Compression: none
        entry(file, 262, SHORT, 1, 32803);                  // PhotometricInterpretation: CFA
        entry(file, 273, LONG, 1, dataOffset);              // StripOffsets
        entry(file, 274, SHORT, 1, orientation);            // Orientation
        entry(file, 277, SHORT, 1, 1);                      // SamplesPerPixel
        entry(file, 278, LONG, 1, height);                  // RowsPerStrip
        entry(file, 279, LONG, 1, dataSize);                // StripByteCounts
        entry(file, 284, SHORT, 1, 1);                      // PlanarConfiguration: chunky
        // The 2 x 2 RGGB pattern is fixed here, whereas Android's DngCreator takes the pattern
        // from the sensor's colour filter arrangement.
        entry(file, 33421, SHORT, 2, 2 | (2 << 16));        // CFARepeatPatternDim: 2x2
        entry(file, 33422, BYTE, 4, 0x02010100);            // CFAPattern: R G G B
        entry(file, 50706, BYTE, 4, 0x00000401);            // DNGVersion 1.4.0.0
        entry(file, 50708, ASCII, UNIQUE_CAMERA_MODEL.length, modelOffset); // UniqueCameraModel
        file.putInt(0);
        file.put(UNIQUE_CAMERA_MODEL);
        ByteBuffer pixels = rawBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                file.putShort(pixels.getShort((int) offset + y * rowStride + x * pixStride));
            }
        }
        out.write(file.array());
    }

    private static void entry(ByteBuffer file, int tag, short type, int count, int value) {
        file.putShort((short) tag).putShort(type).putInt(count).putInt(value);
    }
}
