package com.huawei.camera2.mode.panorama.algo.front;

import com.huawei.camera2.utils.Log;

import java.nio.ByteBuffer;

import edu.umd.cs.findbugs.annotations.SuppressWarnings;

/**
 * FrontpanoramaAlgo is class define, used to implement front panorama algorithm
 *
 */
public class FrontpanoramaAlgo {
    private static final String TAG = "osgi NCAM_" + FrontpanoramaAlgo.class.getSimpleName();

    public long mNative;
    public FrontpanoramaAlgo() {
        // Non-zero marker so the wrappers reach native code. A failed creatProcess sets it to 0,
        // after which detect, preProcess, stitch and delete all return -1 without calling native
        // code.
        mNative = 1L;
    }

    /**
     * Create detect instance
     *
     * @param m_PanoParam InputParam
     * @return native result code, negative on failure
     */
    public int creatProcess(InputParam m_PanoParam) {
        int ret = nativeCreateProcess(m_PanoParam);
        // Only negative results count as failure. A result of 0 or above keeps the instance
        // usable.
        if(ret < 0) {
            mNative = 0;
        }
        Log.d(TAG, "creatProcess ret == " + ret);
        return ret;
    }

    public native int nativeCreateProcess(InputParam m_PanoParam);

    /**
     * Free detect instance
     *
     * @return native result code, -1 if no instance exists
     */
    public int deleteProcess() {
        int ret = -1;
        if (mNative != 0) {
            ret = nativeDeleteProcess();
        }
        return ret;
    }

    public native int nativeDeleteProcess();

    /**
     * Detect input picture
     *
     * @param src yuv buffer by camera
     * @param sensor Rotatesensortype sensor information. It is got by a Listener.
     * @param out_param movementarea adjust information. It is used for user adjust the preview window.
     * @return native result code, -1 if no instance exists
     */
    public int detectProcess(byte[] src, SensorInfo sensor, DetectInfo out_param) {
        int ret = -1;
        if( mNative != 0 ) {
            ret = nativeDetectProcess(src, sensor, out_param);
        }
        return ret;        
    }

    public native int nativeDetectProcess(byte[] src, SensorInfo sensor, DetectInfo out_param);

    /**
     * Preprocess detect picture before create picture.
     *
     * @param src yuv buffer by camera
     * @return native result code, -1 if no instance exists
     */
    public int preProcess(byte[] src) {
        int ret = -1;
        if( mNative != 0 ) {
            Log.begin(TAG, "nativePreProcess");
            ret = nativePreProcess(src);
            Log.end(TAG, "nativePreProcess");
        }
        return ret;
    }

    public native int nativePreProcess(byte[] src);

    /**
     * Stitch picture
     *
     * @param tp_Result stitch output
     * @return native result code, -1 if no instance exists
     */
    public int stitchProcess(OutputInfo tp_Result) {
        int ret = -1;
        if( mNative != 0 ) {
            ret = nativeStitchProcess(tp_Result);
        }
        return ret;
    }

    public native int nativeStitchProcess(OutputInfo tp_Result);

    /**
     * Native methods take these objects as arguments, so field names and types must stay in step
     * with the native side.
     */
    @SuppressWarnings("URF_UNREAD_FIELD")
    public static class InputParam {
        //Picture width
        int       iPhotoWidth;
        //Picture height
        int       iPhotoHeight;
        //Width of a frame of preview picture
        int       iPanoPreviewWidth;
        //height of a frame of preview picture
        int       iPanoPreviewHeight;
        //Detect type of panorama picture
        int       ePicDetectPanoType;
        //Rotate type of seting defined by detect of panorama picture
        int       ePicDetectRotateType;
        //Detect type of original picture
        int       ePicDetectType;
        //Stitch type of panorama picture
        int       ePicStitchPanoType;
        //Rotate type of seting defined by stitch of panorama picture
        int       ePicStitchRotateType;
        //Stitch type of original picture
        int       ePicStitchType;
        //Mirror type of panorama picture by stitching
        int       ePicStitchPanoMirrorTpye;
        //Detect width
        int       iDetectWidth;
        //Detect height
        int       iDetectHeight;
        //Resolution
        int       eImgSizeCoef;
        String    pucPath;
    }

    @SuppressWarnings("UUF_UNUSED_FIELD")
    public static class DetectInfo {
        int          iSavePhotoFlag;
        float        ftDeltaX;
        float        ftDeltaY;
        float        ftDelatTheaXY;
        float        ftDelatTheaZY;
    }

    @SuppressWarnings("URF_UNREAD_FIELD")
    public static class SensorInfo {
        int          bSensorVaild;
        float        orgY;
        float        ZYThea;
        float        XYThea;
    }

    @SuppressWarnings({"UWF_UNWRITTEN_FIELD", "UUF_UNUSED_FIELD"})
    public static class OutputInfo {
        // Filled by nativeStitchProcess; no Java code here assigns it.
        ByteBuffer   pucResultImg;
        int          iValidFlag;
        int          iWidth;
        int          iHeight;
    }
}
