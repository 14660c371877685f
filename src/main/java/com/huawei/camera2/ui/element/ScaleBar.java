package com.huawei.camera2.ui.element;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.bumptech.glide.R;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.UIUtil;
import com.huawei.camera2.utils.Util;

import java.util.Locale;

/**
 * ScaleBar
 */
public class ScaleBar extends View {
    private static final int DEFAULT_LINE_HIGHT = AppUtil.getDimensionPixelSize(R.dimen.scale_height_default);
    private static final String TAG = ScaleBar.class.getSimpleName();
    private static final int MAX_LINE_HIGHT = AppUtil.getDimensionPixelSize(R.dimen.scale_center_height_one);
    private static final int MID_LINE_HIGHT = AppUtil.getDimensionPixelSize(R.dimen.scale_center_height_two);
    private static final int DEFAULT_LINE_LENGTH = AppUtil.getDimensionPixelSize(R.dimen.scale_length_default);
    private static final int MAX_LINE_LENGTH = AppUtil.getDimensionPixelSize(R.dimen.scale_center_length_one);
    private static final float WIDTH = AppUtil.getDimensionPixelSize(R.dimen.wave_bar_width);
    private static final int LINE_SPACE = AppUtil.getDimensionPixelSize(R.dimen.scale_line_space);

    /**
     * ScaleValueChangedListener
     */
    public interface ScaleValueChangedListener {
        /**
         * This function is for user to listen changing value of scale
         *
         * @param newValue
         *            value after changing
         * @param lineNum
         *            line's number of scale
         * @param progress
         *            current progress of scale
         * @param fromUser
         *            boolean from user or not
         */
        void onScaleValueChanged(float newValue, int lineNum, int progress,
                boolean fromUser);
    }

    /**
     * MovingListener:used to listen the moving
     */
    public interface MovingListener {
        /**
         * This function is for listening moving actions
         *
         * @param scaleBar
         *            ScaleBar instance
         * @param _y
         *            coordinate of y-axis
         */
        void moving(ScaleBar scaleBar, float _y);

        /**
         * This function is for listening on-start-touching action
         *
         * @param scaleBar
         *            ScaleBar instance
         */
        void onStartTouching(ScaleBar scaleBar);

        /**
         * This function is for listening on-stop-touching action
         *
         * @param scaleBar
         *            ScaleBar instance
         */
        void onStopTouching(ScaleBar scaleBar);

        /**
         * This function is for listening on-start-moving
         *
         * @param scaleBar
         *            ScaleBar instance
         */
        void onStartMoving(ScaleBar scaleBar);

        /**
         * This function is for handling event
         *
         * @param event
         *            event MotionEvent
         * @return
         *          true handle event, return false otherwise
         */
        boolean isHandleEvent(MotionEvent event);
    }
    private static final int LINE_NUM_DEFAULT = 0;
    private int lineWidth = DEFAULT_LINE_HIGHT;
    private int lineLength = DEFAULT_LINE_LENGTH;
    private Paint linePaint;
    private Paint textPaint;
    protected int lineNum = LINE_NUM_DEFAULT;
    /**
     * Lines per value step; stays 3 until calcuLineNum or onLayout sets it.
     */
    private int stepBy = 3;
    private int currentIndex = -1;
    private int lastIndex = -1;
    private float currentValue;
    protected float valueStep;
    protected float minValue = 0;
    protected float midValue = 0;
    protected float maxValue = 0;
    private boolean isVertical = true;
    private float MARGIN_RIGHT = AppUtil.getDimensionPixelSize(R.dimen.scale_margin_right_simple);

    private MovingListener movingListener;
    private int HEIGHT = AppUtil.getDimensionPixelSize(R.dimen.dividing_hight);
    private int realYonDraw;
    private String valueDescription;
    private int valueDescriptionType;
    private boolean isLeft;
    // In RTL language, if it is vertical, will not need to do mirror
    private boolean needDoMirrorInRTLLanguage = true;
    private ValueAnimator lineHighlightAnimator = ValueAnimator.ofFloat(1.0f, 0f);
    /**
     * Starts at 0, so highlighted lines show the default length until a gesture starts.
     */
    private float currentHighlightLengthScale = 0.0f;
    private boolean stretchByWidth = false;
    private float originMinValue = 0;
    private float originMaxValue = 0;
    private int currentY = -1;
    private MenuConfiguration menuConfiguration;
    /**
     * The minimum number of gaps calcuLineNum aims for.
     */
    private int minLineNum = 40;
    private TwoSectionSeekBarController twoSectionSeekBarController;
    // index of the line between the two sections; -1 means it is a normal single section
    private int midIndex = -1;
    private float stepScaleInSectionOne = 1.0f;
    private float stepScaleInSectionTwo = 1.0f;
    private ScaleValueChangedListener scaleValueChangedListener;

    /**
     * This function is for init ScaleBar
     *
     * @param context
     *            Context instance
     */
    public ScaleBar(Context context) {
        super(context);
        initPainter();
    }

    /**
     * This function is for init ScaleBar with attributeSet
     *
     * @param context
     *            Context instance
     * @param attrs
     *            AttributeSet instance
     */
    public ScaleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPainter();
    }

    /**
     * This function is for init ScaleBar with attribute
     *
     * @param context
     *            Context instance
     * @param attrs
     *            AttributeSet instance
     * @param defStyleAttr
     *          defStyleAttr
     */
    public ScaleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPainter();
    }

    // 绘制区域，由坐标决定
    private RectF calcLineRect(int length, int hight, float y) {
        // y is the position along the bar: the top when vertical, the left when horizontal.
        // Vertical lines grow inward from the left margin when isLeft, otherwise from WIDTH -
        // MARGIN_RIGHT. Horizontal lines always end at WIDTH - MARGIN_RIGHT.
        RectF lineRect = new RectF();
        if (isVertical) {
            if (isLeft) {
                lineRect.set(MARGIN_RIGHT, y, MARGIN_RIGHT + length, y + hight);
            } else {
                lineRect.set(WIDTH - MARGIN_RIGHT - length, y, WIDTH
                        - MARGIN_RIGHT, y + hight);
            }
        } else {
            lineRect.set(y, WIDTH - MARGIN_RIGHT - length, y + hight, WIDTH
                    - MARGIN_RIGHT);
        }
        return lineRect;
    }

    // computes the number of lines and the lines per value step from the value range
    protected void calcuLineNum() {
        // Truncates toward zero, so a range of 10 with step 3 gives 3 sections. A zero result
        // leaves lineNum and stepBy unchanged.
        int sectionNum = (int) ((maxValue - minValue) / valueStep);
        if (sectionNum == 0) {
            return;
        }
        // Multiplies the section count until there are at least minLineNum gaps. For a range of 10
        // with step 1, i goes 10, 20, 30, 40.
        int i = sectionNum;
        int tmp = 1;
        while (i < minLineNum) {
            i = sectionNum * (tmp + 1);
            tmp++;
        }
        // There is one more line than gaps, so both ends get a line; the example gives 41 lines.
        lineNum = i + 1;
        // Lines per value step, by integer division: 41 / 10 = 4. With 40 or more sections nothing
        // is multiplied and stepBy is 1.
        stepBy = (lineNum / sectionNum);
    }

    /**
     * This function is for parent's component changed
     *
     * @param parentConfiguration
     *            MenuConfiguration instance
     */
    public void changed(MenuConfiguration parentConfiguration) {
        this.menuConfiguration = parentConfiguration;
    }
    // draw highlight area, notify user current value and current slide area
    private void drawHorizontalRect(float top, float bottom, int from,
            int to, Canvas canvas) {
        Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint.setColor(Color.parseColor("#B3FFFFFF"));
        // Fills from..to but leaves a gap of three lines each side of currentIndex, where the
        // highlighted lines are drawn. If neither gap edge lies inside the range, the whole range
        // is filled.
        boolean hasDraw = false;
        // 左侧
        if (currentIndex - 3 > from && currentIndex - 3 < to) {
            canvas.drawRect(index2Value(from), top, index2Value(currentIndex - 3),
                    bottom, rectPaint);
            hasDraw = true;
        }
        // 右侧
        if (currentIndex + 3 > from && currentIndex + 3 < to) {
            canvas.drawRect(index2Value(currentIndex + 3), top, index2Value(to),
                    bottom, rectPaint);
            hasDraw = true;
        }
        if (!hasDraw) {
            canvas.drawRect(index2Value(from), top, index2Value(to), bottom,
                    rectPaint);
        }
    }

    /**
     * This function is for draw curved-rectangle class of scale
     */
    @Override
    public void draw(Canvas canvas) {
        if (isNeedDoMirror()) {
            canvas.save();
            // Flips about the view centre for horizontal bars in RTL. save/restore keeps the flip
            // from affecting later drawing on this canvas. onTouchEvent flips x to match.
            canvas.scale(-1, 1, getWidth() / 2f, getHeight() / 2f);
            super.draw(canvas);
            canvas.restore();
        } else {
            super.draw(canvas);
        }
    }
    /**
     * This function is for get current value
     *
     * @return currentValue
     */
    public float getCurrentValue() {
        return currentValue;
    }

    /**
     * This function is for converting a value to its line index
     *
     * @param value
     *            given value to calculate value's index
     * @return value's index
     */
    public int getIndexByValue(final float value) {
        // if value is a multiple of valueStep, offset is 0;
        // else it is 0.5
        float offset = ((value * 10 % (valueStep * 10)) == 0) ? 0f : 0.5f;
        // For values off the step grid, (int)(offset + x) rounds to the nearest step. With step 1,
        // 2.5 becomes 3 and 2.3 becomes 2; with stepBy 4, step 3 is index 12.
        int index = 0;
        if (midIndex > 0) { // two section
            if (value <= midValue) { // first section
                index = (int) (offset + (value - minValue) / valueStep / stepScaleInSectionOne) * stepBy;
            } else { // second section
                index = midIndex + (int) (offset + (value - midValue) / valueStep / stepScaleInSectionTwo) * stepBy;
            }
        } else { // one section
            index = (int) (offset + (value - minValue) / valueStep) * stepBy;
        }
        // Vertical bars put the largest value at index 0, so the index is mirrored. With 41 lines,
        // index 12 becomes 28.
        if (isVertical) {
            index = (lineNum - 1) - index;
        }
        return index;
    }

    /**
     * This function is for get line's current position of y-axis
     *
     * @return y-axis position when drawing
     */
    public float getPosition() {
        return index2Value(currentIndex);
    }

    /**
     * This function is for get current y by y-axis position on screen
     */
    public int getRawYByY(int y) {
        // Inverse of getYByRawY. The offset is this view's top plus the wave seek bar's top.
        if (movingListener instanceof WaveVerticalBar) {
            int top = getTop() + ((WaveVerticalBar) (movingListener)).getWaveSeekBar().getTop();
            return y + top;
        }
        return -1;
    }

    /**
     * This function is for get value
     *
     * @return currentValue
     */
    public float getValue() {
        return getValueByIndex(currentIndex);
    }
    // 通过index 得到相对应的value
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("ICAST_IDIV_CAST_TO_DOUBLE")
    // actually for VERTICAL sheep render, it is decremental,
    // so it needs to convert index to correct index.
    public float getValueByIndex(final int index) {
        int reverseIndex = index;
        if (isVertical) {
            reverseIndex = (lineNum - 1) - index;
        }
        // An index that falls between step lines rounds up to the next step. With stepBy 4, index
        // 13 gives 13 / 4 + 1 = 4 steps.
        int isBigger = ((reverseIndex % stepBy) == 0) ? 0 : 1;
        // twoSection
        float value;
        if (midIndex > 0) {
            // first section
            int helpMidIndex = isVertical ? lineNum - 1 - midIndex : midIndex;
            // helpMidIndex is midIndex in unreversed terms, so the section test on reverseIndex
            // works for both orientations.
            if (reverseIndex <= helpMidIndex) {
                value = minValue + (isBigger + reverseIndex / stepBy)
                        * valueStep * stepScaleInSectionOne;
            } else { // second section
                value = midValue
                        + (isBigger + (reverseIndex - helpMidIndex) / stepBy)
                                * valueStep * stepScaleInSectionTwo;
            }
        } else { // norm
            value = minValue + (isBigger + reverseIndex / stepBy) * valueStep;
        }
        // Rounds to two decimals. Locale.US keeps the decimal separator as '.', which
        // Float.valueOf needs in order to parse.
        return Float.valueOf(String.format(Locale.US, "%.2f", value));
    }

    /**
     * This function is for get the y-axis of coordinate by the raw-y
     *
     * @param rawY
     *            current raw-y
     * @return y, or -1 if the listener is not a WaveVerticalBar
     */
    public int getYByRawY(int rawY) {
        if (movingListener instanceof WaveVerticalBar) {
            int top = getTop() + ((WaveVerticalBar) (movingListener)).getWaveSeekBar()
                    .getTop();
            return rawY - top;
        }
        return -1;
    }

    /**
     * This function is for init scale parameters
     *
     * @param type
     *            current work mode
     * @param scaleLengthDetails
     *            set true if the scale length needs to fit position, otherwise false
     * @param minValue
     *            the scale's minimum value
     * @param center
     *            the scale's center value
     * @param maxValue
     *            the scale's maximum value
     * @param step
     *            scale two adjacent guideline scale value
     * @param currentValue
     *            default value
     * @param lineLength
     *     lineLength
     * @param valueDescription
     *            value description
     * @param scaleValueChangedListener
     *            scale valueChanged event listener
     * @param valueDescriptionType
     *            TYPE_PERCENT TYPE_INT TYPE_FLOAT
     */
    public void init(int type, boolean scaleLengthDetails, float minValue,
            float center, float maxValue, float step, float currentValue, float lineLength,
            String valueDescription, ScaleValueChangedListener scaleValueChangedListener, int valueDescriptionType) {
        // Only type 1 changes the margin. A later call with another type does not restore the
        // simple margin.
        if (type == 1) {
            MARGIN_RIGHT = AppUtil.getDimensionPixelSize(R.dimen.scale_margin_right_normal);
        }
        this.stretchByWidth = scaleLengthDetails;
        this.minValue = minValue;
        this.originMinValue = minValue;
        this.midValue = center;
        this.maxValue = maxValue;
        this.originMaxValue = maxValue;
        this.valueStep = step;
        this.currentValue = currentValue;
        this.valueDescription = valueDescription;
        this.valueDescriptionType = valueDescriptionType;
        this.scaleValueChangedListener = scaleValueChangedListener;
        // In stretch mode onLayout sets the line count from the view width. Until then the lookups
        // below use the previous lineNum and stepBy.
        if (!scaleLengthDetails) {
            calcuLineNum();
            realYonDraw = getRealYOnDraw();
        }
        if (valueDescription != null) {
            setContentDescription(this.valueDescription, currentValue);//"setContentDescription(valueDescription)" need update when mode switch, so will be called when language changed.
        }
        midIndex = -1; //-1 means it is normal section
        // indexes below are computed as a single section; midIndex is set afterwards
        int sectionMidIndex = -1;
        // The product is negative only when center lies strictly between minValue and maxValue.
        // That case splits the bar into two sections with the same number of lines but different
        // value steps.
        if ((minValue - center) * (maxValue - center) < 0) { // twoSection
            // means need update new TwoSectionSeekBarController
            sectionMidIndex = getIndexByValue((minValue + maxValue) / 2);
            // Worked example, horizontal, min 0, center 2, max 10, step 1: 41 lines and stepBy 4.
            // The midpoint value 5 maps to index 20, so sectionOne is 0.2 and sectionOneHS is 20 /
            // 40 = 0.5.
            float sectionOne = (center - minValue) / (maxValue - minValue);
            int minIndex = getIndexByValue(minValue);
            float sectionOneHS = (float) (sectionMidIndex - minIndex) / (getIndexByValue(maxValue) - minIndex);
            // amend step interval value
            stepScaleInSectionOne = (sectionOne / sectionOneHS);
            stepScaleInSectionTwo = ((1 - sectionOne) / (1 - sectionOneHS));
            // get end index
            twoSectionSeekBarController = new TwoSectionSeekBarController(
                    (float) sectionMidIndex + (isVertical ? -0.5f : 0.5f),
                    getIndexByValue(maxValue));
        } else if (minValue == center || center == maxValue) {
            // When center equals an end value a controller is still built at the center line.
            // midIndex stays -1, so values keep the single-section mapping.
            float centerValueIndex = getIndexByValue(center);
            twoSectionSeekBarController = new TwoSectionSeekBarController(
                    centerValueIndex + (isVertical ? -0.5f : 0.5f),
                    getIndexByValue(maxValue));
        } else { // one section
            twoSectionSeekBarController = null;
        }
        midIndex = sectionMidIndex;
        // This must come after midIndex is assigned so that the current value uses the two-section
        // mapping.
        currentIndex = this.getIndexByValue(currentValue);
    }

    private void drawVerticalRect(float left, float right, int from, int to,
            Canvas canvas) {
        Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint.setColor(Color.parseColor("#B3FFFFFF")); // fill alpha 70%
        // Same gap rule as drawHorizontalRect, with the fill running along the y axis.
        boolean hasDraw = false;
        if (currentIndex - 3 > from && currentIndex - 3 < to) {
            canvas.drawRect(left, index2Value(from), right, index2Value(currentIndex - 3), rectPaint);
            hasDraw = true;
        }
        if (currentIndex + 3 > from && currentIndex + 3 < to) {
            canvas.drawRect(left, index2Value(currentIndex + 3), right,
                    index2Value(to), rectPaint);
            hasDraw = true;
        }
        if (!hasDraw) {
            canvas.drawRect(left, index2Value(from), right, index2Value(to),
                    rectPaint);
        }
    }

    /**
     * This function is for get Y-autoCoordinate by clicking raw-Y coordinate
     *
     * @param y the operation point of Y-autoCoordinate
     * @return line number
     */
    private int getLineIndexByY(int y) {
        int index = 0;
        // Positions at or above 0 snap to the first line, and positions past the last line snap to
        // the last. A y before the first line's band matches nothing and also gives 0.
        if (y <= 0) {
            index = 0;
        } else if (y >= index2Value(lineNum - 1)) {
            index = lineNum - 1;
        } else {
            for (int i = 0; i < lineNum; i++) {
                float locatePosition = index2Value(i);
                if (y < locatePosition + (float) LINE_SPACE / 2
                        && y >= locatePosition - (float) LINE_SPACE / 2) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Calculate the real Y-coordinate of the index line.
     * @return real Y-axis value
     */
    private int getRealYOnDraw() {
        return (int) ((HEIGHT - (lineNum - 1) * LINE_SPACE) / 2f);
    }

    /**
     * This function is for calculate the coordinate of line's y-axis
     *
     * @param index the scale index line number
     * @return the lines position
     */
    private float index2Value(int index) {
        // Depends on realYonDraw, which must be recomputed whenever lineNum or HEIGHT changes.
        return realYonDraw + index * LINE_SPACE;
    }

    /**
     * init the painter
     */
    private void initPainter() {
        if (linePaint == null) {
            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setColor(Color.WHITE);
            linePaint.setDither(true);
            linePaint.setStyle(Paint.Style.FILL);
        }
        if (textPaint == null) {
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(20f);
            textPaint.setDither(true);
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(Color.WHITE);
            textPaint.setStrokeWidth(9f);
        }
    }

    /**
     * judge not in section area
     *
     * @return true or false
     */
    private boolean isCanShowAsHighlight(int index) {
        // With no controller, or an empty first section, every line may be highlighted. When the
        // controller reports a start in section one, only lines on that side of the middle
        // qualify. Otherwise all lines qualify.
        if (twoSectionSeekBarController == null
                || Math.abs(minValue - midValue) < 0.00001f) {
            return true;
        }
        // Because vertical indexes are reversed, >= on vertical and <= on horizontal both mean the
        // section-one side.
        boolean isLargerThanMidIndex = isVertical ? (index >= twoSectionSeekBarController
                .getMidProgress()) : (index <= twoSectionSeekBarController
                .getMidProgress());
        boolean value1 = twoSectionSeekBarController
                .isStartedInSectionOne()
                && isLargerThanMidIndex;
        boolean value2 = twoSectionSeekBarController.isStartedInSectionOne();
        boolean value3 = value1 || !value2;

        return value3;
    }

    /**
     * judge the scale is in highlight area
     *
     * @param index line number
     * @return true or false
     */
    private boolean isHighlightArea(int index) {
        boolean result = false;
        // Before init currentIndex is -1, so no line is highlighted.
        if (currentIndex < 0 || currentIndex > lineNum - 1) {
            return false;
        }
        if (index <= currentIndex + 3 && index >= currentIndex - 3) {
            result = true;
        }
        return result;
    }

    /**
     * judge the line at the raw-y is in highlight area
     *
     * @param rawY the location information of Y-auto-coordinate
     * @return true or false
     */
    public boolean isHighlightAreaByRawY(int rawY) {
        return isHighlightArea(getLineIndexByY(getYByRawY(rawY)));
    }

    private boolean isNeedDoMirror() {
        return UIUtil.isLayoutDirectionRTL(this.getContext()) && !isVertical && needDoMirrorInRTLLanguage;
    }

    // 当值变化时，通知出去
    private void onValueChanged(float value, boolean fromUser) {
        // we should recalculate the value for stretchByWidth
        if (stretchByWidth) {
            // In stretch mode value is a line index, so it is mapped back to the original range.
            // For 0..100 with 51 lines, index 25 becomes 50.
            value = this.originMinValue + value * (this.originMaxValue - this.originMinValue) / (lineNum - 1);
        }
        if (scaleValueChangedListener != null) {
            scaleValueChangedListener.onScaleValueChanged(value, lineNum,
                    currentIndex, fromUser);
        }
    }

    /**
     * This function is for set content description
     *
     * @param descriptionFormat format of description
     * @param currentValue current value of the relative element
     */
    private void setContentDescription(String descriptionFormat,
            float currentValue) {
        // Type 2 rounds half up to an int and type 3 formats the float. Any other type leaves the
        // description unchanged.
        if (valueDescriptionType == 2) {
            setContentDescription(String.format(descriptionFormat,
                    (int) (currentValue + 0.5f)));
        } else if (valueDescriptionType == 3) {
            setContentDescription(String
                    .format(descriptionFormat, currentValue));
        }
    }

    // 设置递增坐标，且当此坐标值发生变化时，报告出去
    private void setValueByIndex_(int index, boolean fromUser) {
        // Notifies and redraws only when the index actually changes.
        if (currentIndex != index) {
            currentIndex = index;
            setValueTo_(getValueByIndex(index), fromUser);
            invalidate();
        }
    }

    private void setValueTo_(float value, boolean fromUser) {
        float currentValue = Util.clamp(value, minValue, maxValue);
        // The listener runs before this.currentValue is updated, so getCurrentValue still returns
        // the old value inside the callback.
        onValueChanged(currentValue, fromUser);
        this.currentValue = currentValue;
        // When valueDescription is set, the formatted description replaces this plain one on the
        // next line.
        setContentDescription(String.valueOf(this.currentValue));
        updateContentDescription();
        invalidate();
    }

    // 更新刻度条对应的view的最新的描述
    private void updateContentDescription() {
        if (valueDescription != null) {
            setContentDescription(valueDescription, this.currentValue);
            // Focus and the accessibility event let accessibility services pick up the new
            // description.
            this.requestFocus();
            this.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Stretch layout needs menuConfiguration's value, so nothing is laid out for stretch mode
        // until changed() is called.
        if (menuConfiguration == null) {
            Log.e(TAG, "menuConfiguration is null, so return");
            return;
        }
        if (stretchByWidth) {
            // set the bottom value as (value, 0)
            // so the sliding range value would be (0. value)
            HEIGHT = getWidth();
            // The line count follows the width: width 400 with LINE_SPACE 8 gives 49 lines. Here
            // index equals value, and onValueChanged and setValueTo convert to and from the
            // original range.
            lineNum = HEIGHT / LINE_SPACE - 1;
            valueStep = 1;
            stepBy = 1;
            minValue = 0f;
            midValue = 0f;
            realYonDraw = getRealYOnDraw();
            // Wrapping the update in start/stop plays the highlight shrink once the value is
            // placed.
            setOneActionStart();
            setValueTo(Float.parseFloat(menuConfiguration.getValue()));
            setOneActionStop();
        }
    }

    /**
     * This function is for handling scale's interaction with user
     *
     * @param rawY
     *            the location information of Y-auto-coordinate
     */
    public void onMoving(int rawY) {
        // Takes screen coordinates and needs a WaveVerticalBar listener. moving is reported only
        // when the line index changes.
        int y = getYByRawY(rawY);
        setValueByIndex(getLineIndexByY(y), true);
        if (lastIndex != currentIndex) {
            lastIndex = currentIndex;
            movingListener.moving(this, rawY);
        }
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        if (screenState == SCREEN_STATE_ON) {
            movingListener.onStartMoving(this);
        }
    }

    /*
     * <br>Description: 处理滑动事件，其间会进行越界检查和求出值对应的位置，调用者可以通过重载此函数来更改滑动的敏感度 <br>
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("SF_SWITCH_FALLTHROUGH")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // movingListener must be set before any touch, and it decides which events reach the bar.
        if (!movingListener.isHandleEvent(event)) {
            return false;
        }
        // DOWN and MOVE leave the switch to update the index. UP ends the gesture and, like all
        // other actions, is passed to super.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setOneActionStart();
                movingListener.onStartTouching(this);
                setContentDescription(String.valueOf(this.currentValue));
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                onUp();
                setOneActionStop();
                // fall through
            default:
                return super.onTouchEvent(event);
        }
        // In RTL horizontal mode the canvas is flipped in draw, so x is flipped to match.
        int eventMoveY = isNeedDoMirror() ? ((int) (getWidth() - event.getX())) :
                (int) (isVertical ? event.getY() : event.getX());
        setValueByIndex(getLineIndexByY(eventMoveY), true);
        setContentDescription(String.valueOf(this.currentValue));
        return true;
    }

    public void onUp() {
        // Reset so the next onMoving reports its first index change. The listener is notified
        // again even if the value did not change.
        lastIndex = -1;
        onValueChanged(getValueByIndex(currentIndex), true);
        updateContentDescription();
        setContentDescription(String.valueOf(this.currentValue));
        movingListener.onStopTouching(this);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawSolidRect(canvas);
        drawLines(canvas);
    }

    private void drawSolidRect(Canvas canvas) {
        // Shades from minValue to the middle line. Skipped when that section is empty or there is
        // no controller.
        if (Math.abs(this.minValue - this.midValue) < 0.00001f
                || twoSectionSeekBarController == null) {
            return;
        }
        int index = getIndexByValue(this.minValue);
        int mid = midIndex;
        int tmp = index;
        // Vertical indexes are reversed, so minValue has the larger index. The swap keeps from
        // below to.
        if (isVertical) {
            index = mid;
            mid = tmp;
        }
        if (isVertical) {
            if (isLeft) {
                drawVerticalRect(MARGIN_RIGHT, MARGIN_RIGHT
                        + DEFAULT_LINE_LENGTH, index, mid, canvas);
            } else {
                drawVerticalRect(WIDTH - MARGIN_RIGHT - DEFAULT_LINE_LENGTH,
                        WIDTH - MARGIN_RIGHT, index, mid, canvas);
            }
        } else {
            // For a horizontal bar the band spans the same strip as the lines, across the bar.
            drawHorizontalRect(WIDTH - MARGIN_RIGHT - DEFAULT_LINE_LENGTH,
                    WIDTH - MARGIN_RIGHT, index, mid, canvas);
        }
    }

    private void drawLines(Canvas canvas) {
        for (int i = 0; i < lineNum; i++) {
            boolean isHighlight = isHighlightArea(i);
            boolean isCanShowAsHighlight = isCanShowAsHighlight(i);
            // Called for every line on every draw, so movingListener must be set before the first
            // draw.
            movingListener.moving(this, -1f);
            if (isHighlight && isCanShowAsHighlight) {
                updateLineInfo(i);
                float y = index2Value(i) - (float) lineWidth / 2;
                canvas.drawRoundRect(calcLineRect(lineLength, lineWidth, y),
                        (float) lineWidth / 2, (float) lineWidth / 2, linePaint);
                continue;
            }
            // in two sections, lines on the other side of the middle line are not drawn
            if (twoSectionSeekBarController != null
                    && !(((!isVertical) && i > midIndex) || (isVertical && i < midIndex))) {
                continue;
            }
            // updateLineInfo changes the shared paint and sizes, so each branch sets them before
            // its line is drawn.
            if (isCanShowAsHighlight) {
                updateLineInfo(i);
            } else {
                linePaint.setColor(Color.WHITE);
                lineLength = DEFAULT_LINE_LENGTH;
                lineWidth = DEFAULT_LINE_HIGHT;
            }
            float y = index2Value(i) - (float) lineWidth / 2;
            canvas.drawRect(calcLineRect(lineLength, lineWidth, y), linePaint);
        }
    }

    private void updateLineInfo(int index) {
        int abs = Math.abs(index - currentIndex);
        if (abs <= 3) {
            linePaint.setColor(getResources().getColor(
                    R.color.wave_bar_highlight_color));
            switch (abs) {
            case 0:
                lineWidth = MAX_LINE_HIGHT;
                lineLength = MAX_LINE_LENGTH;
                // Records the screen position of the selected line.
                currentY = getRawYByY((int) index2Value(index));
                break;
            case 1:
                lineWidth = MID_LINE_HIGHT;
                lineLength = AppUtil.getDimensionPixelSize(R.dimen.scale_center_length_two);
                break;
            case 2:
                lineWidth = MID_LINE_HIGHT;
                lineLength = AppUtil.getDimensionPixelSize(R.dimen.scale_center_length_three);
                break;
            case 3:
                lineWidth = DEFAULT_LINE_HIGHT;
                lineLength = AppUtil.getDimensionPixelSize(R.dimen.scale_center_length_four);
                break;
            default:
                lineWidth = DEFAULT_LINE_HIGHT;
                lineLength = DEFAULT_LINE_LENGTH;
                linePaint.setColor(Color.WHITE);
                break;
            }
            // Blends between the highlight and default lengths. Scale 1 keeps the full length and
            // 0 gives DEFAULT_LINE_LENGTH; a length of 60 with default 20 at 0.5 gives 40.
            lineLength = (int) (lineLength - (lineLength - DEFAULT_LINE_LENGTH)
                    * (1f - currentHighlightLengthScale));
        } else {
            linePaint.setColor(Color.WHITE);
            switch (abs) {
            case 4:
                lineWidth = DEFAULT_LINE_HIGHT;
                lineLength = AppUtil.getDimensionPixelSize(R.dimen.scale_center_length_five);
                lineLength = (int) (lineLength - (lineLength - DEFAULT_LINE_LENGTH)
                        * (1f - currentHighlightLengthScale));
                break;
            case 5:
                lineWidth = DEFAULT_LINE_HIGHT;
                lineLength = AppUtil.getDimensionPixelSize(R.dimen.scale_center_length_six);
                lineLength = (int) (lineLength - (lineLength - DEFAULT_LINE_LENGTH)
                        * (1f - currentHighlightLengthScale));
                break;
            case 6:
                lineWidth = DEFAULT_LINE_HIGHT;
                lineLength = AppUtil.getDimensionPixelSize(R.dimen.scale_center_length_seven);
                lineLength = (int) (lineLength - (lineLength - DEFAULT_LINE_LENGTH)
                        * (1f - currentHighlightLengthScale));
                break;
            default:
                lineLength = DEFAULT_LINE_LENGTH;
                lineWidth = DEFAULT_LINE_HIGHT;
                break;
            }
        }
    }

    /**
     * This function is for set ScaleBar direction
     *
     * @param isLeft
     *            true if the direction is left, otherwise false
     */
    public void setDirection(boolean isLeft) {
        this.isLeft = isLeft;
        invalidate();
    }

    /**
     * This function is for set MovingListener
     *
     * @param listener
     *            ScaleBar motion listener
     */
    public void setMovingListener(MovingListener listener) {
        this.movingListener = listener;
    }

    /**
     * Sets whether the horizontal bar is mirrored in RTL layout.
     */
    public void setNeedDoMirrorInRTLLanguage(boolean needDoMirrorInRTLLanguage) {
        this.needDoMirrorInRTLLanguage = needDoMirrorInRTLLanguage;
    }

    public void setOneActionStart() {
        // Cancels a running shrink so the highlight is at full length when a gesture starts.
        lineHighlightAnimator.cancel();
        currentHighlightLengthScale = 1.0f;
        invalidate();
        if (twoSectionSeekBarController != null) {
            twoSectionSeekBarController.setOneActionStart();
        }
    }

    public void setOneActionStop() {
        if (twoSectionSeekBarController != null) {
            twoSectionSeekBarController.setOneActionStop();
        }
        lineHighlightAnimator.removeAllUpdateListeners();
        lineHighlightAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(
                            ValueAnimator valueAnimator) {
                        currentHighlightLengthScale = (Float) valueAnimator
                                .getAnimatedValue();
                        invalidate();
                    }
                });
        // Over 1500 ms the scale runs from 1 to 0, shrinking highlighted lines back to default
        // length.
        lineHighlightAnimator.setDuration(1500);
        lineHighlightAnimator.start();
    }

    /**
     * This function is for set whether to vertical layout or not
     *
     * @param isVertical
     *            if vertical layout, set true, otherwise false
     */
    public void setToVerticalLayout(boolean isVertical) {
        this.isVertical = isVertical;
    }

    /**
     * This function is for set progress index
     *
     * @param index
     *            progress indexs
     * @param fromUser
     *            is progress index from user
     */
    public void setValueByIndex(int index, boolean fromUser) {
        // in bound check
        int minIndex = getIndexByValue(isVertical ? maxValue : minValue);
        // Vertical indexes are reversed, so maxValue gives the smaller bound there.
        int maxIndex = getIndexByValue(isVertical ? minValue : maxValue);
        index = Util.clamp(index, minIndex, maxIndex);
        // When the controller rejects the index, it snaps to the middle line instead.
        if (twoSectionSeekBarController == null
                || twoSectionSeekBarController.onProgressChanged(index,
                        fromUser) // not cross
                || (Math.abs(minValue - midValue) <= 0.001f)) { // normal section
            setValueByIndex_(index, fromUser);
        } else {
            setValueByIndex_(twoSectionSeekBarController.getMidProgress(),
                    fromUser);
            // Re-reads the value because setValueByIndex_ leaves currentValue alone when the index
            // is unchanged.
            currentValue = getValueByIndex(currentIndex);
        }
    }

    /**
     * This function is for set scale value
     *
     * @param value
     *            scale value
     */
    public void setValueTo(float value) {
        // we should recalculate the value for stretchByWidth
        if (stretchByWidth) {
            // Converts to line-index space. For 0..100 with 51 lines, 50 maps to 25.
            value = (value - this.originMinValue) * (lineNum - 1) / (this.originMaxValue
                    - this.originMinValue);
            // lineNum is still 0 before stretch layout, so nothing is set.
            if (lineNum == LINE_NUM_DEFAULT) {
                return;
            }
            if (value > lineNum - 1) {
                value = lineNum - 1;
            }
        }

        // currentValue is updated even if the index stays the same below.
        currentValue = Util.clamp(value, minValue, maxValue);
        int newIndexValue = getIndexByValue(value);
        // Moves only when the value at the new index differs, so callers get no notification for a
        // no-op.
        if (Math.abs(getValueByIndex(newIndexValue)
                - getValueByIndex(currentIndex)) > 0.001) {
            setValueByIndex(newIndexValue, false);
        }
    }
}
