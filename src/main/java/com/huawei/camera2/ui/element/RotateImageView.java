/*
 * Draws its image turned by -mCurrentDegree and animates that angle towards the orientation it is
 * given. setOrientation normalizes the degree and records the target. When animated, it also
 * records the start angle, direction and start and end times, then invalidates. onDraw advances
 * mCurrentDegree from the elapsed animation time and keeps invalidating until the end time passes,
 * when it snaps to the target. At 0 degrees the image is drawn without touching the canvas.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;

/**
 * Image view whose picture turns against the device orientation, so the icon stays upright. The
 * view keeps its bounds; only the drawing is rotated about the view's centre. Subclasses may set
 * the degree fields themselves and invalidate, as onDraw reads them each frame.
 */
public class RotateImageView extends TwoStateImageView implements Rotatable {
    /**
     * Degrees per second of the turn. A 90-degree turn lasts 1000 * 90 / 270 = 333 ms.
     */
    private static final int ANIMATION_SPEED = 270;

    /**
     * Last orientation given to setOrientation.
     */
    protected int orientation = 0;

    // All three are kept in [0, 359].
    protected int mCurrentDegree = 0;
    protected int mStartDegree = 0;
    protected int mTargetDegree = 0;

    // Direction of the running turn, CW when true.
    protected boolean mClockwise = false;
    protected boolean mEnableAnimation = true;

    protected long mAnimationStartTime = 0;
    protected long mAnimationEndTime = 0;

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RotateImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setOrientation(int degree, boolean animation) {
        // -1 is the unknown orientation and leaves the picture as it is.
        if (degree == -1) {
            return;
        }
        // orientation keeps the value as given, before normalizing, while the degree fields hold
        // the normalized one.
        orientation = degree;
        mEnableAnimation = animation;
        // Maps the degree into range, e.g. -90 becomes 270 and 450 becomes 90.
        degree = degree >= 0 ? degree % 360 : 360 + degree % 360;
        // An unchanged target does nothing more, though the animation flag above has already been
        // stored.
        if (degree == mTargetDegree) {
            return;
        }
        mTargetDegree = degree;
        if (mEnableAnimation) {
            // The turn starts from the angle drawn now, so a new target given mid-turn continues
            // from the current angle.
            mStartDegree = mCurrentDegree;
            mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();
            // Takes the shorter way round, so diff ends in (-180, 180].
            int diff = mTargetDegree - mCurrentDegree;
            diff = diff < 0 ? diff + 360 : diff;
            // For a turn from 0 to 270, diff 270 becomes -90, so mClockwise is false and the turn
            // lasts 1000 * 90 / 270 = 333 ms.
            diff = diff > 180 ? diff - 360 : diff;
            mClockwise = diff >= 0;
            mAnimationEndTime = mAnimationStartTime + 1000 * Math.abs(diff) / ANIMATION_SPEED;
        } else {
            // Without animation the angle jumps at once, and onDraw uses it at the next frame.
            mCurrentDegree = mTargetDegree;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCurrentDegree != mTargetDegree) {
            long time = AnimationUtils.currentAnimationTimeMillis();
            if (time < mAnimationEndTime) {
                // The angle comes from elapsed time rather than a per-frame step, so dropped
                // frames do not slow the turn. For example, 100 ms into the turn above gives 0 -
                // 270 * 100 / 1000 = -27, which normalizes to 333.
                int deltaTime = (int) (time - mAnimationStartTime);
                int degree = mStartDegree + ANIMATION_SPEED * (mClockwise ? deltaTime : -deltaTime) / 1000;
                mCurrentDegree = degree >= 0 ? degree % 360 : 360 + degree % 360;
                // Keeps drawing frames until the turn ends.
                invalidate();
            } else {
                // Past the end time the angle lands exactly on the target, so integer rounding
                // never leaves it short.
                mCurrentDegree = mTargetDegree;
            }
        }
        // An upright drawing skips the canvas save and rotate.
        if (mCurrentDegree == 0) {
            super.onDraw(canvas);
            return;
        }
        // Saving and restoring keep the rotation from affecting later drawing on the shared
        // canvas.
        int saveCount = canvas.save();
        // The picture turns opposite to the degree, about the centre of the view.
        canvas.rotate(-mCurrentDegree, getWidth() / 2.0f, getHeight() / 2.0f);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
