/*
 * Draws the tracking icon centred on the latest target point from the tracker, on a conflict-aware
 * view with priority 2.
 */
package com.huawei.camera2.function.targettracking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import com.bumptech.glide.R;
import com.huawei.camera2.ui.element.ConflictableView;
import com.huawei.camera2.utils.BitmapUtil;

public class TargetTrackingIndicator extends ConflictableView {
    private Point point;
    private Bitmap bitmap;
    private int priority = 2;
    private int targetIndicatorWidth;
    private int targetIndicatorHeight;

    public TargetTrackingIndicator(Context context, int targetIndicatorWidth, int targetIndicatorHeight) {
        super(context);
        this.targetIndicatorWidth = targetIndicatorWidth;
        this.targetIndicatorHeight = targetIndicatorHeight;
        bitmap = BitmapUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_tracking, this.targetIndicatorWidth, this.targetIndicatorHeight);
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(point != null && bitmap != null) {
            // Nothing is drawn before the first point arrives. Offsetting by half the icon size
            // puts the bitmap's centre on the point.
            canvas.drawBitmap(bitmap, point.x - targetIndicatorWidth / 2, point.y - targetIndicatorHeight / 2, null);
        }
        super.onDraw(canvas);
    }

    public void onTargetDetection(Point point) {
        this.point = point;
        // postInvalidate schedules a redraw and may be called from any thread.
        postInvalidate();
    }
}
