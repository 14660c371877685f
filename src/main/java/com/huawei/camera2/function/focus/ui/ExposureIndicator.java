/*
 * Draws an exposure slider next to the focus square and turns drags on it into exposure
 * compensation sent to the operator controller. show() resets the value range, builds a square
 * around the tap point and places the ball beside it. Touch events move the ball along one axis;
 * calcExposureValue converts the ball's offset into a value, and setCompensation locks it.
 * Visibility changes go through a Handler whose messages force full alpha, force zero alpha, or
 * cancel or restart the fade-out animator, whose listener calls show and hide. Orientation events
 * from the bus, received only while attached to a window, pick a vertical slide axis for 0 and 180
 * degrees and a horizontal one otherwise.
 */
package com.huawei.camera2.function.focus.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.function.focus.OperatorController;
import com.huawei.camera2.function.focus.RegionCalculator;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Util;
import com.squareup.otto.Subscribe;

import java.util.Locale;

public class ExposureIndicator extends BaseConflictableIndicator {
    /**
     * The touch target is the ball bounds grown by this much on every side; see
     * calcBallResponseRect.
     */
    private static final int BALL_RESPONSE_EXTEND_PX = AppUtil.dpToPixel(25);
    /**
     * Distance the finger must travel along the slide axis, measured from the down point, before a
     * drag counts as sliding.
     */
    private static final float BALL_TOUCH_SLOP = AppUtil.dpToPixel(3);

    /**
     * Message codes handled by the Handler built in the constructor.
     */
    private static final int MSG_SET_EXPOSURE_START_FADE_OUT = 0;
    private static final int MSG_SET_EXPOSURE_CANCEL_FADE_OUT = 1;
    private static final int MSG_SET_EXPOSURE_FORCE_SHOW = 2;
    private static final int MSG_SET_EXPOSURE_FORCE_HIDE = 3;

    private final Context context;
    private final Bus bus;
    private final UserActionService.Callback userActionCallback;

    /**
     * Zero puts the ball at the centre of the line; min and max stay at these defaults until
     * calcExposureValueRange reads the operator's range.
     */
    private float compensationValue;
    private float compensationValueMin = -2.0f;
    private float compensationValueMax = +2.0f;

    /**
     * Square around the tap point, set by show(); while it is null calcExposureRect does nothing.
     */
    private Rect aroundRect;
    /**
     * Ball bounds in view coordinates, also used as the drawable's bounds.
     */
    private Rect ballRect = new Rect();

    private Paint linePaint;
    private Paint textPaint;

    private Drawable drawableExposureBall;
    private int ballWidth;

    private int orientation;

    private int lineLength;
    private int lineColor;
    private int lineAlpha;
    private int ballAlpha;
    /**
     * Ends of the full line, written by drawExposureLine during onDraw and used by moveBallBy as
     * clamp limits for the ball centre; they are 0 until such a draw has run.
     */
    private int lineMinX;
    private int lineMaxX;
    private int lineMinY;
    private int lineMaxY;

    private AnimatorSet fadeOutAnimation;

    /**
     * The down point feeds the slop test; the last point is where move deltas are measured from
     * and only advances in whole steps of 8 pixels.
     */
    private float downX, downY;
    private float lastX, lastY;
    /**
     * Set on a down inside the response rect and cleared by hide; until it is set, the line and
     * value are not drawn and the ball alpha is capped.
     */
    private boolean isBallHasBeenTouched;
    /**
     * True while keepMaster has been called and hideMaster is still owed on the next up or cancel.
     */
    private boolean indicatorKeeped;
    private boolean isInSliding;

    private int mPriority = 3;
    private Handler handler;

    public ExposureIndicator(Context context, OperatorController operation, PlatformService platformService, Bus bus) {
        super(context, operation);
        this.context = context;
        this.bus = bus;

        this.userActionCallback = (UserActionService.Callback) platformService.getService(UserActionService.class);

        // Handler built with the no-argument constructor, so messages run on the constructing
        // thread's looper, one at a time.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SET_EXPOSURE_FORCE_SHOW:
                        // Cancelling a running AnimatorSet also notifies onAnimationEnd, so the
                        // listener's hide call runs before the alpha is set here.
                        fadeOutAnimation.cancel();
                        show(false);
                        setExposureAlpha(1.0f);
                        break;
                    case MSG_SET_EXPOSURE_FORCE_HIDE:
                        fadeOutAnimation.cancel();
                        setExposureAlpha(0.0f);
                        break;
                    case MSG_SET_EXPOSURE_CANCEL_FADE_OUT:
                        fadeOutAnimation.cancel();
                        break;
                    case MSG_SET_EXPOSURE_START_FADE_OUT:
                        fadeOutAnimation.cancel();
                        // Cancel before start so that every call replays the whole fade from its
                        // beginning.
                        fadeOutAnimation.start();
                        break;
                    default:
                        break;
                }
            }
        };

        // initViews needs the handler already built, because the fade listener posts to it.
        initViews();
    }

    /**
     * Works on a copy so ballRect is left unchanged; for example, a 40 px ball with a 75 px
     * extension gives a 190 px square target.
     */
    private Rect calcBallResponseRect(Rect center) {
        Rect response = new Rect(center);
        response.left -= BALL_RESPONSE_EXTEND_PX;
        response.right += BALL_RESPONSE_EXTEND_PX;
        response.bottom += BALL_RESPONSE_EXTEND_PX;
        response.top -= BALL_RESPONSE_EXTEND_PX;
        return response;
    }

    /**
     * Puts the ball at its base spot beside the square, then shifts it in proportion to the value;
     * with range -2..2, lineLength 400 and value 1 the shift is 1/4*400 = 100 px, upward at 0
     * degrees and downward at 180.
     */
    private void calcExposureRect() {
        if (aroundRect == null) {
            return;
        }

        ballRect = getExposureBallRect(aroundRect, getWidth(), getHeight());
        float offsetValue = compensationValue / (compensationValueMax - compensationValueMin) * lineLength;
        if (isScreenPortrait()) {
            if (orientation == 180) {
                offsetValue = -offsetValue;
            }
            ballRect.offset(0, (int) -offsetValue);
        } else {
            if (orientation == 90) {
                offsetValue = -offsetValue;
            }
            ballRect.offset((int) offsetValue, 0);
        }

        drawableExposureBall.setBounds(ballRect);
    }

    /**
     * Inverse of calcExposureRect: the ball centre's offset from the square's centre, as a
     * fraction of lineLength, times the range width; a ball 50 px above centre with lineLength 400
     * and range 4 gives 50/400*4 = 0.5.
     */
    private void calcExposureValue() {
        if (isScreenPortrait()) {
            compensationValue = -(float) (ballRect.centerY() - aroundRect.centerY()) / lineLength;
            if (orientation == 180) {
                compensationValue = -compensationValue;
            }
        } else {
            compensationValue = (float) (ballRect.centerX() - aroundRect.centerX()) / lineLength;
            if (orientation == 90) {
                compensationValue = -compensationValue;
            }
        }

        compensationValue *= compensationValueMax - compensationValueMin;
        // Runs on every move step, so each change in ball position sends a new lock to the
        // operator.
        setCompensation(compensationValue);
    }

    /**
     * Each show re-reads the range and sets the value back to 0.
     */
    private void calcExposureValueRange() {
        compensationValueMin = (float) operation.getRange().getLower();
        compensationValueMax = (float) operation.getRange().getUpper();
        compensationValue = 0;
    }

    /**
     * Draws the line in two segments with a ballWidth gap around the ball centre; with centreY
     * 500, lineLength 400 and ballWidth 40, a ball at 350 gives 330 to 300 above and 370 to 700
     * below, and a segment of zero or negative length is skipped.
     */
    private void drawExposureLine(Canvas canvas) {
        Point lineStart = new Point();
        Point lineEnd = new Point();
        Point broken1 = new Point();
        Point broken2 = new Point();

        if (isScreenPortrait()) {
            int x = ballRect.centerX();
            int centerY = aroundRect.centerY();
            lineStart.x = x;
            lineStart.y = ballRect.centerY() - ballWidth / 2;
            lineEnd.x = x;
            lineEnd.y = centerY - lineLength / 2;
            if (lineStart.y > lineEnd.y) {
                canvas.drawLine(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, linePaint);
            }

            broken1.x = x;
            broken1.y = ballRect.centerY() + ballWidth / 2;
            broken2.x = x;
            broken2.y = centerY + lineLength / 2;
            if (broken1.y < broken2.y) {
                canvas.drawLine(broken1.x, broken1.y, broken2.x, broken2.y, linePaint);
            }

            // The recorded limits are the line's full ends, whatever the ball's position.
            lineMinY = lineEnd.y;
            lineMaxY = broken2.y;

        } else {
            int centerX = aroundRect.centerX();
            int y = ballRect.centerY();
            lineStart.y = y;
            lineEnd.y = y;
            lineStart.x = ballRect.centerX() + ballWidth / 2;
            lineEnd.x = centerX + lineLength / 2;
            if (lineStart.x < lineEnd.x) {
                canvas.drawLine(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, linePaint);
            }

            broken1.y = y;
            broken2.y = y;
            broken1.x = ballRect.centerX() - ballWidth / 2;
            broken2.x = centerX - lineLength / 2;
            if (broken1.x > broken2.x) {
                canvas.drawLine(broken1.x, broken1.y, broken2.x, broken2.y, linePaint);
            }

            lineMaxX = lineEnd.x;
            lineMinX = broken2.x;
        }
    }

    private void drawExposureValue(Canvas canvas) {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Space left over after the text height (metrics bottom minus top); half of it above the
        // text centres it vertically, and the baseline is raised 5 px more.
        float offset = aroundRect.bottom - aroundRect.top - metrics.bottom + metrics.top;
        int textY = (int) (aroundRect.top + offset / 2.0 - metrics.top - 5.0);

        // Rotates around the square's centre to match the device orientation, and rotates back
        // afterwards so later drawing on this canvas is not rotated.
        int rotate = 360 - orientation;
        canvas.rotate(rotate, aroundRect.centerX(), aroundRect.centerY());

        // Values close to 0 are shown as 0.
        float value = compensationValue > -0.1f && compensationValue < 0.1f ? 0 : compensationValue;
        // Locale.US fixes the decimal point, so "0.5" is never drawn with a comma.
        canvas.drawText(String.format(Locale.US, "%.1f", value), aroundRect.centerX(), textY, textPaint);
        canvas.rotate(-rotate, aroundRect.centerX(), aroundRect.centerY());
    }

    public static AnimatorSet getAnimatorSetWithInterpolate(Context context, int animatorSetId, int interpolatorId) {
        // Loads the animator set from resources, then replaces its interpolator with the given
        // one.
        AnimatorSet as = (AnimatorSet) AnimatorInflater.loadAnimator(context, animatorSetId);
        as.setInterpolator(AnimationUtils.loadInterpolator(context, interpolatorId));
        return as;
    }

    /**
     * Treats the square as equal-sided, using width for both axes. In portrait the ball centre
     * goes distance px right of the square, or distance px left if the right side would leave the
     * view. At 270 degrees it goes below the square, or above if it would reach the view's height.
     * At other landscape angles it goes above, or below if it would pass the top. The cross
     * coordinate is centred on the square and clamped.
     */
    private Rect getExposureBallRect(Rect aroundRect, int viewWidth, int viewHeight) {
        int x;
        int y;
        int distance = context.getResources().getDimensionPixelSize(R.dimen.light_ball_distance);
        if (isScreenPortrait()) {
            if (distance + aroundRect.left + aroundRect.width() + ballWidth <= viewWidth) {
                x = distance + aroundRect.left + aroundRect.width() - ballWidth / 2;
            } else {
                x = aroundRect.left - distance - ballWidth / 2;
            }
            y = Util.clamp((int) (aroundRect.top + aroundRect.width() / 2.0f - ballWidth / 2.0f), 0,
                    viewHeight - ballWidth);
        } else {
            if (orientation == 270) {
                if (distance + aroundRect.top + aroundRect.width() + ballWidth >= viewHeight) {
                    y = aroundRect.top - distance - ballWidth / 2;
                } else {
                    y = distance + aroundRect.top + aroundRect.width() - ballWidth / 2;
                }
                x = Util.clamp(aroundRect.left + aroundRect.width() / 2 - ballWidth / 2, 0,
                        viewHeight - ballWidth);
            } else {
                if (aroundRect.top - distance - ballWidth < 0) {
                    y = distance + aroundRect.top + aroundRect.width() - ballWidth / 2;
                } else {
                    y = aroundRect.top - distance - ballWidth / 2;
                }
                x = Util.clamp(aroundRect.left + aroundRect.width() / 2 - ballWidth / 2, 0,
                        viewHeight - ballWidth);
            }
        }
        return new Rect(x, y, x + ballWidth, y + ballWidth);
    }

    private void initViews() {
        // The ball is tinted with the line colour, so ball, line and text share one colour.
        drawableExposureBall = context.getDrawable(R.drawable.ic_focus_exposure_normal);
        ballWidth = drawableExposureBall.getIntrinsicWidth();

        lineLength = context.getResources().getDimensionPixelSize(R.dimen.light_ball_line_length);
        lineColor = context.getResources().getColor(R.color.exposure_ball_line);
        drawableExposureBall.setTint(lineColor);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(lineColor);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(2.0f);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(lineColor);
        float textSize = context.getResources().getDimension(R.dimen.light_ball_text_size);
        textPaint.setTextSize(textSize);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(1.0f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Typeface typeface = Util.getLKTypeFace(context);
        if (typeface != null) {
            textPaint.setTypeface(typeface);
        }

        // Starts fully transparent, so onDraw draws nothing and onTouch ignores input until shown.
        setExposureAlpha(0);

        fadeOutAnimation = getAnimatorSetWithInterpolate(context,
                R.animator.exposure_indicator_fade_out_animator, R.anim.exposure_interpolator);
        fadeOutAnimation.addListener(new AnimatorListenerAdapter() {

            private Runnable resumeRunnable = new Runnable() {
                @Override
                public void run() {
                    fadeOutAnimation.resume();
                }
            };


            @Override
            public void onAnimationStart(Animator animation) {

                // With the system animation scale near zero the fade would end at once; pausing it
                // and resuming 1500 ms later keeps the indicator on screen for that long.
                if (Util.getAnimatorDurationScale() < 0.01f) {
                    fadeOutAnimation.pause();
                    handler.postDelayed(resumeRunnable, 1500);
                }
                show(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Drops a pending resume so it cannot act on an animation that has already ended
                // or been cancelled.
                handler.removeCallbacks(resumeRunnable);
                hide(false);
            }
        });
        // The animator resource's property animations act on this view.
        fadeOutAnimation.setTarget(this);
    }

    private boolean isScreenPortrait() {
        return (orientation == 0) || (orientation == 180);
    }

    /**
     * Clamps the step so the ball centre stays between the recorded line ends; with the centre at
     * 320, lineMinY 300 and deltaY -30 the step becomes -20. Returns whether the ball actually
     * moved.
     */
    private boolean moveBallBy(int deltaX, int deltaY) {
        boolean isMove;
        if (isScreenPortrait()) {
            int delta = Util.clamp(deltaY, lineMinY - ballRect.centerY(), lineMaxY - ballRect.centerY());
            ballRect.offset(0, delta);
            isMove = delta != 0;
        } else {
            int delta = Util.clamp(deltaX, lineMinX - ballRect.centerX(), lineMaxX - ballRect.centerX());
            ballRect.offset(delta, 0);
            isMove = delta != 0;
        }

        drawableExposureBall.setBounds(ballRect);
        postInvalidate();
        // Recomputes and sends the value even when the step was clamped to zero.
        calcExposureValue();
        return isMove;
    }

    private void setAroundRect(Rect aroundRect) {
        this.aroundRect = aroundRect;
        // Storing the square first is required, since calcExposureRect reads it.
        calcExposureRect();
    }

    private void setCompensation(float value) {
        Point center = new Point(aroundRect.centerX(), aroundRect.centerY());
        // Locks on a tap region around the square's centre, together with the new compensation
        // value.
        operation.lock(null, RegionCalculator.calculateTapRegion(center, 1.5f), value, null);
    }

    @Override
    public int getPriority() {
        return mPriority;
    }

    @Override
    public void hide(boolean animated, boolean hideImmediately) {
        // Clears the touched state so the next shown ball is dim and drawn without its line or
        // value; both arguments are unused.
        isBallHasBeenTouched = false;

        handler.sendEmptyMessage(MSG_SET_EXPOSURE_FORCE_HIDE);
    }

    @Override
    public void keep() {
        // Forces full visibility through the handler, cancelling any fade in progress.
        handler.sendEmptyMessage(MSG_SET_EXPOSURE_FORCE_SHOW);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Receives orientation events only while attached.
        bus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        bus.unregister(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn at zero ball alpha.
        if (ballAlpha > 0) {
            drawableExposureBall.draw(canvas);

            if (isBallHasBeenTouched) {
                drawExposureLine(canvas);
                drawExposureValue(canvas);
            }
        }
    }

    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged event) {
        orientation = event.orientationChanged;
        // While the ball is hidden the position is not recomputed; the next setAroundRect call
        // does it.
        if (ballAlpha != 0) {
            calcExposureRect();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns false while the ball is invisible, so touches pass through to other handlers.
        if (ballAlpha == 0) {
            return false;
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releases the master hold only if this indicator took it, then starts the
                // fade-out.
                if (indicatorKeeped) {
                    controller.hideMaster();
                    indicatorKeeped = false;
                    handler.sendEmptyMessage(MSG_SET_EXPOSURE_START_FADE_OUT);
                }

                isInSliding = false;
                return false;
            case MotionEvent.ACTION_DOWN:
                downX = motionEvent.getX();
                downY = motionEvent.getY();
                lastX = downX;
                lastY = downY;
                Rect rect = calcBallResponseRect(ballRect);
                if (rect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                    // The user action is reported only on the first touch since the last hide.
                    if ((!isBallHasBeenTouched) && (userActionCallback != null)) {
                        userActionCallback.onAction(UserActionService.UserAction.ACTION_ADJUST_EXPOSURE_BALL, null);
                    }

                    isBallHasBeenTouched = true;
                    keep();
                    controller.keepMaster();
                    indicatorKeeped = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isBallHasBeenTouched) {
                    // Sliding begins only when motion mainly follows the slide axis and goes past
                    // the slop; once set, it lasts until up or cancel.
                    if (!isInSliding) {
                        float deltaY = Math.abs(motionEvent.getY() - downY);
                        float deltaX = Math.abs(motionEvent.getX() - downX);

                        if (isScreenPortrait()) {
                            if (deltaY > deltaX && deltaY > BALL_TOUCH_SLOP) {
                                isInSliding = true;
                            }
                        } else {
                            if (deltaY < deltaX && deltaX > BALL_TOUCH_SLOP) {
                                isInSliding = true;
                            }
                        }
                    }

                    if (isInSliding) {
                        if (!indicatorKeeped) {
                            keep();
                            controller.keepMaster();
                            indicatorKeeped = true;
                        }

                        // The ball moves one pixel per 8 pixels of finger travel, truncated toward
                        // zero; a 20 px drag gives 2.
                        int moveX = (int) ((motionEvent.getX() - lastX) / 8);
                        int moveY = (int) ((motionEvent.getY() - lastY) / 8);
                        boolean isMove = moveBallBy(moveX, moveY);
                        if (isMove) {
                            // Advances last by the whole steps used and keeps the remainder; with
                            // lastY 100 and y 123, moveY is 2 and lastY becomes 123 - 7 = 116.
                            // When the ball did not move, last stays put so travel builds up.
                            lastX = motionEvent.getX() - (motionEvent.getX() - lastX) % 8;
                            lastY = motionEvent.getY() - (motionEvent.getY() - lastY) % 8;
                        }
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public void reset(long time) {
        // Replaces any pending hide with one delayed by time ms.
        handler.removeMessages(MSG_SET_EXPOSURE_FORCE_HIDE);
        handler.sendEmptyMessageDelayed(MSG_SET_EXPOSURE_FORCE_HIDE, time);
    }

    /**
     * Set ball alpha factor.
     *
     * @param alpha alpha
     */
    public void setExposureAlpha(float alpha) {
        // Maps a 0..1 factor to 0..255; an untouched ball above half is held at 127, so alpha 1.0
        // gives a ball of 127 with line and text at 255.
        int value = (int) (alpha * 255);

        if (!isBallHasBeenTouched && alpha > 0.5) {
            ballAlpha = 127;
        } else {
            ballAlpha = value;
        }
        drawableExposureBall.setAlpha(ballAlpha);

        lineAlpha = value;
        linePaint.setAlpha(lineAlpha);

        textPaint.setAlpha(value);
        postInvalidate();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (!visible) {
            // Hiding the view also sets the alpha to zero through the handler.
            handler.sendEmptyMessage(MSG_SET_EXPOSURE_FORCE_HIDE);
        }
    }

    @Override
    public void show(Point point, boolean animated, boolean fullScreenPreview) {
        // Each tap restarts the fade-out, whose start listener shows the indicator.
        handler.sendEmptyMessage(MSG_SET_EXPOSURE_START_FADE_OUT);
        calcExposureValueRange();
        // While the ball is being dragged the square is not moved, so a new tap does not move the
        // ball.
        if (!isBallHasBeenTouched) {
            setAroundRect(new Rect(point.x - FocusIndicator.FOCUS_RECT_LENGTH / 2,
                    point.y - FocusIndicator.FOCUS_RECT_LENGTH / 2, point.x + FocusIndicator.FOCUS_RECT_LENGTH / 2,
                    point.y + FocusIndicator.FOCUS_RECT_LENGTH / 2));
        }
    }

    @Override
    public void showResultAt(Point point, boolean fullScreenPreview) {
        // no-op
    }
}
