/*
 * Resolves an interpolator by resource id through AnimationUtils using the class's static context.
 * When loading throws a RuntimeException or yields null, it falls back to a hard-coded cubic
 * PathInterpolator for each of three known ids, and to an AccelerateInterpolator for any other id.
 */
package com.huawei.camera2.function.effect;

import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

import com.bumptech.glide.R;

public class Utils {
    private static Context context;

    public static Interpolator getInterpolator(int id) {
        Interpolator interpolator = null;
        // Swallowing the exception lets the coded fallbacks below stand in when the resource
        // cannot be loaded.
        try {
            interpolator = AnimationUtils.loadInterpolator(context, id);
        } catch (RuntimeException e) {
        }
        if (interpolator != null) {
            return interpolator;
        }
        // PathInterpolator takes the two cubic Bezier control points as x1, y1, x2, y2.
        if (id == R.anim.effect_interpolator_type_a) {
            return new PathInterpolator(0.51f, 0.35f, 0.15f, 1.0f);
        }
        if (id == R.anim.effect_interpolator_type_b) {
            return new PathInterpolator(0.53f, 0.51f, 0.69f, 0.99f);
        }
        if (id == R.anim.effect_interpolator_type_c) {
            return new PathInterpolator(0.5f, 0.2f, 0.55f, 0.9f);
        }
        return new AccelerateInterpolator();
    }
}
