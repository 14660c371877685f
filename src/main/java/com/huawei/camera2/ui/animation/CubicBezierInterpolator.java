/*
 * Maps animation progress through a cubic bezier curve. The constructor turns the control points
 * into polynomial coefficients once. getInterpolation clamps the input, solveCurveX finds the
 * curve parameter whose x equals the input, and sampleCurveY turns that parameter into the output.
 * The solver tries Newton steps using sampleCurveDerivativeX first and falls back to bisection on
 * [0, 1]. All fields are final, so no call changes the curve.
 */
package com.huawei.camera2.ui.animation;

import android.view.animation.Interpolator;

/**
 * Interpolator following the cubic bezier curve from (0, 0) to (1, 1) with the control points
 * (x1, y1) and (x2, y2), as CSS cubic-bezier() does. The input is the x value; the curve
 * parameter t that gives it is solved for, and the curve's y at t is returned.
 */
public class CubicBezierInterpolator implements Interpolator {
    /**
     * Tolerance on x for accepting a parameter, and also the slope below which a Newton step is
     * abandoned.
     */
    private static final float PRECISION = 1e-6f;
    private static final int NEWTON_ITERATIONS = 8;

    // x(t) = ((ax * t + bx) * t + cx) * t, and likewise for y.
    private final float ax;
    private final float bx;
    private final float cx;
    private final float ay;
    private final float by;
    private final float cy;

    public CubicBezierInterpolator(float x1, float y1, float x2, float y2) {
        // These are power-basis coefficients for end points 0 and 1; a = 1 - c - b makes x(1) = 1.
        // For control x values 0.25 and 0.25 this gives cx = 0.75, bx = -0.75 and ax = 1, so
        // x(0.5) = 0.3125.
        cx = 3.0f * x1;
        bx = 3.0f * (x2 - x1) - cx;
        ax = 1.0f - cx - bx;
        cy = 3.0f * y1;
        by = 3.0f * (y2 - y1) - cy;
        ay = 1.0f - cy - by;
    }

    private float sampleCurveX(float t) {
        return ((ax * t + bx) * t + cx) * t;
    }

    private float sampleCurveY(float t) {
        return ((ay * t + by) * t + cy) * t;
    }

    private float sampleCurveDerivativeX(float t) {
        // The derivative x'(t) = 3ax t² + 2bx t + cx, in Horner form.
        return (3.0f * ax * t + 2.0f * bx) * t + cx;
    }

    /**
     * Newton's method first, as it converges fast where the slope is steep; bisection finishes
     * where the slope is nearly flat. x(t) rises monotonically on [0, 1] for control x values in
     * [0, 1], so bisection always finds t.
     */
    private float solveCurveX(float x) {
        // The input x is the first guess, and it is already exact when x(t) = t, as for control x
        // values 1/3 and 2/3.
        float t = x;
        for (int i = 0; i < NEWTON_ITERATIONS; i++) {
            float error = sampleCurveX(t) - x;
            if (Math.abs(error) < PRECISION) {
                return t;
            }
            float slope = sampleCurveDerivativeX(t);
            // A nearly flat slope would make the step error / slope huge, so Newton stops there
            // and bisection takes over.
            if (Math.abs(slope) < PRECISION) {
                break;
            }
            t -= error / slope;
        }
        float low = 0.0f;
        float high = 1.0f;
        // Bisection restarts from x rather than the midpoint, and each pass keeps the half whose
        // ends still bracket x.
        t = x;
        while (low < high) {
            float value = sampleCurveX(t);
            if (Math.abs(value - x) < PRECISION) {
                return t;
            }
            if (x > value) {
                low = t;
            } else {
                high = t;
            }
            float next = (low + high) / 2.0f;
            // Once the float midpoint stops moving the interval cannot shrink, which ends the loop
            // even when PRECISION is never met.
            if (next == t) {
                break;
            }
            t = next;
        }
        return t;
    }

    @Override
    public float getInterpolation(float input) {
        // Inputs outside (0, 1) are clamped, so the solver only sees x strictly inside the curve's
        // range.
        if (input <= 0.0f) {
            return 0.0f;
        }
        if (input >= 1.0f) {
            return 1.0f;
        }
        return sampleCurveY(solveCurveX(input));
    }
}
