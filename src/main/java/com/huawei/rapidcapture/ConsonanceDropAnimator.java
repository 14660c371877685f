/*
 * Plays a two-stage animation that shows a view and then flies it into a gallery thumbnail while
 * the thumbnail pulses and switches to a new bitmap. doDropAnimation runs a 400 ms
 * scale-and-fade-in first. It then runs the 550 ms shrink-and-move together with the 750 ms
 * thumbnail pulse. Each call builds fresh animators, and the per-run state (cached centers,
 * one-shot flags) lives inside their anonymous listeners. The move listener reads on-screen
 * positions on its first frame, so both views should be laid out by the time the drop stage
 * starts.
 */
package com.huawei.rapidcapture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.huawei.camera2.ui.animation.CubicBezierInterpolator;

public class ConsonanceDropAnimator {

    /**
     * Shared easing curve, used by the drop's scale, by its horizontal motion and by the whole
     * show stage.
     */
    static final Interpolator decelerateInterpolator = new CubicBezierInterpolator(0.51f, 0.35f, 0.15f,
            1f);
    /**
     * Easing curve for the thumbnail pulse only.
     */
    static final Interpolator thumbInterpolator = new CubicBezierInterpolator(0.53f, 0.51f, 0.69f,
            0.99f);

    /**
     * Vertical easing for the drop; because it differs from the horizontal curve, the view follows
     * a bent path rather than a straight line.
     */
    static final Interpolator moveYInterpolator = new CubicBezierInterpolator(0.5f, 0.2f, 0.55f, 0.9f);

    /**
     * The caller owns both views; the thumb bitmap is applied to galleryView partway through the
     * pulse and again when the pulse ends or is cancelled.
     */
    public static void doDropAnimation(final View animationView, final ImageView galleryView, Bitmap thumb) {
        AnimatorSet dropset = new AnimatorSet();
        dropset.play(getDropAnimator(animationView, galleryView)).with(getThumbAnimation(galleryView, thumb));

        AnimatorSet animatorSet = new AnimatorSet();
        // before() makes the drop and pulse wait for the show stage, so the whole sequence lasts
        // 400 ms plus the longer of 550 and 750 ms, about 1150 ms.
        animatorSet.play(getShowAnimator(animationView)).before(dropset);
        animatorSet.start();
    }

    private static Animator getDropAnimator(final View animationView, final ImageView thumb) {
        // Shrinks the view from full size to nothing as it travels, so it disappears on arrival at
        // the thumbnail.
        final ValueAnimator scaleAnimator = ValueAnimator.ofFloat(1f, 0);
        scaleAnimator.setInterpolator(decelerateInterpolator);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                animationView.setScaleX(value);
                animationView.setScaleY(value);
            }
        });

        final ValueAnimator moveAnimator = ValueAnimator.ofFloat(0, 1f);
        moveAnimator.setInterpolator(new LinearInterpolator());
        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Centers are cached in screen pixels on the first frame, so later layout changes of
            // either view do not shift the path mid-flight.
            int fromCenterX;
            int toCenterX;
            int fromCenterY;
            int toCenterY;
            // Here the flag only marks that the centers have been resolved; it does not touch any
            // bitmap.
            private boolean isUpdateBitmap = false;

            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                // resolve the start and end centers on the first frame
                if (!isUpdateBitmap) {
                    // A single two-element array is reused for both screen-position lookups.
                    int[] location = new int[2];
                    animationView.getLocationOnScreen(location);
                    // Center equals screen position plus half the size; a view at (100, 200) sized
                    // 80x60 gives a center of (140, 230).
                    fromCenterX = location[0] + animationView.getWidth() / 2;
                    fromCenterY = location[1] + animationView.getHeight() / 2;
                    thumb.getLocationOnScreen(location);
                    toCenterX = location[0] + thumb.getWidth() / 2;
                    toCenterY = location[1] + thumb.getHeight() / 2;
                    isUpdateBitmap = true;
                }

                float width = animationView.getWidth();
                float height = animationView.getHeight();
                // A frame where the view has zero width or height is skipped without moving it,
                // although the centers were already cached on that frame.
                if (width * height == 0) {
                    return;
                }

                float value = (float) animation.getAnimatedValue();
                // Linear interpolation between the centers using the eased fraction; from x 140 to
                // 40 with an eased value of 0.5 gives 140 + (40 - 140) * 0.5 = 90.
                float cx = fromCenterX + (toCenterX - fromCenterX) * decelerateInterpolator.getInterpolation(
                        value);
                float cy = fromCenterY + (toCenterY - fromCenterY) * moveYInterpolator.getInterpolation(value);
                // Subtracting half the size turns the computed center back into the top-left
                // position that setX and setY expect.
                animationView.setX(cx - width / 2f);
                animationView.setY(cy - height / 2f);
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.play(scaleAnimator).with(moveAnimator);
        // The duration set on the AnimatorSet overrides both children, so scale and move run for
        // the same 550 ms.
        set.setDuration(550);

        return set;
    }

    private static Animator getShowAnimator(final View animationView) {
        // The view starts 20% oversized and settles to normal size while it fades in.
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(1.2f, 1f);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                animationView.setScaleX(value);
                animationView.setScaleY(value);
            }
        });

        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0, 1f);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                animationView.setAlpha(value);
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(scaleAnimator).with(alphaAnimator);
        // The duration and interpolator on the set apply to both the scale and the alpha
        // animators.
        animatorSet.setDuration(400);
        animatorSet.setInterpolator(decelerateInterpolator);
        return animatorSet;
    }

    public static Animator getThumbAnimation(final ImageView galleryView, final Bitmap thumb) {

        // The pulse holds scale 1 for the first 0.4 of the interpolated fraction (300 ms of 750 in
        // linear time), then rises to 2 at about 0.613 (460 ms), then returns to 1 at the end.
        PropertyValuesHolder scaleAnim = PropertyValuesHolder.ofKeyframe(
                "scale",
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(0.4f, 1f),
                Keyframe.ofFloat(0.61333334f, 2f),
                Keyframe.ofFloat(1f, 1f)
        );

        ObjectAnimator diffuse = ObjectAnimator.ofPropertyValuesHolder(galleryView, scaleAnim);
        diffuse.setInterpolator(thumbInterpolator);
        diffuse.setDuration(750);

        // The empty start callback has no effect; only end and cancel matter.
        diffuse.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // Ending or cancelling sets the new image, so the bitmap stays afterwards even if
                // the pulse stopped before the swap.
                galleryView.setImageBitmap(thumb);
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                // Cancellation reuses the end handling, so the new bitmap is applied whichever way
                // the pulse stops.
                onAnimationEnd(animation);
            }
        });
        // This listener copies the keyframed value to both scale axes itself and switches the
        // bitmap once partway through.
        diffuse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private boolean isUpdateBitmap = false;

            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                // 300 ms is 0.4 of the 750 ms duration, matching the end of the flat first
                // keyframe segment in linear time; the flag keeps the switch to at most once per
                // run.
                if (animation.getCurrentPlayTime() >= 300 && !isUpdateBitmap) {
                    isUpdateBitmap = true;
                    galleryView.setImageBitmap(thumb);
                }

                float value = (float) animation.getAnimatedValue();
                galleryView.setScaleX(value);
                galleryView.setScaleY(value);
            }
        });
        return diffuse;
    }

}
