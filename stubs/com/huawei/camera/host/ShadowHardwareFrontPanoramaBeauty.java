/*
 * Stand-in for the native front panorama beauty engine (the library frontBeauty behind the native
 * methods of FrontPanoramaBeautyAlgo; no registry serves it). The face retouching of the engine is
 * not rebuilt; this plain engine lets the front panorama's beauty pass run:
 * - startFaceBeauty finds the face where the camera sees one: the person in front of the cameras
 *   (CameraHardware.personInView), in the middle of the NV21 frame as the face detector reports it;
 *   it fails (1) while nobody is in view;
 * - on the face it smooths each luma sample with its 3 x 3 neighbourhood and lifts it towards
 *   white, both by the beauty level (0 to 10); the chroma stays as it was. The adjusted copy of the
 *   frame goes into the OutputFaceInfo the app reads (yuvBeautyImage);
 * - endFaceBeauty lets the frame go.
 * Every method returns 0 on success, as the engine does. The app's load of the library is a no-op
 * in FrontPanoramaBeautyAlgo, which Robolectric instruments for this shadow. The app prefers the
 * face beauty library of BeautyMeImpl for this pass where the phone carries it; beautyMeLibrary
 * tells whether the phone does.
 */
package com.huawei.camera.host;

import android.util.Log;

import com.huawei.camera.model.capture.beautyme.BeautyMeImpl;
import com.huawei.camera2.mode.panorama.algo.front.FrontPanoramaBeautyAlgo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@Implements(value = FrontPanoramaBeautyAlgo.class)
public class ShadowHardwareFrontPanoramaBeauty {
    private static final String TAG = "FrontPanoramaBeautyAlgo";
    private static final int ERROR_PARAM = -2;
    private static final int NO_FACE = 1;
    private static final int MAX_LEVEL = 10;

    private byte[] beautyImage;

    /**
     * Whether the phone carries the face beauty library (FaceBeautyMeiwoJNI) too: without it
     * (false) its load fails, as BeautyMeImpl's static initializer records, and the front
     * panorama's beauty pass is this engine's.
     */
    public static void beautyMeLibrary(boolean carried) {
        ReflectionHelpers.setStaticField(BeautyMeImpl.class, "sIsBeautyMeSupported", carried);
    }

    @Implementation
    protected synchronized int nativestartFaceBeauty(byte[] data, int width, int height, int beautyLevel,
            FrontPanoramaBeautyAlgo.OutputFaceInfo outputFaceInfo) {
        if (data == null || outputFaceInfo == null || width <= 2 || height <= 2
                || data.length < width * height * 3 / 2) {
            return ERROR_PARAM;
        }
        if (CameraHardware.personSmiling == null) {
            Log.i(TAG, "startFaceBeauty: no face in the frame");
            return NO_FACE;
        }
        int level = Math.max(0, Math.min(beautyLevel, MAX_LEVEL));
        // The face, where the face detector reports it: in the middle.
        int half = Math.min(width, height) / 8;
        int left = Math.max(1, width / 2 - half);
        int top = Math.max(1, height / 2 - half);
        int right = Math.min(width - 1, width / 2 + half);
        int bottom = Math.min(height - 1, height / 2 + half);
        beautyImage = data.clone();
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int luma = data[y * width + x] & 0xff;
                int sum = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        sum += data[(y + dy) * width + x + dx] & 0xff;
                    }
                }
                luma += (sum / 9 - luma) * level / MAX_LEVEL;
                luma += (255 - luma) * level / (2 * MAX_LEVEL);
                beautyImage[y * width + x] = (byte) luma;
            }
        }
        outputFaceInfo.yuvBeautyImage = ByteBuffer.wrap(beautyImage);
        Log.i(TAG, "startFaceBeauty: level " + level + ", face " + (right - left) + "x" + (bottom - top) + " at "
                + left + "," + top + " of " + width + "x" + height);
        return 0;
    }

    @Implementation
    protected synchronized int nativeendFaceBeauty() {
        beautyImage = null;
        return 0;
    }
}
