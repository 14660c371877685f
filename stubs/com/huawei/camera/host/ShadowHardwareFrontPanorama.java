/*
 * Stand-in for the native front panorama engine (the app's own library jni_front_panorama_camera2,
 * behind the native methods of FrontpanoramaAlgo; no registry serves it). The stitching engine is
 * not rebuilt; this plain engine lets the front panorama run:
 * - detection plays a steady hand: each preview frame moves the position (ftDeltaX, in the units
 *   the guide bar draws 2.94 of its pixels for) a step towards the place of the next still (the
 *   centre, then the left and the right place, 1.3965 frame widths of the guide bar away), stops
 *   there and asks for the still (iSavePhotoFlag 1); the tilt is the one the rotation sensor reports;
 * - preProcess keeps each still (NV12 of iPhotoWidth x iPhotoHeight) scaled down, as NV21, turned a
 *   quarter counter-clockwise when ePicStitchRotateType is 1 (the turn that stands a still of the
 *   front sensor, mounted at 270 degrees, upright);
 * - stitch writes the stills side by side (left, centre, right), mirrored when
 *   ePicStitchPanoMirrorTpye is 1, as NV21 into the OutputInfo the app reads.
 * Like the engine it reads and writes the fields of the app's parameter objects by their names.
 * Every method returns 0 on success, as the engine does. install() puts the library on the phone:
 * the app's load of it (System.loadLibrary, which finds no file here) counts as done.
 */
package com.huawei.camera.host;

import android.util.Log;

import com.huawei.camera2.mode.panorama.algo.front.FrontpanoramaAlgo;
import com.huawei.camera2.mode.panorama.front.FrontPanoramaMode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@Implements(value = FrontpanoramaAlgo.class)
public class ShadowHardwareFrontPanorama {
    private static final String TAG = "FrontpanoramaAlgo";
    private static final int ERROR_STATE = -1;
    private static final int ERROR_PARAM = -2;
    /** Guide bar pixels for one unit of ftDeltaX. */
    private static final float GUIDE_BAR_SCALE = 2.94f;
    /** Distance of the side stills from the centre one, in frame widths of the guide bar. */
    private static final double SIDE_STILL_DISTANCE = 1.3965;
    /** Preview frames from one still's place to the next: the pace of a steady hand. */
    private static final int FRAMES_PER_STILL = 15;
    private static final int STILLS = 3;
    private static final int STILL_HEIGHT = 720;

    private boolean created;
    private int photoWidth;
    private int photoHeight;
    private boolean mirror;
    private boolean turned;
    /** Places of the stills along the sweep: centre, left, right. */
    private final int[] places = new int[STILLS];
    private float position;
    private int stillWidth;
    private int stillHeight;
    private final List<byte[]> stills = new ArrayList<>();

    /** The phone carries the library: FrontPanoramaMode finds it loaded. */
    public static void install() {
        ReflectionHelpers.setStaticField(FrontPanoramaMode.class, "mFrontPanoramaLibLoaded", true);
    }

    @Implementation
    protected synchronized int nativeCreateProcess(FrontpanoramaAlgo.InputParam param) {
        int detectWidth = ReflectionHelpers.getField(param, "iDetectWidth");
        int detectHeight = ReflectionHelpers.getField(param, "iDetectHeight");
        int previewHeight = ReflectionHelpers.getField(param, "iPanoPreviewHeight");
        photoWidth = ReflectionHelpers.getField(param, "iPhotoWidth");
        photoHeight = ReflectionHelpers.getField(param, "iPhotoHeight");
        if (detectWidth <= 0 || detectHeight <= 0 || photoWidth <= 0 || photoHeight <= 0) {
            return ERROR_PARAM;
        }
        mirror = ReflectionHelpers.<Integer>getField(param, "ePicStitchPanoMirrorTpye") == 1;
        turned = ReflectionHelpers.<Integer>getField(param, "ePicStitchRotateType") == 1;
        int sideStill = (int) (SIDE_STILL_DISTANCE * previewHeight * detectHeight / detectWidth);
        places[1] = -Math.round(sideStill / GUIDE_BAR_SCALE);
        places[2] = -places[1];
        int uprightWidth = turned ? photoHeight : photoWidth;
        int uprightHeight = turned ? photoWidth : photoHeight;
        stillHeight = Math.min(STILL_HEIGHT, uprightHeight) & ~1;
        stillWidth = (stillHeight * uprightWidth / uprightHeight) & ~1;
        position = 0;
        stills.clear();
        created = true;
        Log.i(TAG, "createProcess: photo " + photoWidth + "x" + photoHeight + ", still places " + places[1] + " and "
                + places[2]);
        return 0;
    }

    @Implementation
    protected synchronized int nativeDeleteProcess() {
        created = false;
        stills.clear();
        return 0;
    }

    /** Moves the position a step towards the next still's place; there it asks for the still. */
    @Implementation
    protected synchronized int nativeDetectProcess(byte[] src, FrontpanoramaAlgo.SensorInfo sensor,
            FrontpanoramaAlgo.DetectInfo out) {
        if (!created || src == null) {
            return ERROR_STATE;
        }
        float place = places[Math.min(stills.size(), STILLS - 1)];
        float step = Math.max(Math.abs(places[1]) / (float) FRAMES_PER_STILL, 1f);
        position = place > position ? Math.min(position + step, place) : Math.max(position - step, place);
        boolean sensorValid = ReflectionHelpers.<Integer>getField(sensor, "bSensorVaild") == 1;
        ReflectionHelpers.setField(out, "iSavePhotoFlag", position == place && stills.size() < STILLS ? 1 : 0);
        ReflectionHelpers.setField(out, "ftDeltaX", position);
        ReflectionHelpers.setField(out, "ftDeltaY", 0f);
        // The sensor's angles are 90 degrees while the phone keeps the pose it started in.
        ReflectionHelpers.setField(out, "ftDelatTheaXY",
                sensorValid ? ReflectionHelpers.<Float>getField(sensor, "XYThea") - 90f : 0f);
        ReflectionHelpers.setField(out, "ftDelatTheaZY",
                sensorValid ? ReflectionHelpers.<Float>getField(sensor, "ZYThea") - 90f : 0f);
        return 0;
    }

    /** Keeps the still (NV12 of the photo size), scaled down and turned as asked, as NV21. */
    @Implementation
    protected synchronized int nativePreProcess(byte[] src) {
        if (!created || src == null || src.length < photoWidth * photoHeight * 3 / 2) {
            return ERROR_PARAM;
        }
        byte[] still = new byte[stillWidth * stillHeight * 3 / 2];
        int chroma = stillWidth * stillHeight;
        for (int y = 0; y < stillHeight; y++) {
            for (int x = 0; x < stillWidth; x++) {
                int uprightX = (int) ((long) x * (turned ? photoHeight : photoWidth) / stillWidth);
                int uprightY = (int) ((long) y * (turned ? photoWidth : photoHeight) / stillHeight);
                // Turned, the still's rows come from the photo's columns, its top row from the last column.
                int sourceX = turned ? photoWidth - 1 - uprightY : uprightX;
                int sourceY = turned ? uprightX : uprightY;
                still[y * stillWidth + x] = src[sourceY * photoWidth + sourceX];
                if (x % 2 == 0 && y % 2 == 0) {
                    int uv = photoWidth * photoHeight + (sourceY / 2) * photoWidth + (sourceX / 2) * 2;
                    int vu = chroma + (y / 2) * stillWidth + x;
                    still[vu] = src[uv + 1];
                    still[vu + 1] = src[uv];
                }
            }
        }
        stills.add(still);
        Log.i(TAG, "preProcess: still " + stills.size() + " " + stillWidth + "x" + stillHeight);
        return 0;
    }

    /** Writes the stills side by side (left, centre, right) as NV21 into the output. */
    @Implementation
    protected synchronized int nativeStitchProcess(FrontpanoramaAlgo.OutputInfo result) {
        if (!created || stills.size() < STILLS) {
            ReflectionHelpers.setField(result, "iValidFlag", 0);
            return ERROR_STATE;
        }
        int width = stillWidth * STILLS;
        int height = stillHeight;
        byte[] output = new byte[width * height * 3 / 2];
        int[] order = {1, 0, 2};
        for (int i = 0; i < STILLS; i++) {
            byte[] still = stills.get(order[i]);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < stillWidth; x++) {
                    int left = mirror ? width - 1 - (i * stillWidth + x) : i * stillWidth + x;
                    output[y * width + left] = still[y * stillWidth + x];
                    if (x % 2 == 0 && y % 2 == 0) {
                        int from = stillWidth * height + (y / 2) * stillWidth + x;
                        int to = width * height + (y / 2) * width + (left & ~1);
                        output[to] = still[from];
                        output[to + 1] = still[from + 1];
                    }
                }
            }
        }
        ReflectionHelpers.setField(result, "pucResultImg", ByteBuffer.wrap(output));
        ReflectionHelpers.setField(result, "iWidth", width);
        ReflectionHelpers.setField(result, "iHeight", height);
        ReflectionHelpers.setField(result, "iValidFlag", 1);
        Log.i(TAG, "stitchProcess: " + STILLS + " stills, " + width + "x" + height);
        return 0;
    }
}
