/*
 * Draws a horizontal ruler of tick marks, with a label or icon on every mStep-th tick standing for
 * one item of an Entity, and lets the user drag, fling or tap it to pick an item. Touch events and
 * Scroller frames add pixel offsets to mMove. changeMoveAndValue turns whole value widths of mMove
 * into index steps, and countMoveEnd rounds the remainder when a gesture or scroll ends; both
 * report through notifyValueChange to the OnChangeListener and to accessibility. onDraw lays ticks
 * out from the selected value shifted by mMove, enlarging those near downIndex by a highlight
 * scale that setOneActionStart raises to 1 and setOneActionStop fades back to 0. Until setEntity
 * is called, drawing and touch handling do nothing of their own.
 */
package com.huawei.camera2.ui.menu.item;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Scroller;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.StringUtil;
import com.huawei.camera2.utils.Util;

/**
 * WaveView.<br>
 * Wave view (wave item view).<br>
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings({"EI_EXPOSE_REP2", "ICAST_IDIV_CAST_TO_DOUBLE",
        "UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR"})
public class WaveView extends View {
    // Display density read in the constructor; the fixed dp sizes there are multiplied by it.
    private float mDensity;
    // Tick thickness in pixels for the tick at downIndex while the highlight scale is above 0;
    // MID_LINE_HIGHT is the thickness for ticks one to three positions from it.
    private final static int MAX_LINE_HIGHT = AppUtil.getDimensionPixelSize(R.dimen.scale_center_height_one);
    private final static int MID_LINE_HIGHT = AppUtil.getDimensionPixelSize(R.dimen.scale_center_height_two);
    /**刻度中间最长刻度线的长度*/
    private final static int MAX_LINE_LENGTH = AppUtil.getDimensionPixelSize(R.dimen.scale_center_length_one);
    /**刻度非中间部分的长度*/
    private final static int DEFAULT_LINE_LENGTH = AppUtil.getDimensionPixelSize(R.dimen.scale_length_default);
    /**刻度非中间部分的宽度*/
    private final static int DEFAULT_LINE_HIGHT = AppUtil.getDimensionPixelSize(R.dimen.scale_height_default);
    /**刻度宽度*/
    private int lineWidth;
    /**画笔*/
    private Paint mScalePaint = new Paint();
    /**刻度线高度*/
    private float mScaleHeight;
    /**刻度线宽度*/
    private float mScaleWidth;
    /**刻度线之间的间距*/
    private float mScaleDistance;
    /**文字大小*/
    private float sTextSize;
    /**数字的画笔*/
    private TextPaint mNumberPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    /**选中项的字体*/
    private TextPaint mSelectedNumberPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    /**刻度线与字符之间的间距*/
    private float mMarginTextAndScale;
    /**相邻两个值之间的刻度线数*/
    private int mStep = 15;
    /**间隔*/
    private int mInterval = 1;
    /**从小到大的递增index 如相机里iso元素有100 200 400 我要展示1,2,3*/
    private int mIndex = 0;
    /**上一次的index*/
    private int mLastIndex = -1;
    /**实体*/
    private Entity mEntity;
    /**view的高*/
    private int mHeight;
    /**view的宽*/
    private int mWidth;
    /**上次的X轴坐标*/
    private int mLastX;
    /**移动视距*/
    private int mMove;
    /**是否滑动到边界*/
    private boolean isScrollOutOfBounds;
    // Set once any ACTION_MOVE in the current gesture gets true from changeMoveAndValue; reset on
    // ACTION_DOWN.
    private boolean mIndexHasChangedWhenMove;
    // Speed in pixels per second, from ViewConfiguration, that a release must exceed to become a
    // fling.
    private int mMinVelocity;
    // Obtained on the first touch after an entity is set, and fed every later event.
    private VelocityTracker mVelocityTracker;
    // Drives flings and tap snaps; computeScroll reads its x against mLastX, which countMoveEnd
    // sets to 0 just before each scroll starts.
    private Scroller mScroller;
    // Reused for every tick in drawScale, so drawing allocates no rectangles per tick.
    private RectF rect = new RectF();
    /**底部的图标宽度*/
    private float mDrawableWidth;
    /**底部的图标距离刻度线的距离*/
    private float mDrawableMarginTop;
    /**回调*/
    private OnChangeListener mListener;
    // Label height; while it is -1, getTextHeight measures the text on each call.
    private int textHight = -1;

    /**刻度线高亮动画*/
    private ValueAnimator lineHighlightAnimator = ValueAnimator.ofFloat(1f, 0f);
    /**highlight length scale*/
    private float currentHighlightLengthScale = 0f;

    // Tick spacing is a 3dp gap plus the 2dp tick width, so at density 2 mScaleDistance is 10 px,
    // and with the default mStep of 15 one value spans 150 px.
    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(getContext());
        mDensity = getContext().getResources().getDisplayMetrics().density;
        mMinVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
        mScaleHeight = 10 * mDensity;
        mScaleWidth = 2 * mDensity;
        mScaleDistance = 3 * mDensity + mScaleWidth;
        sTextSize = 10 * mDensity;
        mMarginTextAndScale = 10 * mDensity;
        mDrawableWidth = 24 * mDensity;
        mDrawableMarginTop = 2 * mDensity;
        mScalePaint.setAntiAlias(true);
        mScalePaint.setDither(true);
        mScalePaint.setColor(0xccffffff);

        mNumberPaint.setTextSize(sTextSize);
        mNumberPaint.setColor(0xffffffff);
        mNumberPaint.setDither(true);
        mNumberPaint.setTextAlign(Paint.Align.CENTER);
        mNumberPaint.setShadowLayer(1, 0, 0, 0xff000000);

        mSelectedNumberPaint.setTextSize(sTextSize);
        // The selected label uses the same accent colour that setLineColors gives ticks near the
        // centre.
        mSelectedNumberPaint.setColor(getContext().getResources().getColor(R.color.scroll_bar_color));
        mSelectedNumberPaint.setDither(true);
        mSelectedNumberPaint.setTextAlign(Paint.Align.CENTER);
    }

    // Signed tick position, relative to the centre tick and positive to the right, around which
    // setmScaleHeight draws the enlarged ticks.
    private int downIndex;
    // Output of calcuIndexs; notifyValueChange copies it into downIndex after a value change that
    // is not a fling.
    private int indexs;
    /** offset from i to the nearest multiple of mStep, negated */
    private void calcuIndexs(int i) {
        int up = 0;
        while ((i + up) % mStep != 0) {
            up++;
        }
        int down = 0;
        while ((i + down) % mStep != 0) {
            down--;
        }
        indexs = Math.abs(up) <= Math.abs(down) ? -up : -down;

    }

    // Set by notifyValueChange while in bounds, so the next in-bounds ACTION_MOVE re-anchors the
    // highlight under the finger; cleared on release.
    private boolean isChanged;
    //event drop index limit
    private boolean updateDownRight(float downX){
        return downX-mWidth / 2 < 0 ? false : true;
    }

    // Side of the last touch measured by getDownIndexByX; it sets the sign of that method's
    // result.
    private boolean downRight;
    /**
     * get touch downIndex
     */
    private int getDownIndexByX(float downX) {
        int downIndex = 0;
        downRight = updateDownRight(downX);
        float positiveEndX = Math.abs(downX - mWidth / 2);
        while (true) {

            if (positiveEndX < 0 || positiveEndX >= getMeasuredWidth()) {
                downIndex = 0;
                break;
            } else if (positiveEndX + mScaleDistance / 2 <= mScaleDistance * downIndex || positiveEndX - mScaleDistance / 2 <= mScaleDistance * downIndex) {
                downIndex = downRight ? downIndex : -downIndex;
                break;
            }

            downIndex++;

        }
        return downIndex;
    }

    // Each scroller frame adds the change of x since mLastX to mMove with the sign reversed, so a
    // scroll moving right lowers the index, as a finger dragging right does. On the frame where
    // currX equals finalX, countMoveEnd rounds and commits instead, with no event.
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            if (mScroller.getCurrX() != mScroller.getFinalX()) {
                int xPosition = mScroller.getCurrX();
                mMove += mLastX - xPosition;
                changeMoveAndValue();
                mLastX = xPosition;
            } else {
                countMoveEnd(null);
            }
        }
    }

    // Needs an entity of nonzero length whose active array, texts or drawables as isIsText picks,
    // is non-null and non-empty.
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (null == mEntity || 0 == mEntity.length()
                || (!mEntity.isIsText() && mEntity.isDrawablesNull())
                || (mEntity.isIsText() && mEntity.isTextsNull())) {
            return;
        }
        drawScaleLine(canvas);
    }

    // Caches the size used for centre and edge maths in touch handling and drawing.
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mWidth = getWidth();
        mHeight = getHeight();
    }

    // Without an entity, touches get View's default handling. Otherwise every event feeds the
    // velocity tracker, and every event except a release ends by storing its x in mLastX, so the
    // next ACTION_MOVE adds only the new drag distance to mMove.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (null == mEntity) {
            return super.onTouchEvent(event);
        }
        int currentX = (int) event.getX();
        int action = event.getAction();
        if (null == mVelocityTracker) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Stops any running scroll, shows the full highlight and anchors it on the tick
                // under the finger.
                setOneActionStart();
                isScrollOutOfBounds = false;
                isPress = true;
                isFling = false;
                mIndexHasChangedWhenMove = false;
                mScroller.forceFinished(true);
                mLastX = currentX;

                downIndex = getDownIndexByX(event.getX());
                calcuIndexs(downIndex);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isChanged = false;
                isPress = false;
                // mMove is saved because countMoveEnd zeroes it and countVelocityTracker needs it
                // to tell a tap from a drag. countMoveEnd also sets mLastX to 0, and returning
                // early skips the mLastX update below, so the Scroller started at 0 is read
                // against the same origin.
                int currentMove = mMove;
                countMoveEnd(event);
                countVelocityTracker(event, currentMove, mIndexHasChangedWhenMove);
                // If the finger reached an edge, the move handling already zeroed the highlight,
                // so no fade is started.
                if (!isScrollOutOfBounds) {
                    setOneActionStop();
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Dragging left lowers x and makes mMove positive, which moves the selection
                // toward higher indices.
                mMove += mLastX - currentX;
                boolean hasIndexChanged = changeMoveAndValue();
                if (!mIndexHasChangedWhenMove && hasIndexChanged) {
                    mIndexHasChangedWhenMove = hasIndexChanged;
                }

                // A finger inside either padding marks the gesture out of bounds and drops the
                // highlight at once; otherwise, after a value change, the highlight is re-anchored
                // on the tick under the finger.
                if (currentX >= mWidth - getPaddingEnd() || currentX <= getPaddingStart()) {
                    isScrollOutOfBounds = true;
                    if (isPress) {
                        isPress = false;
                        currentHighlightLengthScale = 0f;
                    }
                } else if (isChanged) {
                    downIndex = getDownIndexByX(currentX);
                    calcuIndexs(downIndex);
                    isChanged = false;
                }

                if ((currentX >= mWidth - getPaddingEnd() || currentX <= getPaddingStart()) && isPress) {
                    isPress = false;
                    invalidate();
                }
                break;
            default:
                break;
        }
        mLastX = currentX;
        return true;
    }




    /**计算滚动的距离*/
    private void countMoveEnd(MotionEvent event) {
        // Division by the value width is in float and rounded: with 150 px per value, mMove 80
        // rounds to +1 and 70 to 0. The index is then clamped to 0..length-1, and mLastX and mMove
        // are cleared so the next gesture or scroll starts from zero.
        int roundIndex = Math.round(mMove / (mScaleDistance * mStep));
        mIndex = mIndex + roundIndex;
        mIndex = mIndex < 0 ? 0 : mIndex;
        mIndex = mIndex >= mEntity.length() ? mEntity.length() - 1 : mIndex;
        mLastX = 0;
        mMove = 0;
        notifyValueChange();
        postInvalidate();
    }

    /**计算速度跟踪器*/
    private void countVelocityTracker(MotionEvent event, int currentMove, boolean indexHasChanged) {
        // Velocity is in pixels per second.
        mVelocityTracker.computeCurrentVelocity(1000);
        float xVelocity = mVelocityTracker.getXVelocity();
        if (Math.abs(xVelocity) > mMinVelocity ) {
            isFling = true;
            mScroller.fling(0, 0, (int) xVelocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
            int finalX = mScroller.getFinalX();
            // The fling end is cut toward zero to a multiple of the value width so it stops on a
            // value: with 150 px, 400 becomes 300 and -400 becomes -300.
            mScroller.setFinalX(finalX - finalX % (int) (mScaleDistance * mStep));
        } else {
            // A slow release after under 10 px of movement is a tap, and the ruler scrolls over
            // 500 ms to the value nearest the tap. With centre 540, a tap at 700 and 150 px per
            // value, the offset -160 rounds to -1 and the scroll dx is -150 minus currentMove,
            // which selects the next higher value. A slow longer drag starts no scroll.
            if (Math.abs(currentMove) < 10) {
                int center = mWidth / 2;
                int offset = (int) (center - event.getX());
                int newMove = offset;
                int moveRound = Math.round(newMove / (mScaleDistance * mStep));
                int moveNeed = ((int) (mScaleDistance * mStep)) * moveRound - currentMove;
                mScroller.startScroll(0, 0, moveNeed, 0, 500);
                return;
            }
        }
    }

    /**滚动和值改变 返回值是是否有值改变*/
    private boolean changeMoveAndValue() {
        boolean valueChange = false;
        // At the first item a negative offset, and at the last item a positive one, is discarded,
        // so the ruler can't be dragged past its ends.
        if (mIndex == 0 && mMove < 0) {
            mMove = 0;
            valueChange = true;
        }
        if (mIndex == mEntity.length() - 1 && mMove > 0) {
            mMove = 0;
            valueChange = true;
        }
        // Whole value widths in mMove, truncated toward zero, move the index and are taken out of
        // mMove: with 150 px per value, mMove 320 advances the index by 2 and leaves 20, and -320
        // moves it back 2 and leaves -20. An index pushed out of range is clamped, the remainder
        // dropped and any scroll stopped.
        int moveRound = (int) (mMove / (mScaleDistance * mStep));
        if (moveRound != 0) {
            mIndex += moveRound;
            mMove -= moveRound * mScaleDistance * mStep;
            if (mIndex >= 0 && mIndex < mEntity.length()) {
            } else {
                mIndex = mIndex < 0 ? 0 : mEntity.length() - 1;
                mMove = 0;
                mScroller.forceFinished(true);
            }
            notifyValueChange();
            if (mLastIndex != mIndex) {
                valueChange = true;
            }
        }
        postInvalidate();
        return valueChange;
    }

    /**回调*/
    private void notifyValueChange() {
        // Only reports when a listener is set and the index differs from the last reported one, so
        // repeated calls for the same index are silent.
        if (null == mListener || mLastIndex == mIndex) {
            return;
        }
        mLastIndex = mIndex;
        // In a fling the highlight is dropped and downIndex is set so far from every drawn tick
        // position that all ticks take default size.
        if (isFling) {
            currentHighlightLengthScale = 0f;
            downIndex = Integer.MAX_VALUE;
        } else {
            downIndex = indexs;
        }
        if (!isScrollOutOfBounds) {
            isChanged = true;
        }



        // Accessibility gets the item's text before the listener's two callbacks run.
        setContentDescription(this, mEntity.getText(mIndex));
        mListener.onIndexChange(mIndex);
        mListener.onValueChange(mEntity.getValue(mIndex));
    }

    /**set accessibility content*/
    private void setContentDescription(View view,CharSequence charSequence){
        // Requesting focus and sending a focus event makes accessibility services announce the new
        // description.
        if(view==null) return;
    view.setContentDescription(charSequence);
        view.requestFocus();
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
    }

    /**画出视野内的刻度线*/
    private void drawScaleLine(Canvas canvas) {
        // Drawing is limited to the span between start padding and right padding; the right side
        // of the ruler is drawn first, then the left.
        final Rect rect = new Rect(getPaddingStart(), 0, mWidth - getPaddingRight(), getHeight());
        canvas.clipRect(rect);
        canvas.save();
        //画右半部分
        drawScale(canvas, true);
        //画左半部分
        drawScale(canvas, false);
        canvas.restore();
    }

    /**画刻度*/
    private void drawScale(Canvas canvas, boolean left) {
        // The selected value's tick sits at centre - mMove, so with mMove 20 it is 20 px left of
        // centre. With left true the pass walks right and skips index 0; the other pass walks left
        // from that tick and draws it, so it is drawn once. Each pass stops past the view edge.
        int center = mWidth / 2;
        float bottom = getPaddingBottom();
        bottom = mHeight - bottom;
        //以第一条刻度线为基准画出其它可见区域的刻度线
        int centerIndex = center - mMove;
        float x = left ? centerIndex - mScaleDistance : centerIndex + mScaleDistance;
        int index = 0;
        while (true) {
            x = left ? x + mScaleDistance : x - mScaleDistance;
            if (left && index == 0) {
                index++;
                continue;
            }
            if (left && x > mWidth || !left && x < 0) {
                break;
            }

            if (left && (x + getPaddingEnd()) <= mWidth || (!left && x >= getPaddingStart())) {
                updateLineInfo(index, left, x);
                // Each tick is a rounded bar lineWidth wide and mScaleHeight tall, standing on the
                // bottom padding, with both sizes set just above by updateLineInfo.
                rect.set(x - lineWidth / 2, bottom - mScaleHeight, x - lineWidth / 2 + lineWidth, bottom);
                canvas.drawRoundRect(rect, lineWidth / 2, lineWidth / 2, mScalePaint);
            }
            if (index % mStep == 0) {
                // Values rise to the right: the label index is mIndex plus or minus index / mStep.
                int number = left ? mIndex + index / mStep : mIndex - index / mStep;
                // With mInterval 1 every value is labelled; positions beyond either end of the
                // entity get no label.
                if (number % mInterval == 0 && number < mEntity.length() && number >= 0) {
                    //名称
                    if (mEntity.isIsText()) {
                        TextPaint paint = getTextPaint(index);
                        // The baseline is the top margin plus the height of "1", so all labels
                        // share one baseline whatever their glyphs.
                        canvas.drawText(mEntity.getText(number), x, mMarginTextAndScale + getTextHeight(paint,"1"), paint);
                    } else {
                        // The centre item shows its selected drawable; bounds span mDrawableWidth
                        // around x and run from mDrawableMarginTop down to mDrawableWidth.
                        Drawable drawble = (index == 0 ? mEntity.getSelectedDrawble(number) : mEntity.getDrawble(number));
                        drawble.setBounds((int) x - (int) (mDrawableWidth / 2), (int) (mDrawableMarginTop), (int) (x) + (int) (mDrawableWidth / 2), (int) mDrawableWidth);
                        drawble.draw(canvas);
                    }
                }
            }
            index++;
        }
    }

    // Measures only the first character's bounds; an empty string gives 0.
    private int getTextHeight(Paint paint,String text){
        if(textHight!=-1){
            return  textHight;
        }
        if(StringUtil.isEmptyString(text)){
            return 0;
        }
        Rect rect=new Rect();
        paint.getTextBounds(text, 0, 1, rect);
        return rect.height();
    }

    // The centre label gets the accent paint; the typeface from Util.getLKTypeFace is applied on
    // every call when it is not null.
    private TextPaint getTextPaint(int index) {
        TextPaint paint = index == 0 ? mSelectedNumberPaint : mNumberPaint;
        final Typeface lkTypeface = Util.getLKTypeFace(getContext());
        if (lkTypeface != null) {
            paint.setTypeface(lkTypeface);
        }
        return paint;
    }

    private boolean isPress;
    private boolean isFling;

    // Left-side positions are negated to match downIndex's sign, where right of centre is
    // positive.
    private void updateLineInfo(int position, boolean left, float x) {
        position = left ? position : -position;
        int center = mWidth / 2;
        setLineColors(center, x);
        setmScaleHeight(position, downIndex);
    }

    // Ticks 0 to 3 positions from inputIndex each get their own length L from resources, blended
    // toward DEFAULT_LINE_LENGTH D as D + (L - D) * s, where s is currentHighlightLengthScale:
    // with L 40, D 20 and s 0.5 the tick is 30 px. They are thicker only while s is above 0; all
    // other ticks take default length and thickness.
    private void setmScaleHeight(int linePosition, int inputIndex) {
        switch (Math.abs(linePosition - inputIndex)) {
            case 0:
                setmScaleHeight(MAX_LINE_LENGTH);
                mScaleHeight -= (mScaleHeight - DEFAULT_LINE_LENGTH) * (1 - currentHighlightLengthScale);
                lineWidth = currentHighlightLengthScale > 0 ? MAX_LINE_HIGHT : DEFAULT_LINE_HIGHT;
                break;
            case 1:
                setmScaleHeight(AppUtil.getDimensionPixelSize(R.dimen.scale_center_length_three));
                mScaleHeight -= (mScaleHeight - DEFAULT_LINE_LENGTH) * (1 - currentHighlightLengthScale);
                lineWidth = currentHighlightLengthScale > 0 ? MID_LINE_HIGHT : DEFAULT_LINE_HIGHT;
                break;
            case 2:
                setmScaleHeight(AppUtil.getDimensionPixelSize(R.dimen.scale_center_length_four));
                mScaleHeight -= (mScaleHeight - DEFAULT_LINE_LENGTH) * (1 - currentHighlightLengthScale);
                lineWidth = currentHighlightLengthScale > 0 ? MID_LINE_HIGHT : DEFAULT_LINE_HIGHT;
                break;
            case 3:
                setmScaleHeight(AppUtil.getDimensionPixelSize(R.dimen.scale_center_length_six));
                mScaleHeight -= (mScaleHeight - DEFAULT_LINE_LENGTH) * (1 - currentHighlightLengthScale);
                lineWidth = currentHighlightLengthScale > 0 ? MID_LINE_HIGHT : DEFAULT_LINE_HIGHT;
                break;
            default:
                setDefaulLineInfo();
                break;
        }
    }

    private void setDefaulLineInfo() {
        lineWidth = DEFAULT_LINE_HIGHT;
        setmScaleHeight(DEFAULT_LINE_LENGTH);
    }

    private void setmScaleHeight(int height) {
        mScaleHeight = height;
    }

    /**
     * set line color according to its distance from the scale center
     * @param sCenter scale center x value
     * @param x line x value
     */
    private void setLineColors(int sCenter, float x) {
        // mScalePaint is shared, so every tick resets its colour: accent within three spacings of
        // the view centre, white beyond.
        if (x > sCenter + 3 * mScaleDistance || x < sCenter - 3 * mScaleDistance) {
            mScalePaint.setColor(0xffffffff);
        } else {
            mScalePaint.setColor(getResources().getColor(R.color.scroll_bar_color));
        }
    }
    // Without a listener, index changes are neither reported nor recorded in mLastIndex.
    public void setValueChangeListener(OnChangeListener listener) {
        mListener = listener;
    }

    // Takes pixels, not scaled by the density used in the constructor, and changes both label
    // paints.
    public void setTextSize(int textSize) {
        sTextSize = textSize;
        mNumberPaint.setTextSize(sTextSize);
        mSelectedNumberPaint.setTextSize(sTextSize);
    }

    // Sets the selection directly, with no clamping and no callback, and leaves mLastIndex
    // unchanged.
    public void setIndex(int index) {
        mIndex = index;
        postInvalidate();
    }

    // Starts at the entity's original index and records it as already reported, so no callback
    // fires for it; the entity's step replaces mStep.
    public void setEntity(Entity entity) {
        mEntity = entity;
        mIndex = mEntity.getOrginIndex();
        mLastIndex = mIndex;
        mStep = mEntity.getStep();
        postInvalidate();
    }

    // Cancels any running fade so the highlight jumps to full size on touch down.
    public void setOneActionStart() {
        lineHighlightAnimator.cancel();
        currentHighlightLengthScale = 1f;
        invalidate();
    }

    // Replaces earlier update listeners so only one sets the scale, then fades it from 1 to 0 over
    // 1.5 s; at 0, isPress is cleared.
    public void setOneActionStop() {
        lineHighlightAnimator.removeAllUpdateListeners();
        lineHighlightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentHighlightLengthScale = (Float) animation.getAnimatedValue();
                if (currentHighlightLengthScale == 0f) {
                    isPress = false;
                }
                invalidate();
            }
        });
        lineHighlightAnimator.setDuration(1500);
        lineHighlightAnimator.start();
    }

    // mIsText picks whether texts or drawables define length(); values and selected drawables are
    // read at the same positions, so they need at least that many entries.
    public static class Entity {
        private String[] textArray;
        /**
         * Number of ticks between adjacent values, copied into the view by setEntity.
         */
        private int stepNum = 15;
        private Drawable[] mDrawbles;
        private Drawable[] mSelectedDrawbles;
        private String[] mValues;
        /**原始的值*/
        private int mOrginIndex;
        private boolean mIsText;
        public int length() {
            return mIsText ? textArray.length : mDrawbles.length;
        }
        public boolean isTextsNull() {
            if (null == textArray || 0 == textArray.length) {
                return true;
            }
            return false;
        }

        public boolean isDrawablesNull() {
            if (null == mDrawbles || 0 == mDrawbles.length) {
                return true;
            }
            return false;
        }

        public int getStep() {
            return stepNum;
        }

        public String getText(int index) {
            return textArray[index];
        }

        public String getValue(int index) {
            return mValues[index];
        }

        public Drawable getDrawble(int index) {
            return mDrawbles[index];
        }

        public Drawable getSelectedDrawble(int index) {
            return mSelectedDrawbles[index];
        }

        public void setOrginIndex(int index) {
            mOrginIndex = index;
        }

        public int getOrginIndex() {
            return mOrginIndex;
        }

        public void setSelectedDrawbles(Drawable[] selectedDrawbles) {
            mSelectedDrawbles = selectedDrawbles;
        }

        public void setDrawbles(Drawable[] drawbles) {
            mDrawbles = drawbles;
        }

        public void setTexts(String[] texts) {
            textArray = texts;
        }

        public void setStep(int step) {
            stepNum = step;
        }

        public void setValues(String[] values) {
            mValues = values;
        }

        public void setIsText(boolean texts) {
            mIsText = texts;
        }

        public boolean isIsText() {
            return mIsText;
        }
    }
    // onIndexChange receives the int index widened to float; onValueChange receives the matching
    // entry of the values array.
    public interface OnChangeListener {
        void onValueChange(String value);

        void onIndexChange(float index);
    }
}
