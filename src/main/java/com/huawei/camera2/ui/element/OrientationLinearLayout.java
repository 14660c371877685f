/*
 * Rotates the whole linear layout toward a requested device orientation, animating frame by frame
 * at a fixed angular speed. setOrientation normalizes the degree, picks the shorter direction,
 * sets an end time and posts mRotateRunnable. The runnable reposts itself on each pass, easing
 * mCurrentDegree toward mTargetDegree through the interpolator and applying the negated angle. A
 * request made mid-rotation is parked in mTempTargetDegree and replayed afterwards, and an
 * optional listener is told before each rotation and after it ends.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.AppUtil;

/**
 * OrientationLinearLayout class
 */
public class OrientationLinearLayout extends LinearLayout implements Rotatable {
    // degree of device rotation connecting to screen
    private int mStartDegree = 0;
    private int mCurrentDegree = 0;
    private int mTargetDegree = 0;

    // order of rotation, CW(clockwise) or CCW(counterclockwise)
    private boolean mClockwise = false;

    // start and end time of the rotation
    private long mAnimationStartTime = 0;
    private long mAnimationEndTime = 0;

    // interpolator of the rotation
    private Interpolator mInterpolator;

    /**
     * Latest degree requested while a rotation runs; -1 means nothing is pending.
     */
    private int mTempTargetDegree = -1;
    /**
     * Set when a rotation is posted and cleared only when the runnable sees the target reached;
     * while set, requests are parked.
     */
    private boolean isStartRotateRunnable;

    // rotation change listener
    private RotationChangedListener mRotationChangedListener;

    /**
     * listener when rotation changed
     */
    public interface RotationChangedListener {

        /**
         * called before the rotation start
         *
         * @param targetDegree target rotation degree
         */
        void onBeforeRotationChanged(int targetDegree);

        /**
         * called when the rotation end
         *
         * @param displayOrientation degree currently
         */
        void onAfterRotationChanged(int displayOrientation);
    }

    public OrientationLinearLayout(Context context) {
        this(context, null);
    }

    public OrientationLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInterpolator = AppUtil.getInterpolator(R.anim.cubic_bezier_interpolator_type_a);
    }

    public OrientationLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInterpolator = AppUtil.getInterpolator(R.anim.cubic_bezier_interpolator_type_a);
    }

    public OrientationLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mInterpolator = AppUtil.getInterpolator(R.anim.cubic_bezier_interpolator_type_a);
    }

    /**
     * set rotate listener.
     *
     * @param listener listener
     */
    public void setRotationChangedListener(RotationChangedListener listener) {
        mRotationChangedListener = listener;
    }

    @Override
    public void setOrientation(int originalDegree, boolean animation) {
        if (originalDegree == -1) {
            return;
        }
        // Folds the input into one turn: 450 becomes 90, -90 becomes 270.
        int degree = originalDegree >= 0 ? originalDegree % 360 : (360 + originalDegree % 360);
        mTempTargetDegree = -1;
        if (isStartRotateRunnable) {
            mTempTargetDegree = degree;
            return;
        }
        if (degree == mTargetDegree) {
            return;
        }

        mTargetDegree = degree;

        mStartDegree = mCurrentDegree;
        mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();
        // Shortest signed path: from 0 to 270 the difference 270 exceeds 180 and becomes -90, a
        // 90-degree counterclockwise turn.
        int diff = mTargetDegree - mCurrentDegree;
        if (diff < 0) {
            diff += 360;
        }
        if (diff > 180) {
            diff -= 360;
        }

        if (mRotationChangedListener != null) {
            mRotationChangedListener.onBeforeRotationChanged(mTargetDegree);
        }

        // Duration grows with distance: 90 degrees takes 1000 * 90 / 214.28572 = 420 ms.
        mClockwise = diff >= 0;
        // angular velocity of 214.28572 degrees per second
        mAnimationEndTime = mAnimationStartTime
                + (long) (1000.0f * Math.abs(diff) / 214.28572f);
        isStartRotateRunnable = true;
        post(mRotateRunnable);
    }

    private Runnable mRotateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCurrentDegree == mTargetDegree) {
                // Cleared before replaying the parked degree so setOrientation starts a new
                // rotation instead of parking it again.
                isStartRotateRunnable = false;
                if (mTempTargetDegree != -1 && mTempTargetDegree != mCurrentDegree) {
                    setOrientation(mTempTargetDegree, true);
                }
                if (mRotationChangedListener != null) {
                    mRotationChangedListener.onAfterRotationChanged(mCurrentDegree);
                }
                return;
            }
            long currentTime = AnimationUtils.currentAnimationTimeMillis();
            if (currentTime < mAnimationEndTime) {
                long timeDifF = (currentTime - mAnimationStartTime);
                long animationTime = (mAnimationEndTime - mAnimationStartTime);
                float progress = 1.0f * timeDifF / animationTime;
                float rotateCoeff = -mInterpolator.getInterpolation(1.0f * progress);
                if (mClockwise) {
                    rotateCoeff = -rotateCoeff;
                }
                // animationTime * 214.28572 / 1000 is about the turn size, so this adds the
                // interpolated share of the turn: 90 degrees clockwise from 0 at an interpolated
                // 0.5 gives 45.
                int newDegree = mStartDegree + (int) (214.28572f * (animationTime * rotateCoeff) / 1000.0f);
                // Wraps a negative sum back into the turn, so 0 minus 45 becomes 315.
                mCurrentDegree = newDegree >= 0 ? (newDegree % 360) : (360 + newDegree % 360);
            } else {
                // Once past the end time the degree snaps to the target, so the next pass takes
                // the stop branch.
                mCurrentDegree = mTargetDegree;
            }
            // The view turns opposite to the tracked degree; the runnable then relays out and
            // schedules the next frame.
            setRotation(-mCurrentDegree);
            requestLayout();
            post(mRotateRunnable);
        }
    };
}
