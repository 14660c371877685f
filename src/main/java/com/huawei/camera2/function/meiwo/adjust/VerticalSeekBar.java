/*
 * A SeekBar drawn upright, by swapping width and height in measuring and size changes and rotating
 * the canvas in onDraw, so the bar's low end is at the bottom. It handles touches itself. A press
 * starts an animated lift offset. Vertical movement beyond the touch slop starts a drag that maps
 * the finger's Y to a progress inside the usable range set by setProgressStepNum, and a tap
 * without a drag sets the progress once. After each draw it reports the thumb position plus the
 * lift offset to its Listener, so an owner can place a label.
 */
package com.huawei.camera2.function.meiwo.adjust;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.SeekBar;

import com.huawei.camera2.utils.Util;

/**
 * Class for SeekBar
 */
public class VerticalSeekBar extends SeekBar implements ValueAnimator.AnimatorUpdateListener {
    private Listener mListener;
    private boolean mMuted;
    private boolean mPressedDown;
    /**
     * These two animators drive mAnimationOffset: 0 to 42 over 300 ms on press, and back to 0 on
     * release or cancel.
     */
    private ValueAnimator mDownAnimator;
    private ValueAnimator mUpAnimator;
    private int mAnimationOffset;
    /**
     * The usable range is mMinDefProgress..mMaxDefProgress inside 0..mMaxProgress;
     * mProgressSection is its width and mCenterProgress its middle.
     */
    private int mMinDefProgress;
    private int mMaxDefProgress;
    private int mProgressSection;
    private int mCenterProgress;
    private int mMaxProgress;
    private float mTouchDownY;
    /**
     * Set when attached or when the configuration changes, so the next draw recomputes the thumb
     * position.
     */
    private boolean mNeedUpdateThumbPos;

    private boolean mIsDragging;
    private int mScaledTouchSlop;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMuted = true;
        setFocusable(false);
        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mUpAnimator = ValueAnimator.ofInt(new int[]{0, 42});
        mUpAnimator.setDuration(300);
        mUpAnimator.addUpdateListener(this);
        mDownAnimator = ValueAnimator.ofInt(new int[]{42, 0});
        mDownAnimator.setDuration(300);
        mDownAnimator.addUpdateListener(this);
    }

    private void attemptClaimDrag() {
        ViewParent parent = getParent();
        if (parent != null) {
            // Stops the parent, such as a scrolling container, from intercepting the rest of the
            // gesture once a drag starts.
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    public int getMinDefProgress() {
        synchronized (this) {
            return mMinDefProgress;
        }
    }

    public int getProgressSection() {
        synchronized (this) {
            return mProgressSection;
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        synchronized (this) {
            // Each animation frame stores the new offset and redraws, and the redraw reports it to
            // the listener.
            mAnimationOffset = ((Integer) animation.getAnimatedValue()).intValue();
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        synchronized (this) {
            mNeedUpdateThumbPos = true;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        synchronized (this) {
            mNeedUpdateThumbPos = true;
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90° and shifting by the height makes the superclass's horizontal drawing
        // run bottom to top inside the upright view.
        canvas.rotate(-90.0f);
        canvas.translate(-getHeight(), 0.0f);
        if (mNeedUpdateThumbPos) {
            // onSizeChanged passes swapped sizes to the superclass, which recomputes the thumb
            // position for the current progress.
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            mNeedUpdateThumbPos = false;
        }
        super.onDraw(canvas);
        updateValueTextView();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures as a horizontal bar with the specs exchanged, then swaps the result so the view
        // is tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    void onStartTrackingTouch() {
        mIsDragging = true;
    }

    void onStopTrackingTouch() {
        mIsDragging = false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press records Y and starts the lift animation but does not yet change the
                    // progress; tracking waits for movement or release.
                    mTouchDownY = event.getY();
                    synchronized (this) {
                        mMuted = false;
                    }
                    mPressedDown = true;
                    mDownAnimator.cancel();
                    mUpAnimator.cancel();
                    mUpAnimator.start();
                    invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mPressedDown = false;
                    mDownAnimator.cancel();
                    mUpAnimator.cancel();
                    mDownAnimator.start();
                    if (mIsDragging) {
                        onStopTrackingTouch();
                        setPressed(false);
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    mPressedDown = false;
                    mDownAnimator.cancel();
                    mUpAnimator.cancel();
                    mDownAnimator.start();
                    // A release without an earlier drag is a tap, so tracking is opened and closed
                    // around one position update.
                    if (mIsDragging) {
                        trackTouchEvent(event);
                        onStopTrackingTouch();
                        setPressed(false);
                    } else {
                        onStartTrackingTouch();
                        trackTouchEvent(event);
                        onStopTrackingTouch();
                    }
                    // Refreshes the thumb position after the progress change.
                    onSizeChanged(getWidth(), getHeight(), 0, 0);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mIsDragging) {
                        trackTouchEvent(event);
                    } else {
                        final float y = event.getY();
                        // Movement within the system touch slop is ignored until a drag begins.
                        if (Math.abs(y - mTouchDownY) > mScaledTouchSlop) {
                            setPressed(true);
                            invalidate();
                            onStartTrackingTouch();
                            trackTouchEvent(event);
                            attemptClaimDrag();
                        }
                    }
                    onSizeChanged(getWidth(), getHeight(), 0, 0);
                    break;
                default:
                    break;
            }
            // Every event is consumed while the bar is enabled.
            return true;
        }
        return false;
    }

    public void setListener(Listener l) {
        mListener = l;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-running onSizeChanged after every progress change keeps the rotated thumb in the
        // matching place.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    /**
     * set progress step
     * param progressStepNum progress step
     */
    public void setProgressStepNum(int progressStepNum) {
        synchronized (this) {
            // For a step count of 10: minimum 1, usable maximum 11, bar maximum 12, section 10 and
            // centre 6; the bar starts at the centre.
            mMinDefProgress = (int) (0.1f * ((float) progressStepNum));
            mMaxDefProgress = mMinDefProgress + progressStepNum;
            mMaxProgress = (int) (((float) progressStepNum) * 1.2f);
            mProgressSection = mMaxDefProgress - mMinDefProgress;
            mCenterProgress = (mProgressSection / 2) + mMinDefProgress;
            setMax(mMaxProgress);
            setProgress(mCenterProgress);
        }
    }

    private void trackTouchEvent(MotionEvent event) {
        synchronized (this) {
            int height = getHeight();
            int ytop = getPaddingTop();
            int ybottom = getPaddingBottom();
            int trackHeight = (height - ytop) - ybottom;
            int y = (int) event.getY();
            float scale;
            // Below the track maps to 0 and above it to 1; in between, the fraction rises from
            // bottom to top. With no padding, height 200 and Y 100 give 0.5, which a bar maximum
            // of 12 turns into 6.
            if (y > height - ybottom) {
                scale = 0.0f;
            } else if (y < ytop) {
                scale = 1.0f;
            } else {
                scale = ((float) ((ytop + trackHeight) - y)) / ((float) trackHeight);
            }
            // The result is held to the usable range, so a touch at the very top yields 11, not
            // 12.
            int progress = (int) Util.clamp(getMax() * scale, (float) mMinDefProgress, (float) mMaxDefProgress);
            setProgress(progress);
        }
    }

    private void updateValueTextView() {
        if (mListener != null) {
            int maxNum = getMax();
            int num = getProgress();
            float progress = 0.0f;
            if (maxNum > 0) {
                // A fraction of the full bar range 0..getMax(), not of the usable range.
                progress = ((float) num) / getMax();
            }
            int height = getHeight();
            Drawable thumb = getThumb();
            // Because of the rotation the drawn track runs along the view's height, so travel is
            // the height less the left and right paddings and the thumb width; with height 300, no
            // padding, a 40-pixel thumb, thumb offset 0 and progress 6 of 12, the offset is 130.
            int thumbOffset = (int) (((float) (height - getPaddingLeft()
                    - getPaddingRight() - thumb.getIntrinsicWidth()
                    + 2 * getThumbOffset())) * progress) + getThumbOffset();
            // The lift offset is added so the label rises while the bar is pressed.
            mListener.onUpdateTextView(mMuted, mPressedDown, thumbOffset + mAnimationOffset);
        }
    }

    /**
     * Listener for VerticalSeekBar
     */
    public interface Listener {
        /**
         * @param muted is muted
         * @param pressedDown is pressed
         * @param thumbOffset thumb offest
         */
        void onUpdateTextView(boolean muted, boolean pressedDown, int thumbOffset);
    }
}
