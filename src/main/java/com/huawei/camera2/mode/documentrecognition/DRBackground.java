/*
 * Draws the latest detected document outline over the preview as a closed, dashed, rounded stroke.
 * The detector passes eight-int corner arrays to showDetectBounds. That method either clears the
 * path, or scales the corners from preview to layout coordinates into mNewBounds, builds a
 * four-corner path and invalidates so onDraw strokes it. setContext must be called before any
 * non-null bounds arrive, because scaling and the full-screen check read the shared context. The
 * paint is configured only once the view has been inflated.
 */
package com.huawei.camera2.mode.documentrecognition;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;

/**
 * DRBackground.
 */

public class DRBackground extends View {
    private static final String TAG = "osgi NCAM_" + DRBackground.class.getSimpleName();

    private Paint mPathPaint = new Paint();

    private Path mPath;
    /**
     * Eight ints hold four corners as x,y pairs; mNewBounds receives the scaled copy that the path
     * is built from.
     */
    private int[] mBounds;
    private int[] mNewBounds;
    private boolean mInAnimation;

    private IDocumentRecognitionContext mContext;

    public DRBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPath = new Path();
        mBounds = new int[8];
        mNewBounds = new int[8];
        mInAnimation = false;
    }

    private void drawBounds(Canvas canvas) {
        if (mPath.isEmpty()) {
            return;
        }

        canvas.drawPath(mPath, mPathPaint);
    }

    /**
     * All eight coordinates being zero means no document was found; the array must hold at least
     * eight entries.
     */
    private boolean isBoundEmpty(int[] bounds) {
        if (bounds[0] == 0 && bounds[1] == 0 && bounds[2] == 0 && bounds[3] == 0 &&
                bounds[4] == 0 && bounds[5] == 0 && bounds[6] == 0 && bounds[7] == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only widths set the scale. For a 1080-wide portrait layout over a 960x720 landscape preview,
     * scale = 1080 / 720 = 1.5, so a corner at (100, 200) becomes (150, 300). A 720x1280 preview
     * takes the else branch and gives 1080 / 720 = 1.5 as well.
     */
    private void scaleBounds(int[] bounds) {
        int oldWidth = mContext.getPreviewLayoutSize().getWidth();
        int oldHeight = mContext.getPreviewLayoutSize().getHeight();
        int newWidth = mContext.getPreviewSize().getWidth();
        int newHeight = mContext.getPreviewSize().getHeight();

        float scale;
        if (oldHeight > oldWidth && newHeight < newWidth) {
            scale = (float) oldWidth / newHeight;  // portrait layout with a landscape preview
        } else {
            scale = (float) oldWidth / newWidth;
        }

        for (int i = 0; i < bounds.length; i++) {
            mNewBounds[i] = (int) (bounds[i] * scale);
        }
    }

    /**
     * Connects the corners in order 0-1-2-3 and closes back to the first; invalidate schedules
     * onDraw so the new outline appears.
     */
    private void setPath() {
        mPath.reset();
        mPath.moveTo(mNewBounds[0], mNewBounds[1]);
        mPath.lineTo(mNewBounds[2], mNewBounds[3]);
        mPath.lineTo(mNewBounds[4], mNewBounds[5]);
        mPath.lineTo(mNewBounds[6], mNewBounds[7]);
        mPath.close();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBounds(canvas);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Alternating on and off dash lengths of 1, 2, 4 and 8 pixels with a phase offset of 1;
        // the stroke width is 2 dp converted to pixels.
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{1, 2, 4, 8}, 1);
        mPathPaint.setPathEffect(dashPathEffect);
        mPathPaint.setAntiAlias(true);
        mPathPaint.setDither(true);
        mPathPaint.setColor(0XFF0D9FFB);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND); //Set the Cap
        mPathPaint.setStrokeWidth(AppUtil.dpToPixel(2));
    }

    /**
     * resetBounds.
     */
    public void resetBounds() {
        mPath.reset();
        invalidate();

        Log.d(TAG, "resetBounds");
    }

    /**
     * setContext.
     *
     * @param context IDocumentRecognitionContext
     */
    public void setContext(IDocumentRecognitionContext context) {
        this.mContext = context;
    }

    /**
     * showDetectBounds.
     *
     * @param bounds int[]
     */
    public void showDetectBounds(int[] bounds) {
        // A null array clears the outline. While the full-screen result page is on, the outline is
        // cleared through the context's background view. An all-zero array is cleared via
        // resetBounds, and anything else is scaled and drawn.
        if (bounds == null) {
            Log.d(TAG, "showDetectBounds bounds == null");
            if (mBounds == null && mPath.isEmpty()) {
                return;
            }
            mPath.reset();
            invalidate();
        } else {
            if (mContext.getFullScreenPageOn()) { //fullScreenView is Show,stop auto crop mode
                mContext.getDRBackground().resetBounds();
            } else if (isBoundEmpty(bounds)) {
                Log.d(TAG, "isBoundEmpty");
                resetBounds();
            } else {
                scaleBounds(bounds);
                setPath();
            }
        }

    }
}
