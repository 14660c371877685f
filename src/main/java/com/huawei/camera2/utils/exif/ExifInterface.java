/*
 * Reads one JPEG's EXIF through android.media.ExifInterface for tag queries and also keeps the raw
 * APP1 Exif segment bytes. writeExif puts that saved segment into another JPEG right after its
 * start marker, dropping that JPEG's own EXIF segments. It then rewrites only the tags changed
 * through setTagValue by way of a temporary file, and last unlinks the thumbnail if it was
 * removed. Call readExif first: before it, the tag getters return null and writeExif only strips
 * EXIF.
 */
package com.huawei.camera2.utils.exif;

import com.huawei.camera2.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The EXIF data of one JPEG: read it, change tags, and write it onto another JPEG (for example
 * the same picture after it has been drawn on and compressed again). Tags are read through
 * android.media.ExifInterface; writing carries the whole EXIF segment over unchanged, then applies
 * the changed tags.
 */
public class ExifInterface {
    public static final String TAG_ORIENTATION = android.media.ExifInterface.TAG_ORIENTATION;
    public static final String TAG_IMAGE_DESCRIPTION = android.media.ExifInterface.TAG_IMAGE_DESCRIPTION;

    private static final String TAG = "osgi NCAM_" + ExifInterface.class.getSimpleName();
    private static final int MARKER_PREFIX = 0xff;
    private static final int MARKER_SOI = 0xd8;
    private static final int MARKER_EOI = 0xd9;
    private static final int MARKER_SOS = 0xda;
    private static final int MARKER_APP1 = 0xe1;
    /**
     * TEM and the restart markers RST0 to RST7 stand alone without a length field, so nextSegment
     * steps over just their two bytes.
     */
    private static final int MARKER_TEM = 0x01;
    private static final int MARKER_RST0 = 0xd0;
    private static final int MARKER_RST7 = 0xd7;
    /**
     * Marks an APP1 segment as EXIF; the TIFF header follows right after these six bytes.
     */
    private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};
    private static final int IFD_ENTRY_LENGTH = 12;

    private android.media.ExifInterface exif;
    /**
     * The APP1 segment of the JPEG read, from its marker on, or null when it has none.
     */
    private byte[] exifSegment;
    /**
     * Insertion-ordered: tags are written in the order first set, setting one again replaces its
     * value in place, and a null value still counts as a change.
     */
    private final Map<String, String> changedTags = new LinkedHashMap<>();
    private boolean isThumbnailRemoved = false;

    public ExifInterface() {
    }

    public void readExif(byte[] jpeg) throws IOException {
        // If the platform parser throws, the assignments below never run and every field keeps the
        // previous read's state.
        this.exif = new android.media.ExifInterface(new ByteArrayInputStream(jpeg));
        int[] segment = findExifSegment(jpeg);
        this.exifSegment = segment == null ? null : copyOfRange(jpeg, segment[0], segment[1]);
        this.changedTags.clear();
        this.isThumbnailRemoved = false;
    }

    public void readExif(String path) throws IOException {
        readExif(readFile(new File(path)));
    }

    /**
     * The JPEG thumbnail stored in the EXIF data, or null when there is none.
     */
    public byte[] getThumbnail() {
        if (this.exif == null || this.isThumbnailRemoved) {
            return null;
        }
        return this.exif.getThumbnail();
    }

    public String getTagStringValue(String tag) {
        // Uses containsKey rather than a null check, so a tag set to null reads as null instead of
        // falling back to the original value.
        if (this.changedTags.containsKey(tag)) {
            return this.changedTags.get(tag);
        }
        return this.exif == null ? null : this.exif.getAttribute(tag);
    }

    /**
     * Latitude and longitude in degrees, or null when the picture has no GPS position.
     */
    public double[] getLatLongAsDoubles() {
        float[] latLong = new float[2];
        if (this.exif == null || !this.exif.getLatLong(latLong)) {
            return null;
        }
        return new double[] {latLong[0], latLong[1]};
    }

    /**
     * Changes a tag for the next writeExif; the value is written in its string form.
     */
    public void setTagValue(String tag, Object value) {
        // For example, an Integer 6 is stored as "6"; null stays null and reaches setAttribute as
        // null at write time.
        this.changedTags.put(tag, value == null ? null : String.valueOf(value));
    }

    /**
     * Leaves the thumbnail out of the next writeExif, e.g. when it no longer shows the picture.
     */
    public void removeCompressedThumbnail() {
        this.isThumbnailRemoved = true;
    }

    /**
     * Writes jpeg to out with the EXIF data read before in place of its own.
     */
    public void writeExif(byte[] jpeg, OutputStream out) throws IOException {
        // Throws IOException when jpeg does not start with SOI; the changed tags and thumbnail
        // removal apply on top of the saved segment, never on jpeg's old EXIF.
        byte[] result = replaceExifSegment(jpeg, this.exifSegment);
        if (!this.changedTags.isEmpty()) {
            // Without changes, the saved segment is written byte for byte and no temporary file is
            // made.
            result = applyChangedTags(result);
        }
        if (this.isThumbnailRemoved) {
            // Runs last, on the bytes about to be written, and edits them in place; without an
            // EXIF segment or a plausible first IFD, nothing changes.
            unlinkThumbnail(result);
        }
        out.write(result);
    }

    private byte[] applyChangedTags(byte[] jpeg) throws IOException {
        // The platform class is opened on a file path so that saveAttributes can rewrite it; the
        // file is deleted in every case, and a failed delete is only logged.
        File file = File.createTempFile("exif", ".jpg");
        try {
            FileOutputStream fileOut = new FileOutputStream(file);
            try {
                fileOut.write(jpeg);
            } finally {
                fileOut.close();
            }
            android.media.ExifInterface fileExif = new android.media.ExifInterface(file.getAbsolutePath());
            for (Map.Entry<String, String> entry : this.changedTags.entrySet()) {
                fileExif.setAttribute(entry.getKey(), entry.getValue());
            }
            fileExif.saveAttributes();
            return readFile(file);
        } finally {
            if (!file.delete()) {
                Log.w(TAG, "cannot delete " + file);
            }
        }
    }

    /**
     * Returns jpeg with its EXIF segments dropped and segment (if any) put right after SOI.
     */
    private static byte[] replaceExifSegment(byte[] jpeg, byte[] segment) throws IOException {
        if (jpeg.length < 2 || (jpeg[0] & 0xff) != MARKER_PREFIX || (jpeg[1] & 0xff) != MARKER_SOI) {
            throw new IOException("not a JPEG");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + (segment == null ? 0 : segment.length));
        out.write(jpeg, 0, 2);
        if (segment != null) {
            out.write(segment);
        }
        int offset = 2;
        while (true) {
            int[] next = nextSegment(jpeg, offset);
            if (next == null) {
                break;
            }
            // Every EXIF segment before the image data is dropped, so the result holds exactly the
            // saved segment or none.
            if (!isExifSegment(jpeg, next[0], next[1])) {
                out.write(jpeg, next[0], next[1] - next[0]);
            }
            offset = next[1];
        }
        out.write(jpeg, offset, jpeg.length - offset);
        return out.toByteArray();
    }

    /**
     * Points the first IFD's link to the thumbnail IFD at nothing, so readers find no thumbnail.
     */
    private static void unlinkThumbnail(byte[] jpeg) {
        int[] segment = findExifSegment(jpeg);
        if (segment == null) {
            return;
        }
        // Skips the marker, the length and the six header bytes: a segment at offset 2 has its
        // TIFF header at 2 + 4 + 6 = 12.
        int tiff = segment[0] + 4 + EXIF_HEADER.length;
        int end = segment[1];
        if (tiff + 8 > end) {
            return;
        }
        // The TIFF header starts with "II" for little-endian or "MM" for big-endian; anything but
        // "I" is read as big-endian.
        boolean littleEndian = jpeg[tiff] == 'I';
        int firstIfd = tiff + readInt(jpeg, tiff + 4, 4, littleEndian);
        if (firstIfd < tiff + 8 || firstIfd + 2 > end) {
            return;
        }
        // An IFD is a 2-byte entry count, then the entries, then a 4-byte offset of the next IFD;
        // with 10 entries the link is at firstIfd + 2 + 120.
        int link = firstIfd + 2 + readInt(jpeg, firstIfd, 2, littleEndian) * IFD_ENTRY_LENGTH;
        if (link + 4 > end) {
            return;
        }
        // A next-IFD offset of 0 means there is none, so the thumbnail IFD and its data stay in
        // the bytes but nothing leads to them.
        for (int i = 0; i < 4; i++) {
            jpeg[link + i] = 0;
        }
    }

    /**
     * Start and end of the first EXIF segment before the image data, or null.
     */
    private static int[] findExifSegment(byte[] jpeg) {
        if (jpeg == null || jpeg.length < 2 || (jpeg[1] & 0xff) != MARKER_SOI) {
            return null;
        }
        int offset = 2;
        int[] next;
        while ((next = nextSegment(jpeg, offset)) != null) {
            if (isExifSegment(jpeg, next[0], next[1])) {
                return next;
            }
            offset = next[1];
        }
        return null;
    }

    /**
     * Start and end of the marker segment at offset, or null at the image data (SOS), the end, or
     * anything that is no segment.
     */
    private static int[] nextSegment(byte[] jpeg, int offset) {
        int start = offset;
        // Steps over 0xff fill bytes before the marker code; the returned start stays at offset,
        // so the fill goes with its segment.
        while (start + 1 < jpeg.length && (jpeg[start] & 0xff) == MARKER_PREFIX
                && (jpeg[start + 1] & 0xff) == MARKER_PREFIX) {
            start++;
        }
        if (start + 4 > jpeg.length || (jpeg[start] & 0xff) != MARKER_PREFIX) {
            return null;
        }
        int marker = jpeg[start + 1] & 0xff;
        // SOS data has no length field and is left to the caller's tail copy; EOI ends the image.
        if (marker == MARKER_SOS || marker == MARKER_EOI) {
            return null;
        }
        if (marker == MARKER_TEM || (marker >= MARKER_RST0 && marker <= MARKER_RST7)) {
            return new int[] {offset, start + 2};
        }
        // The big-endian length counts its own two bytes but not the marker: a length of 16 at
        // start gives end = start + 18.
        int end = start + 2 + readInt(jpeg, start + 2, 2, false);
        if (end > jpeg.length) {
            return null;
        }
        return new int[] {offset, end};
    }

    private static boolean isExifSegment(byte[] jpeg, int start, int end) {
        int marker = start + 1;
        while (marker < end && (jpeg[marker] & 0xff) == MARKER_PREFIX) {
            marker++;
        }
        if ((jpeg[marker] & 0xff) != MARKER_APP1 || marker + 3 + EXIF_HEADER.length > end) {
            return false;
        }
        for (int i = 0; i < EXIF_HEADER.length; i++) {
            if (jpeg[marker + 3 + i] != EXIF_HEADER[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads length bytes as one number, from the last byte back when little-endian: 08 00 00 00
     * gives 8 little-endian and 134217728 big-endian, and four bytes with the top bit set come out
     * negative.
     */
    private static int readInt(byte[] data, int offset, int length, boolean littleEndian) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            int index = littleEndian ? offset + length - 1 - i : offset + i;
            value = (value << 8) | (data[index] & 0xff);
        }
        return value;
    }

    private static byte[] copyOfRange(byte[] data, int start, int end) {
        byte[] copy = new byte[end - start];
        System.arraycopy(data, start, copy, 0, copy.length);
        return copy;
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
