/*
 * Writes panorama debug output to public storage: a settings text file, still-frame JPEG dumps and
 * the last preview bitmap. All state is static. setShootDateForDebug fixes the timestamp that
 * names the session folder, createDebugInfoDir then makes its preview_image and still_image
 * subfolders, and the save methods write into them. The savers and createDebugInfoDir return at
 * once unless mSaveDebugInfo is true, while outputData writes unconditionally. I/O errors are
 * logged rather than thrown.
 */
package com.huawei.camera2.mode.panorama.algo.back;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Build;
import android.text.format.DateFormat;

import com.huawei.camera2.utils.Log;
import com.morpho.core.MorphoPanoramaGP;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class MorphoAlgoDebugInfo {

    private static final String TAG = "osgi NCAM_" + MorphoAlgoDebugInfo.class.getSimpleName();
    /**
     * Master switch checked by createDebugInfoDir and each saver. While it is false, no folders or
     * files are created.
     */
    private static boolean mSaveDebugInfo = false;
    /**
     * Set by setShootDateForDebug before folders are made or written, so all files of one session
     * share one folder.
     */
    private static String mShootingDate;
    private static String DEBUG_PATH = "/storage/emulated/0/DCIM/Camera";

    public static void createDebugInfoDir() {
        if (!mSaveDebugInfo) {
            return;
        }

        // mkdirs also creates the missing morpho_debug_info and timestamp parents. A failure is
        // only logged, so later writes into this folder fail and are logged in turn.
        String previewImageDir = String.format("%s/%s", getDebugInfoDir(), "preview_image");
        File previewImageDirFile = new File(previewImageDir);
        if (!previewImageDirFile.exists()) {
            if (!previewImageDirFile.mkdirs()) {
                Log.e(TAG, "mkdirs failure: " + previewImageDir);
            }
        }

        String stillImageDir = String.format("%s/%s", getDebugInfoDir(), "still_image");
        File stillImageDirFile = new File(stillImageDir);
        if (!stillImageDirFile.exists()) {
            if (!stillImageDirFile.mkdirs()) {
                Log.e(TAG, "mkdirs failure: " + stillImageDir);

            }
        }
    }

    private static String getDateString(long milliSeconds) {
        // kk gives the hour as 1 to 24, and dashes stand in for colons, so the result is usable as
        // a folder name.
        return DateFormat.format("yyyy-MM-dd_kk-mm-ss", milliSeconds).toString();
    }

    private static String getDebugInfoDir() {
        return DEBUG_PATH + "/morpho_debug_info/" + mShootingDate;
    }

    /**
     * Writes the buffer's remaining bytes, from position to limit, and advances the position. A
     * buffer freshly built by BackStillImageData starts at 0, so the whole image is written.
     * Passing the same buffer again without rewinding writes nothing.
     */
    public static void outputData(ByteBuffer buffer, String outFile) {
        File file = new File(outFile);
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(file).getChannel();
            outChannel.write(buffer);
        } catch (FileNotFoundException e1) {
            Log.e(TAG, "o_stream FileNotFoundException." + e1.getMessage());
        } catch (IOException e1) {
            Log.e(TAG, "o_stream IOException." + e1.getMessage());
        } finally {
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e2) {
                    Log.e(TAG, "outChanel close exception.");
                }
            }
        }
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings({"OBL_UNSATISFIED_OBLIGATION_EXCEPTION_EDGE",
            "OS_OPEN_STREAM_EXCEPTION_PATH"})
    public static void saveLastPreviewImage(Bitmap bmp) {
        if (!mSaveDebugInfo) {
            return;
        }
        // Unlike the other outputs, this goes straight into DEBUG_PATH, beside the session folder
        // rather than inside it.
        String path = DEBUG_PATH + "/" + mShootingDate + "_preview.jpg";
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(path));
            bmp.compress(CompressFormat.JPEG, 90, fos);
            fos.close();
        } catch (FileNotFoundException e1) {
            Log.e(TAG, "fos FileNotFoundException." + e1.getMessage());
        } catch (IOException e1) {
            Log.e(TAG, "fos IOException." + e1.getMessage());
        }
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("DM_DEFAULT_ENCODING")
    public static void savePanoramaSetting(MorphoPanoramaGP.InitParam param, int useThres, int motionless_thres) {
        if (!mSaveDebugInfo) {
            return;
        }

        String path = getDebugInfoDir() + "/settings.txt";
        FileWriter filewriter = null;
        BufferedWriter bw = null;
        try {
            // Opened in append mode, so each further call in a session adds another block of
            // settings to the same file.
            filewriter = new FileWriter(new File(path), true);
            bw = new BufferedWriter(filewriter);
            String msg = "";
            msg += String.format("build_model:%s%n", Build.MODEL);
            msg += String.format("aovd:%f%n", param.angle_of_view_degree);
            msg += String.format("use_thres:%d%n", useThres);
            msg += String.format("motionless_thres:%d%n", motionless_thres);
            msg += String.format("direction:%d%n", param.direction);
            msg += String.format("preview_shrink_ratio:%d%n", param.preview_shrink_ratio);
            msg += String.format("preview_img_width:%d%n", param.preview_img_width);
            msg += String.format("preview_img_height:%d%n", param.preview_img_height);
            msg += String.format("dst_img_width:%d%n", param.dst_img_width);
            msg += String.format("dst_img_height:%d%n", param.dst_img_height);
            msg += String.format("output_rotation:%d%n", param.output_rotation);
            msg += String.format("preview_width:%d%n", param.preview_width);
            msg += String.format("preview_height:%d%n", param.preview_height);
            msg += String.format("still_width:%d%n", param.still_width);
            msg += String.format("still_height:%d%n", param.still_height);
            bw.write(msg);
            bw.close();
            filewriter.close();
        } catch (IOException e) {
            // On a write error both writers are closed. If closing the buffered writer fails, the
            // method logs and returns without closing the file writer.
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e1) {
                    Log.e(TAG, "writer close exception.");
                    return;
                }
            }
            if (filewriter != null) {
                try {
                    filewriter.close();
                } catch (IOException e1) {
                    // reported by the log below
                }
            }
            Log.e(TAG, "writer close exception.");
        }
    }

    public static void saveStillImageDebugInfo(BackStillImageData stillImageData) {
        if (!mSaveDebugInfo) {
            return;
        }

        // Example: mId 3 and mPreviewCnt 120 give s_00003_00120.jpg in the still_image subfolder,
        // which createDebugInfoDir must already have made.
        String stillImageOutName = String.format("%s/%s/s_%05d_%05d.jpg", getDebugInfoDir(), "still_image",
                stillImageData.mId, stillImageData.mPreviewCnt);
        // Writes the JPEG copy held in mImage, so setStillImageData must have run on this frame.
        MorphoAlgoDebugInfo.outputData(stillImageData.mImage, stillImageOutName);
    }

    public static void setShootDateForDebug() {
        mShootingDate = MorphoAlgoDebugInfo.getDateString(System.currentTimeMillis());
    }
}
