/*
 * Stand-in for the phone's native face beauty engine (the library FaceBeautyMeiwoJNI behind the
 * native methods of BeautyMeImpl; no registry serves it). The face recognition and retouching of
 * the engine are not rebuilt; this plain engine lets beauty-me run:
 * - registration finds the face where the camera sees one: the person in front of the cameras
 *   (CameraHardware.personInView), in the middle of the frame as the face detector reports it; it
 *   keeps the face's features (its luma on a 16 x 16 grid) per user and pose, and fails (1) while
 *   nobody is in view;
 * - each user's beauty parameters are kept as written; a reset or a user never written gives the
 *   parameters at 0;
 * - a beauty pass returns an adjusted copy of the NV21 frame: smoothing blends each luma sample
 *   with its 3 x 3 neighbourhood, toning lifts it towards white, and on the face slimming narrows
 *   the face, eye enlargement magnifies and eye enhancement brightens and sharpens the eyes (each
 *   ratio out of 255). The panorama pass uses the beauty level (0 to 10) for smoothing and toning,
 *   or, with beauty-me on, the parameters of the registered user.
 * The callers pass the frame format before the width and the height (and beauty-me's switch to the
 *   panorama pass), so the arguments are taken in that order. Every method returns 0 on success,
 * as the engine does. The registered faces and parameters stay while the engine is destroyed and
 * created again; they and the engine go with the phone at the end of each test. The app's load of
 * the library is a no-op in BeautyMeImpl, which Robolectric instruments for this shadow.
 */
package com.huawei.camera.host;

import android.util.Log;

import com.huawei.camera.model.capture.beautyme.BeautyMeImpl;
import com.huawei.camera.model.capture.beautyme.SFBParameter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@Implements(value = BeautyMeImpl.class)
public class ShadowHardwareBeautyMe {
    private static final String TAG = "BeautyMeImpl";
    private static final int ERROR_STATE = -1;
    private static final int ERROR_PARAM = -2;
    private static final int NO_FACE = 1;
    private static final int GRID = 16;
    private static final int MAX_RATIO = 255;
    private static final int MAX_LEVEL = 10;

    private boolean created;
    /** The features of each user's registered faces, by pose. */
    private final Map<Integer, Map<Integer, byte[]>> faces = new HashMap<>();
    private final Map<Integer, SFBParameter> parameters = new HashMap<>();

    @Implementation
    protected synchronized int nativeCreateMeiwo(int width, int height) {
        if (width <= 0 || height <= 0) {
            return ERROR_PARAM;
        }
        created = true;
        Log.i(TAG, "createMeiwo " + width + "x" + height);
        return 0;
    }

    @Implementation
    protected synchronized int nativeDestroyMeiwo() {
        created = false;
        return 0;
    }

    /** Registers the face in the upright NV21 frame as the user's face in that pose. */
    @Implementation
    protected synchronized int nativeFrRegistration(int user, int pose, byte[] frame, int width, int height) {
        if (!created) {
            return ERROR_STATE;
        }
        if (frame == null || width <= 0 || height <= 0 || frame.length < width * height * 3 / 2) {
            return ERROR_PARAM;
        }
        // Here a face is found only when CameraHardware.personSmiling is set, not from the frame's
        // content, and it is always taken from the frame's middle; the phone's engine looks for
        // the face in the frame it is given.
        if (CameraHardware.personSmiling == null) {
            Log.i(TAG, "registration: no face in the frame");
            return NO_FACE;
        }
        int half = Math.min(width, height) / 8;
        int left = width / 2 - half;
        int top = height / 2 - half;
        byte[] features = new byte[GRID * GRID];
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                features[y * GRID + x] = frame[(top + y * 2 * half / GRID) * width + left + x * 2 * half / GRID];
            }
        }
        faces.computeIfAbsent(user, key -> new HashMap<>()).put(pose, features);
        Log.i(TAG, "registration: user " + user + " pose " + pose + " registered, face " + 2 * half + " px");
        return 0;
    }

    @Implementation
    protected synchronized SFBParameter nativeReadSFBParameters(int index) {
        return copy(parameters.get(index));
    }

    @Implementation
    protected synchronized int nativeWriteSFBParameters(int index, SFBParameter sfbParameter) {
        if (sfbParameter == null) {
            return ERROR_PARAM;
        }
        parameters.put(index, copy(sfbParameter));
        return 0;
    }

    @Implementation
    protected synchronized int nativeResetFaceParameter(int index) {
        parameters.remove(index);
        return 0;
    }

    @Implementation
    protected synchronized byte[] nativeSfbProcess(int index, SFBParameter sfbParameter, byte[] input, int format,
            int width, int height, int extra) {
        if (!created || sfbParameter == null || input == null || input.length < width * height) {
            return input;
        }
        return beautify(input, width, height, sfbParameter);
    }

    @Implementation
    protected synchronized byte[] nativeSfbProcessForPanorama(int index, byte[] data, int format, int width,
            int height, int extra, boolean isMeiwo, int level) {
        if (!created || data == null || data.length < width * height) {
            return data;
        }
        SFBParameter parameter = null;
        // With beauty-me on, the parameters of a registered user.
        for (Integer user : faces.keySet()) {
            if (isMeiwo && parameter == null) {
                parameter = parameters.get(user);
            }
        }
        if (parameter == null) {
            int ratio = Math.max(0, Math.min(level, MAX_LEVEL)) * MAX_RATIO / MAX_LEVEL;
            parameter = new SFBParameter();
            parameter.setSmoothingRatio(ratio);
            parameter.setSkinToningRatio(ratio);
        }
        return beautify(data, width, height, parameter);
    }

    /** The engine and what it keeps go with the phone at the end of a test. */
    @Resetter
    public static void reset() {
        ReflectionHelpers.setStaticField(BeautyMeImpl.class, "instance", null);
    }

    private static SFBParameter copy(SFBParameter from) {
        SFBParameter to = new SFBParameter();
        if (from != null) {
            to.setSmoothingRatio(from.getSmoothingRatio());
            to.setSkinToningRatio(from.getSkinToningRatio());
            to.setEyeEnlargmentRatio(from.getEyeEnlargmentRatio());
            to.setEyeEnhancementRatio(from.getEyeEnhancementRatio());
            to.setFaceSlimmingRatio(from.getFaceSlimmingRatio());
            to.setSmoothingRatioProgress(from.getSmoothingRatioProgress());
            to.setSkinToningRatioProgress(from.getSkinToningRatioProgress());
            to.setEyeEnlargmentRatioProgress(from.getEyeEnlargmentRatioProgress());
            to.setEyeEnhancementRatioProgress(from.getEyeEnhancementRatioProgress());
            to.setFaceSlimmingRatioProgress(from.getFaceSlimmingRatioProgress());
        }
        return to;
    }

    /** The adjusted copy of the frame: its luma retouched, its chroma as it was. */
    private static byte[] beautify(byte[] frame, int width, int height, SFBParameter parameter) {
        byte[] out = frame.clone();
        int smoothing = ratio(parameter.getSmoothingRatio());
        int toning = ratio(parameter.getSkinToningRatio());
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int luma = frame[y * width + x] & 0xff;
                int sum = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        sum += frame[(y + dy) * width + x + dx] & 0xff;
                    }
                }
                luma += (sum / 9 - luma) * smoothing / MAX_RATIO;
                luma += (255 - luma) * toning / (4 * MAX_RATIO);
                out[y * width + x] = (byte) luma;
            }
        }
        byte[] smooth = out.clone();
        // The face, where the face detector reports it: in the middle, its eyes a third up.
        int half = Math.min(width, height) / 8;
        int centreX = width / 2;
        int centreY = height / 2;
        int slimming = ratio(parameter.getFaceSlimmingRatio());
        for (int y = centreY - half; y < centreY + half; y++) {
            for (int x = centreX - half; x < centreX + half; x++) {
                int from = centreX + (x - centreX) * (4 * MAX_RATIO + slimming) / (4 * MAX_RATIO);
                out[y * width + x] = smooth[y * width + Math.max(0, Math.min(width - 1, from))];
            }
        }
        byte[] slim = out.clone();
        int radius = Math.max(1, half / 4);
        int enlargement = ratio(parameter.getEyeEnlargmentRatio());
        int enhancement = ratio(parameter.getEyeEnhancementRatio());
        for (int eyeX : new int[] {centreX - half / 2, centreX + half / 2}) {
            int eyeY = centreY - half / 3;
            for (int y = eyeY - radius; y <= eyeY + radius; y++) {
                for (int x = eyeX - radius; x <= eyeX + radius; x++) {
                    double distance = Math.hypot(x - eyeX, y - eyeY);
                    if (distance > radius) {
                        continue;
                    }
                    double scale = 1 + enlargement * (1 - distance / radius) / MAX_RATIO;
                    int fromX = (int) Math.round(eyeX + (x - eyeX) / scale);
                    int fromY = (int) Math.round(eyeY + (y - eyeY) / scale);
                    int luma = slim[fromY * width + fromX] & 0xff;
                    luma = 128 + (luma - 128) * (MAX_RATIO + enhancement) / MAX_RATIO + enhancement / 16;
                    out[y * width + x] = (byte) Math.max(0, Math.min(255, luma));
                }
            }
        }
        return out;
    }

    private static int ratio(int value) {
        return Math.max(0, Math.min(value, MAX_RATIO));
    }
}
