/*
 * Shows a full-screen page that the user drags in from one edge and that snaps open or shut when
 * the finger lifts. The edge is left/right while the device orientation is a multiple of 180 and
 * top/bottom otherwise. Touches go to a GestureDetector: onDown arms the gesture, onScroll locks
 * it to one axis and scrolls the view through slideTo/slideToY, and on release
 * animatePage/animatePageY combine the fling velocity with the offset and animate to fully shown
 * (offset 0) or hidden (plus or minus width/height). Orientation events from the bus are held in
 * mTempTargetDegree while a drag is in progress and applied after release or at the end of an
 * animation. initSide or translate must set the side first, and initialize must supply the
 * user-action callback before any release animates.
 */
package com.huawei.camera2.ui.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.BusController;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.ui.element.DotsView;
import com.huawei.camera2.ui.element.OrientationLinearLayout;
import com.huawei.camera2.ui.element.OrientationRelativeLayout;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.UIUtil;
import com.squareup.otto.Subscribe;

@edu.umd.cs.findbugs.annotations.SuppressWarnings({"MS_PKGPROTECT", "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD"})
public class SwipeFullScreenPage extends FullScreenPage {
    // A move counts as lying along an axis when the cross-axis distance divided by the main-axis
    // distance is at most tan(30°) ≈ 0.577, meaning it lies within 30 degrees of that axis.
    private static final double SWIPE_ANGLE = Math.tan(Math.PI / 6);
    private Bus bus;
    private static final String TAG = SwipeFullScreenPage.class.getSimpleName();
    // Sets the sign of the hidden offset: LEFT hides at scrollX = width, RIGHT at -width, TOP at
    // scrollY = height and BOTTOM at -height; null until initSide or translate runs.
    private Side side;
    // IDLE between gestures, TOUCH_DOWN after a down event, then locked to HORIZONTAL or VERTICAL
    // until the finger lifts or the gesture is cancelled.
    private ScrollState scrollState = ScrollState.IDLE;

    // Fling velocities saved by onFling; cleared on ACTION_DOWN and again as soon as
    // animatePage/animatePageY read them.
    private float velocityX, velocityY;
    // Size cached from layout in posted runnables; it stays 0 until then, and slideTo,
    // animatePageTo and hide all treat 0 as "size not known yet".
    protected int width;
    protected int height;

    private final GestureDetector swipeGestureDetector;
    // Goes up on ACTION_DOWN and is reset to 0 on UP/CANCEL; the detector is fed only while it is
    // at most 1.
    private int pointerCount = 0;

    float progress = 0f;  // 0.0 (page hidden) <-> 1.0 (page fully shown)
    private int MASK_ALPHA = 102;
    // Reused across animations; it drives the "slideTo" property and animatorY drives "slideToY".
    ObjectAnimator animator;
    ObjectAnimator animatorY;
    // Set by the cancel listener, because onAnimationEnd also fires after a cancel and must then
    // skip hideImmediately; cleared again before each start.
    private boolean isAnimationCanceled;
    private boolean isAnimationYCanceled;
    // Used on release by animatePage/animatePageY, so initialize must run before the first snap
    // animation.
    private UserActionService.Callback userActionCalback;
    // Keeps bus registration and unregistration from happening twice.
    private boolean hasRegister = false;
    public enum ScrollState {
        IDLE,
        TOUCH_DOWN,
        HORIZONTAL,
        VERTICAL
    }

    // LEFT/RIGHT are used only on the portrait path and TOP/BOTTOM only on the landscape path.
    public enum Side {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    // Field initializers run before this body, so onMoveListener already exists when the detector
    // is built; initBus requires the context to implement BusController.
    public SwipeFullScreenPage(Context context) {
        super(context);
        swipeGestureDetector = new GestureDetector(context, onMoveListener);
        initBus();
    }

    public SwipeFullScreenPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeGestureDetector = new GestureDetector(context, onMoveListener);
        initBus();
    }

    // Hides the view and, once layout is done, parks it at the hidden offset; only LEFT and RIGHT
    // are placed here, and translate places all four sides.
    protected void initSide(Side side) {
        this.side = side;
        setVisibility(INVISIBLE);
        // The width/height is set after this view is laid out.
        post(new Runnable() {
            @Override
            public void run() {
                width = getWidth();
                height = getHeight();
                if (SwipeFullScreenPage.this.side == Side.LEFT) {
                    slideTo(width);
                } else if (SwipeFullScreenPage.this.side == Side.RIGHT) {
                    slideTo(-width);
                }
            }
        });
    }

    // Both views are looked up from the root view, so they must exist in the window's hierarchy
    // before this call. Otherwise setRotationChangedListener is called on null.
    public void initialize(UserActionService userActionService) {
        dotsView = (DotsView) getRootView().findViewById(R.id.dots_view);
        mDotsRotateLayout = (OrientationLinearLayout) getRootView().findViewById(R.id.dots_view_OrientationLinearLayout);
        mDotsRotateLayout.setRotationChangedListener(new OrientationLinearLayout.RotationChangedListener() {
            @Override
            public void onAfterRotationChanged(int orientation) {
            }

            @Override
            public void onBeforeRotationChanged(int orientation) {
                // These locals shadow the page's width/height fields and hold the measured size of
                // the dots container.
                int width = mDotsRotateLayout.getMeasuredWidth();
                int height = mDotsRotateLayout.getMeasuredHeight();
                Size screenPixel = AppUtil.getScreenPixel();
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dotsView.getLayoutParams();
                // Portrait (0 or 180): clears the translation and sizes the container to the whole
                // screen.
                if (orientation % 180 == 0) {
                    params.setMargins(0, 0, 0, AppUtil.getDimensionPixelSize(R.dimen.three_dots_margin_bottom));
                    mDotsRotateLayout.setTranslationX(0);
                    mDotsRotateLayout.setTranslationY(0);

                    ViewGroup.LayoutParams params2 = mDotsRotateLayout.getLayoutParams();
                    params2.height = screenPixel.getHeight();
                    params2.width = screenPixel.getWidth();
                } else {
                    params.setMargins(0, 0, 0, AppUtil.getDimensionPixelSize(R.dimen.three_dots_land_margin_bottom));
                    // A container taller than it is wide is moved so its rotated box lines up with
                    // the screen, minus the navigation bar. Example: width 1080, height 2340, bar
                    // 130 gives X = (1080 - 2210) / 2 = -565 and Y = (2340 - 130 - 1080) / 2 =
                    // 565. The size is then swapped to (screen height - bar) by screen width. X is
                    // negated for right-to-left layouts.
                    if (width < height) {
                        if (UIUtil.isLayoutDirectionRTL(getContext())) {
                            mDotsRotateLayout.setTranslationX( -(float) (width - (height - AppUtil.getDimensionPixelSize(R.dimen.navigation_bar_height)))/2);
                        } else {
                            mDotsRotateLayout.setTranslationX((float) (width - (height - AppUtil.getDimensionPixelSize(R.dimen.navigation_bar_height)))/2);
                        }
                        mDotsRotateLayout.setTranslationY((float) (height - AppUtil.getDimensionPixelSize(R.dimen.navigation_bar_height) - width)/2);
                        ViewGroup.LayoutParams params2 = mDotsRotateLayout.getLayoutParams();
                        params2.height = screenPixel.getWidth();
                        params2.width = screenPixel.getHeight() - AppUtil.getDimensionPixelSize(R.dimen.navigation_bar_height);
                    } else {
                        if (UIUtil.isLayoutDirectionRTL(getContext())) {
                            mDotsRotateLayout.setTranslationX( -(float) (height - width)/2);
                        } else {
                            mDotsRotateLayout.setTranslationX((float) (height - width)/2);
                        }
                        mDotsRotateLayout.setTranslationY( (float) (width -height)/2);
                    }
                }
                // Needed so the changed margins and layout params take effect.
                mDotsRotateLayout.requestLayout();
            }
        });
        // The service object must also implement UserActionService.Callback, or this cast throws
        // ClassCastException.
        this.userActionCalback = (UserActionService.Callback) userActionService;
    }

    // Bus subscriber that ignores null events and -1, and does nothing unless rotation is
    // supported. A value of 180 is stored in orientation but returns before becoming the pending
    // target. Other values are applied at once when no drag is in progress; otherwise they wait in
    // mTempTargetDegree for the release or the end of an animation.
    public class OrientationChangeListener {
        @Subscribe
        public void onOrientationChanged(GlobalChangeEvent.OrientationChanged orientation) {
            if (orientation == null || orientation.orientationChanged == -1)
                return;
            if (CustomConfigurationUtil.isSupportRotation()) {
                SwipeFullScreenPage.this.orientation = orientation.orientationChanged;
                if (SwipeFullScreenPage.this.orientation == 180) {
                    return;
                }
                mTempTargetDegree = SwipeFullScreenPage.this.orientation;
                if (scrollState == ScrollState.IDLE || pointerCount == 0) {
                    setOrientation(SwipeFullScreenPage.this.orientation, true);
                }
            }
        }
    }

    private OrientationChangeListener orientationChangeListener = new OrientationChangeListener();

    protected OrientationRelativeLayout mModeRotateLayout;
    protected OrientationRelativeLayout mSettingRotateLayout;
    protected OrientationLinearLayout mDotsRotateLayout;
    protected DotsView dotsView;
    // Latest degree received from the bus, -1 until the first event; mTempTargetDegree is the
    // pending value, also -1 until set.
    protected int orientation = -1;
    protected int mTempTargetDegree = -1;
    // Static, so it is shared by every instance. This class only reads it and resets it to 0; the
    // dots turn only when it equals 3.
    public static int dotsRotateCondition = 0;
    protected int mCurrentOrientation = 0;
    public int getCurrentOrientation() {
        return mCurrentOrientation;
    }
    // Always records mCurrentOrientation, which selects the swipe axis. The dots are turned using
    // the field orientation, not the parameter, and always with animation.
    protected void setOrientation(int orientation, boolean isAnimation) {
        mCurrentOrientation = orientation;
        if (mDotsRotateLayout != null) {
            if (dotsRotateCondition == 3) {
                dotsRotateCondition = 0;
                mDotsRotateLayout.setOrientation(this.orientation, true);
            }
        }
    }

    private GestureDetector.SimpleOnGestureListener onMoveListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {

            // Returns false while either animator runs, so a touch during a snap cannot restart
            // the gesture. It returns false on every path, so the down itself never makes
            // onInterceptTouchEvent steal the stream.
            if ((animator != null && animator.isStarted()) || (animatorY != null && animatorY.isStarted())) {
                return false;
            }
            if(pointerCount == 0) {
                scrollState = ScrollState.TOUCH_DOWN;
                Log.d(TAG, "scrollState is TOUCH_DOWN");
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Once locked, the drag continues only along the axis for the current orientation.
            // distanceX is the previous position minus the current one, so a finger moving left
            // scrolls the content left.
            if(scrollState == ScrollState.HORIZONTAL && (mCurrentOrientation % 180 == 0)) {
                slideBy((int) distanceX);
                return true;
            }

            if(scrollState == ScrollState.VERTICAL && (mCurrentOrientation % 180 != 0)) {
                slideByY((int) distanceY);
                return true;
            }

            // IDLE, or a gesture locked to the axis the page does not use, is left to the
            // children.
            if(scrollState != ScrollState.TOUCH_DOWN){
                return false;
            }

            if ((mCurrentOrientation % 180) == 0) {
                return scrollOnPortrait(e1, e2, distanceX, distanceY);
            } else {
                return scrollOnLandscape(e1, e2, distanceX, distanceY);
            }
        }

        private boolean scrollOnPortrait(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Example: distanceX 10, distanceY 4 gives 0.4 <= 0.577, so the move is horizontal. If
            // distanceX is 0 the float ratio is Infinity or NaN, and either fails the test and
            // leads to VERTICAL. A page already fully shown (scroll 0) that is pushed further in
            // gives the gesture up by marking it VERTICAL.
            if (Math.abs(distanceY / distanceX) <= SWIPE_ANGLE) {
                if (distanceX > 0 && side == Side.RIGHT && getScrollX() == 0 || distanceX < 0 && side == Side.LEFT && getScrollX() == 0) {
                    scrollState = ScrollState.VERTICAL;
                    return false;
                } else {
                    scrollState = ScrollState.HORIZONTAL;
                    Log.d(TAG, "scrollState is HORIZONTAL");
                    // The page may still be invisible at the first drag, so it is shown before it
                    // is scrolled.
                    if (getVisibility() != VISIBLE) {
                        show();
                    }
                    slideBy((int) distanceX);
                    cancelFocusedChild(e2);
                    return true;
                }
            } else {
                if (distanceX > 0 && side == Side.RIGHT) {
                    Log.i(TAG, "scrollX : " + getScrollX());
                }

                scrollState = ScrollState.VERTICAL;
                Log.d(TAG, "scrollState is VERTICAL");
                return false;
            }
        }

        // Same as the portrait case with the axes swapped. A TOP/BOTTOM page already at scroll 0
        // that is pushed further in is marked HORIZONTAL so the gesture goes elsewhere.
        private boolean scrollOnLandscape(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (Math.abs(distanceX / distanceY) <= SWIPE_ANGLE) {
                if (distanceY > 0 && side == Side.BOTTOM && getScrollY() == 0 || distanceY < 0 && side == Side.TOP && getScrollY() == 0) {
                    scrollState = ScrollState.HORIZONTAL;
                    return false;
                } else {
                    scrollState = ScrollState.VERTICAL;
                    Log.d(TAG, "scrollState is VERTICAL" + " visibility:" + getVisibility());
                    if (getVisibility() != VISIBLE) {
                        show();
                    }
                    slideByY((int) distanceY);
                    cancelFocusedChild(e2);
                    return true;
                }
            } else {
                if (distanceY > 0 && side == Side.BOTTOM) {
                    Log.i(TAG, "scrollY : " + getScrollY());
                }
                scrollState = ScrollState.HORIZONTAL;
                Log.d(TAG, "scrollState is HORIZONTAL");
                return false;
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A velocity is kept only when the fling is mainly along the page's axis (|vx| > |vy|
            // in portrait). It is used later by animatePage or animatePageY.
            if ((mCurrentOrientation % 180) == 0) {
                if (Math.abs(velocityX / velocityY) > 1) {
                    SwipeFullScreenPage.this.velocityX = velocityX;
                    return true;
                } else {
                    return false;
                }
            } else {
                if (Math.abs(velocityY / velocityX) > 1) {
                    SwipeFullScreenPage.this.velocityY = velocityY;
                    return true;
                } else {
                    return false;
                }
            }
        }
    };

    // Sends a copy of the event, marked ACTION_CANCEL, to the focused child so it drops any press
    // it began before the page took the gesture.
    private void cancelFocusedChild(MotionEvent e2) {
        View contentView = getFocusedChild();
        if (contentView != null) {
            MotionEvent tempEvent = MotionEvent.obtain(e2);
            tempEvent.setAction(MotionEvent.ACTION_CANCEL);
            contentView.dispatchTouchEvent(tempEvent);
        }
    }

    // Subclasses return false to turn off dragging, leaving touch handling to the parent class.
    protected boolean isSwipeSupported() {
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isSwipeSupported()) {
            return super.onInterceptTouchEvent(event);
        }
        boolean consumed;
        // The stream is stolen once the detector reports a handled scroll (a drag locked onto the
        // page's axis), or while the horizontal animator is running.
        if (pointerCount <= 1 && swipeGestureDetector.onTouchEvent(event)) {
            consumed = true;
        } else if (animator != null && animator.isStarted()) {
            consumed = true;
        } else {
            consumed = super.onInterceptTouchEvent(event);
        }
        return consumed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isSwipeSupported()) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();

        // ACTION_DOWN is skipped because onInterceptTouchEvent has already passed it to the
        // detector. The detector is fed before the switch so that onFling stores the velocity from
        // ACTION_UP before animatePage reads it.
        if (pointerCount <= 1 && action != MotionEvent.ACTION_DOWN) {
            swipeGestureDetector.onTouchEvent(event);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                velocityX = 0f;
                velocityY = 0f;
                ++pointerCount;
                break;
            case MotionEvent.ACTION_CANCEL:
                // After zeroing here, the decrement below gives -1 and the clamp brings it back to
                // 0, so a cancel always ends the gesture.
                pointerCount = 0;
                // fall-through
            case MotionEvent.ACTION_UP:
                --pointerCount;
                if (pointerCount <= 0) {
                    pointerCount = 0;
                    // Only a drag locked to the axis for the current orientation snaps; any other
                    // state just returns to IDLE.
                    if ((mCurrentOrientation % 180) == 0) {
                        if (scrollState == ScrollState.HORIZONTAL) {
                            animatePage();
                            cancelFocusedChild(event);
                        }
                    } else {
                        if (scrollState == ScrollState.VERTICAL) {
                            animatePageY();
                            cancelFocusedChild(event);
                        }
                    }
                    scrollState = ScrollState.IDLE;
                    Log.d(TAG, "scrollState is IDLE");
                }
                // Applies an orientation that arrived during the drag, now that the finger is up.
                if (mTempTargetDegree != -1) {
                    if (mCurrentOrientation != mTempTargetDegree) {
                        setOrientation(mTempTargetDegree, true);
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private void animatePage() {
        // Projects where the page would land: offset minus v·|v|/10000, keeping the sign. Example:
        // width 1080, scrollX 300, vx -2000 gives 300 + 400 = 700 > 540, so a LEFT page animates
        // to 1080 (hidden) and "LeftToMain" is reported. The action is reported only if an
        // animation actually starts.
        int x = (int) (getScrollX() - velocityX * Math.abs(velocityX) / 10000);
        velocityX = 0f;
        if (side == Side.LEFT) {
            if (x > width / 2 ? animatePageTo(width) : animatePageTo(0)) {
                userActionCalback.onAction(UserActionService.UserAction.ACTION_SWIPE_PAGE, (x > width / 2) ? "LeftToMain" : "MainToLeft");
            }
        } else if (side == Side.RIGHT) {
            if (x < -width / 2 ? animatePageTo(-width) : animatePageTo(0)) {
                userActionCalback.onAction(UserActionService.UserAction.ACTION_SWIPE_PAGE, (x < -width / 2) ? "RightToMain" : "MainToRight");
            }
        }
    }

    private void animatePageY() {
        // Vertical form of animatePage using height; it reports the same action names as the
        // horizontal path.
        int y = (int) (getScrollY() - velocityY * Math.abs(velocityY) / 10000);
        velocityY = 0f;
        if (side == Side.TOP) {
            if (y > height / 2 ? animatePageToY(height) : animatePageToY(0)) {
                userActionCalback.onAction(UserActionService.UserAction.ACTION_SWIPE_PAGE, (y > height / 2) ? "LeftToMain" : "MainToLeft");
            }
        } else if (side == Side.BOTTOM) {
            if (y < -height / 2 ? animatePageToY(-height) : animatePageToY(0)) {
                userActionCalback.onAction(UserActionService.UserAction.ACTION_SWIPE_PAGE, (y < -height / 2) ? "RightToMain" : "MainToRight");
            }
        }
    }

    // Returns true only when an animation starts. It declines when one is already running, when
    // width is 0, or when the page is already at x; at a hidden offset it then hides immediately.
    // Example duration: from 700 to 1080 with width 1080 is 200 + 380 * 300 / 1080 = 305 ms in
    // integer math.
    private boolean animatePageTo(int x) {
        Log.d(TAG, "animatePageToX: " + x);
        if (animator != null && animator.isStarted()) {
            return false;
        }
        if (width == 0) {
            return false;
        }
        if (getScrollX() == x) {
            if (x == width || x == -width) {
                hideImmediately();
            }
            return false;
        }

        if (animator == null) {
            // The name "slideTo" binds to setSlideTo/getSlideTo. With a single value, the start
            // value is read from getSlideTo when the animation starts.
            animator = ObjectAnimator.ofInt(this, "slideTo", x);
        } else {
            // Clears the listeners of the previous run so the hide and orientation callbacks are
            // not stacked.
            animator.removeAllListeners();
            animator.setIntValues(x);
        }
        // Only a run toward a hidden offset ends by hiding the page, and only if it was not
        // cancelled.
        if (x == width || x == -width) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    isAnimationCanceled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!isAnimationCanceled) {
                        hideImmediately();
                        isAnimationCanceled = false;
                    }
                }
            });
        }

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mTempTargetDegree != -1) {
                    if (mCurrentOrientation != mTempTargetDegree) {
                        setOrientation(mTempTargetDegree, true);
                    }
                }
            }
        });

        long duration = 200 + Math.abs((getScrollX() - x) * 300 / width);
        animator.setDuration(duration);
        animator.setInterpolator(AppUtil.getInterpolator(R.anim.cubic_bezier_interpolator_10_90));
        isAnimationCanceled = false;
        animator.start();
        return true;
    }

    // Vertical form of animatePageTo, with its own animator and cancel flag and the height in
    // place of the width.
    private boolean animatePageToY(int y) {
        Log.d(TAG, "animatePageToY: " + y);
        if (animatorY != null && animatorY.isStarted()) {
            return false;
        }
        if (height == 0) {
            return false;
        }
        if (getScrollY() == y) {
            if (y == height || y == -height) {
                hideImmediately();
            }
            return false;
        }

        if (animatorY == null) {
            animatorY = ObjectAnimator.ofInt(this, "slideToY", y);
        } else {
            animatorY.removeAllListeners();
            animatorY.setIntValues(y);
        }
        if (y == height || y == -height) {
            animatorY.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    Log.d(TAG, "onAnimationCancel");
                    isAnimationYCanceled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    Log.d(TAG, "onAnimationEnd 1");
                    if (!isAnimationYCanceled) {
                        hideImmediately();
                        isAnimationYCanceled = false;
                    }
                }
            });
        }

        animatorY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d(TAG, "onAnimationEnd 2");
                if (mTempTargetDegree != -1) {
                    if (mCurrentOrientation != mTempTargetDegree) {
                        setOrientation(mTempTargetDegree, true);
                    }
                }
            }
        });

        long duration = 200 + Math.abs((getScrollY() - y) * 300 / height);
        animatorY.setDuration(duration);
        animatorY.setInterpolator(AppUtil.getInterpolator(R.anim.cubic_bezier_interpolator_10_90));
        isAnimationYCanceled = false;
        animatorY.start();
        return true;
    }

    // The side is updated even when the page is visible; only the move to the hidden offset is
    // skipped then. Unlike initSide, it places all four sides and leaves visibility alone.
    protected void translate(Side side) {
        this.side = side;

        if (getVisibility() == VISIBLE) {
            // don't change the status if it has shown.
            return;
        }

        post(new Runnable() {
            @Override
            public void run() {
                width = getWidth();
                height = getHeight();
                if (SwipeFullScreenPage.this.side == Side.LEFT) {
                    slideTo(width);
                } else if (SwipeFullScreenPage.this.side == Side.RIGHT) {
                    slideTo(-width);
                } else if (SwipeFullScreenPage.this.side == Side.TOP) {
                    slideToY(height);
                } else if (SwipeFullScreenPage.this.side == Side.BOTTOM) {
                    slideToY(-height);
                }
            }
        });
    }

    // Adds the delta to the current offset; the clamping is done in slideTo.
    private void slideBy(int delta) {
        slideTo(getScrollX() + delta);
    }

    private void slideByY(int delta) {
        slideToY(getScrollY() + delta);
    }

    // The animator calls these accessors by name through reflection, so their names and public
    // access must stay as they are.
    public int getSlideTo() {
        return getScrollX();
    }

    public void setSlideTo(int x) {
        slideTo(x);
    }

    public int getSlideToY() {
        return getScrollY();
    }

    public void setSlideToY(int y) {
        slideToY(y);
    }
    // Keeps the offset between -width and 0 for RIGHT and between 0 and width for LEFT; TOP/BOTTOM
    // are not clamped here. Progress example: x = -270 with width 1080 gives 0.75. Progress is not
    // reported at the fully hidden offset, and when width is 0 it keeps its last value. Passing y
    // = 0 also clears any vertical offset.
    private void slideTo(int x) {
        if (side == Side.RIGHT) {
            if (x > 0) {
                x = 0;
            } else if (x < -width) {
                x = -width;
            }
        } else if (side == Side.LEFT) {
            if (x < 0) {
                x = 0;
            } else if (x > width) {
                x = width;
            }
        }

        if (width != 0) {
            progress = 1.0f - Math.abs((float) x / width);
        }
        if (Math.abs(x) != width) {
            notifySwitcherSwitchingProgress(progress);
        }
        scrollTo(x, 0);
    }

    // Vertical form of slideTo: it clamps for BOTTOM/TOP using height and clears any horizontal
    // offset.
    private void slideToY(int y) {
        if (side == Side.BOTTOM) {
            if (y > 0) {
                y = 0;
            } else if (y < -height) {
                y = -height;
            }
        } else if (side == Side.TOP) {
            if (y < 0) {
                y = 0;
            } else if (y > height) {
                y = height;
            }
        }

        if (height != 0) {
            progress = 1.0f - Math.abs((float) y / height);
        }
        if (Math.abs(y) != height) {
            notifySwitcherSwitchingProgress(progress);
        }
        scrollTo(0, y);
    }

    // With no known size the page hides at once; otherwise it animates to the hidden offset, and
    // the end listener then calls hideImmediately. If an animation is already running,
    // animatePageTo declines and this does nothing.
    @Override
    public void hide() {
        if (width == 0 || height == 0) {
            hideImmediately();
            return;
        }

        if (side == Side.LEFT) {
            animatePageTo(width);
        } else if (side == Side.RIGHT) {
            animatePageTo(-width);
        } else if (side == Side.TOP) {
            animatePageToY(height);
        } else if (side == Side.BOTTOM) {
            animatePageToY(-height);
        }
    }

    @Override
    public void hideImmediately() {
        // Returns early when already hidden, which also stops a second call from the animation's
        // end listener.
        if (getVisibility() != VISIBLE) {
            return;
        }

        // Progress 0 is reported here because the final slide below lands on the hidden offset,
        // and slideTo/slideToY do not report at that offset.
        notifySwitcherSwitchingProgress(0);
        if (animator != null && animator.isStarted()) {
            // Cancelling sets isAnimationCanceled, so this animator's end listener skips its own
            // call to hideImmediately.
            animator.cancel();
        }
        scrollState = ScrollState.IDLE;

        super.hideImmediately();

        if (side == Side.LEFT) {
            slideTo(width);
        } else if (side == Side.RIGHT) {
            slideTo(-width);
        } else if (side == Side.TOP) {
            slideToY(height);
        } else if (side == Side.BOTTOM) {
            slideToY(-height);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        Log.d(TAG,"onAttachedToWindow ");
        super.onAttachedToWindow();
    }

    // After a detach, registerOrientationListener must be called again before orientation events
    // reach this page.
    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG," onDetachedFromWindow");
        super.onDetachedFromWindow();
        if (hasRegister) {
            bus.unregister(orientationChangeListener);
            hasRegister = false;
        }
    }
    // Safe to call more than once; the listener is registered only once until it is unregistered
    // on detach.
    public void registerOrientationListener() {
        if (!hasRegister) {
            bus.register(orientationChangeListener);
            hasRegister = true;
        }
    }

    // The context must implement BusController, otherwise this cast throws; the bus is looked up
    // only once.
    public void initBus() {
        if(bus == null) {
            bus = ((BusController) getContext()).getBus();
        }
    }
}
