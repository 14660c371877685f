/*
 * Holds a fixed table of colour effects keyed by byte codes, and picks a preview size for
 * real-time effect preview. The static block fills the table once. getEffectValueByEffectName
 * scans the table to map an effect name back to its code. getPreviewSizeWithRatioHeight picks,
 * from a list of sizes, the one matching an aspect ratio whose height is nearest a target, with a
 * fixed fallback size.
 */
package com.huawei.camera2.function.effect;

import android.util.Log;
import android.util.Size;

import com.bumptech.glide.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EffectUtil {
    private static final String TAG = ("osgi NCAM_" + EffectUtil.class.getSimpleName());
    /**
     * The map keeps insertion order, so iteration follows the put order below rather than key
     * order. Keys are not contiguous: 1 and 17 are never added.
     */
    public static final Map<Byte, EffectSupport> allColorEffects = new LinkedHashMap();

    static {
        allColorEffects.put(Byte.valueOf((byte) 15), new EffectSupport(R.string.pref_camera_coloreffect_entry_myhair, R.drawable.color_effects_myfair, (byte) 0, "zy-myfair"));
        allColorEffects.put(Byte.valueOf((byte) 18), new EffectSupport(R.string.pref_camera_coloreffect_entry_mono, R.drawable.color_effects_putong, (byte) 0, "mph-huawei_monochrome"));
        allColorEffects.put(Byte.valueOf((byte) 19), new EffectSupport(R.string.pref_camera_coloreffect_entry_mph_impact, R.drawable.color_effects_putong, (byte) 0, "mph-huawei_moriyama"));
        allColorEffects.put(Byte.valueOf((byte) 20), new EffectSupport(R.string.pref_camera_coloreffect_entry_mph_graylevels, R.drawable.color_effects_putong, (byte) 0, "mph-huawei_graylevels"));
        allColorEffects.put(Byte.valueOf((byte) 4), new EffectSupport(R.string.pref_camera_coloreffect_entry_valencia, R.drawable.color_effects_niuzai, (byte) 0, "zy-valencia"));
        allColorEffects.put(Byte.valueOf((byte) 10), new EffectSupport(R.string.pref_camera_coloreffect_entry_sweet, R.drawable.color_effects_tiandan, (byte) 0, "zy-tianmeikeren"));
        allColorEffects.put(Byte.valueOf((byte) 13), new EffectSupport(R.string.pref_camera_coloreffect_entry_xpro, R.drawable.color_effects_xpro2, (byte) 0, "zy-xpro2"));
        // Code 0 is also what the name lookup returns when no entry matches, so an unknown name
        // resolves to this entry's code.
        allColorEffects.put(Byte.valueOf((byte) 0), new EffectSupport(R.string.pref_camera_coloreffect_entry_original, R.drawable.color_effects_putong, (byte) 0, "none"));
        allColorEffects.put(Byte.valueOf((byte) 12), new EffectSupport(R.string.pref_camera_coloreffect_entry_mono, R.drawable.color_effects_heibai, (byte) 0, "zy-heibai"));
        allColorEffects.put(Byte.valueOf((byte) 5), new EffectSupport(R.string.pref_camera_coloreffect_entry_laody, R.drawable.color_effects_laozhaopian, (byte) 0, "zy-laodianying"));
        allColorEffects.put(Byte.valueOf((byte) 8), new EffectSupport(R.string.pref_camera_coloreffect_entry_earlybird, R.drawable.color_effects_guangyun, (byte) 0, "zy-earlybird"));
        allColorEffects.put(Byte.valueOf((byte) 16), new EffectSupport(R.string.pref_camera_coloreffect_entry_lofi, R.drawable.color_effects_lofi, (byte) 0, "zy-lofi"));
        allColorEffects.put(Byte.valueOf((byte) 3), new EffectSupport(R.string.pref_camera_coloreffect_entry_fugu, R.drawable.color_effects_huaijiu, (byte) 0, "zy-fugu"));
        allColorEffects.put(Byte.valueOf((byte) 6), new EffectSupport(R.string.pref_camera_coloreffect_entry_lianghong, R.drawable.color_effects_chenguang, (byte) 0, "zy-lianghong"));
        allColorEffects.put(Byte.valueOf((byte) 14), new EffectSupport(R.string.pref_camera_coloreffect_entry_hudson, R.drawable.color_effects_huanghun, (byte) 0, "zy-hudson"));
        allColorEffects.put(Byte.valueOf((byte) 7), new EffectSupport(R.string.pref_camera_coloreffect_entry_yunduan, R.drawable.color_effects_tongnian, (byte) 0, "zy-yunduan"));
        allColorEffects.put(Byte.valueOf((byte) 9), new EffectSupport(R.string.pref_camera_coloreffect_entry_nyy, R.drawable.color_effects_huanghun, (byte) 0, "zy-nuanyangyang"));
        allColorEffects.put(Byte.valueOf((byte) 2), new EffectSupport(R.string.pref_camera_coloreffect_entry_rixi, R.drawable.color_effects_qingchun, (byte) 0, "zy-rixi"));
        allColorEffects.put(Byte.valueOf((byte) 11), new EffectSupport(R.string.pref_camera_coloreffect_entry_food, R.drawable.color_effects_xuhuan, (byte) 0, "zy-meishimenghuan"));
    }

    /**
     * Scans the table in insertion order, and the first entry whose getName() equals the argument
     * wins. When the name is null or absent, the lookup returns 0 rather than failing.
     */
    public static byte getEffectValueByEffectName(String name) {
        for (Map.Entry<Byte, EffectSupport> entry : allColorEffects.entrySet()) {
            if (((EffectSupport) entry.getValue()).getName().equals(name)) {
                return ((Byte) entry.getKey()).byteValue();
            }
        }
        return (byte) 0;
    }

    /**
     * A size qualifies when its width/height ratio is within 0.05 of inputRatio and its height
     * does not exceed minHeight. Among those, the one whose height is closest to optimalHeight is
     * chosen.
     */
    public static Size getPreviewSizeWithRatioHeight(List<Size> sizes, double inputRatio, int optimalHeight, int minHeight) {
        double minDiff = Double.MAX_VALUE;
        if (sizes == null) {
            // An empty list is not caught here; it skips both loops and also yields null.
            return null;
        }
        Size optimalSize = null;
        for (Size size2 : sizes) {
            // Example: with ratio 1.778, optimalHeight 720 and minHeight 1080, the list 1920x1080,
            // 1280x720, 960x540 is handled as follows. 1920x1080 is taken first with a gap of 360.
            // 1280x720 replaces it with a gap of 0. 960x540 (gap 180) is rejected. Because the
            // comparison is strict, an equal gap keeps the earlier size.
            if (!(Math.abs(((double) size2.getWidth()) / ((double) size2.getHeight()) - inputRatio) > 0.05d) && ((double) Math.abs(size2.getHeight() - optimalHeight)) < minDiff && size2.getHeight() <= minHeight) {
                optimalSize = size2;
                minDiff = (double) Math.abs(size2.getHeight() - optimalHeight);
            }
        }
        // The fallback only applies when nothing qualified. If 176x144 is also absent, the method
        // returns null, so callers must handle a null result.
        if (optimalSize == null) {
            Log.w(TAG, "can not find proper preview size for real time effect preview.");
            // Fall back to 176x144 if the list offers it.
            for (Size size22 : sizes) {
                if (size22.getWidth() == 176 && size22.getHeight() == 144) {
                    optimalSize = size22;
                    break;
                }
            }
        }
        return optimalSize;
    }
}
