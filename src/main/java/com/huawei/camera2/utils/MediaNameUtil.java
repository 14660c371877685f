/*
 * Builds file names for captured media from a capture timestamp in epoch milliseconds. It also
 * maps a video output format code to a MIME type and file extension. Photo names come from one
 * shared ImageFileNamer, created lazily under fileNamerLock. That lock also guards the shared
 * SimpleDateFormat and the same-second counters, which are not thread-safe. Video names are built
 * without shared state.
 */
package com.huawei.camera2.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MediaNameUtil {
    private static ImageFileNamer sImageFileNamer;
    private static byte[] fileNamerLock = new byte[0];

    /**
     * Keeps two independent counters, one for JPEG names and one for raw names. Raw captures in
     * the same second as a JPEG therefore do not bump the JPEG suffix.
     */
    private static class ImageFileNamer {
        private SimpleDateFormat mFormat;
        private long mLastDate;
        private long mLastDateRaw;
        private int mSameSecondCount;
        private int mSameSecondCountRaw;

        public ImageFileNamer(String format) {
            this.mFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        }

        /**
         * Appends "_n" for repeated timestamps within one second. For example, 5000 ms gives the
         * base name, then 5400 ms gives base_1 and 5900 ms gives base_2, while 6000 ms resets to
         * the base name. mLastDate changes only when the second changes. The time zone is
         * reapplied on every call so a changed default zone takes effect.
         */
        public String generateName(long dateTaken) {
            Date date = new Date(dateTaken);
            this.mFormat.setTimeZone(TimeZone.getDefault());
            String result = this.mFormat.format(date);
            if (dateTaken / 1000 != this.mLastDate / 1000) {
                this.mLastDate = dateTaken;
                this.mSameSecondCount = 0;
                return result;
            }
            this.mSameSecondCount++;
            return result + "_" + this.mSameSecondCount;
        }

        /**
         * Same numbering scheme as the JPEG variant but with its own fields; fileSuffix is not
         * used in the name.
         */
        public String generateName(long dateTaken, String fileSuffix) {
            Date date = new Date(dateTaken);
            this.mFormat.setTimeZone(TimeZone.getDefault());
            String result = this.mFormat.format(date);
            if (dateTaken / 1000 != this.mLastDateRaw / 1000) {
                this.mLastDateRaw = dateTaken;
                this.mSameSecondCountRaw = 0;
                return result;
            }
            this.mSameSecondCountRaw++;
            return result + "_" + this.mSameSecondCountRaw;
        }
    }

    /**
     * All photo-naming calls must go through this lock, because ImageFileNamer mutates its
     * counters and its formatter.
     */
    public static String createJpegName(long dateTaken) {
        String generateName;
        synchronized (fileNamerLock) {
            if (sImageFileNamer == null) {
                sImageFileNamer = new ImageFileNamer("'IMG'_yyyyMMdd_HHmmss");
            }
            generateName = sImageFileNamer.generateName(dateTaken);
        }
        return generateName;
    }

    public static String createRawImageName(long dateTaken, String fileSuffix) {
        String generateName;
        synchronized (fileNamerLock) {
            if (sImageFileNamer == null) {
                sImageFileNamer = new ImageFileNamer("'IMG'_yyyyMMdd_HHmmss");
            }
            generateName = sImageFileNamer.generateName(dateTaken, fileSuffix);
        }
        return generateName;
    }

    /**
     * Output format 1 adds the "SL_MO_" prefix; every other value gives the plain "VID_" timestamp
     * name with no same-second counter.
     */
    public static String createVideoName(long dateTaken, int nOutputFormat) {
        Date date = new Date(dateTaken);
        SimpleDateFormat dateFormat = new SimpleDateFormat("'VID'_yyyyMMdd_HHmmss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getDefault());
        String filename = dateFormat.format(date);
        if (1 == nOutputFormat) {
            return "SL_MO_" + filename;
        }
        return filename;
    }

    /**
     * Only format code 2 maps to MP4; every other code falls back to 3GPP.
     */
    public static String convertOutputFormatToMimeType(int outputFileFormat) {
        if (outputFileFormat == 2) {
            return "video/mp4";
        }
        return "video/3gpp";
    }

    /**
     * A configured profile format of "3gp" or "mp4" wins over the format code. Only when neither
     * matches does code 2 give ".mp4" and any other code give ".3gp".
     */
    public static String convertOutputFormatToFileExt(int outputFileFormat) {
        String profileFormat = CustomConfigurationUtil.getVideoFormat();
        if (profileFormat.equals("3gp")) {
            return ".3gp";
        }
        if (profileFormat.equals("mp4")) {
            return ".mp4";
        }
        if (outputFileFormat == 2) {
            return ".mp4";
        }
        return ".3gp";
    }

    /**
     * Matches the extension exactly and case-sensitively, so ".MP4" maps to video/3gpp.
     */
    public static String convertOutputFormatToMimeType(String fileExt) {
        if (fileExt.equals(".mp4")) {
            return "video/mp4";
        }
        return "video/3gpp";
    }
}
