/*
 * Draws a composition overlay on top of the camera preview: grid lines at thirds, grid lines at
 * weighted positions, or a spiral image in either direction. updateAssistantLineFunction stores
 * the chosen style, and updateView clears the previous image and then renders that stored style,
 * so callers set the style first and then call updateView. The preview size arrives as bus events,
 * and onPreviewLayoutSizeChanged redraws with the stored style whenever one arrives. Nothing is
 * drawn until a nonzero size is known. The view registers on the bus when it is constructed and
 * stays registered until destroy is called.
 */
package com.huawei.camera2.function.assistantline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.squareup.otto.Subscribe;

public class AssistantLineView extends ImageView {
    private static final String TAG = ("osgi NCAM_" + AssistantLineView.class.getSimpleName());
    /**
     * Style key that updateView reads. It starts as "off", so the view is hidden at the first size
     * event if no style has been set by then.
     */
    private String assistantLineFunction = "off";
    /**
     * Last bitmap this view showed, either a drawn grid or the mirrored spiral.
     * clearLinesAndImages recycles it before the next draw.
     */
    private Bitmap bitmap;
    private Bus bus;
    private Context mContext;
    /**
     * Spiral image, loaded by whichever spiral style is drawn first and then reused. The right
     * spiral is built from it.
     */
    private Drawable leftRotateDrawable;
    /**
     * Preview size in pixels from the latest layout event. Both sizes stay 0 until the first event
     * arrives, and the zero size stops updateView from drawing.
     */
    private int previewLayoutHeight;
    private int previewLayoutWidth;

    public AssistantLineView(Context context, Bus bus) {
        super(context);
        this.bus = bus;
        this.mContext = context;
        // Registration lets the bus deliver preview size events to onPreviewLayoutSizeChanged.
        // destroy undoes it.
        this.bus.register(this);
    }

    private void clearLinesAndImages() {
        // The isRecycled check lets this run repeatedly. For example, while the left spiral is
        // shown, this.bitmap can still hold a grid bitmap that was already recycled.
        if (!(this.bitmap == null || this.bitmap.isRecycled())) {
            this.bitmap.recycle();
        }
        // Clears both the drawable and the bitmap source, so neither a spiral drawable nor a grid
        // bitmap stays visible.
        setImageDrawable(null);
        setImageBitmap(null);
    }

    private void drawLeftCircle() {
        setImageDrawable(this.leftRotateDrawable);
    }

    /**
     * Draws two vertical and two horizontal lines into a new bitmap the size of the preview, each
     * placed at the running sum of the weights divided by their total. With width 1080 and equal
     * weights, x is 1080*1/3 = 360 and 1080*2/3 = 720. With weights 1.16, 1, 1.16 (sum 3.32), x is
     * 1080*1.16/3.32 ≈ 377 and 1080*2.16/3.32 ≈ 702 after truncation to int. Heights use the same
     * fractions.
     */
    private void drawLinesAccordingCount(boolean average) {
        int height = this.previewLayoutHeight;
        int width = this.previewLayoutWidth;
        this.bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Canvas canvas = new Canvas(this.bitmap);
        // Flag 1 turns on anti-aliasing. The color is white at about half opacity.
        Paint paint = new Paint(1);
        paint.setColor(Color.parseColor("#80ffffff"));
        paint.setStyle(Style.FILL);
        paint.setStrokeWidth(2.0f);
        Point startPoint = new Point();
        Point stopPoint = new Point();
        float[] weight = new float[]{1.16f, 1.0f, 1.16f};
        float[] aver = new float[]{1.0f, 1.0f, 1.0f};
        float[] items = aver;
        if (!average) {
            items = weight;
        }
        for (int i = 1; i < 3; i++) {
            float pixel = 0.0f;
            // pixel is the sum of the first i weights, which marks the boundary after the i-th
            // cell.
            for (int j = 0; j < i; j++) {
                pixel += items[j];
            }
            startPoint.x = (int) ((((float) width) * pixel) / ((items[0] + items[1]) + items[2]));
            startPoint.y = 0;
            stopPoint.x = startPoint.x;
            stopPoint.y = height;
            canvas.drawLine((float) startPoint.x, (float) startPoint.y, (float) stopPoint.x, (float) stopPoint.y, paint);
            startPoint.x = 0;
            startPoint.y = (int) ((((float) height) * pixel) / ((items[0] + items[1]) + items[2]));
            stopPoint.x = width;
            stopPoint.y = startPoint.y;
            canvas.drawLine((float) startPoint.x, (float) startPoint.y, (float) stopPoint.x, (float) stopPoint.y, paint);
        }
        setImageBitmap(this.bitmap);
    }

    private void drawNineGoldenPart() {
        drawLinesAccordingCount(false);
    }

    private void drawNinePart() {
        drawLinesAccordingCount(true);
    }

    /**
     * Flipping vertically and then rotating by 180 degrees equals a left-right flip, so the right
     * spiral is the left image mirrored horizontally. The cast requires the spiral resource to
     * load as a BitmapDrawable.
     */
    private void drawRightCircle() {
        this.bitmap = ((BitmapDrawable) this.leftRotateDrawable).getBitmap();
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.postScale(1.0f, -1.0f);
        matrix.postRotate(-180.0f);
        this.bitmap = Bitmap.createBitmap(this.bitmap, 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight(), matrix, true);
        setImageBitmap(this.bitmap);
    }

    /**
     * Stops event delivery to this view. release only clears the image and leaves the bus
     * registration in place.
     */
    public void destroy() {
        this.bus.unregister(this);
    }

    @Subscribe
    public void onPreviewLayoutSizeChanged(GlobalChangeEvent.PreviewLayoutSizeChanged e) {
        // Stores the new size and redraws at once with the stored style.
        if (e != null) {
            this.previewLayoutWidth = e.size.getWidth();
            this.previewLayoutHeight = e.size.getHeight();
            updateView(this.assistantLineFunction);
        }
    }

    public void release() {
        clearLinesAndImages();
    }

    public void updateAssistantLineFunction(String value) {
        this.assistantLineFunction = value;
    }

    /**
     * Draws from the stored assistantLineFunction field. A zero width or height skips drawing,
     * because a bitmap cannot be created with a zero dimension. "off" hides the view (8 is GONE),
     * the other known keys make it visible (0) and draw, and an unknown key leaves it cleared with
     * its visibility unchanged.
     */
    public void updateView(String value) {
        clearLinesAndImages();
        if (this.previewLayoutWidth * this.previewLayoutHeight != 0) {
            if (this.assistantLineFunction.equals("off")) {
                setVisibility(8);
            } else if (this.assistantLineFunction.equals("nine_part")) {
                if (getVisibility() == 8) {
                    setVisibility(0);
                }
                drawNinePart();
            } else if (this.assistantLineFunction.equals("nine_golden_part")) {
                if (getVisibility() == 8) {
                    setVisibility(0);
                }
                drawNineGoldenPart();
            } else if (this.assistantLineFunction.equals("left_circumgyratetion")) {
                if (this.leftRotateDrawable == null) {
                    this.leftRotateDrawable = this.mContext.getResources().getDrawable(R.drawable.line_screw);
                }
                if (getVisibility() == 8) {
                    setVisibility(0);
                }
                drawLeftCircle();
            } else if (this.assistantLineFunction.equals("right_circumgyratetion")) {
                if (this.leftRotateDrawable == null) {
                    this.leftRotateDrawable = this.mContext.getResources().getDrawable(R.drawable.line_screw);
                }
                if (getVisibility() == 8) {
                    setVisibility(0);
                }
                drawRightCircle();
            }
        }
    }
}
