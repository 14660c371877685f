/*
 * Pager for the local watermark library that animates its rotation toward the device orientation.
 * setOrientation normalises the target, picks the shorter direction and sets an end time from a
 * fixed angular speed. It then posts a runnable that, on each frame, eases the angle along an
 * accelerating curve and sets the view rotation to its negative until the target is reached.
 * onOrientationChanged treats 180 as 0 and skips repeats of the last value.
 */
package com.huawei.camera2.function.watermark.wm;

import android.content.Context;
import android.graphics.Color;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.watermark.ui.element.Rotatable;
import com.huawei.watermark.ui.watermarklib.WMLocalLibPager;

public class CameraWMLocalLibPager extends WMLocalLibPager implements Rotatable {
    private static final String TAG = CameraWMLocalLibPager.class.getSimpleName();
    /**
     * Start and end of the current turn, in animation-clock milliseconds; an end time of 0 makes
     * the next run jump straight to the target.
     */
    private long mAnimationEndTime;
    private long mAnimationStartTime;
    private boolean mClockwise;
    /**
     * Current is the angle last applied, start is where the turn began and target is where it
     * ends.
     */
    private int mCurrentDegree = 0;
    private Interpolator mInterpolator;
    private Runnable mRotateRunnable;
    private int mStartDegree = 0;
    private int mTargetDegree = 0;
    /**
     * Last orientation forwarded by onOrientationChanged, after 180 has been folded to 0.
     */
    private int oldOri = 0;

    public CameraWMLocalLibPager(Context context) {
        super(context);
        this.mClockwise = false;
        this.mAnimationStartTime = 0;
        this.mAnimationEndTime = 0;
        this.mInterpolator = new AccelerateInterpolator();
        this.mRotateRunnable = new Runnable() {
            @Override
            public void run() {
                // The runnable reposts itself each frame and stops only once the current angle
                // equals the target.
                if (CameraWMLocalLibPager.this.mCurrentDegree != CameraWMLocalLibPager.this.mTargetDegree) {
                    long newTime = AnimationUtils.currentAnimationTimeMillis();
                    if (newTime < CameraWMLocalLibPager.this.mAnimationEndTime) {
                        long elapsed = newTime - CameraWMLocalLibPager.this.mAnimationStartTime;
                        long duration = CameraWMLocalLibPager.this.mAnimationEndTime
                                - CameraWMLocalLibPager.this.mAnimationStartTime;
                        // Progress is eased time in ms: elapsed / duration goes through the curve
                        // and is scaled back by duration. For example, a 90 degree turn lasts 420
                        // ms; at 210 ms the curve gives 0.25, so progress is 105 and the angle
                        // advances 22 degrees.
                        float progress = duration * CameraWMLocalLibPager.this.mInterpolator
                                .getInterpolation(1.0f * (1.0f * elapsed / duration));
                        if (!CameraWMLocalLibPager.this.mClockwise) {
                            progress = -progress;
                        }
                        // Rotation speed is 214.28572 degrees per second
                        int degree = CameraWMLocalLibPager.this.mStartDegree
                                + (int) (214.28572f * progress / 1000.0f);
                        // Folding keeps the angle non-negative, so a counter-clockwise step from 0
                        // to -22 becomes 338.
                        if (degree >= 0) {
                            CameraWMLocalLibPager.this.mCurrentDegree = degree % 360;
                        } else {
                            CameraWMLocalLibPager.this.mCurrentDegree = 360 + degree % 360;
                        }
                    } else {
                        // Once past the end time, or when the end time is 0, it snaps to the
                        // target; the following run then sees equality and stops.
                        CameraWMLocalLibPager.this.mCurrentDegree = CameraWMLocalLibPager.this.mTargetDegree;
                    }
                    CameraWMLocalLibPager.this.setRotation((float) (-CameraWMLocalLibPager.this.mCurrentDegree));
                    CameraWMLocalLibPager.this.post(CameraWMLocalLibPager.this.mRotateRunnable);
                }
            }
        };
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Upside-down (180) is treated as portrait, so it does not turn the pager.
        if (orientation == 180) {
            orientation = 0;
        }
        if (orientation == oldOri) {
            return;
        }
        setOrientation(orientation, true);
        oldOri = orientation;
    }

    @Override
    public void setLayoutParams() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, AppUtil.getScreenWidth());
        layoutParams.topMargin = this.getContext().getResources()
                .getDimensionPixelSize(R.dimen.watermark_locallibpage_viewpager_margintop);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        setLayoutParams(layoutParams);
    }

    @Override
    public void setOrientation(int orientation, boolean isAnimation) {
        // A value of -1 returns at once and leaves any turn in progress untouched.
        if (orientation == -1) {
            return;
        }
        // For example, 450 becomes 90 and -90 becomes 270.
        if (orientation >= 0) {
            orientation %= 360;
        } else {
            orientation = 360 + orientation % 360;
        }
        if (orientation != this.mTargetDegree) {
            this.mTargetDegree = orientation;
            this.mStartDegree = this.mCurrentDegree;
            this.mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();
            // Take the shorter way round
            int diff = this.mTargetDegree - this.mCurrentDegree;
            // For example, current 0 and target 270 give 270, which is above 180, so it becomes
            // -90: a 90 degree counter-clockwise turn. A difference of exactly 180 stays
            // clockwise.
            if (diff < 0) {
                diff += 360;
            }
            if (diff > 180) {
                diff -= 360;
            }
            boolean clockwise;
            if (diff >= 0) {
                clockwise = true;
            } else {
                clockwise = false;
            }
            this.mClockwise = clockwise;
            // Duration is the turn size divided by the fixed speed, so 90 degrees take 420 ms.
            if (isAnimation) {
                this.mAnimationEndTime = this.mAnimationStartTime
                        + ((long) ((1000.0f * Math.abs(diff)) / 214.28572f));
            } else {
                this.mAnimationEndTime = 0;
            }
            // The turn starts from the current angle, so a new target redirects a turn already in
            // progress.
            post(this.mRotateRunnable);
        }
    }
}
