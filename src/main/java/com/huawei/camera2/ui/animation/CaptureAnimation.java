/*
 * Fades a view in from 0.1 alpha to full opacity over 80 ms on an accelerating curve, then runs
 * the callback the caller passed in. The constructor builds one 0-to-1 animator and one update
 * listener that are reused. Each start call binds the target view and end callback again before
 * starting.
 */
package com.huawei.camera2.ui.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.huawei.camera2.api.uicontroller.ViewAnimation;

public class CaptureAnimation implements ViewAnimation {

    private View view;
    private ValueAnimator animator;
    private Interpolator interpolator = new AccelerateInterpolator();
    private ValueAnimator.AnimatorUpdateListener updateAlpha;

    public CaptureAnimation() {
        animator = ValueAnimator.ofFloat(0.0f, 1.0f);

        updateAlpha = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                draw((float) animation.getAnimatedValue());
            }
        };
    }

    private void draw(float factor) {
        // With the default AccelerateInterpolator the factor is squared. For example, a raw value
        // of 0.5 becomes 0.25, so the alpha is 0.1 + 0.9 * 0.25 = 0.325.
        factor = interpolator.getInterpolation(factor);
        float alpha = 0.1f + (1.0f - 0.1f) * factor;
        view.setAlpha(alpha);
    }

    @Override
    public void start(View view, final Runnable onAnimationEnd) {
        // draw reads this field on every frame, so it has to be set before the animator starts.
        this.view = view;

        // Clearing the old listeners stops repeated start calls from stacking up callbacks, so
        // only the latest end callback runs.
        animator.removeAllUpdateListeners();
        animator.removeAllListeners();
        animator.addUpdateListener(updateAlpha);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }


            @Override
            public void onAnimationEnd(Animator animation) {
                onAnimationEnd.run();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
        int duration = 80;
        animator.setDuration(duration);
        animator.start();
    }
}
