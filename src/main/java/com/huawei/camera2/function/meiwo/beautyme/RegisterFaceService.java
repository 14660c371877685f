/*
 * Registers one face pose from a single preview frame. registerFace stores the callback and pose
 * index, then asks the context for a preview frame. onPreviewFrame turns that frame upright, hands
 * it to the IMeiwo engine, saves the first pose's frame on success and reports the result. resume
 * creates the engine sized to the upright frame and pause destroys it, so resume has to come
 * before registerFace.
 */
package com.huawei.camera2.function.meiwo.beautyme;

import android.graphics.ImageFormat;
import android.util.Size;

import com.huawei.camera.model.capture.beautyme.BeautyMeImpl;
import com.huawei.camera.model.capture.beautyme.IMeiwo;
import com.huawei.camera2.function.meiwo.IMeiwoCaptureCallback;
import com.huawei.camera2.function.meiwo.IMeiwoContext;
import com.huawei.camera2.function.meiwo.MeiwoUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.RotationUtil;

import java.io.File;

public class RegisterFaceService {

    /**
     * Pose index of the pending request, read later by onPreviewFrame.
     */
    private int mFaceIndex;
    private IMeiwoContext mMeiwoContext;
    private RegisterFaceCallback mRegisterFaceCallback;
    private IMeiwo mBeautyMe = BeautyMeImpl.instance();
    private IMeiwoCaptureCallback mPreviewCallback = new IMeiwoCaptureCallback() {
        @Override
        public void onPreviewFrame(byte[] data) {
            // Frames that arrive before any registerFace call has stored a callback are ignored.
            if (mRegisterFaceCallback == null) {
                return;
            }
            
            Size previewSize = mMeiwoContext.getPreviewSize();
            int orientation = mMeiwoContext.getOrientation();
            int yuvWidth = previewSize.getWidth();
            int yuvHeight = previewSize.getHeight();
            byte[] pYuv = null;

            if (mMeiwoContext.isFrontCamera()) {
                // Front-camera frames rotate the opposite way: orientation 90 gives 270, and 0
                // gives 360.
                pYuv = RotationUtil.rotateYuv(data, yuvWidth, yuvHeight, 360 - orientation);
            } else {
                pYuv = RotationUtil.rotateYuv(data, yuvWidth, yuvHeight, orientation);
            }
            
            // A quarter turn swaps the sides; for example, a 1920x1080 preview at 90 is registered
            // as 1080x1920.
            if (orientation == 90 || orientation == 270) {
                int temp = yuvWidth;
                yuvWidth = yuvHeight;
                yuvHeight = temp;
            }
            boolean isRegisterSuccess = mBeautyMe.registerFace(1, mFaceIndex, pYuv, yuvWidth, yuvHeight);
            // Only the first pose's frame is written to disk, as NV21 with its upright size.
            if (isRegisterSuccess && mFaceIndex == 0) {
                saveYuv(1, mFaceIndex, pYuv, ImageFormat.NV21, yuvWidth, yuvHeight);
            }
            
            mRegisterFaceCallback.onRegisterFace(isRegisterSuccess);
        }
    };

    public interface RegisterFaceCallback {
        void onRegisterFace(boolean z);
    }

    public RegisterFaceService(IMeiwoContext meiwoContext) {
        this.mMeiwoContext = meiwoContext;
    }

    /**
     * Joins the five values with underscores. For example, task 1, index 0, NV21 (17), 1080 by
     * 1920 gives "1_0_17_1080_1920".
     */
    private String genFileName(int taskId, int index, int format, int width, int height) {
        StringBuffer fileName = new StringBuffer();
        fileName.append(taskId).append("_");
        fileName.append(index).append("_");
        fileName.append(format).append("_");
        fileName.append(width).append("_");
        fileName.append(height);
        return fileName.toString();
    }

    private void saveYuv(int taskId, int index, byte[] yuv, int format, int width, int height) {
        String filename = genFileName(taskId, index, format, width, height);
        String folder = MeiwoUtil.getFaceYuvDirectory(this.mMeiwoContext.getContext()) + File.separator;
        // The folder is passed to FileUtil.deleteDir before the new file is written into it.
        FileUtil.deleteDir(new File(folder));
        FileUtil.writeFile(yuv, folder + filename);
    }

    public void pause() {
        BeautyMeImpl.instance().destoryMeiwO();
    }

    public void registerFace(int index, RegisterFaceCallback callback) {
        if (callback == null) {
            return;
        }
        if (this.mFaceIndex < 0) { 
            return;
        }
        this.mRegisterFaceCallback = callback;
        this.mFaceIndex = index;
        // The result is reported later from mPreviewCallback, not from this call.
        this.mMeiwoContext.capturePreview(this.mPreviewCallback);
    }

    public void resume() {
        Size previewSize = this.mMeiwoContext.getPreviewSize();
        int orientation = this.mMeiwoContext.getOrientation();
        int yuvWidth = previewSize.getWidth();
        int yuvHeight = previewSize.getHeight();
        // This is the same swap as in onPreviewFrame, so the engine is created with the size of
        // the rotated frames it will receive.
        if (orientation == 90 || orientation == 270) {
            int temp = yuvWidth;
            yuvWidth = yuvHeight;
            yuvHeight = temp;
        }
        BeautyMeImpl.instance().createMeiwo(yuvWidth, yuvHeight);
    }
}
