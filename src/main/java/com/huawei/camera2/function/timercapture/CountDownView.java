/*
 * Counts down by posting tickRunnable on a main-looper handler once a second. Each tick decrements
 * remainingSeconds and calls notifyRemainingSeconds, which tells the listener, redraws, and either
 * posts the next tick or ends the count. startCountDown and cancelCountDown both remove any
 * pending tick first, so only one tick chain runs at a time. The circle's animation follows
 * isCountingDown through startCircle and stop. onDraw places the drawables by their intrinsic
 * sizes above circleMarginBottom and draws the number only while counting.
 */
package com.huawei.camera2.function.timercapture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.ui.element.Rotatable;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.LocalizeUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.UIUtil;

/**
 * Full-screen view of the capture timer. It counts the seconds down on the main looper and tells
 * its listener each remaining second and the end. Once drawables are set it shows, centred at the
 * bottom where the shutter button sits, the background with the turning circle and the remaining
 * seconds, the number kept upright with the device orientation.
 */
public class CountDownView extends FrameLayout implements Rotatable {
    private static final String TAG = "osgi NCAM_" + CountDownView.class.getSimpleName();
    /**
     * Tick period in milliseconds, which is also the length of one circle turn.
     */
    private static final long ONE_SECOND = 1000;
    // number height relative to the circle
    private static final float TEXT_SIZE_RATIO = 0.4f;

    /**
     * Hears the count.
     */
    public interface OnCountDownStatusListener {
        /**
         * Called when the count starts and after each second, with the seconds still left; the
         * last call passes 0.
         *
         * @param remainingSeconds seconds left
         */
        void onRemainingSecondsChanged(int remainingSeconds);

        /**
         * Called after the count reached 0; not called when the count is cancelled.
         */
        void onCountDownFinished();
    }

    /**
     * Hears the window focus of the view.
     */
    public interface OnWindowFocusStatusListener {
        void onWindowFocusChanged(boolean hasFocus);
    }

    /**
     * Ticks after the first run on the main thread. The start value is reported on the thread that
     * called startCountDown.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnCountDownStatusListener countDownStatusListener;
    private OnWindowFocusStatusListener windowFocusStatusListener;
    private Drawable countDownBackgroundDrawable;
    private CircleDrawable countDownDrawable;
    private boolean isCountingDown = false;
    private int remainingSeconds = 0;
    private int orientation = 0;
    /**
     * Distance in pixels from the view's bottom edge to the bottom of the circle area.
     */
    private int circleMarginBottom;

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick lowers the count by one before reporting it. For example, starting at 3,
            // the listener hears 3, 2, 1 and 0 over three seconds.
            remainingSeconds--;
            notifyRemainingSeconds();
        }
    };

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The circle is drawn by this view itself, below any children.
        setWillNotDraw(false);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        circleMarginBottom = AppUtil.getDimensionPixelSize(R.dimen.shutting_parent_margin_bottom);
    }

    public boolean isCountingDown() {
        return isCountingDown;
    }

    /**
     * Starts counting down from the given seconds. The listener hears the start value at once.
     *
     * @param seconds seconds to count
     */
    public void startCountDown(int seconds) {
        Log.d(TAG, "startCountDown " + seconds);
        // Removing any pending tick lets a restart replace the running count instead of adding a
        // second tick chain.
        handler.removeCallbacks(tickRunnable);
        remainingSeconds = seconds;
        isCountingDown = true;
        // isCountingDown must be set first, because startCircle does nothing otherwise.
        startCircle();
        // With 0 or fewer seconds, the listener hears that value and the count finishes at once,
        // still calling onCountDownFinished.
        notifyRemainingSeconds();
    }

    /**
     * Stops the count without telling the listener it finished.
     */
    public void cancelCountDown() {
        Log.d(TAG, "cancelCountDown");
        handler.removeCallbacks(tickRunnable);
        // remainingSeconds is kept, but onDraw hides the number because isCountingDown is now
        // false.
        isCountingDown = false;
        if (countDownDrawable != null) {
            countDownDrawable.stop();
        }
        invalidate();
    }

    private void notifyRemainingSeconds() {
        if (countDownStatusListener != null) {
            countDownStatusListener.onRemainingSecondsChanged(remainingSeconds);
        }
        invalidate();
        // Only a positive count schedules another tick. Reaching 0 falls through to the finish
        // steps.
        if (remainingSeconds > 0) {
            handler.postDelayed(tickRunnable, ONE_SECOND);
            return;
        }
        // Cleared before onCountDownFinished, so the listener already sees the count as over and
        // may start a new one.
        isCountingDown = false;
        if (countDownDrawable != null) {
            countDownDrawable.stop();
        }
        if (countDownStatusListener != null) {
            countDownStatusListener.onCountDownFinished();
        }
    }

    // The circle makes one turn per second while counting.
    private void startCircle() {
        // Also called from setCountDownDrawable, so a circle that is set in the middle of a count
        // starts turning at once.
        if (countDownDrawable != null && isCountingDown) {
            countDownDrawable.setRepeat(true);
            countDownDrawable.setDuration(ONE_SECOND);
            countDownDrawable.start();
        }
    }

    public void setCountDownStatusListener(OnCountDownStatusListener listener) {
        countDownStatusListener = listener;
    }

    public void setWindowFocusStatusListener(OnWindowFocusStatusListener listener) {
        windowFocusStatusListener = listener;
    }

    /**
     * Sets the turning circle; null removes it.
     *
     * @param drawable the circle drawable
     */
    public void setCountDownDrawable(CircleDrawable drawable) {
        // The old circle is stopped and unhooked, so it no longer asks this view to redraw.
        if (countDownDrawable != null) {
            countDownDrawable.stop();
            countDownDrawable.setCallback(null);
        }
        countDownDrawable = drawable;
        if (countDownDrawable != null) {
            countDownDrawable.setCallback(this);
            startCircle();
        }
        invalidate();
    }

    /**
     * Sets the background under the circle; null removes it.
     *
     * @param drawable the background drawable
     */
    public void setCountDownBackgroundDrawable(Drawable drawable) {
        if (countDownBackgroundDrawable != null) {
            countDownBackgroundDrawable.setCallback(null);
        }
        countDownBackgroundDrawable = drawable;
        if (countDownBackgroundDrawable != null) {
            countDownBackgroundDrawable.setCallback(this);
        }
        invalidate();
    }

    /**
     * Tablets place the circle at the bottom margin chosen by the system dpi.
     */
    public void setCountDownCircleParentButtomForPad() {
        // Replaces the margin set in the constructor with one of three sizes chosen by
        // reparamsMarginOfDPI.
        circleMarginBottom = UIUtil.reparamsMarginOfDPI(
                AppUtil.getDimensionPixelSize(R.dimen.shutting_parent_margin_bottom_big),
                AppUtil.getDimensionPixelSize(R.dimen.shutting_parent_margin_bottom),
                AppUtil.getDimensionPixelSize(R.dimen.shutting_parent_margin_bottom_small));
        invalidate();
    }

    @Override
    public void setOrientation(int degree, boolean animation) {
        // -1 is the unknown orientation and keeps the number as it is.
        if (degree == -1) {
            return;
        }
        // Folds the degree into one turn. For example, -90 gives 360 + (-90) = 270, and 450 gives
        // 90.
        orientation = degree >= 0 ? degree % 360 : 360 + degree % 360;
        invalidate();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (windowFocusStatusListener != null) {
            windowFocusStatusListener.onWindowFocusChanged(hasWindowFocus);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets both drawables' invalidate requests redraw this view, which their animations need
        // in order to show.
        return who == countDownDrawable || who == countDownBackgroundDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (countDownBackgroundDrawable == null && countDownDrawable == null) {
            return;
        }
        // The layout size is the largest intrinsic side of either drawable. For example, a 200×200
        // background and a 180×180 circle give 200.
        int size = 0;
        if (countDownBackgroundDrawable != null) {
            size = Math.max(countDownBackgroundDrawable.getIntrinsicWidth(),
                    countDownBackgroundDrawable.getIntrinsicHeight());
        }
        if (countDownDrawable != null) {
            size = Math.max(size, Math.max(countDownDrawable.getIntrinsicWidth(),
                    countDownDrawable.getIntrinsicHeight()));
        }
        float centerX = getWidth() / 2.0f;
        // The centre sits size/2 above the bottom margin. For example, a height of 2000, a margin
        // of 100 and a size of 200 give centreY 1800.
        float centerY = getHeight() - circleMarginBottom - size / 2.0f;
        if (countDownBackgroundDrawable != null) {
            // Halves are rounded down, so a drawable with an odd side is drawn one pixel smaller.
            int halfWidth = countDownBackgroundDrawable.getIntrinsicWidth() / 2;
            int halfHeight = countDownBackgroundDrawable.getIntrinsicHeight() / 2;
            countDownBackgroundDrawable.setBounds((int) centerX - halfWidth, (int) centerY - halfHeight,
                    (int) centerX + halfWidth, (int) centerY + halfHeight);
            countDownBackgroundDrawable.draw(canvas);
        }
        if (countDownDrawable != null) {
            // The circle draws its bitmap from the canvas origin, so the canvas is moved to the
            // circle's top-left corner.
            int saveCount = canvas.save();
            canvas.translate(centerX - countDownDrawable.getIntrinsicWidth() / 2.0f,
                    centerY - countDownDrawable.getIntrinsicHeight() / 2.0f);
            countDownDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
        // At 0, or after a cancel, only the drawables are drawn and no number is shown.
        if (isCountingDown && remainingSeconds > 0) {
            // The text size follows the layout size. For example, a size of 200 gives 80 pixels.
            textPaint.setTextSize(size * TEXT_SIZE_RATIO);
            int saveCount = canvas.save();
            // The number turns against the device orientation about the circle centre.
            canvas.rotate(-orientation, centerX, centerY);
            // Moves the baseline down by half of the ascent plus the descent, so the digits are
            // centred vertically on centreY.
            float baseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2.0f;
            canvas.drawText(LocalizeUtil.getLocalizeNumber(remainingSeconds), centerX, baseline, textPaint);
            canvas.restoreToCount(saveCount);
        }
    }
}
