/*
 * Plays the snapshot thumbnail animation and then hands the bitmap to the background view. The
 * thumbnail view is shown with the new bitmap, grows from half to full size while fading in over
 * the given duration, and at the end is hidden while the background view shows the same bitmap.
 * The running AnimatorSet is kept in the view's tag, so a new call first cancels the previous set.
 * The start and end of the scale animator are forwarded to the view's update listener.
 */
package com.huawei.camera2.function.thumbnail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Bitmap;
import android.view.View;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.Log;

public class SnapShotAnimation {

    private static final String TAG = "osgi NCAM_" + SnapShotAnimation.class.getSimpleName();

    /**
     * Empty on purpose: Android calls onAnimationEnd after onAnimationCancel, so a cancelled run
     * still goes through animationEnd.
     */
    private static void animationCancel(ThumbnailView thumbnailView, Bitmap thumbnailBitmap) {
        // do nothing
    }

    private static void animationClear(ThumbnailView thumbnailView) {
        Object tag = thumbnailView.getTag();
        // Cancelling the old set triggers its end handler, which moves the earlier bitmap to the
        // background and clears the tag before the new bitmap is shown.
        if (tag != null && tag instanceof AnimatorSet) {
            ((AnimatorSet) tag).cancel();
        }
    }

    private static void animationEnd(ThumbnailView thumbnailView, Bitmap thumbnailBitmap) {
        // Swaps roles: the animated view is hidden and emptied, and the background takes over
        // showing the bitmap.
        thumbnailView.setVisibility(View.GONE);
        thumbnailView.setImageBitmap(null);
        thumbnailView.setTag(null);

        // The background is looked up by id from the root view each time; if it is absent, the
        // swap is skipped and only the thumbnail view is cleared.
        ThumbnailBackground thumbnailBackground = (ThumbnailBackground)
                thumbnailView.getRootView().findViewById(R.id.thumbnail_background_view);
        if (thumbnailBackground != null) {
            thumbnailBackground.setImageBitmap(thumbnailBitmap);
            thumbnailBackground.setVisibility(View.VISIBLE);
        }
    }

    private static void animationInit(ThumbnailView thumbnailView, Bitmap thumbnailBitmap) {
        thumbnailView.setImageBitmap(thumbnailBitmap);
        // The background is hidden while the animation plays, so only the animated copy is
        // visible.
        thumbnailView.setVisibility(View.VISIBLE);

        ThumbnailBackground thumbnailBackground = (ThumbnailBackground)
                thumbnailView.getRootView().findViewById(R.id.thumbnail_background_view);
        if (thumbnailBackground != null) {
            thumbnailBackground.setVisibility(View.GONE);
        }
    }

    public static void doAnimation(final ThumbnailView thumbnailView,
            final Bitmap thumbnailBitmap, int duration) {
        animationClear(thumbnailView);
        animationInit(thumbnailView, thumbnailBitmap);

        // ObjectAnimator drives the "scale" name through ThumbnailView.setScale, which sets X and
        // Y together. At an interpolated fraction of 0.5 the scale is 0.75.
        PropertyValuesHolder scaleAnim = PropertyValuesHolder.ofKeyframe(
                "scale",
                Keyframe.ofFloat(0f, 0.5f),
                Keyframe.ofFloat(1f, 1.0f));
        ObjectAnimator scaleObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                thumbnailView, scaleAnim);
        scaleObjectAnimator.setDuration(duration);
        // Only the scale animator carries the listener; the alpha animator has the same duration
        // and starts with it, so one end event covers both.
        scaleObjectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animator) {
                animationCancel(thumbnailView, thumbnailBitmap);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animationEnd(thumbnailView, thumbnailBitmap);
                thumbnailView.onThumbnailUpdateEnd();
            }

            @Override
            public void onAnimationStart(Animator animator) {
                thumbnailView.onThumbnailUpdateStart();
            }
        });

        // "alpha" maps to View.setAlpha, taking the view from fully transparent to opaque.
        PropertyValuesHolder alphaObjectAnimator = PropertyValuesHolder.ofKeyframe(
                "alpha",
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(1f, 1.0f));
        ObjectAnimator alphaAnim = ObjectAnimator.ofPropertyValuesHolder(thumbnailView,
                alphaObjectAnimator);
        alphaAnim.setDuration(duration);

        AnimatorSet snapShotAnimatorSet = new AnimatorSet();
        snapShotAnimatorSet.play(scaleObjectAnimator).with(alphaAnim);
        snapShotAnimatorSet.start();
        // Stored so that the next doAnimation or animationClear can find and cancel this set.
        thumbnailView.setTag(snapShotAnimatorSet);
    }

    /**
     * Default start snap shot animation.
     * 
     * @param thumbnailView
     *            image view that display snap shot.
     * @param thumbnailBitmap
     *            snap shot .
     * @param duration
     *            snap shot animation duration.
     */
    public static void startAnimation(ThumbnailView thumbnailView, Bitmap thumbnailBitmap, int duration) {
        // Only the view is checked here; a null bitmap is passed through as it is.
        if (thumbnailView == null) {
            return;
        }
        Log.begin(TAG, "doThumbnailAnimation");
        doAnimation(thumbnailView, thumbnailBitmap, duration);
        Log.end(TAG, "doThumbnailAnimation");
    }
}
