/*
 * Draws face-detection rectangles as stroked outlines on this view. drawRects keeps a reference to
 * the caller's list and schedules a redraw, and onDraw then outlines each rectangle with one
 * shared paint.
 */
package com.huawei.camera2.function.facedetection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bumptech.glide.R;
import com.huawei.camera2.ui.element.ConflictableView;
import com.huawei.camera2.utils.PluginContext;

import java.util.List;

public class Indicator extends ConflictableView {
    /**
     * Flag 1 is ANTI_ALIAS_FLAG. The constructor then sets stroke style, round caps, and color and
     * width from the plugin's resources.
     */
    private Paint paint = new Paint(1);
    private List<Rect> rects;

    @Override
    public int getPriority() {
        return 4;
    }

    public Indicator(Context context, PluginContext pluginContext) {
        super(context);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setColor(pluginContext.getResources().getColor(R.color.face_detect_start, null));
        this.paint.setAntiAlias(true);
        this.paint.setStrokeWidth(pluginContext.getResources().getDimension(R.dimen.face_stroke));
    }

    /**
     * postInvalidate may be called off the UI thread. Passing null leaves the next frame without
     * rectangles.
     */
    public void drawRects(List<Rect> list) {
        this.rects = list;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.rects == null) {
            return;
        }
        for (Rect rect : this.rects) {
            canvas.drawRect(rect, this.paint);
        }
    }
}
