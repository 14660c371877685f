package com.huawei.camera2.mode.panorama.algo.front;

import java.nio.ByteBuffer;

import edu.umd.cs.findbugs.annotations.SuppressWarnings;

/**
 * this class used to implements front beauty algorithm
 *
 */
public class FrontPanoramaBeautyAlgo {
    /**
     * Set to true only by a successful System.loadLibrary. After a failed load it stays false, and
     * every later check retries the load.
     */
    private static boolean mPanoramaBeautyLoaded = false;

    static {
        // A load failure is caught, so class initialization never fails. The native methods need
        // the library, and isFrontPanoramaBeautySupported reports whether it loaded.
        loadFrontPanoramaBeautyLib();
    }

    public long mNative;

    /**
     * static method, used to check if front beauty algorithm is supported
     *
     * @return boolean
     */
    public static boolean isFrontPanoramaBeautySupported() {
        loadFrontPanoramaBeautyLib();
        return mPanoramaBeautyLoaded;
    }

    private static void loadFrontPanoramaBeautyLib() {
        if (mPanoramaBeautyLoaded) {
            return;
        }

        try {
            System.loadLibrary("frontBeauty");
            mPanoramaBeautyLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            mPanoramaBeautyLoaded = false;
        }
    }

    /**
     * start beauty algorithm
     *
     * @param width image width
     * @param height image height
     * @param data yuv data of picture
     * @param beautyLevel beauty level
     * @param outputFaceInfo image output data
     * @return native result code
     */
    public int startFaceBeauty(byte[] data, int width, int height, int beautyLevel, OutputFaceInfo outputFaceInfo) {
        return nativestartFaceBeauty(data, width, height, beautyLevel, outputFaceInfo);
    }

    public native int nativestartFaceBeauty(byte[] data, int width, int height, int beautyLevel, OutputFaceInfo outputFaceInfo);

    /**
     * stop beauty algorithm
     *
     */
    public void endFaceBeauty() {
        nativeendFaceBeauty();
    }

    public native int nativeendFaceBeauty();

    @SuppressWarnings({"UWF_UNWRITTEN_FIELD", "NP_UNWRITTEN_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"})
    public static class OutputFaceInfo {
        // Filled by nativestartFaceBeauty; no Java code here assigns it.
        public ByteBuffer yuvBeautyImage;
    }
}
