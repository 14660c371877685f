/*
 * Attaches a recorded voice clip to a saved JPEG. The clip's bytes are appended to the end of the
 * image file, followed by a fixed-width text tag holding the clip length. The media store row for
 * that image is then updated with its new size, its modification time and the clip length. Once
 * the copy starts, the voice file is deleted whether or not it worked.
 */
package com.huawei.camera2.mode.voicephoto.record;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;

import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class VoicePhotoUtil {
    private static final String TAG = ("osgi NCAM_" + VoicePhotoUtil.class.getSimpleName());

    /* Appends the voice file and a length tag to the jpeg, then deletes the voice file. */
    public static void copyVoice(Context context, String jpegFilePath, String voiceFilePath) {
        // An empty JPEG path returns before the try block, so in that case the voice file is left
        // in place.
        if (StringUtil.isEmptyString(jpegFilePath)) {
            Log.e(TAG, "cannot copy voice file because of the jpeg path is null");
            return;
        }
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        File soundFile = new File(voiceFilePath);
        try {
            inputStream = new BufferedInputStream(new FileInputStream(voiceFilePath));
            // The second argument opens the JPEG in append mode, so the image data stays intact
            // and the voice bytes follow it; the loop copies in 1 MiB chunks until read returns
            // -1.
            outputStream = new BufferedOutputStream(new FileOutputStream(jpegFilePath, true));
            byte[] buffer = new byte[1048576];
            while (true) {
                int readLength = inputStream.read(buffer);
                if (readLength == -1) {
                    break;
                }
                outputStream.write(buffer, 0, readLength);
            }
            long soundLength = soundFile.length();
            // ISO-8859-1 encodes each tag character as one byte, so a 20-character tag adds
            // exactly 20 bytes after the clip.
            outputStream.write(getHWVoiceTAG(soundLength).getBytes("ISO-8859-1"));
            outputStream.flush();
            updateVoiceImage(context, jpegFilePath, soundLength);
        } catch (IOException e) {
            Log.w(TAG, "Failed to copyVoice", e);
        } catch (Exception e) {
            Log.w(TAG, "Fail copyVoice", e);
        } finally {
            FileUtil.closeSilently(inputStream);
            FileUtil.closeSilently(outputStream);
            if (!soundFile.delete()) {
                Log.w(TAG, "Fail delete soundFile");
            }
        }
    }

    /**
     * Pads "HWVOICE_" plus the decimal length with spaces to 20 characters; for 12345 the
     * 13-character text gets 7 spaces. A length of 13 or more digits makes number negative, so no
     * padding is added and the tag is longer than 20.
     */
    private static String getHWVoiceTAG(long soundLength) {
        String curSizeTag = "HWVOICE_" + Long.toString(soundLength);
        StringBuffer stringBuffer = new StringBuffer(20);
        stringBuffer.append(curSizeTag);
        int number = 20 - stringBuffer.length();
        for (int i = 0; i < number; i++) {
            stringBuffer.append(' ');
        }
        return stringBuffer.toString();
    }

    public static void updateUri(ContentResolver cr, Uri uri, ContentValues values, String where, String[] selectionArgs) {
        cr.update(uri, values, where, selectionArgs);
    }

    private static void updateVoiceImage(Context context, String jpegFilePath, long voiceOffset) {
        File jpegFile = new File(jpegFilePath);
        ContentValues values = new ContentValues();
        values.put("_size", Long.valueOf(jpegFile.length()));
        // The media store keeps this column in seconds, hence the millisecond time divided by
        // 1000.
        values.put("date_modified", Long.valueOf(jpegFile.lastModified() / 1000));
        values.put("hw_voice_offset", Long.valueOf(voiceOffset));
        updateUri(context.getContentResolver(), Media.EXTERNAL_CONTENT_URI, values, "_data = ?", new String[]{jpegFilePath});
    }
}
