/*
 * Stand-in for the native live filter libraries (jni_mrc_cg_filters_camera2 with imedia_filters or
 * morpho_effect_library5, behind the native methods of ColorEffects; no registry serves them), which
 * draw the effect menu's previews. The filter renderer is not rebuilt; this plain one lets the menu run:
 * - setBitmapPixels turns the NV21 frame (Y plane, then interleaved V and U, as the app takes it from
 *   its small preview) into the bitmap, turned clockwise by mode degrees (the display orientation),
 *   leaving out topCropHeight rows at the top and bottomCropHeight rows at the bottom of the picture;
 * - nativeApply draws the source bitmap into the destination through a colour matrix for the effect
 *   name the app passes (EffectUtil's names); style and option (the phone's rotation and the effect
 *   level) change nothing here.
 * Both return 0 on success and -1 for what they can't take, as the library does. Robolectric
 * instruments ColorEffects for this shadow, and there its System.loadLibrary calls are no-ops:
 * the libraries count as loaded, as on a phone that carries them.
 */
package com.huawei.camera.host;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.util.Log;

import com.huawei.camera2.function.effect.ColorEffects;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(value = ColorEffects.class)
public class ShadowHardwareColorEffects {
    private static final String TAG = "ColorEffects";
    /** Colour matrices by effect name. */
    private static final Map<String, ColorMatrix> EFFECTS = new HashMap<>();

    static {
        // saturation, contrast, red, green and blue scale, brightness offset
        EFFECTS.put("zy-myfair", effect(0.9f, 0.95f, 1.05f, 1.03f, 1f, 20));
        EFFECTS.put("mph-huawei_monochrome", effect(0f, 1f, 1f, 1f, 1f, 0));
        EFFECTS.put("mph-huawei_moriyama", effect(0f, 1.5f, 1f, 1f, 1f, 0));
        EFFECTS.put("mph-huawei_graylevels", effect(0f, 0.8f, 1f, 1f, 1f, 10));
        EFFECTS.put("zy-valencia", effect(0.9f, 0.9f, 1.08f, 1f, 0.9f, 10));
        EFFECTS.put("zy-tianmeikeren", effect(0.9f, 1f, 1.08f, 0.98f, 1.05f, 15));
        EFFECTS.put("zy-xpro2", effect(1.2f, 1.3f, 1.05f, 1f, 0.85f, 0));
        EFFECTS.put("zy-heibai", effect(0f, 1.2f, 1f, 1f, 1f, 0));
        EFFECTS.put("zy-laodianying", effect(0f, 0.9f, 1.07f, 0.95f, 0.75f, 5));
        EFFECTS.put("zy-earlybird", effect(0.7f, 0.9f, 1.1f, 1f, 0.85f, 5));
        EFFECTS.put("zy-lofi", effect(1.4f, 1.3f, 1f, 1f, 1f, 0));
        EFFECTS.put("zy-fugu", effect(0.5f, 1f, 1.05f, 0.98f, 0.8f, 0));
        EFFECTS.put("zy-lianghong", effect(1.2f, 1f, 1.15f, 0.98f, 0.95f, 0));
        EFFECTS.put("zy-hudson", effect(1f, 1.1f, 0.92f, 1f, 1.12f, 0));
        EFFECTS.put("zy-yunduan", effect(0.8f, 0.85f, 1f, 1f, 1f, 20));
        EFFECTS.put("zy-nuanyangyang", effect(1.05f, 1f, 1.1f, 1.02f, 0.88f, 0));
        EFFECTS.put("zy-rixi", effect(0.85f, 0.9f, 0.97f, 1f, 1.05f, 18));
        EFFECTS.put("zy-meishimenghuan", effect(1.3f, 1.05f, 1.06f, 1.02f, 0.95f, 0));
    }

    private static ColorMatrix effect(float saturation, float contrast, float red, float green, float blue,
            float offset) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        float shift = 128 * (1 - contrast) + offset;
        matrix.postConcat(new ColorMatrix(new float[] {
            contrast * red, 0, 0, 0, shift,
            0, contrast * green, 0, 0, shift,
            0, 0, contrast * blue, 0, shift,
            0, 0, 0, 1, 0}));
        return matrix;
    }

    @Implementation
    protected void nativeInit() {
        Log.i(TAG, "init");
    }

    @Implementation
    protected void nativeDestroy() {
        Log.i(TAG, "destroy");
    }

    @Implementation
    protected int setBitmapPixels(byte[] data, int width, int height, Bitmap bitmap, int mode, int topCropHeight,
            int bottomCropHeight) {
        if (data == null || bitmap == null || width <= 0 || height <= 0 || data.length < width * height * 3 / 2) {
            return -1;
        }
        boolean turned = mode == 90 || mode == 270;
        int pictureWidth = turned ? height : width;
        int pictureHeight = (turned ? width : height) - topCropHeight - bottomCropHeight;
        if (pictureHeight <= 0) {
            return -1;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int[] pixels = new int[bitmapWidth * bitmapHeight];
        for (int by = 0; by < bitmapHeight; by++) {
            int py = topCropHeight + by * pictureHeight / bitmapHeight;
            for (int bx = 0; bx < bitmapWidth; bx++) {
                int px = bx * pictureWidth / bitmapWidth;
                // The frame's point that the turned picture shows at (px, py).
                int x;
                int y;
                if (mode == 90) {
                    x = py;
                    y = height - 1 - px;
                } else if (mode == 180) {
                    x = width - 1 - px;
                    y = height - 1 - py;
                } else if (mode == 270) {
                    x = width - 1 - py;
                    y = px;
                } else {
                    x = px;
                    y = py;
                }
                int luma = data[y * width + x] & 0xff;
                int vu = width * height + (y / 2) * width + (x / 2) * 2;
                int v = (data[vu] & 0xff) - 128;
                int u = (data[vu + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                pixels[by * bitmapWidth + bx] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        bitmap.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        return 0;
    }

    @Implementation
    protected int nativeApply(Bitmap srcBitmap, Bitmap dstBitmap, String effectName, int style, int option) {
        ColorMatrix effect = EFFECTS.get(effectName);
        if (effect == null || srcBitmap == null || dstBitmap == null) {
            Log.w(TAG, "apply: no effect " + effectName);
            return -1;
        }
        float[] m = effect.getArray();
        int width = Math.min(srcBitmap.getWidth(), dstBitmap.getWidth());
        int height = Math.min(srcBitmap.getHeight(), dstBitmap.getHeight());
        int[] pixels = new int[width * height];
        srcBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int r = (pixels[i] >> 16) & 0xff;
            int g = (pixels[i] >> 8) & 0xff;
            int b = pixels[i] & 0xff;
            pixels[i] = (pixels[i] & 0xff000000)
                    | (clamp(m[0] * r + m[1] * g + m[2] * b + m[4]) << 16)
                    | (clamp(m[5] * r + m[6] * g + m[7] * b + m[9]) << 8)
                    | clamp(m[10] * r + m[11] * g + m[12] * b + m[14]);
        }
        dstBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return 0;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
