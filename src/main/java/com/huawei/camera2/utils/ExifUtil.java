/*
 * Parses JPEG byte arrays to read EXIF data from the APP1 segment by hand, and copies EXIF between
 * JPEGs through ExifInterface. getOrientation and getJpegExifForPost both walk the JPEG markers to
 * find the Exif header, detect the TIFF byte order, and read IFD entries through readValue, which
 * decodes big- or little-endian integers of nbytes bytes. getJpegExifForPost hands the first
 * directory to processExifIFD, which recurses into linked sub-IFDs and writes what it finds into a
 * caller-supplied int array. The static hasJfif flag is reset and set by getJpegExifForPost and
 * read by processExifIFD during that call.
 */
package com.huawei.camera2.utils;

import android.util.Log;

import com.huawei.camera2.utils.exif.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ExifUtil {
    /**
     * Byte size of one component for each TIFF format code, indexed by the code itself (1 to 12)
     * with index 0 unused; a tag's data size is its component count times this entry.
     */
    private static final int[] bytesPerFormat = new int[]{0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};
    /**
     * Records whether an APP0 segment came before the Exif segment in the JPEG most recently
     * scanned by getJpegExifForPost; processExifIFD uses it to choose how to read the image
     * description.
     */
    private static boolean hasJfif = false;

    /**
     * Returns the rotation in degrees (0, 90, 180 or 270) from the orientation tag of the first
     * IFD, or 0 for null input, malformed structure, a missing tag or an unsupported value.
     */
    public static int getOrientation(byte[] jpegData) {
        if (jpegData == null) {
            return 0;
        }
        int length = 0;
        boolean done = false;
        int offset = 0;
        // Walk the JPEG markers until the APP1 "Exif" segment is found
        while (offset < jpegData.length - 3 && !done) {
            int offset2 = offset + 1;
            // A byte other than 0xFF where a marker should start ends the scan with length still
            // 0.
            if ((jpegData[offset] & 255) != 255) {
                offset = offset2;
                break;
            }
            int marker = jpegData[offset2] & 255;
            // 0xFF followed by another 0xFF is padding, so the scan advances one byte and retries.
            if (marker != 255) {
                offset = offset2 + 1;
                // Start-of-image and TEM markers carry no length field, while end-of-image or
                // start-of-scan means no Exif segment comes before the image data.
                if (marker == 216 || marker == 1) {
                    continue;
                } else if (marker == 217 || marker == 218) {
                    break;
                } else {
                    // The length is big endian and counts its own two bytes, so offset +
                    // segmentLength is the next marker; a length of 16 at offset 4 puts the next
                    // marker at 20.
                    int segmentLength = readValue(jpegData, false, offset, 2);
                    if (segmentLength < 2 || offset + segmentLength > jpegData.length) {
                        Log.e("CameraExif", "Invalid length");
                        return 0;
                    } else if (marker == 225 && segmentLength >= 8 && readValue(jpegData, false, offset + 2, 4) == 1165519206 && readValue(jpegData, false, offset + 6, 2) == 0) {
                        // "Exif\0\0" header: skip it, offset now points at the TIFF header
                        length = segmentLength - 8;
                        // The two length bytes plus the six-byte header make 8, so a segment
                        // length of 1000 leaves 992 bytes of TIFF data starting at the new offset.
                        offset += 8;
                        done = true;
                    } else {
                        offset += segmentLength;
                    }
                }
            } else {
                offset = offset2;
            }
        }
        // Eight bytes or fewer cannot hold the TIFF header, so the method falls through to the
        // not-found log.
        if (length > 8) {
            boolean littleEndian;
            int tag = readValue(jpegData, false, offset, 4);
            // "II*\0" is Intel (little endian), "MM\0*" is Motorola (big endian)
            if (tag == 1229531648) {
                littleEndian = true;
            } else if (tag == 1296891946) {
                littleEndian = false;
            } else {
                Log.e("CameraExif", "Invalid byte order");
                return 0;
            }
            // The IFD offset is relative to the TIFF header; adding 2 skips the entry count so
            // offset lands on the first entry. With the usual offset 8, ifdOffset is 10 and the
            // count is read at offset - 2. A four-byte value with the top bit set reads as
            // negative and fails the check.
            int ifdOffset = readValue(jpegData, littleEndian, offset + 4, 4) + 2;
            if (ifdOffset < 10 || ifdOffset > length) {
                Log.e("CameraExif", "Invalid offset");
                return 0;
            }
            offset += ifdOffset;
            length -= ifdOffset;
            int count = readValue(jpegData, littleEndian, offset - 2, 2);
            // Each IFD entry is 12 bytes (tag, format, component count, value field); requiring
            // length >= 12 keeps every read inside the segment.
            while (count > 0 && length >= 12) {
                // Tag 274 is the EXIF orientation; its SHORT value sits at the start of the value
                // field, 8 bytes into the entry.
                if (readValue(jpegData, littleEndian, offset, 2) == 274) {
                    switch (readValue(jpegData, littleEndian, offset + 8, 2)) {
                        case 1:
                            return 0;
                        case 3:
                            return 180;
                        case 6:
                            return 90;
                        case 8:
                            return 270;
                        default:
                            Log.i("CameraExif", "Unsupported orientation");
                            return 0;
                    }
                }
                offset += 12;
                length -= 12;
                count--;
            }
        }
        Log.i("CameraExif", "Orientation not found");
        return 0;
    }

    /**
     * Builds an int from nbytes bytes, most significant byte first. For little endian it starts at
     * the last byte and walks backwards, so bytes 0x12 0x34 give 0x1234 big endian and 0x3412
     * little endian. Reading past the array throws ArrayIndexOutOfBoundsException.
     */
    private static int readValue(byte[] data, boolean littleEndian, int offset, int nbytes) {
        int delta;
        if (littleEndian) {
            offset += nbytes - 1;
            delta = -1;
        } else {
            delta = 1;
        }
        int ret = 0;
        while (true) {
            int nbytes2 = nbytes - 1;
            if (nbytes <= 0) {
                return ret;
            }
            ret = (ret << 8) | (data[offset] & 255);
            offset += delta;
            nbytes = nbytes2;
        }
    }

    /**
     * Starts a directory walk with an empty set of visited offsets.
     */
    private static boolean processExifIFD(byte[] exifData, boolean littleEndian, int ifdStart, int tiffHeader, int[] ints) {
        return processExifIFD(exifData, littleEndian, ifdStart, tiffHeader, ints, new HashSet<Integer>());
    }

    /**
     * Reads one IFD at ifdStart and updates ints: ints[0] and ints[1] from tags 40962 and 40963,
     * bits of ints[2] from the description tags, so ints needs at least three elements. tiffHeader
     * is the absolute position that in-file pointers are relative to. Returns false on a bad
     * offset, size or format code.
     */
    private static boolean processExifIFD(byte[] exifData, boolean littleEndian, int ifdStart, int tiffHeader, int[] ints, Set<Integer> visitedIfds) {
        // add returns false for an offset already seen, which stops directories that link back to
        // each other from recursing forever.
        if (ifdStart < 0 || ifdStart > exifData.length - 2 || !visitedIfds.add(ifdStart)) {
            Log.v("CameraExif", "Illegal directory offset");
            return false;
        }
        int dirEntries = readValue(exifData, littleEndian, ifdStart, 2);
        int entry = ifdStart + 2;
        // Rejects a directory whose entries would run past the end of the array.
        if (entry + (dirEntries * 12) > exifData.length) {
            Log.v("CameraExif", "Illegally sized directory");
            return false;
        }
        for (int i = 0; i < dirEntries; i++) {
            int tagNumber = readValue(exifData, littleEndian, entry, 2);
            int format = readValue(exifData, littleEndian, entry + 2, 2);
            int components = readValue(exifData, littleEndian, entry + 4, 4);
            if (format - 1 >= 12) {
                Log.v("CameraExif", "Illegal format code in EXIF dir");
                return false;
            }
            // Total data size for the tag, for example 2 SHORT components give 4 bytes.
            int byteCount = components * bytesPerFormat[format];
            // offset points at the 4-byte value field, which holds the data itself or a
            // TIFF-relative pointer to it.
            int offset = entry + 8;
            switch (tagNumber) {
                case 270: {
                    // Image description: compared by its leading bytes
                    int imageDescription = readValue(exifData, littleEndian, offset, 3);
                    // Without an APP0 segment and with at least 32 bytes of description, the value
                    // field is followed as a pointer and four bytes are read at the string's
                    // start.
                    if (!hasJfif && byteCount >= 32) {
                        int descriptionStart = tiffHeader + readValue(exifData, littleEndian, offset, 4);
                        if (descriptionStart < tiffHeader || descriptionStart > exifData.length - 4) {
                            Log.v("CameraExif", "Illegal image description offset");
                            return false;
                        }
                        imageDescription = readValue(exifData, littleEndian, descriptionStart, 4);
                    }
                    // Recognized leading codes each set one bit of ints[2] (4, 2 or 1); any other
                    // value clears every bit, including ones set by earlier tags.
                    switch (imageDescription) {
                        case 6714228:
                            ints[2] = ints[2] | 4;
                            Log.i("CameraExif", "fast capture jpeg picture with image description tag");
                            break;
                        case 6841458:
                        case 7496808:
                            ints[2] = ints[2] | 2;
                            Log.i("CameraExif", "hdr jpeg picture with image description tag");
                            break;
                        case 6910064:
                            ints[2] = ints[2] | 1;
                            Log.i("CameraExif", "post jpeg picture with image description tag");
                            break;
                        default:
                            ints[2] = 0;
                            Log.i("CameraExif", "normal jpeg picture with image description tag");
                            break;
                    }
                    break;
                }
                case 40962:
                    // Stored only when the data fits before the end of the array.
                    if (byteCount <= exifData.length - offset) {
                        ints[0] = readValue(exifData, littleEndian, offset, byteCount);
                    }
                    break;
                case 40963:
                    if (byteCount <= exifData.length - offset) {
                        ints[1] = readValue(exifData, littleEndian, offset, byteCount);
                    }
                    break;
                case 41995:
                    switch (readValue(exifData, littleEndian, offset, 3)) {
                        case 6910064:
                            ints[2] = ints[2] | 1;
                            Log.i("CameraExif", "post jpeg with device setting description tag");
                            break;
                        default:
                            ints[2] = 0;
                            Log.i("CameraExif", "normal jpeg with device setting description tag");
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Exif and interoperability sub-IFDs
            if (tagNumber == 34665 || tagNumber == 40965) {
                // The pointer is TIFF-relative; the sub-directory shares the visited set, and its
                // result does not stop this loop.
                int subIfdStart = tiffHeader + readValue(exifData, littleEndian, offset, 4);
                if (subIfdStart < tiffHeader || subIfdStart > exifData.length - 2) {
                    Log.v("CameraExif", "Illegal subdirectory link");
                    return false;
                }
                // Advances to the next 12-byte entry.
                entry = offset + 4;
                processExifIFD(exifData, littleEndian, subIfdStart, tiffHeader, ints, visitedIfds);
            } else {
                entry = offset + 4;
            }
        }
        return true;
    }

    /**
     * Scans jpegData like getOrientation but passes the first IFD to processExifIFD; every path
     * returns 0, so results reach the caller only through ints.
     */
    public static int getJpegExifForPost(byte[] jpegData, int[] ints) {
        if (jpegData == null) {
            return 0;
        }
        int length = 0;
        boolean done = false;
        // Reset per call so an earlier image's APP0 segment does not affect this scan.
        hasJfif = false;
        int offset = 0;
        while (offset < jpegData.length - 3 && !done) {
            int offset2 = offset + 1;
            if ((jpegData[offset] & 255) != 255) {
                offset = offset2;
                break;
            }
            int marker = jpegData[offset2] & 255;
            if (marker != 255) {
                offset = offset2 + 1;
                if (marker == 216 || marker == 1) {
                    continue;
                } else if (marker == 217 || marker == 218) {
                    break;
                } else {
                    // APP0 marker; seen before the Exif segment, it sets hasJfif for
                    // processExifIFD.
                    if (marker == 224) {
                        hasJfif = true;
                    }
                    int segmentLength = readValue(jpegData, false, offset, 2);
                    if (segmentLength < 2 || offset + segmentLength > jpegData.length) {
                        Log.e("CameraExif", "Invalid length");
                        return 0;
                    } else if (marker == 225 && segmentLength >= 8 && readValue(jpegData, false, offset + 2, 4) == 1165519206 && readValue(jpegData, false, offset + 6, 2) == 0) {
                        length = segmentLength - 8;
                        offset += 8;
                        done = true;
                    } else {
                        offset += segmentLength;
                    }
                }
            } else {
                offset = offset2;
            }
        }
        if (length > 8) {
            boolean littleEndian;
            int tag = readValue(jpegData, false, offset, 4);
            if (tag == 1229531648) {
                littleEndian = true;
            } else if (tag == 1296891946) {
                littleEndian = false;
            } else {
                Log.e("CameraExif", "Invalid byte order");
                return 0;
            }
            int offset3 = readValue(jpegData, littleEndian, offset + 4, 4);
            // Used without adding 2 here; a value below 8 would point inside the TIFF header.
            // Passing offset as tiffHeader makes nested pointers resolve against the TIFF header.
            if (offset3 < 8 || offset3 > length) {
                Log.e("CameraExif", "Invalid offset");
                return 0;
            } else if (!processExifIFD(jpegData, littleEndian, offset + offset3, offset, ints)) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Reads the EXIF of fromExifJpegData and writes it together with toJpegData through
     * ExifInterface, returning the new bytes; on an IOException it logs and returns toJpegData as
     * given.
     */
    public static byte[] copyJpegExif(byte[] fromExifJpegData, byte[] toJpegData) {
        ByteArrayOutputStream baos = null;
        try {
            ExifInterface fromExifInterface = new ExifInterface();
            fromExifInterface.readExif(fromExifJpegData);
            baos = new ByteArrayOutputStream();
            fromExifInterface.writeExif(toJpegData, baos);
            return baos.toByteArray();
        } catch (IOException e) {
            Log.w("CameraExif", "DRTrim get jpeg exif wrong : " + e.getMessage());
            return toJpegData;
        } finally {
            // The stream is closed on both the success and failure paths; a close failure is only
            // logged.
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e2) {
                    Log.w("CameraExif", "DRTrim close stream wrong : " + e2.getMessage());
                }
            }
        }
    }
}
