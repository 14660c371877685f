/*
 * Shows the metering icon at a tapped point and lets the user drag it while it is visible. Each
 * placement clamps the icon inside the view and locks a tap region at its center. Visibility is
 * tracked only through the icon's alpha, which also gates touch handling.
 */
package com.huawei.camera2.function.focus.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.function.focus.OperatorController;
import com.huawei.camera2.function.focus.RegionCalculator;
import com.huawei.camera2.function.focus.operation.ManualOperation;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Util;

/**
 * Indicator for metering region setting.
 */
public class MeteringIndicator extends BaseIndicator {
    public static final int METERING_RECT_LENGTH = AppUtil.dpToPixel(72);
    private final Context context;

    private Drawable drawableMetering;
    private int drawableMeteringWidth;
    /**
     * Integer alpha from 0 to 255; onTouch treats 0 as hidden and ignores touches.
     */
    private int meteringAlpha;
    private Rect meteringRect;
    private boolean isTouchedOnMetering;
    private UIController uiController;

    /***
     * constructor
     *
     * @param context
     *            the context
     * @param controller
     *            the controller
     * @param uiController
     *            the uiController
     */
    public MeteringIndicator(Context context, OperatorController controller, UIController uiController) {
        super(context, controller);
        this.context = context;
        this.uiController = uiController;
        initViews();
    }

    private void initViews() {
        drawableMetering = context.getDrawable(R.drawable.ic_focus_metering_light);
        drawableMeteringWidth = drawableMetering.getIntrinsicWidth();
    }

    private void setMeteringAlpha(float alpha) {
        meteringAlpha = (int) (alpha * 255);
        drawableMetering.setAlpha(meteringAlpha);
        postInvalidate();
    }

    /**
     * Mutates the given point to the clamped center and locks the operation on every call, so each
     * drag step re-locks the region. Example: width 1080 and icon 144 give unit 72, so x 20
     * becomes 72 and the rectangle runs from 0 to 144.
     */
    private void setMeteringBounds(Point point) {
        int unitSize = drawableMeteringWidth / 2;
        // Keep the metering drawable fully inside the view.
        point.x = Util.clamp(point.x, unitSize, (getWidth() - unitSize));
        point.y = Util.clamp(point.y, unitSize, (getHeight() - unitSize));

        meteringRect = new Rect(point.x - unitSize, point.y - unitSize, point.x + unitSize, point.y + unitSize);
        drawableMetering.setBounds(meteringRect);
        postInvalidate();
        operation.lock(ManualOperation.FocusRegion.SpecificRegion,
                RegionCalculator.calculateTapRegion(point, 1f), null,
                null);
    }

    @Override
    public void hide(boolean disposed, boolean showAssist) {
        setMeteringAlpha(0f);
    }

    @Override
    public void keep() {
        setMeteringAlpha(1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws using the bounds from the last setMeteringBounds; only alpha controls visibility.
        drawableMetering.draw(canvas);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (meteringAlpha == 0 || !isTouchable) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a press inside the icon starts a drag.
                if (meteringRect.contains((int) event.getX(), (int) event.getY())) {
                    isTouchedOnMetering = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTouchedOnMetering) {
                    Point reachablePoint = uiController.getReachablePos(event, METERING_RECT_LENGTH / 2);
                    setMeteringBounds(reachablePoint);
                    invalidate();
                    return true;
                }
                break;
            // Lifting the finger ends the drag and falls through to return false.
            case MotionEvent.ACTION_UP:
                isTouchedOnMetering = false;
            default:
                break;
        }
        return false;
    }

    @Override
    public void reset(long delayMillis) {
        if (delayMillis <= 0) {
            setMeteringAlpha(0f);
        } else {
            // Each call posts its own delayed runnable, and earlier ones are not removed.
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    setMeteringAlpha(0f);
                }
            }, delayMillis);
        }
    }

    @Override
    public void show(Point touchPoint, boolean removeModeToast, boolean isTouchFocus) {
        setMeteringAlpha(1f);
        setMeteringBounds(touchPoint);
        // Marking the icon as touched lets the same gesture continue as a drag without a new press
        // inside it.
        isTouchedOnMetering = true;
    }

    @Override
    public void showResultAt(Point touchPoint, boolean isTouchFocus) {
    }
}
