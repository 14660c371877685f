/*
 * Rotates a relative layout toward a requested orientation, stepping the angle on each posted
 * frame at a fixed angular speed. setOrientation normalizes the degree, chooses the shorter
 * direction and the end time, then posts mRotateRunnable. The runnable keeps reposting itself,
 * moving mCurrentDegree along the interpolated curve until it equals mTargetDegree. Requests
 * arriving mid-rotation wait in mTempTargetDegree, and an optional listener hears about each
 * rotation before it starts and after it finishes.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.AppUtil;

/**
 * Layout will rotate while orientation changes.
 *
 */
public class OrientationRelativeLayout extends RelativeLayout implements Rotatable {
    // degree of device rotation connecting to screen
    private int mStartDegree = 0;
    private int mCurrentDegree = 0;
    /**
     * Last degree accepted as a target; unlike the other state fields it is protected, so
     * subclasses can read it.
     */
    protected int mTargetDegree = 0;

    // order of rotation, CW(clockwise) or CCW(counterclockwise)
    private boolean mClockwise = false;

    // start and end time of the rotation
    private long mAnimationStartTime = 0;
    private long mAnimationEndTime = 0;

    // interpolator of the rotation
    private Interpolator mInterpolator;

    /**
     * Degree waiting to run after the current rotation; -1 marks none waiting.
     */
    private int mTempTargetDegree = -1;
    /**
     * True while a rotation is being animated; setOrientation then only records the request.
     */
    private boolean isStartRotateRunnable;

    // rotation change listener
    private RotationChangedListener mRotationChangedListener;

    /**
     * listener when rotation changed
     */
    public interface RotationChangedListener {
        /**
         * just before the rotation start
         *
         * @param targetDegree target rotation degree
         */
        void onBeforeRotationChanged(int targetDegree);

        /**
         * when the rotation end
         *
         * @param displayOrientation degree currently
         */
        void onAfterRotationChanged(int displayOrientation);
    }

    public OrientationRelativeLayout(Context context) {
        // Goes through the two-argument constructor, which loads the interpolator.
        this(context, null);
    }

    public OrientationRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInterpolator = AppUtil.getInterpolator(R.anim.cubic_bezier_interpolator_type_a);
    }

    public OrientationRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInterpolator = AppUtil.getInterpolator(R.anim.cubic_bezier_interpolator_type_a);
    }

    public OrientationRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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

        // Brings any input into one turn: 720 becomes 0, -270 becomes 90.
        int degree = originalDegree >= 0 ? originalDegree % 360 : (360 + originalDegree % 360);

        // Reset on each call so only the newest request made during an animation survives.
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
        // Chooses the shorter way round: from 270 to 0 the raw -270 becomes 90 after adding 360,
        // so the turn is 90 degrees clockwise.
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

        // A 180-degree turn lasts 1000 * 180 / 214.28572 = 840 ms.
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
                // Cleared first so the replayed request starts its own rotation; the listener then
                // receives the degree just reached.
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
                // Elapsed fraction of the planned time, starting at 0.
                float progress = 1.0f * timeDifF / animationTime;
                float rotateCoeff = -mInterpolator.getInterpolation(1.0f * progress);
                if (mClockwise) {
                    rotateCoeff = -rotateCoeff;
                }
                // Adds the signed, interpolated share of the turn to the start degree;
                // counterclockwise turns keep the negative coefficient and subtract.
                int newDegree = mStartDegree + (int) (214.28572f * (animationTime * rotateCoeff) / 1000.0f);
                mCurrentDegree = (newDegree >= 0) ? (newDegree % 360) : (360 + newDegree % 360);
            } else {
                // Snapping to the target after the end time guarantees the loop stops on the next
                // pass.
                mCurrentDegree = mTargetDegree;
            }
            setRotation(-mCurrentDegree);
            requestLayout();
            post(mRotateRunnable);
        }
    };
}
