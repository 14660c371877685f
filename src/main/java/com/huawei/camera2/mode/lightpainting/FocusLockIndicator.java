/*
 * Draws a focus lock or unlock icon at a point, with its alpha and scale held in fields that
 * public setters change and that an animator set targeting this view drives. Visibility and
 * animation requests from the public methods go through MainHandler on the main looper, so callers
 * on any thread are run in send order on the UI thread. showUnlock plays the animation and hides
 * the view when it ends; showLock shows the lock at full alpha with no timed fade; hideImmediately
 * hides at once. The needSetVisibilityGoneWhenCancel flag, shared by these paths and the animation
 * listener, decides whether an ending animation also makes the view GONE.
 */
package com.huawei.camera2.mode.lightpainting;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;

public class FocusLockIndicator extends View {

    private static final String TAG = "osgi NCAM_" + FocusLockIndicator.class.getSimpleName();

    private static final int HANDLE_START_FOCUS_ANIMATION = 1;

    private static final int HANDLE_STOP_AFTER_AUTO_ANIMATION = 2;

    private static final int HANDLE_SET_FOCUS_POS = 3;

    private static final int HANDLE_HIDE_IMMEDIATELY = 4;

    private static final int HANDLE_SHOW_IMMEDIATELY = 5;

    private static final int HANDLE_SET_GONE = 6;

    /**
     * Delay in milliseconds before a paused animation is resumed when the animator duration scale
     * is near zero.
     */
    private static final int RESUME_ANIMATE_DURATION = 1500;

    private Drawable lockedDrawable;

    private Drawable unLockedDrawable;

    private final AnimatorSet mTouchFocusedAnimation;

    /**
     * Focus point in view pixels, starting at 0; a negative coordinate makes getLockRect use the
     * view centre on that axis.
     */
    private int mFocusX;

    private int mFocusY;

    /**
     * Draw alpha in the range 0 to 1; onDraw maps it to the drawable's 0 to 255 alpha.
     */
    private float mFocusAlpha = 0.0f;

    /**
     * Size factor where 1 draws the icon at its intrinsic size; getLockRect turns it into extra
     * pixels per side.
     */
    private float mFocusScale = 1.0f;

    /**
     * Current icon, either lockedDrawable or unLockedDrawable; nothing is drawn while it is null.
     */
    private Drawable mFocusDrawable;

    /**
     * Bounds from the last draw; stays null until the first draw with an icon, which touchInBounds
     * relies on.
     */
    private Rect mFocusRect;

    private MainHandler mHandler;

    /**
     * Intrinsic width of the lock icon, used as the base for scale growth in getLockRect whichever
     * icon is shown.
     */
    private final int mFocusAreaWidth;

    /**
     * When true, the end of the animation, including one caused by cancel, also sets the view
     * GONE; when false, only the alpha drops to zero.
     */
    private boolean needSetVisibilityGoneWhenCancel;

    private class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_START_FOCUS_ANIMATION: {
                    if (null != mTouchFocusedAnimation) {
                        setVisibility(View.VISIBLE);
                        mTouchFocusedAnimation.start();
                    }
                    break;
                }
                case HANDLE_STOP_AFTER_AUTO_ANIMATION: {
                    // Only a running set is cancelled; the flag is set first because cancel ends
                    // the set at once and disappear reads the flag from the end callback.
                    if (null != mTouchFocusedAnimation && mTouchFocusedAnimation.isRunning()) {
                        needSetVisibilityGoneWhenCancel = true;
                        mTouchFocusedAnimation.cancel();
                    }
                    break;
                }
                case HANDLE_SET_FOCUS_POS: {
                    setFocusPos(msg.arg1, msg.arg2);
                    break;
                }
                case HANDLE_HIDE_IMMEDIATELY: {
                    if (null != mTouchFocusedAnimation) {
                        // Cancel ends the set, so disappear may queue a second GONE; scale is
                        // reset to 1 so the next show starts at intrinsic size.
                        setVisibility(View.GONE);
                        needSetVisibilityGoneWhenCancel = true;
                        mTouchFocusedAnimation.cancel();
                        setFocusAlpha(0.0f);
                        setFocusScale(1.0f);
                    }
                    break;
                }
                case HANDLE_SHOW_IMMEDIATELY: {
                    if (null != mTouchFocusedAnimation) {
                        setVisibility(View.VISIBLE);
                        // The flag is cleared before cancel so the end callback only zeroes alpha
                        // instead of hiding; alpha is then set back to 1, and this order is what
                        // keeps the lock icon visible.
                        needSetVisibilityGoneWhenCancel = false;
                        mTouchFocusedAnimation.cancel();
                        setFocusAlpha(1.0f);
                        setFocusScale(1.0f);
                    }
                    break;
                }
                case HANDLE_SET_GONE: {
                    setVisibility(View.GONE);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public FocusLockIndicator(Context context) {
        super(context);
        // Handler on the main looper, so queued messages run on the UI thread whatever thread
        // sends them.
        mHandler = new MainHandler(context.getMainLooper());
        lockedDrawable = context.getDrawable(R.drawable.ic_focus_lock);
        unLockedDrawable = context.getDrawable(R.drawable.ic_focus_unlock);
        lockedDrawable.setTint(context.getResources().getColor(R.color.exposure_ball_line));
        unLockedDrawable.setTint(context.getResources().getColor(R.color.exposure_ball_line));
        mFocusAreaWidth = lockedDrawable.getIntrinsicWidth();
        mTouchFocusedAnimation = AppUtil.getAnimatorSetWithInterpolate(R.animator.focus_indicator_touch_focused_animator, R.anim.focus_interpolator_type_b);
        initFocusedAnimation();
        // Hidden until a show call arrives.
        setVisibility(View.GONE);
    }

    private void initFocusedAnimation() {
        // Targets this view so the set's property animations apply to it.
        mTouchFocusedAnimation.setTarget(this);
        mTouchFocusedAnimation.addListener(new AnimatorListenerAdapter() {
            private Runnable resumeRunnable = new Runnable() {
                @Override
                public void run() {
                    mTouchFocusedAnimation.resume();
                }
            };
            @Override
            public void onAnimationStart(Animator animation) {
                // With an animator duration scale below 0.01 the set would finish almost at once,
                // so it is paused and resumed after RESUME_ANIMATE_DURATION ms, keeping the icon
                // on screen that long.
                if (Util.getAnimatorDurationScale() < 0.01f) {
                    mTouchFocusedAnimation.pause();
                    mHandler.postDelayed(resumeRunnable, RESUME_ANIMATE_DURATION);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d(TAG, "mTouchFocusedAnimation onAnimationEnd");
                // Drops a pending resume so a set that has ended or was cancelled is not resumed
                // later.
                mHandler.removeCallbacks(resumeRunnable);
                disappear();
            }
        });
    }

    private void startAnimation() {
        // cancelAnimation drops any earlier queued start and queues a stop ahead of the start
        // below, so a running animation is cancelled before it restarts.
        cancelAnimation();
        Message msg = Message.obtain();
        msg.what = HANDLE_START_FOCUS_ANIMATION;
        mHandler.sendMessage(msg);
    }

    private void cancelAnimation() {
        mHandler.removeMessages(HANDLE_START_FOCUS_ANIMATION);
        mHandler.sendEmptyMessage(HANDLE_STOP_AFTER_AUTO_ANIMATION);
    }

    private Rect getLockRect(float scale) {
        int x = mFocusX;
        int y = mFocusY;
        if (x < 0) {
            x = getWidth() / 2;
        }
        if (y < 0) {
            y = getHeight() / 2;
        }
        int width = mFocusDrawable.getIntrinsicWidth();
        int height = mFocusDrawable.getIntrinsicHeight();
        Rect rect = new Rect(x - width / 2, y - height / 2, x + width / 2, y + height / 2);
    	// Grows each side by half the lock width times (scale - 1), truncated: with a 48 px lock
    	// width, scale 2 gives 24 px per side, so a 48 px icon rect becomes 96 px; scale 1 gives 0
    	// and keeps the intrinsic rect, and a scale below 1 shrinks it.
    	int dp = (int) (mFocusAreaWidth * (scale - 1) / 2);
        if (dp != 0) {
            rect = new Rect(rect.left - dp, rect.top - dp, rect.right + dp, rect.bottom + dp);
        }
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mFocusDrawable != null) {
            // Bounds are recomputed on every draw from the current position and scale, and saved
            // for touchInBounds.
            mFocusRect = getLockRect(mFocusScale);
            mFocusDrawable.setBounds(mFocusRect);
            // For example an alpha of 0.5 becomes 127 after truncation.
            mFocusDrawable.setAlpha((int) (mFocusAlpha * 255));
            mFocusDrawable.draw(canvas);
        }
        super.onDraw(canvas);
    }

    public void setFocusPos(int x, int y) {
        mFocusX = x;
        mFocusY = y;
        postInvalidate();
    }

    public void setFocusPosOnUIThread(Point point) {
        if (null == point) {
            // A null point means the view centre, measured on the calling thread at the time of
            // the call.
            point = new Point(getWidth() / 2, getHeight() / 2);
        }
        Message msg = Message.obtain();
        msg.what = HANDLE_SET_FOCUS_POS;
        msg.arg1 = point.x;
        msg.arg2 = point.y;
        mHandler.sendMessage(msg);
    }

    public void setFocusAlpha(float alpha) {
        // Changes smaller than 1e-7 are ignored to skip redundant redraws; postInvalidate lets
        // this be called off the UI thread.
        boolean isEquals = Math.abs(mFocusAlpha - alpha) < 1.0e-7D;
        if (!isEquals) {
            mFocusAlpha = alpha;
            postInvalidate();
        }
    }

    public void setFocusScale(float scale) {
        boolean isEquals = Math.abs(mFocusScale - scale) < 1.0e-7D;
        if (!isEquals) {
            mFocusScale = scale;
            postInvalidate();
        }
    }

    private void disappear() {
        setFocusAlpha(0.0f);
        if (needSetVisibilityGoneWhenCancel) {
            // GONE is applied through the handler so it runs on the main thread after messages
            // already queued.
            mHandler.sendEmptyMessage(HANDLE_SET_GONE);
        }

    }

    public void showUnlock(Point point) {
        mFocusDrawable = unLockedDrawable;
        // Set so the view hides once the unlock animation ends.
        needSetVisibilityGoneWhenCancel = true;
        setFocusPosOnUIThread(point);
        startAnimation();
    }

    /** UI immediately show. */
    public void showLock(Point point) {
        mFocusDrawable = lockedDrawable;
        // The position message is queued before the show message, so the icon appears at the new
        // point.
        setFocusPosOnUIThread(point);
        mHandler.sendEmptyMessage(HANDLE_SHOW_IMMEDIATELY);
    }

    /** UI immediately hide. */
    public void hideImmediately() {
        mHandler.sendEmptyMessage(HANDLE_HIDE_IMMEDIATELY);
    }

    /**
     * Judge the area that user touched
     * @param x the x of coordinate
     * @param y the y of coordinate
     * @return true if the point lies within the enlarged lock area
     */
    public boolean touchInBounds(int x, int y) {
        boolean result = false;
        if (null == mFocusRect) {
            return result;
        }
        // The hit area uses scale 2, making it wider and taller than the drawn icon by one full
        // lock width; mFocusRect being set means a draw with a non-null icon has happened, so
        // getLockRect can read mFocusDrawable.
        Rect rect = getLockRect(2.0f);
        result = rect.contains(x, y);
        return result;
    }
}
