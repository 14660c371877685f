/*
 * Plays a sliding arrow hint over a direction layout for the front panorama guide. startAnimation
 * picks the left or right arrow from an AnimationInfo, shows the direction layout and starts a 600
 * ms horizontal TranslateAnimation on that arrow. mAnimationRunning blocks further starts until
 * the animation ends or hideAnimation is called. When the animation finishes, the listener hides
 * the arrows and resets the state; callers can also stop it early through hideAnimation or
 * clearCurrentAnimation.
 */
package com.huawei.camera2.mode.panorama.ui.front;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.utils.Log;

public class AnimationProcessor {
    private static final String TAG = "osgi NCAM_" +
            AnimationProcessor.class.getSimpleName();
    /**
     * Arrow that is currently animating; null when none is running or after hideAnimation.
     */
    private ImageView mAnimationView = null;
    private AnimationInfo mAnimationInfo;
    private IPanoramaModeContext mContext;
    /**
     * Taken from the first startAnimation call and reused by later calls, even if they pass a
     * different layout.
     */
    private LinearLayout mDirectionLayout;
    private boolean mAnimationRunning = false;
    private boolean currentShowLeftAnimation = false;
    /**
     * onAnimationEnd runs once the last repeat has played; it hides both the arrow and the
     * direction layout and clears the running flag so the next startAnimation can proceed.
     */
    Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            hideAllDirectionArrows();
            clearCurrentAnimation();
            mAnimationRunning = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    public AnimationProcessor(IPanoramaModeContext context) {
        mContext = context;
    }

    private void hideAllDirectionArrows() {
        if (mAnimationView != null) {
            mAnimationView.setVisibility(View.INVISIBLE);
        }
        if (mDirectionLayout != null) {
            mDirectionLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Orientation 0 or 180 counts as portrait; any other value, such as 90 or 270, does not.
     */
    private boolean isScreenPortrait() {
        return mContext.getOrientation() == 0 || mContext.getOrientation() == 180;
    }

    public void clearCurrentAnimation() {
        hideAnimation();
    }

    /**
     * hide AnimationView
     */
    public void hideAnimation() {
        if (mAnimationView != null) {
            mAnimationView.clearAnimation();
            mAnimationView.setVisibility(View.INVISIBLE);
            // Dropping the reference means a second call does not clear the animation again.
            mAnimationView = null;
        }
        mAnimationRunning = false;
        Log.d(TAG, "hideAllDirectionArrows");
        hideAllDirectionArrows();
    }

    /**
     * start animation
     *
     * @param animationInfo    the animation info
     * @param directionLayout  the LinearLayout is directionLayout
     * @param imageLeftArrow   the left animation view
     * @param imageRightArrow  the right animation view
     */
    public void startAnimation(final AnimationInfo animationInfo, LinearLayout directionLayout,
                        ImageView imageLeftArrow, ImageView imageRightArrow) {
        Log.d(TAG, "onParameterChanged run startAnimation");
        // A start request made while an animation is running is ignored, including its new
        // AnimationInfo.
        if (mAnimationRunning) {
            Log.d(TAG, "startAnimation mAnimationRunning");
            return;
        }
        mAnimationInfo = animationInfo;
        ImageView animationView = null;
        float fromXDelta = 0.0f;
        float toXDelta = 0.0f;
        if (mDirectionLayout == null) {
            mDirectionLayout = directionLayout;
        }
        // directionLayout must be non-null on the first call, because the layout is made visible
        // before any null check.
        mDirectionLayout.setVisibility(View.VISIBLE);

        // Outside portrait no arrow is picked and nothing plays, but the running flag is still
        // set until hideAnimation or clearCurrentAnimation clears it.
        if (isScreenPortrait()) {
            if (mAnimationInfo.showLeftAnimation()) {
                currentShowLeftAnimation = true;
                Log.d(TAG, "startAnimation currentShowLeftAnimation = " +
                        currentShowLeftAnimation);
                animationView = imageLeftArrow;
                if (imageRightArrow != null) {
                    imageRightArrow.setVisibility(View.INVISIBLE);
                }
                // The left arrow slides from its own position to one full width to the left, from
                // 0 to -1 of its width.
                toXDelta = -1.0f;
                fromXDelta = 0.0f;
            } else {
                currentShowLeftAnimation = false;
                Log.d(TAG, "startAnimation currentShowLeftAnimation = " +
                        currentShowLeftAnimation);
                animationView = imageRightArrow;
                if (imageLeftArrow != null) {
                    imageLeftArrow.setVisibility(View.INVISIBLE);
                }
                // Right arrow: fromXDelta = 0 + 1 - 0.5 = 0.5, then 0.5 - 1 = -0.5, and toXDelta =
                // -0.5 + 1 = 0.5, so it slides one width rightwards centred on its own position.
                fromXDelta = toXDelta + 1.0f - 0.5f;
                fromXDelta -= 1.0f;
                toXDelta = fromXDelta + 1.0f;
            }
        }
        mAnimationView = animationView;
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXDelta,
                Animation.RELATIVE_TO_SELF, toXDelta,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(600);
        // The animation plays repeatCount + 1 times in total before onAnimationEnd fires.
        animation.setRepeatCount(mAnimationInfo.getRepeatCount());
        animation.setAnimationListener(mAnimationListener);
        if (animationView != null) {
            animationView.setVisibility(View.VISIBLE);
            animationView.startAnimation(animation);
        }
        mAnimationRunning = true;
    }
}
