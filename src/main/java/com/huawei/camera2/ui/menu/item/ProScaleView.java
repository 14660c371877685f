package com.huawei.camera2.ui.menu.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.bumptech.glide.R;
import com.huawei.camera2.sound.SoundUtil;
import com.huawei.camera2.utils.Util;

/**
 *When professional mode scroll wave frame.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings({ "EI_EXPOSE_REP2", "ICAST_IDIV_CAST_TO_DOUBLE",
        "UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR" })
public class ProScaleView extends View {
    /**
     *
     * Entity class.
     *
     */
    public static class Entity {
        /**
         * Label.
         */
        private String[] mValues;

        /**
         * Picture.
         */
        private Drawable[] mDrawbles;

        /**
         * Display text.
         */
        private String[] mTexts;

        /**
         * Selected picture.
         */
        private Drawable[] mSelectedDrawbles;

        /**
         * Default text or image.
         */
        private boolean mIsText;

        /**
         * Selected index applied by setEntity. It also becomes the last notified index, so setting
         * an entity never fires the listener.
         */
        private int mOrginIndex;

        /**
         * Number of scale lines between two values.
         */
        private int mStep = 15;

        /**
         * Get picture.
         *
         * @param location location
         * @return Drawable
         */
        public Drawable getDrawble(int location) {
            return mDrawbles[location];
        }

        /**
         * Get default index.
         *
         * @return index index
         */
        public int getOrginIndex() {
            return mOrginIndex;
        }

        /**
         * Get selected picture.
         *
         * @param location location
         * @return Drawable
         */
        public Drawable getSelectedDrawble(int location) {
            return mSelectedDrawbles[location];
        }

        /**
         * Must be at least 1, because drawScale computes number % mStep and a zero step throws.
         */
        public int getStep() {
            return mStep;
        }

        /**
         * Get text.
         *
         * @param location location
         * @return text
         */
        public String getText(int location) {
            return mTexts[location];
        }

        /**
         * Get label.
         *
         * @param location location
         * @return value
         */
        public String getValue(int location) {
            return mValues[location];
        }

        /**
         * Picture collection is empty or not.
         *
         * @return true, group empty; false, group not empty
         */
        public boolean isDrawablesNull() {
            if (mDrawbles == null || mDrawbles.length == 0) {
                return true;
            }
            return false;
        }

        public boolean isIsText() {
            return mIsText;
        }

        /**
         * The collection of text is empty or not.
         *
         * @return true, group empty; false, group not empty
         */
        public boolean isTextsNull() {
            if (mTexts == null || mTexts.length == 0) {
                return true;
            }
            return false;
        }

        /**
         * Length.
         *
         * @return int
         */
        public int length() {
            // Counts only the array for the current mode. drawScale and notifyValueChange read
            // texts, values and drawables at indexes below this count, so each array they read
            // must be at least this long.
            if (mIsText) {
                return mTexts.length;
            } else {
                return mDrawbles.length;
            }
        }

        public void setDrawbles(Drawable[] drawables) {
            this.mDrawbles = drawables;
        }

        public void setIsText(boolean isText) {
            this.mIsText = isText;
        }

        public void setOrginIndex(int orginIndex) {
            this.mOrginIndex = orginIndex;
        }

        public void setSelectedDrawbles(Drawable[] selectedDrawbles) {
            this.mSelectedDrawbles = selectedDrawbles;
        }

        public void setStep(int step) {
            this.mStep = step;
        }

        public void setTexts(String[] texts) {
            this.mTexts = texts;
        }

        public void setValues(String[] values) {
            this.mValues = values;
        }
    }

    /**
     * Animation interpolator.
     */
    private Interpolator mInterpolator;

    /**
     * Line.
     */
    private Paint mScalePaint = new Paint();

    /**
     * Velocity tracker.
     */
    private VelocityTracker mVelocityTracker;

    /**
     * Scale height.
     */
    private float mScaleHeight;

    /**
     * Distance between scale lines.
     */
    private float mScaleDistance;

    /**
     * Gradient range.Is from the center to the left edge for this parameter.
     */
    private float mDecreaceWidth;

    /**
     * Line width.
     */
    private float mScaleWidth;

    /**
     * Last index.
     */
    private int mLastIndex;

    /**
     * Current index.
     */
    private int mIndex;

    /**
     * Display minimum interval.
     */
    private int mInterval;

    /**
     * Top margin of the picture.
     */
    private float mDrawableMarginTop;

    /**
     * Number of scale lines between two values.
     */
    private int mStep;

    /**
     * View width.
     */
    private int mWidth;

    /**
     * View of the height.
     */
    private int mHeight;

    /**
     * Move the distance.
     */
    private int mMove;

    /**
     * Last touch of the abscissa.
     */
    private int mLastX;

    /**
     * Current scale under the text size.
     */
    private float sTextSize;

    /**
     * Ordinary text paint.
     */
    private TextPaint mNumberPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    /**
     * Chooses the text paint.
     */
    private TextPaint mSelectedNumberPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    /**
     * Text edge painting.
     */
    private TextPaint mEdgeNumberPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    /**
     * Edge to choose the text paint.
     */
    private TextPaint mSelectedEdgeNumberPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    /**
     * Picture and ruler scale text from the distance.
     */
    private float mMarginTextAndScale;

    /**
     * Maximum picture width.
     */
    private float mDrawableWidth;

    /**
     * Roller.
     */
    private Scroller mScroller;

    /**
     * Sliding the triggered judgment valve.
     */
    private int mMinVelocity;

    private Entity mEntity;

    /**
     * Screen density.
     */
    private float mDensity;

    /**
     * The position found whether has changed the index change listener during the event of moving.
     */
    private boolean mIndexHasChangedWhenMove;

    /**
     * Index listener.
     *
     */
    public interface OnChangeListener {
        /**
         * Called when the index of the scale has changed.
         *
         * @param index index
         */
        void onIndexChange(float index);

        /**
         * Called when the label value of the index has changed.
         *
         * @param value value
         */
        void onValueChange(String value);
    }

    private OnChangeListener mListener;

    /**
     * Constructor.
     *
     * @param context context
     * @param attrs attrs
     */
    public ProScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes below are dp times density. With density 3 the tick pitch is 15 px, so with the
        // default step one value spans 15 × 15 = 225 px.
        mIndex = 0;
        mStep = 15;
        mLastIndex = -1;
        mInterval = 1;
        mInterpolator = new LinearInterpolator();
        mScroller = new Scroller(getContext());
        mDensity = getContext().getResources().getDisplayMetrics().density;
        mMinVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
        Typeface typeface = Util.getProLKTypeFace(context);
        mDecreaceWidth = mDensity * 87;
        mScaleHeight = mDensity * 10;
        mScaleWidth = mDensity * 2;
        // The pitch is the gap plus the line width, so it is the centre-to-centre distance of two
        // ticks: 3 dp + 2 dp = 5 dp.
        mScaleDistance = mDensity * 3 + mScaleWidth;
        sTextSize = mDensity * 16;
        mMarginTextAndScale = mDensity * 10;
        mDrawableWidth = mDensity * 32;
        mDrawableMarginTop = mDensity * 2;
        mScalePaint.setAntiAlias(true);
        mScalePaint.setDither(true);
        mScalePaint.setStrokeWidth(mScaleWidth);
        mScalePaint.setColor(0xCCFFFFFF);
        // Ordinary paint.
        mNumberPaint.setTextSize(sTextSize);
        mNumberPaint.setColor(Color.WHITE);
        mNumberPaint.setDither(true);
        mNumberPaint.setTextAlign(Paint.Align.CENTER);
        if (typeface != null) {
            mNumberPaint.setTypeface(typeface);
        }
        mNumberPaint.setShadowLayer(1.0f, 0, 0, Color.BLACK);
        // Chooses the paint.
        mSelectedNumberPaint.setTextSize(sTextSize);
        mSelectedNumberPaint.setColor(getContext().getColor(R.color.selected_text_color));
        mSelectedNumberPaint.setDither(true);
        mSelectedNumberPaint.setTextAlign(Paint.Align.CENTER);
        if (typeface != null) {
            mSelectedNumberPaint.setTypeface(typeface);
        }
        mSelectedNumberPaint.setShadowLayer(1.0f, 0, 1.0f, 0xBF000000);
        // Edge paint.
        mEdgeNumberPaint.setTextSize(sTextSize);
        mEdgeNumberPaint.setColor(Color.WHITE);
        mEdgeNumberPaint.setDither(true);
        mEdgeNumberPaint.setTextAlign(Paint.Align.CENTER);
        if (typeface != null) {
            mEdgeNumberPaint.setTypeface(typeface);
        }
        mEdgeNumberPaint.setShadowLayer(1.0f, 0, 1.0f, 0xBF000000);
        // Choose the edge of the paint.
        mSelectedEdgeNumberPaint.setTextSize(sTextSize);
        mSelectedEdgeNumberPaint.setColor(getContext().getColor(R.color.selected_text_color));
        mSelectedEdgeNumberPaint.setDither(true);
        mSelectedEdgeNumberPaint.setTextAlign(Paint.Align.CENTER);
        if (typeface != null) {
            mSelectedEdgeNumberPaint.setTypeface(typeface);
        }
        mSelectedEdgeNumberPaint.setShadowLayer(1.0f, 0, 1.0f, 0xBF000000);
    }

    /**
     * According to the ratio of graphic limit figure.
     *
     * @param ratio ratio between 0 and 1
     * @return scaled ratio between 0.6 and 1
     */
    private float calcuRatio(float ratio) {
        // Maps 0..1 onto 0.6..1. With the linear interpolator, 0.5 gives 0.8. Inputs below 0 are
        // not clamped and give less than 0.6.
        return 0.60f + 0.39999998f * mInterpolator.getInterpolation(ratio);
    }

    /**
     * Changing distance and the index values.
     *
     * @return true,change false, not change when
     */
    private boolean changeMoveAndValue() {
        // Turns the accumulated pixel offset into whole index steps and keeps the remainder in
        // mMove. With a 225 px unit, mMove 500 gives index +2 and mMove 50. mMove -500 gives -2
        // and -50, since the int cast truncates toward zero.
        boolean isChange = false;
        // At either end, movement past the end is dropped, so the scale cannot be dragged beyond
        // the first or last value.
        if (mIndex == 0 && mMove < 0) {
            isChange = true;
            mMove = 0;
        }
        if (mIndex == mEntity.length() - 1 && mMove > 0) {
            isChange = true;
            mMove = 0;
        }
        int result = (int) (mMove / (mScaleDistance * mStep));
        if (result != 0) {
            isChange = true;
            mIndex += result;
            // The compound assignment narrows the float product back to int.
            mMove -= result * mScaleDistance * mStep;
            // A large jump can overshoot. In that case clamp, drop the remainder and stop any
            // fling.
            if (mIndex < 0 || mIndex >= mEntity.length()) {
                mIndex = mIndex < 0 ? 0 : mEntity.length() - 1;
                mMove = 0;
                mScroller.forceFinished(true);
            }
            notifyValueChange();
        }
        // Redraw even when the index is unchanged, because the sub-value offset moved. Each redraw
        // also drives the next computeScroll during a fling.
        postInvalidate();
        return isChange;
    }

    /**
     * Countdown when calibration is moving to a whole number location.
     */
    private void countMoveEnd() {
        // Snaps to the nearest value. mMove 120 with a 225 px unit rounds 0.53 up to +1.
        mIndex += Math.round(mMove / (mScaleDistance * mStep));
        mIndex = mIndex < 0 ? 0 : mIndex;
        mIndex = mIndex >= mEntity.length() ? mEntity.length() - 1 : mIndex;
        // mLastX is zeroed because the Scroller started afterwards begins at x 0, and
        // computeScroll measures deltas from mLastX.
        mLastX = 0;
        mMove = 0;
        notifyValueChange();
        postInvalidate();
    }

    /**
     * Speed tracker.
     *
     * @param event event
     * @param move move
     * @param indexChangedWhenMove position found whether has changed during the event of moving
     */
    private void countVelocityTracker(MotionEvent event, int move, boolean indexChangedWhenMove) {
        // Velocity in pixels per second.
        mVelocityTracker.computeCurrentVelocity(1000);
        float xVelocity = mVelocityTracker.getXVelocity();
        if (Math.abs(xVelocity) > mMinVelocity) {
            // The fling has no bounds of its own; the index clamping in changeMoveAndValue limits
            // it.
            mScroller.fling(0, 0, (int) xVelocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
            int finalX = mScroller.getFinalX();
            // Trims the end to a whole number of values so the fling stops on a labelled tick.
            // Java's remainder keeps the sign, so a negative end is also trimmed toward zero. With
            // a 225 px unit, 1000 becomes 900, which is four values.
            mScroller.setFinalX(finalX - finalX % (int) (mScaleDistance * mStep));
        } else {
            // A tap is a slow release with under 10 px of drag and no index change during the
            // gesture. It scrolls the touched value to the centre over 500 ms. Touching right of
            // centre gives a negative offset and distance, which raises the index.
            if (Math.abs(move) < 10 && !indexChangedWhenMove) {
                int offset = (int) (mWidth / 2 - event.getX());
                int round = Math.round(offset / (mScaleDistance * mStep));
                int distance = round * (int) (mScaleDistance * mStep) - move;
                mScroller.startScroll(0, 0, distance, 0, 500);
            }
        }
    }

    /**
     * Calibration line drawing.
     *
     * @param canvas canvas
     * @param right putting on the right side of the line
     */
    private void drawScale(Canvas canvas, boolean right) {
        // Methods according to the left or right to decide draw scale.
        float startX = 0;
        // Text baseline.
        float textBaseline = getHeight() - getPaddingBottom() - mScaleHeight - mMarginTextAndScale;
        float endY = mHeight - getPaddingBottom();
        // Beginning at the center of the location.
        int start = mWidth / 2 - mMove;
        // The right pass starts one pitch left of centre so its first step lands on centre. That
        // tick (number 0) is skipped here and drawn by the left pass.
        startX = right ? start - mScaleDistance : start + mScaleDistance;
        // Calibration line index.
        int number = 0;
        while (true) {
            // Gradient range.
            float range = right ? mWidth - getPaddingEnd() - (startX + mScaleDistance) : startX - mScaleDistance
                    - getPaddingStart();
            // The default scale ratio.
            float ratio = 1.0f;
            // Within mDecreaceWidth of the padded edge, the step shrinks to 0.6..1 of the pitch,
            // so ticks bunch toward the edges.
            if (range < mDecreaceWidth) {
                ratio = range / mDecreaceWidth;
                ratio = calcuRatio(ratio);
            }
            startX = right ? startX + ratio * mScaleDistance : startX - ratio * mScaleDistance;
            // The center scale is drawn by the left side pass.
            if (right && number == 0) {
                number++;
                continue;
            }
            // The loop ends once a tick passes the view edge. Ticks inside the padding are not
            // drawn, but their labels still reach the canvas, where the clip limits them.
            if ((right && startX <= mWidth) || (!right && startX >= 0)) {
                // If the left and the right side, the right edge margin this moment more than the screen will not be
                // draw.
                if ((right && startX + getPaddingEnd() <= mWidth) || (!right && startX >= getPaddingStart())) {
                    canvas.drawLine(startX, (endY - mScaleHeight), startX, endY, mScalePaint);
                }
                // Every mStep-th tick carries a label. mod is the entity index for that tick,
                // counted outward from mIndex.
                if (number % mStep == 0) {
                    int mod = right ? mIndex + number / mStep : mIndex - number / mStep;
                    // Indexes outside the entity are left blank, which is how both ends show bare
                    // scale.
                    if (mod % mInterval == 0 && mod < mEntity.length() && mod >= 0) {
                        if (mEntity.isIsText()) {
                            TextPaint numberPaint = getTextPaint(number, ratio);
                            canvas.drawText(mEntity.getText(mod), startX, textBaseline, numberPaint);
                        } else {
                            Drawable drawable;
                            // number 0 is the centre tick, which is the selected value.
                            if (number == 0) {
                                drawable = mEntity.getSelectedDrawble(mod);
                            } else {
                                drawable = mEntity.getDrawble(mod);
                            }
                            // Draws a square of mDrawableWidth centred on the tick, from
                            // mDrawableMarginTop down to mDrawableWidth. With density 3, x runs
                            // from startX-48 to startX+48 and y from 6 to 96.
                            drawable.setBounds((int) startX - (int) (1.0f * mDrawableWidth / 2), (int) mDrawableMarginTop,
                                    (int) startX + (int) (1.0f * mDrawableWidth / 2), (int) mDrawableWidth);
                            drawable.draw(canvas);
                        }
                    }
                }
                number++;
            } else {
                break;
            }
        }
    }

    /**
     * Calibrated rendering line.
     *
     * @param canvas canvas
     */
    private void drawScaleLine(Canvas canvas) {
        // The clip is set before save(), so restore() does not lift it; it stays for the rest of
        // this draw.
        canvas.clipRect(new Rect(getPaddingStart(), 0, mWidth - getPaddingRight(), getHeight()));
        canvas.save();
        drawScale(canvas, true);
        drawScale(canvas, false);
        canvas.restore();
    }

    /**
     *
     * @param number number
     * @param ratio ratio
     * @return TextPaint
     */
    private TextPaint getTextPaint(int number, float ratio) {
        // The centre label uses the selected colour. Labels in the edge zone switch to the edge
        // variants, squeezed horizontally by ratio. The edge paints are shared and get their scale
        // set on every call; the plain paints are never scaled.
        TextPaint numberPaint;
        if (number == 0) {
            numberPaint = mSelectedNumberPaint;
        } else {
            numberPaint = mNumberPaint;
        }
        if (ratio < 1.0f) {
            if (number == 0) {
                numberPaint = mSelectedEdgeNumberPaint;
            } else {
                numberPaint = mEdgeNumberPaint;
            }
            numberPaint.setTextScaleX(ratio);
        }
        return numberPaint;
    }

    /**
     * Notifies the value listener has changed.
     */
    private void notifyValueChange() {
        // mListener will not be empty, and the index has changed without repeat notified.
        if (mListener != null && mLastIndex != mIndex) {
            // Fires only when the index differs from the last notified one. Without a listener,
            // mLastIndex is not updated either.
            mLastIndex = mIndex;
            SoundUtil.playSound(getContext(), 12);
            // Reads the text array in drawable mode too, so it must hold an entry for every index.
            setContentDescription(this, mEntity.getText(mIndex));
            // The value listener is called before the index listener.
            mListener.onValueChange(mEntity.getValue(mIndex));
            mListener.onIndexChange(mIndex);
        }
    }

    /**
     *Provide a Button with a proper label.
     *
     * @param button button
     * @param description the description string for button
     */
    private void setContentDescription(View button, String description) {
        if (button == null) {
            return;
        }
        // Focus plus an accessibility-focus event lets a screen reader announce the new value.
        button.requestFocus();
        button.setContentDescription(description);
        button.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // While the Scroller runs, its movement is fed into mMove the same way a drag is. On the
        // final step currX equals finalX, and the offset is snapped instead.
        if (mScroller.computeScrollOffset()) {
            if (mScroller.getCurrX() != mScroller.getFinalX()) {
                int currX = mScroller.getCurrX();
                mMove += mLastX - currX;
                changeMoveAndValue();
                mLastX = currX;
            } else {
                countMoveEnd();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until an entity with content for its mode is set.
        if (mEntity != null && mEntity.length() != 0
                && !(mEntity.isIsText() && mEntity.isTextsNull())
                && !(!mEntity.isIsText() && mEntity.isDrawablesNull())) {
            drawScaleLine(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Cached for drawing and tap handling. Both stay 0 before the first layout.
        mWidth = getWidth();
        mHeight = getHeight();
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int currX = (int) event.getX();

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mIndexHasChangedWhenMove = false;
                // A touch stops a running fling, so the finger takes over from the current
                // position.
                mScroller.forceFinished(true);
                mLastX = currX;
                break;
            case MotionEvent.ACTION_MOVE:
                mMove += mLastX - currX;
                boolean isChange = changeMoveAndValue();
                if (!mIndexHasChangedWhenMove && isChange) {
                    mIndexHasChangedWhenMove = isChange;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Captured before countMoveEnd zeroes mMove, because tap detection needs the drag
                // distance.
                int move = mMove;
                countMoveEnd();
                countVelocityTracker(event, move, mIndexHasChangedWhenMove);
                // Returning here skips mLastX = currX. That keeps mLastX at 0, matching the
                // Scroller's starting x.
                return false;
            default:
                break;
        }
        mLastX = currX;
        return true;
    }

    /**
     *
     * @param entity entity
     */
    public void setEntity(Entity entity) {
        this.mEntity = entity;
        // entity must be non-null. Because mLastIndex matches the new index, the starting value is
        // not reported. mMove is not reset.
        this.mIndex = entity.getOrginIndex();
        this.mLastIndex = mIndex;
        this.mStep = entity.getStep();
        postInvalidate();
    }

    /**
     * Set up the index value has changed listeners.
     *
     * @param listener listener
     */

    public void setValueChangeListener(OnChangeListener listener) {
        this.mListener = listener;
    }
}
