/*
 * Draws a level indicator over the camera preview: a circle at the preview center, a diameter
 * tilted by the device angle, solid reference lines outside the circle along the nearest
 * horizontal or vertical axis, and dashed lines extending the tilted diameter. Readings are
 * negated and averaged over a five-sample window into mAngle. While the view is shown, a
 * main-thread handler ticks every 200 ms and restarts an animator that eases the drawn angle
 * toward mAngle the short way across the 0/-360 wrap. Within about a degree of a multiple of 90,
 * the angle snaps to it, the dashes disappear and the lines take the level color.
 */
package com.huawei.camera2.function.horizonlevel;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.utils.AppUtil;
import com.squareup.otto.Subscribe;

import java.util.LinkedList;

/**
 * Horizon level View.
 */
public class HorizonLevelView extends ImageView {
    private static final String TAG = "osgi NCAM_" +
            HorizonLevelView.class.getSimpleName();
    /**
     * Used as the message code in show and hide; its value equals MSG_UPDATE_LEVEL, so both name
     * the same tick.
     */
    private static final int FREQUENCY = 1;
    /**
     * Milliseconds between handler ticks and also the animator duration, so each easing run ends
     * as the next tick restarts it.
     */
    private static final int DELAY = 200;
    /**
     * Size of the moving-average window over orientation readings.
     */
    private static final int ANGLE_DAMPEN_OFFSET = 5;
    /**
     * 15 * 6 = 90 degrees, a quarter turn; the multiples 2, 3 and 4 give the 180, 270 and 360
     * bounds used below.
     */
    private final int halfDegreesCount = 15;
    private Paint mPaint = null;
    private Paint mDashLinePaint = null;
    private Bus bus;
    private int previewLayoutWidth;
    private int previewLayoutHeight;
    private LinkedList<Integer> mQueue = new LinkedList<Integer>();
    /**
     * mCurrentAngle is the angle drawn now, mAngle is the smoothed target, and the smooth pair
     * hold the start and end of the current easing run.
     */
    private float mCurrentAngle;
    private int mAngle;
    private float mSmoothStartAngle;
    private int mSmoothTargetAngle;
    private int mRadius;
    private int mLineWidth;
    private int mPaddingLeft;

    private MainHandler mHandler;

    /**
     * Scratch points shared by all draw methods; each method overwrites every coordinate it uses
     * before drawing.
     */
    private Point mBeginPoint1;
    private Point mEndPoint1;
    private Point mBeginPoint2;
    private Point mEndPoint2;

    ObjectAnimator mAnimator = ObjectAnimator.ofFloat(this, "Elapsed", 0.0F, 1.0F);

    private class MainHandler extends Handler {
        private static final int MSG_UPDATE_LEVEL = 1;

        private MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_UPDATE_LEVEL:
                    // Each tick eases from the current drawn angle toward the latest smoothed
                    // angle, cancelling any run still in progress, then re-posts itself, so the
                    // loop lasts until show, hide or destroy removes the message.
                    mSmoothTargetAngle = mAngle;
                    mSmoothStartAngle = mCurrentAngle;

                    if (mAnimator.isRunning()) {
                        mAnimator.cancel();
                    }
                    mAnimator.start();
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_LEVEL, DELAY);
                    break;
                default:
                    // do nothing
            }
        }
    }

    /**
     * Registers with the bus at once, so destroy is needed to unregister; the handler uses the
     * main looper, so ticks and animation steps run there.
     */
    public HorizonLevelView(Context context, Bus bus) {
        super(context);
        this.bus = bus;
        bus.register(this);
        mHandler = new MainHandler(context.getMainLooper());

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        init();
    }

    public void init() {

        mRadius = AppUtil.getDimensionPixelSize(R.dimen.horizon_level_radius);
        mLineWidth = AppUtil.getDimensionPixelSize(R.dimen.horizon_level_line_width);
        mPaddingLeft = AppUtil.getDimensionPixelSize(R.dimen.horizon_level_line_padding_left);

        mAnimator.setDuration(DELAY);
        mAnimator.setInterpolator(AppUtil.getInterpolator(R.anim.cubic_bezier_interpolator_type_b));
        initPaint();
        initPoint();
    }

    private void initPaint() {
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.STROKE);
            // set line width
            mPaint.setStrokeWidth(mLineWidth);
        }

        if (mDashLinePaint == null) {
            mDashLinePaint = new Paint();
            mDashLinePaint.setAntiAlias(true);
            mDashLinePaint.setStyle(Paint.Style.STROKE);
            // set line color
            mDashLinePaint.setColor(Color.WHITE);
            // set line width
            mDashLinePaint.setStrokeWidth(mLineWidth);
            DashPathEffect dashPathEffect = new DashPathEffect(new float[]{12, 12, 12, 12}, 1);
            mDashLinePaint.setPathEffect(dashPathEffect);
        }
    }

    /**
     *init Point .
     */
    private void initPoint() {
        if (mBeginPoint1 == null)
            mBeginPoint1 = new Point();

        if (mEndPoint1 == null)
            mEndPoint1 = new Point();

        if (mBeginPoint2 == null)
            mBeginPoint2 = new Point();

        if (mEndPoint2 == null)
            mEndPoint2 = new Point();
    }

    @Subscribe
    public void onPreviewLayoutSizeChanged(GlobalChangeEvent.PreviewLayoutSizeChanged event) {
        // Only stores the size, which the next redraw picks up. Until an event arrives, both
        // values are 0, so the drawing centers on the view's top-left corner.
        if (event == null) {
            return;
        }

        previewLayoutWidth = event.size.getWidth();
        previewLayoutHeight = event.size.getHeight();
    }

    public void onOrientationAngleChanged(int angle) {
        // The raw negated reading is stored here; updateAngle replaces it with the average once
        // the window is full, so the first five readings are used unsmoothed.
        mAngle = -angle;
        updateAngle(angle);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRealLineOutOfCircle(canvas);
        drawDashedLine(canvas);
        drawCircle(canvas);
        drawRealLineInCircle(canvas);
    }

    public void destroy() {
        bus.unregister(this);
        mHandler.removeCallbacksAndMessages(null);
        mQueue.clear();
    }

    public void show() {
        // Removing any pending tick keeps show from starting a second self-reposting loop.
        if (mHandler.hasMessages(FREQUENCY)) {
            mHandler.removeMessages(FREQUENCY);
        }
        // Starts the drawn angle at the target so the first frame does not ease from an old value;
        // a level angle is snapped, e.g. -89.5 becomes -90.
        mCurrentAngle = mAngle;
        if (isHorizontal()) {
            mCurrentAngle = halfDegreesCount * 6 * roundFloatToInt(mCurrentAngle / (halfDegreesCount * 6.0f));
        }

        mHandler.sendEmptyMessageDelayed(FREQUENCY, DELAY);
        invalidate();
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (mHandler.hasMessages(FREQUENCY)) {
            mHandler.removeMessages(FREQUENCY);
        }

        invalidate();
        setVisibility(View.GONE);
    }

    private void updateAngle(int angle) {
        if (mQueue.size() < ANGLE_DAMPEN_OFFSET) {
            mQueue.addLast(-angle);
            return;
        }

        mQueue.addLast(-angle);
        // Once full, the window slides by adding the newest value and dropping the oldest, keeping
        // exactly five values, so dividing by ANGLE_DAMPEN_OFFSET gives the mean.
        if (mQueue.size() > ANGLE_DAMPEN_OFFSET) {
            mQueue.removeFirst();
        }
        int sum = 0;
        boolean isUppercorner = false;// the degrees less than -270 and more than -360
        boolean isLowercorner = false;// the degrees more than -90 and not more than 0
        for (int each : mQueue) {
            if (each <= 0 && each > -halfDegreesCount * 6) {
                isLowercorner = true;
            }
            if (each < -halfDegreesCount * 6 * 3 && each > -halfDegreesCount * 6 * 4) {
                isUppercorner = true;
            }
        }

        // If the window straddles the wrap, holding values in (-90, 0] and in (-360, -270), the
        // latter are shifted by +360 so they average near 0. Example: -350, -355, -5, -5, 0 become
        // 10, 5, -5, -5, 0, so the sum is 5 and mAngle is 1.
        for (int each : mQueue) {
            if (isLowercorner && isUppercorner && each < -halfDegreesCount * 6 * 3 && each > -halfDegreesCount * 6 * 4) {
                sum += each + 360;
            } else {
                sum += each;
            }

        }

        // The cast truncates toward zero; for example, a sum of -7 gives -1.4, so mAngle becomes
        // -1.
        mAngle = (int) (sum / (float) ANGLE_DAMPEN_OFFSET);
    }

    /**
     * Scales to tenths, adds or subtracts 0.5, and then integer division by 10 drops the fraction,
     * so only values within about 0.05 of the next integer reach it: 0.96 gives 1, 0.94 gives 0,
     * and -0.99 gives -1.
     */
    private int roundFloatToInt(float number) {
        if (number > 0) {
            return (int) (0.5 + number * 10) / 10;
        } else {
            return (int) (number * 10 - 0.5) / 10;
        }
    }

    private void updateCurrentAngle(float elapsed) {
        // A span over 180 degrees either way is eased the short way round, with 360 subtracted
        // from or added to the span and the result wrapped back into range. Example: start -350
        // and target -5 give a span of 345, which becomes -15; at elapsed 1 the angle -365 wraps
        // to -5.
        if (mSmoothTargetAngle - mSmoothStartAngle > halfDegreesCount * 6 * 2 + 0.001) {
            mCurrentAngle = mSmoothStartAngle + (int) (elapsed * (mSmoothTargetAngle - mSmoothStartAngle - halfDegreesCount * 6 * 4));
            if (mCurrentAngle < -(halfDegreesCount * 6 * 4 + 0.001)) {
                mCurrentAngle += halfDegreesCount * 6 * 4;
            }

        } else if (mSmoothTargetAngle - mSmoothStartAngle < -(halfDegreesCount * 6 * 2 + 0.001)) {
            mCurrentAngle = mSmoothStartAngle + (int) (elapsed * (mSmoothTargetAngle - mSmoothStartAngle + halfDegreesCount * 6 * 4));
            if (mCurrentAngle > 0) {
                mCurrentAngle -= halfDegreesCount * 6 * 4;
            }
        } else {
            mCurrentAngle = mSmoothStartAngle + (int) (elapsed * (mSmoothTargetAngle - mSmoothStartAngle));
        }

        // Within about a degree of a quarter turn, the angle is pinned to it, e.g. 0.8 becomes 0
        // and -179.5 becomes -180.
        if (isHorizontal()) {
            mCurrentAngle = halfDegreesCount * 6 * roundFloatToInt(mCurrentAngle / (halfDegreesCount * 6.0f));
        }

    }

    // Called by mAnimator through the "Elapsed" property.
    @SuppressWarnings("unused")
    public void setElapsed(float elapsed) {
        updateCurrentAngle(elapsed);
        invalidate();
    }

    private void drawRealLineOutOfCircle(Canvas canvas) {
        // Level lines use the level color at full alpha, otherwise white at alpha 128; setAlpha
        // must follow setColor because setColor also sets alpha.
        mPaint.setColor(isHorizontal() ? getContext().getResources().getColor(
            R.color.horizon_level_horizontal_color) : Color.WHITE);
        mPaint.setAlpha(isHorizontal() ? 255 : 128);

        int previewHeight = previewLayoutHeight;
        int previewWidth = previewLayoutWidth;

        // Reference lines follow the nearest axis; horizontal segments run at mid height from the
        // padding to the circle edge.
        if (isReferenceLineHorizontal()) {
            mBeginPoint1.x = mPaddingLeft;
            mBeginPoint1.y = previewHeight / 2;
            mEndPoint1.x = previewWidth / 2 - mRadius;
            mEndPoint1.y = previewHeight / 2;
            mBeginPoint2.x = previewWidth / 2 + mRadius;
            mBeginPoint2.y = previewHeight / 2;
            mEndPoint2.x = previewWidth - mPaddingLeft;
            mEndPoint2.y = previewHeight / 2;
        } else {
            // Vertical segments get the same length as horizontal ones, previewWidth / 2 - mRadius
            // - mPaddingLeft, running up and down from the circle.
            mBeginPoint1.x = previewWidth / 2;
            mBeginPoint1.y = previewHeight / 2 - mRadius - (previewWidth / 2 - mRadius - mPaddingLeft);
            mEndPoint1.x = previewWidth / 2;
            mEndPoint1.y = previewHeight / 2 - mRadius;
            mBeginPoint2.x = previewWidth / 2;
            mBeginPoint2.y = previewHeight / 2 + mRadius;
            mEndPoint2.x = previewWidth / 2;
            mEndPoint2.y = previewHeight / 2 + mRadius + (previewWidth / 2 - mRadius  - mPaddingLeft);
        }

        canvas.drawLine(mBeginPoint1.x, mBeginPoint1.y, mEndPoint1.x, mEndPoint1.y, mPaint);
        canvas.drawLine(mBeginPoint2.x, mBeginPoint2.y, mEndPoint2.x, mEndPoint2.y, mPaint);
    }

    private void drawDashedLine(Canvas canvas) {

        // When level, no dashes are drawn, since the solid reference lines then lie along the
        // diameter's axis.
        if(isHorizontal()){
            return ;
        }

        int previewHeight = previewLayoutHeight;
        int previewWidth = previewLayoutWidth;

        // The dashed segments continue the tilted diameter outward from its ends on the circle,
        // each as long as a reference segment; canvas y grows downward, so a positive angle turns
        // the line clockwise.
        mBeginPoint1.x = (previewWidth / 2 - (int) (mRadius * Math.cos(Math.PI * mCurrentAngle / 180)));
        mBeginPoint1.y = (previewHeight / 2 - (int) (mRadius * Math.sin(Math.PI * mCurrentAngle / 180)));
        mEndPoint1.x = (int) (mBeginPoint1.x -  (previewWidth / 2 - mRadius - mPaddingLeft) * Math.cos(Math.PI * mCurrentAngle / 180));
        mEndPoint1.y = (int) (mBeginPoint1.y - (previewWidth / 2 - mRadius - mPaddingLeft) * Math.sin(Math.PI * mCurrentAngle / 180));
        mBeginPoint2.x = (previewWidth / 2 + (int) (mRadius * Math.cos(Math.PI * mCurrentAngle / 180)));
        mBeginPoint2.y = (previewHeight / 2 + (int) (mRadius * Math.sin(Math.PI * mCurrentAngle / 180)));
        mEndPoint2.x = (int) (mBeginPoint2.x + (previewWidth / 2 - mRadius - mPaddingLeft) * Math.cos(Math.PI * mCurrentAngle / 180));
        mEndPoint2.y = (int) (mBeginPoint2.y + (previewWidth / 2 - mRadius - mPaddingLeft) * Math.sin(Math.PI * mCurrentAngle / 180));

        canvas.drawLine(mBeginPoint1.x, mBeginPoint1.y, mEndPoint1.x, mEndPoint1.y, mDashLinePaint);
        canvas.drawLine(mBeginPoint2.x, mBeginPoint2.y, mEndPoint2.x, mEndPoint2.y, mDashLinePaint);
    }

    private void drawCircle(Canvas canvas) {

        mPaint.setColor(isHorizontal() ? getContext().getResources().getColor(
            R.color.horizon_level_horizontal_color) : Color.WHITE);
        // Alpha is reset to 255 because drawRealLineOutOfCircle may have left it at 128 in the
        // shared paint.
        mPaint.setAlpha(255);

        int previewWidth = previewLayoutWidth;
        int previewHeight = previewLayoutHeight;

        canvas.drawCircle(previewWidth / 2.0f, previewHeight / 2.0f, mRadius, mPaint);
    }

    private void drawRealLineInCircle(Canvas canvas) {

        mPaint.setColor(isHorizontal() ? getContext().getResources().getColor(
            R.color.horizon_level_horizontal_color) : Color.WHITE);
        mPaint.setAlpha(255);

        int previewHeight = previewLayoutHeight;
        int previewWidth = previewLayoutWidth;

        mBeginPoint1.x = previewWidth / 2 - (int) (mRadius * Math.cos(Math.PI * mCurrentAngle / 180));
        mBeginPoint1.y = previewHeight / 2 - (int) (mRadius * Math.sin(Math.PI * mCurrentAngle / 180));
        mEndPoint1.x = previewWidth / 2 + (int) (mRadius * Math.cos(Math.PI * mCurrentAngle / 180));
        mEndPoint1.y = previewHeight / 2 + (int) (mRadius * Math.sin(Math.PI * mCurrentAngle / 180));

        canvas.drawLine(mBeginPoint1.x, mBeginPoint1.y, mEndPoint1.x, mEndPoint1.y, mPaint);
    }

    private boolean isHorizontal() {
        // Float % keeps the dividend's sign, hence the abs: -179.5 % 90 is -89.5, whose abs is
        // above 88.999, so it counts as level, while -45 does not.
        return Math.abs(mCurrentAngle % (halfDegreesCount * 6.0f)) < 1.001
                || Math.abs(mCurrentAngle % (halfDegreesCount * 6.0f)) > (halfDegreesCount * 6 - 1.001);
    }

    private boolean isReferenceLineHorizontal() {
        // Rounds |angle| / 90 to the nearest quarter-turn count, and an even count means a
        // horizontal reference. Example: -150 gives 2.17, so 2, horizontal; -100 gives 1.61, so 1,
        // vertical.
        return (int) (0.5 + Math.abs(mCurrentAngle) / (halfDegreesCount * 6.0)) % 2 == 0;
    }
}
