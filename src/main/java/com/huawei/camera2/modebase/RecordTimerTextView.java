/*
 * Extends the base timer view so that start() shows the timer at once and, after a 500 ms delay,
 * starts counting and a blinking record icon. start() and stop() ignore repeated calls. pause()
 * and resume() forward to both the base timer and the blink animator.
 */
package com.huawei.camera2.modebase;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * Record timer TextView
 */
public class RecordTimerTextView extends TimerTextView {
    /**
     * Icon that is shown and blinked while the timer runs. While it is null,
     * startRecordingAnimation never starts the blink animator.
     */
    private ImageView mRecordIconView;
    /**
     * Set by start() and cleared by stop(). Both delayed runnables check it, so a stop() that
     * lands before they fire leaves them with nothing to do.
     */
    private boolean mIsRunning;
    /**
     * Runs 500 ms after start(). It starts the base timer, builds the blink animator, then
     * schedules the icon animation another 500 ms later, so the icon starts blinking about one
     * second after start().
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsRunning) {
                _start();
                postDelayed(mAnimationRunnable, 500);
            }
        }
    };

    private ValueAnimator mTwinkleAnimation;
    private Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsRunning) {
                startRecordingAnimation();

                // If the inherited state is already PAUSE when this fires, the animation is
                // started and paused at once so it matches the paused timer.
                if (mState == State.PAUSE) {
                    mTwinkleAnimation.pause();
                }
            }
        }
    };

    /**
     * Constructor
     *
     * @param context Context
     */
    public RecordTimerTextView(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context Context
     * @param attrs   The Attribute
     */
    public RecordTimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context      Context
     * @param attrs        The Attribute
     * @param defStyleAttr The default style
     */
    public RecordTimerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void _start() {
        super.start();
        initTwinkleAnimation();
    }

    private void initTwinkleAnimation() {
        // One cycle is 1000 ms of a linear 0 to 1 value that restarts forever; the update listener
        // turns it into an on/off blink.
        mTwinkleAnimation = ValueAnimator.ofFloat(0, 1);
        mTwinkleAnimation.setDuration(1000);
        mTwinkleAnimation.setRepeatCount(ValueAnimator.INFINITE);
        mTwinkleAnimation.setRepeatMode(ValueAnimator.RESTART);
        mTwinkleAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancel and end both leave the icon fully opaque, so stopping never leaves it
                // hidden mid-blink.
                mRecordIconView.setImageAlpha(255);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                this.onAnimationCancel(animation);
            }
        });
        mTwinkleAnimation.setInterpolator(new LinearInterpolator());
        mTwinkleAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Fraction 0.3 gives alpha 0 and fraction 0.7 gives alpha 255. The icon is hidden
                // for the first 500 ms of each second and shown for the last 500 ms.
                if (animation.getAnimatedFraction() > 0.5f) {
                    mRecordIconView.setImageAlpha(255);
                } else {
                    mRecordIconView.setImageAlpha(0);
                }
            }
        });
    }

    private boolean startRecordingAnimation() {
        if (mRecordIconView != null) {
            mRecordIconView.setVisibility(VISIBLE);
            mTwinkleAnimation.start();
        }
        return false;
    }

    private boolean stopRecordingAnimation() {
        if (mTwinkleAnimation != null) {
            mTwinkleAnimation.cancel();
        }
        return false;
    }

    @Override
    public void pause() {
        super.pause();
        // mTwinkleAnimation is created by _start, which runs 500 ms after start().
        if (mTwinkleAnimation != null) {
            mTwinkleAnimation.pause();
        }
    }

    @Override
    public void resume() {
        super.resume();
        if (mTwinkleAnimation != null) {
            mTwinkleAnimation.resume();
        }
    }

    public void setRecordIconView(ImageView recordIconView) {
        mRecordIconView = recordIconView;
    }

    @Override
    public void start() {
        if (mIsRunning) {
            return;
        }

        mIsRunning = true;
        // The timer display is prepared at once, while counting only starts when mRunnable fires.
        super.preDisplayTimer();
        postDelayed(mRunnable, 500);
    }

    @Override
    public void stop() {
        if (!mIsRunning) {
            return;
        }

        mIsRunning = false;
        super.stop();
        // If the animator is running, cancelling it restores full alpha through its listener
        // before the icon is hidden.
        stopRecordingAnimation();
        if (mRecordIconView != null) {
            mRecordIconView.setVisibility(GONE);
        }
    }

}
