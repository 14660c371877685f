/*
 * Draws the camera focus box on the preview, animates it through focusing, success and failure,
 * and lets the user drag a visible box to a new spot that is then locked as the focus region.
 * Callers drive it through show, hide, keep, showResultAt and reset, and these only queue messages
 * on MainHandler. The handler then swaps the current drawable and animator, so drawing and
 * animation changes happen in the order they were requested on one looper. The end listeners on
 * the result animations hide the box again, and onDraw recomputes its rectangle from the stored
 * position and scale on every frame.
 */
package com.huawei.camera2.function.focus.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.function.focus.OperatorController;
import com.huawei.camera2.function.focus.RegionCalculator;
import com.huawei.camera2.function.focus.operation.ManualOperation;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PluginContext;
import com.huawei.camera2.utils.Util;

/**
 * The focus indicator drawn on the preview.
 */

public class FocusIndicator extends BaseConflictableIndicator {
    public static final int FOCUS_RECT_LENGTH = AppUtil.dpToPixel(72);
    private static final String TAG = "osgi NCAM_" + FocusIndicator.class.getSimpleName();
    /**
     * Side length of the square box in pixels, taken from the focused drawable's intrinsic width;
     * it is also used to size the focusing and failed drawables.
     */
    private final int mFocusAreaWidth;
    private final Drawable mFocusedDrawable;
    private final AnimatorSet mFocusFailedAnimation;
    private final Drawable mFocusingDrawable;
    private final Drawable mUnFocusedDrawable;

    private float mFocusAlpha = 0.f;
    /**
     * A negative coordinate means "use the view's center", resolved in getBounds.
     */
    private int mFocusX = -1;
    private int mFocusY = -1;
    /**
     * Drawable currently shown; it stays null until the first start message, and onDraw draws
     * nothing while it is null.
     */
    private Drawable mFocusDrawble;
    /**
     * Rectangle from the most recent onDraw; onTouch hit-tests against it and hide uses its center
     * for the assist point, so both see the last drawn frame.
     */
    private Rect mFocusRect;
    private float mFocusScale = 1f;
    private boolean mIsTouchFocus = false;
    /**
     * Value returned by getPriority: it is 4 at first, 1 or 5 when focusing starts for touch or
     * auto focus, and 3 after a touch focus succeeds.
     */
    private int mPriority = 4;
    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that constructs the indicator.
     */
    private MainHandler mHandler = new MainHandler();
    private final AnimatorSet mTouchFocusedAnimation;
    private final AnimatorSet mAutoFocusedAnimation;
    private final AnimatorSet mFocusingAnimation;
    private Bus bus;
    private UIController uiController;
    private boolean mSuccess;
    private boolean mIsTouchOnFocus;
    /**
     * Animator most recently started by MainHandler; cancel and reset messages act on this one.
     */
    private AnimatorSet mFocusAnimation;

    /***
     * Type of the focus animation.
     */
    private enum AnimType {
        Focusing, TouchFocused, AutoFocused, FocusFailed
    }

    /***
     * constructor
     *
     * @param context
     *            the context
     * @param pluginResourceCtx
     *            the plugin context used to load resources
     * @param controller
     *            the controller
     * @param uiController
     *            the uiController
     * @param bus
     *            the bus this indicator registers on
     */
    public FocusIndicator(Context context, PluginContext pluginResourceCtx,
                          OperatorController controller, UIController uiController, Bus bus) {
        super(context, controller);
        this.uiController = uiController;
        mFocusingDrawable = pluginResourceCtx.getDrawable(R.drawable.ic_focus_focusing);
        mFocusedDrawable = pluginResourceCtx.getDrawable(R.drawable.ic_focus_focused);
        mUnFocusedDrawable = pluginResourceCtx.getDrawable(R.drawable.ic_focus_focuse_failed);
        // Every drawable is later bounded by this one width, so the three icons are drawn at the
        // same size.
        mFocusAreaWidth = mFocusedDrawable.getIntrinsicWidth();
        mFocusedDrawable.setTint(context.getResources().getColor(R.color.exposure_ball_line));
        AnimatorSet startAnimation = AppUtil.getAnimatorSetWithInterpolate(R.animator.focus_indicator_focus_start_animator,
                R.anim.cubic_bezier_interpolator_type_20_90);
        AnimatorSet focusingAnimation = AppUtil.getAnimatorSetWithInterpolate(R.animator.focus_indicator_focusing_animator,
                R.anim.cubic_bezier_interpolator_type_33_33);
        // The focusing effect plays an entry animation once and then the focusing animation, as
        // one sequence.
        mFocusingAnimation = new AnimatorSet();
        mFocusingAnimation.playSequentially(startAnimation, focusingAnimation);
        mTouchFocusedAnimation = getAnimatorSetWithInterpolate(pluginResourceCtx,
                R.animator.focus_indicator_touch_focused_animator,
                R.anim.focus_interpolator_type_b);
        mAutoFocusedAnimation = getAnimatorSetWithInterpolate(pluginResourceCtx,
                R.animator.focus_indicator_auto_focused_animator,
                R.anim.focus_interpolator_type_b);
        mFocusFailedAnimation = getAnimatorSetWithInterpolate(pluginResourceCtx,
                R.animator.focus_indicator_focus_failed_animator,
                R.anim.focus_interpolator_type_b);

        // Must run after all animator sets are assigned, because it attaches listeners and this
        // view as the target to each of them.
        initAnimation();
        this.bus = bus;
        if (null != this.bus) {
            this.bus.register(this);
        }
    }

    private void cancelAnimation() {
        // Dropping any queued start keeps an animation that was requested but not yet started from
        // running after a cancel.
        mHandler.removeMessages(MainHandler.MSG_START_ANIMATION);
        mHandler.sendEmptyMessage(MainHandler.MSG_CANCEL_ANIMATION);
    }

    private void disappear() {
        setFocusAlpha(0f);
        hide(false);
    }

    /**
     * Inflates an animator resource as an AnimatorSet and applies one interpolator to the whole
     * set; it returns null if inflation gives null, and the cast fails if the resource is not a
     * set.
     */
    static public AnimatorSet getAnimatorSetWithInterpolate(Context context, int animatorId, int interpolatorid) {
        AnimatorSet animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, animatorId);
        Interpolator itp = AnimationUtils.loadInterpolator(context, interpolatorid);
        if (animatorSet != null) {
            animatorSet.setInterpolator(itp);
        }
        return animatorSet;
    }

    // Bounds when scale up.
    private Rect getBounds(int x, int y, float scale) {
        if (x < 0) {
            x = getWidth() / 2;
        }
        if (y < 0) {
            y = getHeight() / 2;
        }
        Rect rect = new Rect(Util.clamp(x - mFocusAreaWidth / 2, 0, getWidth() - mFocusAreaWidth), Util.clamp(y
                - mFocusAreaWidth / 2, 0, getHeight() - mFocusAreaWidth), 0, 0);
        rect.right = rect.left + mFocusAreaWidth;
        rect.bottom = rect.top + mFocusAreaWidth;
        int offset = (int) (((scale - 1f) * mFocusAreaWidth) / 2);
        if (offset != 0) {
            rect = new Rect(rect.left - offset, rect.top - offset, rect.right + offset, rect.bottom + offset);
        }
        return rect;
    }

    private void initAnimation() {
        // Initialize animation for Focusing.
        initFocusingAnimation();

        // Initialize animation for Focused.
        initFocusedAnimation();

        // Initialize animation for FocusedFailed.
        initFocusedFailed();
    }

    private Rect initFocusBounds(float scale) {
        // Get center bounds of focus.
        return getBounds(mFocusX, mFocusY, scale);
    }

    /**
     * If the touch-focused set is null, this returns before the auto-focused set gets its target
     * or listener.
     */
    private void initFocusedAnimation() {
        if (mTouchFocusedAnimation == null) {
            Log.d(TAG, "mTouchFocusedAnimation = null!");
            return;
        }
        mTouchFocusedAnimation.setTarget(this);
        mTouchFocusedAnimation.addListener(new AnimatorListenerAdapter() {
            // Held in a field so that onAnimationEnd can remove the same pending callback.
            private Runnable resumeRunnable = new Runnable() {
                @Override
                public void run() {
                    mTouchFocusedAnimation.resume();
                }
            };

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the delayed resume stops it from firing on an animation that was
                // cancelled while paused.
                mHandler.removeCallbacks(resumeRunnable);
                // Animator.cancel also calls onAnimationEnd, so cancelling this animation hides
                // the box as well.
                disappear();
                Log.d(TAG, "mTouchFocusedAnimation onAnimationEnd");
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // With animations (almost) disabled, hold the animation and resume it later.
                if (Util.getAnimatorDurationScale() < 0.01f) {
                    mHandler.postDelayed(resumeRunnable, 1500);
                    mTouchFocusedAnimation.pause();
                }
            }
        });


        mAutoFocusedAnimation.setTarget(this);
        mAutoFocusedAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d(TAG, "mAutoFocusedAnimation onAnimationEnd");
                disappear();
            }
        });
    }

    private void initFocusedFailed() {
        if (mFocusFailedAnimation == null) {
            Log.d(TAG, "mFocusFailedAnimation = null!");
            return;
        }
        mFocusFailedAnimation.setTarget(this);
        mFocusFailedAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d(TAG, "mFocusFailedAnimation onAnimationEnd");
                disappear();
            }
        });
    }

    private void initFocusingAnimation() {
        if (mFocusingAnimation == null) {
            Log.d(TAG, "mFocusingAnimation = null!");
            return;
        }
        mFocusingAnimation.setTarget(this);
        mFocusingAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Priority is chosen when the animation starts, so it reflects the mIsTouchFocus
                // value set by the show call that queued it.
                if (mIsTouchFocus) {
                    mPriority = 1;
                } else {
                    mPriority = 5;
                }
                Log.d(TAG, "focusindicator set mPriority: " + mPriority);
                // If touch or auto focus, show focus indicator.
                show(true);
            }
        });
    }

    private void startAnimation(AnimType type) {
        // The cancel message is queued before the start message, so the previous animation is
        // stopped, and its end listener runs, before the new one begins.
        cancelAnimation();
        Message msg = Message.obtain();
        msg.what = MainHandler.MSG_START_ANIMATION;
        // The enum ordinal travels in arg1, and MainHandler maps it back to a drawable and an
        // animator.
        msg.arg1 = type.ordinal();
        mHandler.sendMessage(msg);
    }

    /**
     * Pairs with the register call in the constructor.
     */
    public void detach() {
        if (null != this.bus) {
            this.bus.unregister(this);
        }
    }

    @Override
    public int getPriority() {
        return mPriority;
    }

    @Override
    public void hide(boolean dispose, boolean showAssist) {
        Log.d(TAG, "onAutoFocusCompleted " + dispose);
        // A true dispose is treated as a successful focus, and the outcome is remembered so keep
        // can choose the matching icon later.
        mSuccess = dispose;
        if (dispose) {
            if (mIsTouchFocus) {
                mPriority = 3;
                startAnimation(AnimType.TouchFocused);
                // The assist point is the center of the last drawn box, so nothing is shown if the
                // box has never been drawn.
                if (showAssist && mFocusRect != null) {
                    controller.showAssist(new Point(mFocusRect.centerX(), mFocusRect.centerY()));
                }
            } else {
                startAnimation(AnimType.AutoFocused);
            }
        } else {
            startAnimation(AnimType.FocusFailed);
        }
    }

    @Override
    public void keep() {
        // Shows the result icon statically at full opacity without animating; the drawable is
        // picked on the handler so it follows the queued cancel.
        cancelAnimation();
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mSuccess) {
                    mFocusDrawble = mFocusedDrawable;
                } else {
                    mFocusDrawble = mUnFocusedDrawable;
                }
                setFocusAlpha(1f);
                show(false);
                postInvalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFocusDrawble != null) {
            // Bounds are rebuilt on every frame, so position and scale changes from animators or
            // drags take effect on the next draw.
            mFocusRect = initFocusBounds(mFocusScale);
            mFocusDrawble.setBounds(mFocusRect);
            // Maps alpha from 0 to 1 onto the Drawable range 0 to 255; for example 0.5 gives 127.
            mFocusDrawble.setAlpha((int) (mFocusAlpha * 255));
            mFocusDrawble.draw(canvas);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Touches are handled only while the box is visible, touchable and drawn at least once.
        if (mFocusAlpha == 0 || !isTouchable || mFocusRect == null) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press inside the box claims the gesture; a press outside returns false so
                // other listeners can use it.
                if (mFocusRect.contains((int) event.getX(), (int) event.getY())) {
                    mIsTouchOnFocus = true;
                } else {
                    mIsTouchOnFocus = false;
                    break;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mIsTouchOnFocus) {
                    // The finger position is limited by half the box length so the dragged box
                    // stays reachable.
                    Point reachablePoint = this.uiController.getReachablePos(event, FOCUS_RECT_LENGTH / 2);
                    setFocusPos(reachablePoint.x, reachablePoint.y);
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mIsTouchOnFocus) {
                    mIsTouchOnFocus = false;
                    Point pointUp = this.uiController.getReachablePos(event, FOCUS_RECT_LENGTH / 2);
                    // Releasing a drag locks focus on a tap region around the release point and
                    // restarts the focusing animation there as a touch focus.
                    operation.lock(ManualOperation.FocusRegion.SpecificRegion, RegionCalculator.calculateTapRegion(
                            pointUp, 1f), null, null);
                    this.show(pointUp, true, true);
                }
                break;
        }
        return false;
    }

    @Override
    public void reset(long delayMillis) {
        // Only one reset is pending at a time: each call replaces the earlier delay.
        mHandler.removeMessages(MainHandler.MSG_RESET_INDICATOR);
        mHandler.sendEmptyMessageDelayed(MainHandler.MSG_RESET_INDICATOR, delayMillis);
    }

    public void setFocusAlpha(float alpha) {
        // A tolerance compare skips redundant invalidations when an animator sets the same value
        // again.
        boolean compareResult = Math.abs(this.mFocusAlpha - alpha) < 0.0000001;
        if (!compareResult) {
            this.mFocusAlpha = alpha;
            postInvalidate();
        }
    }

    /***
     * set focus position on any thread.
     */
    public void setFocusPos(int focusX, int focusY) {
        mFocusX = focusX;
        // Negative y is pinned to 0, while a negative x stays negative and getBounds reads it as
        // the horizontal center.
        mFocusY = focusY < 0 ? 0 : focusY;
        postInvalidate();
    }

    /**
     * Routes the position through the handler so it is applied in order with the animation
     * messages; a null point means the view's center.
     */
    public void setFocusPosOnUIThread(Point touchPoint) {
        int x = 0;
        int y = 0;
        if (touchPoint == null) {
            x = getWidth() / 2;
            y = getHeight() / 2;
        } else {
            x = touchPoint.x;
            y = touchPoint.y;
        }
        Message msg = Message.obtain();
        msg.what = MainHandler.MSG_SET_FOCUS_POS;
        msg.arg1 = x;
        msg.arg2 = y;
        mHandler.sendMessage(msg);
    }

    public void setFocusScale(float scale) {
        boolean compareResult = Math.abs(this.mFocusScale - scale) < 0.0000001;
        if (!compareResult) {
            mFocusScale = scale;
            postInvalidate();
        }
    }

    @Override
    public void show(Point touchPoint, boolean removeModeToast, boolean isTouchFocus) {
        Log.d(TAG, "onAutoFocusStart " + touchPoint);
        setFocusPosOnUIThread(touchPoint);
        // The touch-focus flag is taken from removeModeToast, not from isTouchFocus.
        mIsTouchFocus = removeModeToast;
        // A new focus cycle cancels any pending reset so the box is not cleared mid-focus.
        mHandler.removeMessages(MainHandler.MSG_RESET_INDICATOR);
        startAnimation(AnimType.Focusing);
        if (removeModeToast) {
            controller.applyAssistFunction(touchPoint);
        }
        if (isTouchFocus) {
            controller.hideAssist(removeModeToast);
        }
        // The caller's point is overwritten with the center of the clamped box. The position
        // message already queued keeps the raw coordinates, and onDraw clamps those the same way.
        if (touchPoint != null) {
            Rect rect = getBounds(touchPoint.x, touchPoint.y, 1.0f);
            touchPoint.set(rect.centerX(), rect.centerY());
        }
    }

    @Override
    public void showResultAt(Point touchPoint, boolean isTouchFocus) {
        cancelAnimation();
        setFocusPosOnUIThread(touchPoint);
        if (isTouchFocus) {
            startAnimation(AnimType.TouchFocused);
        } else {
            // For auto focus the success icon is shown statically at full opacity and normal scale
            // instead of animating.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mFocusDrawble = mFocusedDrawable;
                    setFocusAlpha(1f);
                    setFocusScale(1f);
                    show(true);
                    postInvalidate();
                }
            });
        }
    }

    private class MainHandler extends Handler {

        private static final int MSG_CANCEL_ANIMATION = 2;
        private static final int MSG_RESET_INDICATOR = 4;
        private static final int MSG_SET_FOCUS_POS = 3;
        private static final int MSG_START_ANIMATION = 1;

        /**
         * Runs on mHandler's looper, so every change to mFocusDrawble and mFocusAnimation made
         * here happens on that one thread.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_ANIMATION:
                    // Any other arg1 leaves the previous drawable and animator, which are then
                    // restarted.
                    if (msg.arg1 == AnimType.Focusing.ordinal()) {
                        mFocusDrawble = mFocusingDrawable;
                        mFocusAnimation = mFocusingAnimation;
                    } else if (msg.arg1 == AnimType.TouchFocused.ordinal()) {
                        mFocusDrawble = mFocusedDrawable;
                        mFocusAnimation = mTouchFocusedAnimation;
                    } else if (msg.arg1 == AnimType.AutoFocused.ordinal()) {
                        mFocusDrawble = mFocusedDrawable;
                        mFocusAnimation = mAutoFocusedAnimation;
                    } else if (msg.arg1 == AnimType.FocusFailed.ordinal()) {
                        mFocusDrawble = mUnFocusedDrawable;
                        mFocusAnimation = mFocusFailedAnimation;
                    }
                    if (mFocusAnimation != null) {
                        mFocusAnimation.start();
                    }
                    break;
                case MSG_CANCEL_ANIMATION:
                    // Cancelling a touch-focused, auto-focused or failed animation fires its end
                    // listener, which calls disappear.
                    if (mFocusAnimation != null && mFocusAnimation.isRunning()) {
                        mFocusAnimation.cancel();
                    }
                    break;
                case MSG_SET_FOCUS_POS:
                    setFocusPos(msg.arg1, msg.arg2);
                    break;
                // Clears the box completely: it stops the animation, makes the box transparent,
                // restores the scale and resets the assist at once.
                case MSG_RESET_INDICATOR:
                    if (mFocusAnimation != null) {
                        mFocusAnimation.cancel();
                    }
                    setFocusAlpha(0f);
                    setFocusScale(1f);
                    hide(true);
                    controller.resetAssist(0L);
                    break;
            }
        }
    }
}
